/*
 * Checks what launching MainActivity logs under the "AppSignature" tag: an onCreate line, then one
 * MD5 line per signer or a fallback line, then the fixed keystore line. Each test edits the
 * package record held by the shadow package manager, then calls launch(), which starts the
 * activity and returns the messages logged under that tag. Edits must happen before launch() so
 * that the activity reads them.
 */
package com.velritro.report.report_flutter

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(app.packageManager)
    private val md5Of01 = "MD5: 55:A5:40:08:AD:1B:A5:89:AA:21:0D:26:29:C1:DF:41"
    private val md5Of02 = "MD5: 9E:68:8C:58:A5:48:7B:8E:AF:69:C9:E1:00:5A:D0:BF"
    private val keystoreLine = "Keystore path: /Users/devuser/Desktop/work/important/report.jks"

    /**
     * Returns the record the shadow package manager keeps, so setting its signingInfo changes what
     * the activity reads when it starts.
     */
    private fun packageInfo(): PackageInfo = packageManager.getInternalMutablePackageInfo(app.packageName)

    /**
     * beforeStart runs after the controller is built but before setup() moves the activity through
     * create, start and resume, so it can change state that onCreate reads.
     */
    private fun launch(beforeStart: () -> Unit = {}): List<String> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Fails unless the manifest's launcher intent names MainActivity.
        assertEquals(MainActivity::class.java.name, intent?.component?.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        beforeStart()
        controller.setup()
        return ShadowLog.getLogsForTag("AppSignature").map { it.msg }
    }

    @Test
    fun launchLogsEachSignerMd5AndKeystorePath() {
        packageInfo().signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature("01"), Signature("02")))
        }
        assertEquals(listOf("MainActivity.onCreate invoked", md5Of01, md5Of02, keystoreLine), launch())
    }

    @Test
    fun signatureLookupBranches() {
        // With no signing info, the MD5 lines give way to a single fallback line.
        packageInfo().signingInfo = null
        assertEquals(listOf("MainActivity.onCreate invoked", "No signing signatures found", keystoreLine), launch())

        // Logs pile up across launches in one test, so without this clear launch()[1] would still
        // be "No signing signatures found" from the first launch.
        ShadowLog.clear()
        // An empty current signer list with one past certificate still yields the MD5 line for
        // "01", now at index 1 after the onCreate line.
        packageInfo().signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(emptyArray())
            shadowOf(it).setPastSigningCertificates(arrayOf(Signature("01")))
        }
        assertEquals(md5Of01, launch()[1])

        ShadowLog.clear()
        // Removing the package before setup makes the lookup fail, but the keystore line is still
        // logged after the failure line.
        assertEquals(
            listOf("MainActivity.onCreate invoked", "Failed to compute signature MD5", keystoreLine),
            launch { packageManager.removePackage(app.packageName) }
        )
    }
}
