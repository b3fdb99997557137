/*
 * Declares a fixed, ordered catalogue of filter list sources, each giving a short key, the
 * location to download it from and a license line. The list is built once and has no other state
 * or behavior.
 */
package com.privarix.app.roles.browser.ab

object AbLists {
    /**
     * name is a short lowercase key for the source, distinct across the entries below; license is
     * free text naming the list and its terms.
     */
    data class L(val name: String, val url: String, val license: String)

    /**
     * Entries stay in declaration order, and a source can be added or removed by editing this list
     * alone, as long as its name stays unique.
     */
    val ALL: List<L> = listOf(
        L("easylist", "https://easylist.to/easylist/easylist.txt", "EasyList: GPLv3 / CC BY-SA 3.0"),
        L("easyprivacy", "https://easylist.to/easylist/easyprivacy.txt", "EasyPrivacy: GPLv3 / CC BY-SA 3.0"),
        L("easylist_arabic", "https://easylist-downloads.adblockplus.org/Liste_AR.txt", "Liste AR (EasyList Arabic): CC BY-SA 3.0"),
        L("adguard_base", "https://filters.adtidy.org/extension/ublock/filters/2.txt", "AdGuard Base: GPLv3"),
        L("adguard_mobile", "https://filters.adtidy.org/extension/ublock/filters/11.txt", "AdGuard Mobile Ads: GPLv3"),
        L("adguard_tracking", "https://filters.adtidy.org/extension/ublock/filters/3.txt", "AdGuard Tracking Protection: GPLv3"),
        L("ubo_filters", "https://ublockorigin.github.io/uAssets/filters/filters.txt", "uBlock filters: GPLv3"),
        L("ubo_privacy", "https://ublockorigin.github.io/uAssets/filters/privacy.txt", "uBlock filters \u2013 Privacy: GPLv3"),
        L("ubo_unbreak", "https://ublockorigin.github.io/uAssets/filters/unbreak.txt", "uBlock filters \u2013 Unbreak: GPLv3"),
        L("ubo_annoyances_lite", "https://ublockorigin.github.io/uAssets/filters/annoyances-others.txt", "uBlock filters \u2013 Annoyances (others): GPLv3"),
        L("ubo_quickfixes", "https://ublockorigin.github.io/uAssets/filters/quick-fixes.txt", "uBlock filters \u2013 Quick fixes: GPLv3"),
        L("peter_lowe", "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=adblockplus&showintro=1&mimetype=plaintext", "Peter Lowe's list: free for personal use (pgl.yoyo.org)"),
        L("oisd_big", "https://big.oisd.nl/", "OISD big: GPLv3"),
    )
}
