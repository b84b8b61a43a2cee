package com.solrerio.surf2go

import android.net.Uri

object NavPolicy {

    sealed class Decision {
        object InApp : Decision()                      // WebView keeps loading
        data class External(val uri: Uri) : Decision() // handed to another app
        object Block : Decision()
        data class IntentScheme(val raw: String) : Decision()
        data class Load(val url: String) : Decision()
    }

    fun decide(
        uri: Uri,
        hasGesture: Boolean,
        currentHost: String?,
    ): Decision {
        val scheme = uri.scheme?.lowercase()
        return when (scheme) {
            "http" -> {
                val host = uri.host?.lowercase() ?: return Decision.Block
                if (Config.isInternalHost(host)) Decision.InApp else Decision.External(uri)
            }

            "https" -> {
                val host = uri.host?.lowercase() ?: return Decision.Block
                when {
                    Config.isInternalHost(host) -> Decision.InApp
                    Config.isPaymentHost(host) -> Decision.InApp
                    // Already on an external host → keep following the chain in the WebView.
                    currentHost != null && !Config.isInternalHost(currentHost) -> Decision.InApp
                    // User-initiated click on an external https link → outside the app
                    hasGesture -> Decision.External(uri)
                    // Without user gesture → keep in WebView
                    else -> Decision.InApp
                }
            }

            "intent" -> Decision.IntentScheme(uri.toString())
            "about", "javascript" -> Decision.InApp
            "data", "blob" -> Decision.InApp
            "file", "content" -> Decision.Block
            null -> Decision.Block
            else -> Decision.External(uri)
        }
    }
}
