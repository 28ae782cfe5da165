/*
 * Holds regex patterns, each anchored at the start of a URL, matching http or https links on the
 * Telegram and WhatsApp hosts.
 */
package com.tb.topbetgaming.utils

object StringUtils {

    // Web links that belong to other apps (Telegram, WhatsApp), so they open outside the WebView
    fun getUrlPatterns(): List<String> = listOf(
        "^https?://(www\\.)?t\\.me/",
        "^https?://wa\\.me/",
        "^https?://api\\.whatsapp\\.com/"
    )
}
