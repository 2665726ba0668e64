/*
 * WeChat's answer to pay requests arrives here (as <applicationId>.wxapi.WXPayEntryActivity).
 */
package com.jalmetia.www.wxapi

class WXPayEntryActivity : WXEntryActivity()
