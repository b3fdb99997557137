package com.privarix.app.roles.browser.ab

/** One filter rule; flags and types are bit sets of the constants below. */
class AbRule(
    val pattern: String,
    val flags: Int,
    val types: Int,
    val incl: List<String>?,
    val excl: List<String>?,
) {
    companion object {
        /**
         * Each flag is a distinct power of two, so a rule combines them with or.
         */
        const val EXCEPTION = 1
        const val IMPORTANT = 2
        const val THIRD_PARTY = 4
        const val FIRST_PARTY = 8
        const val HOST_ANCHOR = 16
        const val LEFT_ANCHOR = 32
        const val RIGHT_ANCHOR = 64
        const val MATCH_CASE = 128
        const val REDIRECT = 256

        const val T_SCRIPT = 1; const val T_IMAGE = 2; const val T_CSS = 4; const val T_XHR = 8
        const val T_FRAME = 16; const val T_MEDIA = 32; const val T_FONT = 64; const val T_OTHER = 128
        /**
         * T_DEFAULT is all twelve type bits (4095) minus T_DOC (256) and T_POPUP (512), giving
         * 3327. A new type bit is not included unless that constant changes.
         */
        const val T_POPUP = 512; const val T_DOC = 256; const val T_PING = 1024; const val T_WS = 2048
        /** Everything except popup and doc. */
        const val T_DEFAULT = 3327
    }
}
