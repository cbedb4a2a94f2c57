/*
 * Extends the Flutter host activity so that each creation logs, under one tag, the MD5 fingerprint
 * of every certificate that signed the installed package, followed by a fixed keystore path
 * string. onCreate finishes the base Flutter setup first, then runs the fingerprint step, then the
 * path step. Each step catches its own exceptions, so a failure only writes an error log and never
 * stops the other step or the activity.
 */
package com.velritro.report.report_flutter

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import java.security.MessageDigest
import java.util.Locale

class MainActivity : FlutterActivity() {

    private val signatureTag = "AppSignature"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(signatureTag, "MainActivity.onCreate invoked")
        logAppSignatureMd5()
        logKeystorePath()
    }

    private fun logAppSignatureMd5() {
        try {
            // API 28 and later read SigningInfo, while older releases use the deprecated
            // GET_SIGNATURES flag and its signatures array.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 33 and later need the PackageInfoFlags overload, because the int-flag
                // overload is deprecated there.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                val signingInfo = packageInfo.signingInfo
                // Prefer the current signers, fall back to the certificate history
                signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
                    ?: signingInfo?.signingCertificateHistory?.takeIf { it.isNotEmpty() }
                    ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                // A null array becomes empty, so the warning below fires and the loop does
                // nothing.
                packageInfo.signatures ?: emptyArray()
            }

            if (signatures.isEmpty()) {
                Log.w(signatureTag, "No signing signatures found")
            }

            signatures.forEach { signature ->
                val md5 = signature.toByteArray().digestToString("MD5")
                Log.i(signatureTag, "MD5: $md5")
            }
        } catch (e: Exception) {
            Log.e(signatureTag, "Failed to compute signature MD5", e)
        }
    }

    /**
     * Formats each digest byte as two uppercase hex digits joined by colons, so the bytes 0x0A and
     * 0xFF give "0A:FF". Locale.US keeps the digits ASCII on any device locale. An unknown
     * algorithm name throws NoSuchAlgorithmException, which the caller's catch logs.
     */
    private fun ByteArray.digestToString(algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm).digest(this)
        return digest.joinToString(separator = ":") { byte -> "%02X".format(Locale.US, byte) }
    }

    private fun logKeystorePath() {
        try {
            val keystorePath = """/Users/devuser/Desktop/work/important/report.jks"""
            if (keystorePath.isNotEmpty()) {
                Log.i(signatureTag, "Keystore path: $keystorePath")
            } else {
                Log.w(signatureTag, "Keystore path is empty")
            }
        } catch (e: Exception) {
            Log.e(signatureTag, "Failed to get keystore path", e)
        }
    }
}
