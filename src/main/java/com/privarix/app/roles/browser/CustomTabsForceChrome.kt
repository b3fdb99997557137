package com.privarix.app.roles.browser

/**
 * Notes for why some third-party links still open Chrome (or an in-app
 * WebView) instead of Droid Max: a map of package names to the reason, and a
 * short human-readable summary built from it.
 */
object CustomTabsForceChrome {

    /** Package name to reason, in a stable order. */
    val KNOWN: LinkedHashMap<String, String> = linkedMapOf(
        "com.android.chrome" to "Chrome itself",
        "com.google.android.gms" to "Google Pay / Play services WebView flows",
        "com.google.android.apps.maps" to "Maps often uses Chrome Custom Tabs hard-coded",
        "com.facebook.katana" to "Facebook in-app browser",
        "com.facebook.orca" to "Messenger in-app browser for some links",
        "com.instagram.android" to "Instagram in-app browser",
        "com.twitter.android" to "X/Twitter in-app browser",
        "com.zhiliaoapp.musically" to "TikTok in-app browser",
        "com.ss.android.ugc.trill" to "TikTok (intl) in-app browser",
        "com.amazon.mShop.android.shopping" to "Amazon in-app WebView",
        "com.ebay.mobile" to "eBay in-app WebView",
        "com.paypal.android.p2pmobile" to "PayPal secure WebView",
        "com.bank" to "Many bank apps force their own / Chrome for login",
        "com.huawei.browser" to "Honor/Huawei stock browser may open outside Max",
        "com.hihonor.browserservice" to "Honor browser service",
        "com.android.browser" to "AOSP Browser",
    )

    /** Short human line listing the first few apps that bypass Droid Max. */
    fun noteForHumans(): String = buildString {
        append("Future magic Droid Max Custom Tabs work when an app asks the default browser. ")
        append("These often still open Chrome or an in-app page: ")
        append(
            KNOWN.entries.take(8).joinToString("; ") { (pkg, why) ->
                "${pkg.substringAfterLast('.')}: $why"
            }
        )
        append(". Banking and payment apps usually cannot be redirected.")
    }
}
