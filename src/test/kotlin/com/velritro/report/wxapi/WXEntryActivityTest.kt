/*
 * Checks how WXEntryActivity handles intents that WeChat would send. Each case builds a reply,
 * takes the intent the SDK started, runs the activity with it, and then checks the
 * "WXEntryActivity" log lines and that the activity finishes. Auth errors each map to their own
 * line, and an unknown code falls back to a line that carries the code. Other response types, and
 * requests, log their command type. A plain intent logs only onCreate. The last test sends intents
 * again to a running activity through onNewIntent.
 */
package com.velritro.report.wxapi

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** WeChat's reply is played by the real SDK's own sender, MMessageActV2. */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * fill writes a request or response into the bundle. nextStartedActivity returns the intent
     * the sender started, which Robolectric records instead of launching, and removes it, so each
     * call yields a fresh intent.
     */
    private fun wechatReply(fill: Bundle.() -> Unit): Intent {
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "reply"
            bundle = Bundle().apply { fill(); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        return shadowOf(app).nextStartedActivity
    }

    private fun authReply(code: Int) = wechatReply { SendAuth.Resp().apply { errCode = code }.toBundle(this) }

    private fun showMessageRequest() =
        wechatReply { ShowMessageFromWX.Req().apply { message = WXMediaMessage() }.toBundle(this) }

    /**
     * Returns only this tag's messages, kept since the last ShadowLog.clear().
     */
    private fun logs() = ShadowLog.getLogsForTag("WXEntryActivity").map { it.msg }

    /**
     * setup() runs create through resume, so any handling done in onCreate has happened before the
     * test checks the logs.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()

    @Test
    fun authOkIsLoggedAndFinishes() {
        val reply = authReply(ErrCode.ERR_OK)
        // The SDK-built intent must resolve to an activity declared in the manifest.
        assertNotNull(app.packageManager.resolveActivity(reply, 0))
        assertTrue(start(reply).get().isFinishing)
        assertTrue("微信授权成功" in logs())
    }

    @Test
    fun eachOtherResponseLogsItsOwnLineAndFinishes() {
        // Each key is a separate Intent object, so all four cases are kept. ERR_SENT_FAILED has no
        // line of its own and falls back to the generic line with its code appended.
        val cases = mapOf(
            authReply(ErrCode.ERR_USER_CANCEL) to "用户取消微信授权",
            authReply(ErrCode.ERR_AUTH_DENIED) to "微信授权被拒绝",
            authReply(ErrCode.ERR_SENT_FAILED) to "微信授权其他错误: ${ErrCode.ERR_SENT_FAILED}",
            wechatReply { SendMessageToWX.Resp().toBundle(this) } to
                "收到其他类型的微信响应: ${ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX}",
        )
        for ((intent, line) in cases) {
            // Clearing per case stops a line left from an earlier case from passing this case's
            // check.
            ShadowLog.clear()
            assertTrue(start(intent).get().isFinishing)
            // The expected line is also the failure message, so a failing run names the missing
            // line.
            assertTrue(line, line in logs())
        }
    }

    @Test
    fun requestIsLoggedByTypeAndFinishes() {
        val activity = start(showMessageRequest()).get()
        assertTrue("onReq: ${ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX}" in logs())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun intentNotFromWechatIsIgnoredAndFinishes() {
        // An explicit intent without the SDK's extras is not handled as a reply: only the onCreate
        // line is logged.
        assertTrue(start(Intent(app, WXEntryActivity::class.java)).get().isFinishing)
        assertEquals(listOf("WXEntryActivity onCreate"), logs())
    }

    @Test
    fun redeliveredReplyReachesRunningActivity() {
        val controller = start(showMessageRequest())
        // The first delivery already finished the activity, so the flag is reset; otherwise the
        // later isFinishing checks would pass whatever onNewIntent does.
        shadowOf(controller.get()).resetIsFinishing()
        // A plain intent delivered to the running activity also finishes it.
        controller.newIntent(Intent(app, WXEntryActivity::class.java))
        assertTrue(controller.get().isFinishing)
        shadowOf(controller.get()).resetIsFinishing()
        val second = authReply(ErrCode.ERR_OK)
        controller.newIntent(second)
        // The activity must adopt the new intent as its own, not keep the first one.
        assertSame(second, controller.get().intent)
        assertTrue("微信授权成功" in logs())
        assertTrue(controller.get().isFinishing)
    }
}
