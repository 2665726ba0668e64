/*
 * WeChat's answer to sign-in and share requests arrives here (as <applicationId>.wxapi.
 * WXEntryActivity); the intent goes to the registered PaymentBridge.
 */
package com.jalmetia.www.wxapi

import android.app.Activity
import android.os.Bundle
import com.jalmetia.www.PaymentBridgeRegistry

open class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PaymentBridgeRegistry.current()?.handleWechatIntent(intent)
        finish()
    }
}
