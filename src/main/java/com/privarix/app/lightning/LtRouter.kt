package com.privarix.app.lightning

import com.privarix.app.lightning.LtRoute.Cloud
import com.privarix.app.lightning.LtRoute.Local
import com.privarix.app.lightning.LtRoute.NoCloud
import com.privarix.app.lightning.LtRoute.NotUnderstood
import com.privarix.app.lightning.LtRoute.Why

/** Pure router: edition × best local parse × cloud availability × resolver
 *  verdict → route. */
object LtRouter {
    /** A parse this complete runs locally; below it, a present cloud wins. */
    const val CONFIDENT = 75
    /** A parse this healthy is worth running locally even on the LOCAL edition. */
    const val USABLE = 50

    fun route(e: LtEdition, p: LtParse?, hasKey: Boolean, online: Boolean, resolved: Boolean = true): LtRoute {
        // An unresolved parse counts as zero confidence, so it can never meet USABLE or CONFIDENT.
        val conf = if (p != null && resolved) p.conf else 0
        // A local command needs intents, not only a confidence score.
        val cmd = p != null && p.command && p.intents.isNotEmpty()
        // Cloud only when a key exists and the device is online.
        val cloudOk = hasKey && online
        // Read only when cloudOk is false; a missing key is reported ahead of being offline.
        val why = if (!hasKey) Why.NO_KEY else Why.OFFLINE
        // No parse, or a parse without a runnable command, is treated as a question, which asks
        // the cloud to search.
        val questionish = p == null || !cmd || p.question
        return when (e) {
            // ADVANCED: cloud whenever available; search unless it is a
            // confident command.
            LtEdition.ADVANCED -> if (cloudOk) Cloud(questionish || conf < CONFIDENT) else NoCloud(why, questionish)
            // LOCAL: never the cloud.
            LtEdition.LOCAL -> when {
                // p!! cannot fail here because cmd is only true for a non-null p.
                cmd && conf >= USABLE -> Local(p!!)
                p == null -> NoCloud(Why.NO_ENGINE, false)
                p.question -> NoCloud(Why.LOCAL_EDITION, true)
                else -> NotUnderstood
            }
            // HYBRID: a confident command runs locally, then the cloud, then a
            // usable local parse.
            LtEdition.HYBRID -> when {
                cmd && conf >= CONFIDENT -> Local(p!!)
                cloudOk -> Cloud(questionish)
                cmd && conf >= USABLE -> Local(p!!)
                // cloudOk is always false here; with no parse at all the engine, not key or
                // network, is reported.
                p == null && !cloudOk -> NoCloud(Why.NO_ENGINE, false)
                else -> NoCloud(why, questionish)
            }
        }
    }
}
