/*
 * Holds the PaymentBridge that initWechatApi registered, so the WeChat entry activities can hand
 * their response intents to it; detach unregisters it again.
 */
package com.jalmetia.www

object PaymentBridgeRegistry {
    @Volatile
    private var bridge: PaymentBridge? = null

    fun register(bridge: PaymentBridge) {
        this.bridge = bridge
    }

    /** Only the bridge that is registered now is removed, so a newer one stays. */
    fun unregister(bridge: PaymentBridge) {
        if (this.bridge === bridge) this.bridge = null
    }

    fun current(): PaymentBridge? = bridge
}
