package com.solrerio.surf2go

import android.net.Uri

object Config {
    private const val ROOT_DOMAIN = "isp-portal.example"

    /** Page the WebView opens first. */
    val startUrl: String = "http://prepaid.isp-portal.example/surf.php"

    /** Base of the portal. */
    val baseUrl: String = "http://prepaid.isp-portal.example"

    /**
     * Payment domains that stay inside the WebView.
     * Subdomains are covered too.
     */
    private val paymentHostSuffixes: List<String> = listOf(
        "paymongo.com",
        "pm.link",
        "maya.ph",
        "paymaya.com",
        "xendit.co",
        "coins.ph",
        "gcash.com",
    )

    fun isInternalHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        return h == ROOT_DOMAIN || h.endsWith(".$ROOT_DOMAIN")
    }

    fun isPaymentHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase()
        return paymentHostSuffixes.any { it.isNotEmpty() && (h == it || h.endsWith(".$it")) }
    }

    /**
     * True if url has the same host and path as startUrl (both compared
     * ignoring case); query string and fragment are ignored.
     */
    fun isStartPage(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val a = Uri.parse(url)
        val b = Uri.parse(startUrl)
        if (!a.host.equals(b.host, ignoreCase = true)) return false
        fun key(u: Uri): String = u.path ?: ""
        return key(a).equals(key(b), ignoreCase = true)
    }

}
