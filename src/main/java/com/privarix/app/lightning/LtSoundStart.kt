package com.privarix.app.lightning

object LtSoundStart {
    const val MAX_WAIT_MS = 1500L

    const val MODEL_GRACE_MS = 2500L

    // كلمات كاملة محاطة بمسافات، لا أجزاء من كلمات أطول.
    private val ASK = Regex("(?<=\\s)(شغل|شغلي|سمعني|سمعنا|اسمع|نسمع|ابي|ابغى|ابغي|بغيت|ابغا|حط|play|hear)(?=\\s)")
    private val SOUNDW = Regex("(?<=\\s)(صوت|اصوات|الصوت|sound|sounds)(?=\\s)")

    // طلب صوت صريح: فعل طلب مع كلمة "صوت" في النص نفسه.
    fun asks(t: String): Boolean {
        // Padding with spaces lets the lookarounds match the first and last words. Apostrophes
        // become spaces here.
        val s = " ${LtSfx.Cues.norm(t).lowercase()
            .replace(Regex("[^\\p{L}\\p{N} ]"), " ").trim().replace(Regex("\\s+"), " ")} "
        return ASK.containsMatchIn(s) && SOUNDW.containsMatchIn(s)
    }
}
