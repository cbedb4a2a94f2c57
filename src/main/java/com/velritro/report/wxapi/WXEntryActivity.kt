/*
 * Receives the callbacks that the IWXAPI delivers through intents, logs them and then closes
 * itself. onCreate builds the api and passes it the launching intent with this activity as the
 * handler, and onNewIntent does the same for intents sent to an existing instance. On every path
 * the activity finishes: when handleIntent returns false or throws, or after onReq or onResp has
 * logged the event.
 */
package com.velritro.report.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Assigned in onCreate, and onNewIntent depends on that order, since reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var api: IWXAPI
    private val TAG = "WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "WXEntryActivity onCreate")
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        try {
            if (!api.handleIntent(intent, this)) finish()
        } catch (e: Exception) {
            Log.e(TAG, "handleIntent error: ${e.message}")
            e.printStackTrace()
            finish()
        }
    }

    override fun onReq(baseReq: BaseReq) {
        Log.d(TAG, "onReq: ${baseReq.type}")
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        Log.d(TAG, "onResp: type=${baseResp.type}, errCode=${baseResp.errCode}, errStr=${baseResp.errStr}")
        
        when (baseResp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // Auth responses are told apart by error code for logging only: success, user
                // cancel, auth denied, and any other code.
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        Log.d(TAG, "微信授权成功")
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        Log.d(TAG, "用户取消微信授权")
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        Log.d(TAG, "微信授权被拒绝")
                    }
                    else -> {
                        Log.d(TAG, "微信授权其他错误: ${baseResp.errCode}")
                    }
                }
            }
            else -> {
                Log.d(TAG, "收到其他类型的微信响应: ${baseResp.type}")
            }
        }
        
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        // Stores the new intent so later getIntent calls return it, then handles it. Unlike in
        // onCreate, an exception here is not caught.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }
}
