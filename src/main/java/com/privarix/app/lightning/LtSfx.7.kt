package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.random.Random

object LtSfx {

    // ── VARIETY: keyed event sounds carry several takes each ─────────────
    // One take from a key's variant pool is chosen per play and won't
    // repeat back-to-back.
    private val variants = HashMap<String, List<String>>()
    private val lastPick = HashMap<String, String>()
    @Synchronized
    fun pick(name: String, all: List<String>, rnd: Random = Random.Default): String {
        if (all.isEmpty()) return "$name.ogg"
        // A single take is allowed to repeat. Otherwise the previous pick for this key is left out
        // before drawing.
        val pool = if (all.size > 1) all.filter { it != lastPick[name] } else all
        val pick = pool[rnd.nextInt(pool.size)]
        lastPick[name] = pick
        return pick
    }

    @Throws(IOException::class)
    fun variant(c: Context, name: String): String = pick(name, variants(c, name))

    @Volatile
    var ambience: Ambience? = null

    // ── AMBIENCE: a looping bed per scene plus an optional second layer ──
    // Volume changes are ramped in small steps on the main looper.
    class Ambience(c: Context, private val callAudio: Boolean) {
        companion object {
            const val BASE = 0.22f
            const val DUCK = 0.45f
            const val FADE_OUT_MS = 2500L
            const val LAYER_VOL = 0.55f
            const val XFADE_MS = 1500L

            // Scene → extra ambience layer played under the main bed.
            val LAYER: Map<String, String> = mapOf(
                "desert" to "desert_wind", "sandstorm" to "wind_strong",
                "polar" to "wind", "blizzard" to "wind_strong",
                "snowfall" to "wind", "castle" to "fireplace", "haunted" to "wind",
                "thunderstorm" to "rain_heavy", "storm" to "rain",
                "farm" to "morning", "village" to "morning", "harbor" to "waves",
                "boat" to "waves", "jungle" to "river", "campfire" to "night",
                "cave" to "stream", "forest" to "stream", "market" to "city",
                "park" to "morning"
            )
        }

        @Volatile
        private var ducked = false
        @Volatile
        private var layer: MediaPlayer? = null
        @Volatile
        private var mp: MediaPlayer? = null
        private val ctx = c.applicationContext
        private val attrs = AudioAttributes.Builder()
            .setUsage(if (callAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        @Volatile
        var scene: String = ""
            private set
        var level: Float = BASE
        private val h = Handler(Looper.getMainLooper())

        private fun vol(): Float = if (ducked) level * DUCK else level

        // Moves the volume from `from` to `to` over `ms` in 12 steps,
        // releasing the player after the last step when asked.
        private fun ramp(p: MediaPlayer, from: Float, to: Float, ms: Long, release: Boolean) {
            // With XFADE_MS the steps land every 1500 / 12 = 125 ms. Fading in to 0.22 goes 0.018,
            // 0.037, … 0.22.
            val steps = 12
            for (i in 1..steps) {
                h.postDelayed({
                    val v = (to - from) * i / steps + from
                    // The catch also covers steps that arrive after stop() has already released
                    // the player.
                    try {
                        p.setVolume(v, v)
                        // The player keeps sounding until the last step, so a fade-out is heard in
                        // full before release.
                        if (i == steps && release) p.release()
                    } catch (e: Exception) {}
                }, i * ms / steps)
            }
        }

        // Cross-fades to `scene0`; "off" or blank fades everything out.
        @Synchronized
        fun set(scene0: String): Boolean {
            // Fading out is always allowed. Only starting a scene depends on fxAllowed().
            if (scene0.isNotBlank() && scene0 != "off" && !LtUserIntent.fxAllowed()) return false
            // Asking for the scene that is already playing leaves it running without restarting
            // it.
            if (scene0 == scene && mp != null) return true
            val old = mp
            // The old players are detached before the new ones load. If loading fails, scene stays
            // "" and the call returns false with nothing playing.
            mp = null
            scene = ""
            val fade = if (scene0 != "off" && scene0.isNotBlank()) XFADE_MS else FADE_OUT_MS
            // The start level is read from vol() now, so a ducked bed fades down from its ducked
            // volume.
            old?.let { ramp(it, vol(), 0f, fade, true) }
            layer?.let { ramp(it, vol() * LAYER_VOL, 0f, fade, true) }
            layer = null
            if (scene0 == "off" || scene0.isBlank()) return true
            // A failed layer is skipped quietly, and the main bed is still tried.
            LAYER[scene0]?.let { ln ->
                try {
                    val fd = ctx.assets.openFd("sfx/" + LtSfx.variant(ctx, "amb_$ln"))
                    val q = MediaPlayer()
                    q.setAudioAttributes(attrs)
                    q.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    // The player no longer needs the descriptor once setDataSource returns.
                    fd.close()
                    q.isLooping = true
                    q.prepare()
                    // Starting at zero keeps the loop from sounding at full volume before the ramp
                    // begins.
                    q.setVolume(0f, 0f)
                    q.start()
                    // The layer sits below the bed, for example 0.22 × 0.55 = 0.121, or 0.054 when
                    // ducked.
                    ramp(q, 0f, vol() * LAYER_VOL, XFADE_MS, false)
                    layer = q
                } catch (e: Exception) {}
            }
            return try {
                val fd = ctx.assets.openFd("sfx/" + LtSfx.variant(ctx, "amb_$scene0"))
                val p = MediaPlayer()
                p.setAudioAttributes(attrs)
                p.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                fd.close()
                p.isLooping = true
                p.prepare()
                p.setVolume(0f, 0f)
                p.start()
                ramp(p, 0f, vol(), XFADE_MS, false)
                mp = p
                scene = scene0
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * This jumps straight to the new level with no ramp. Repeating the current state is a
         * no-op.
         */
        fun duck(on: Boolean) {
            if (ducked == on) return
            ducked = on
            try {
                mp?.setVolume(vol(), vol())
                layer?.setVolume(vol() * LAYER_VOL, vol() * LAYER_VOL)
            } catch (e: Exception) {}
        }

        /**
         * This always returns true, because "off" bypasses the fxAllowed() check.
         */
        fun fadeOut(): Boolean = set("off")

        @Synchronized
        fun stop() {
            mp?.let {
                try {
                    it.release()
                } catch (e: Exception) {}
            }
            mp = null
            layer?.let {
                try {
                    it.release()
                } catch (e: Exception) {}
            }
            layer = null
            scene = ""
        }
    }

    // ── CUES: spoken phrases (Arabic and English) matched against what
    // was heard.
    class Cues(private val heard: () -> String) {
        private var lastSec: Int? = null
        private var scanned = 0

        companion object {
            const val MAX = 3

            // Sentence ends: terminal punctuation or newlines, or a comma
            // (Arabic or ASCII) followed by whitespace.
            private val END = Regex("[.!?؟\n]+|[،,]\\s")
            private val JOKE_ASK = Regex("نكت|ضحكني|\\bjoke|make me laugh")
            private val JOKE_SAID = Regex("ههه|haha|نكته ثانيه|here'?s a joke")
            private val ROCK = Regex("حجر|صخر|\\brock|\\bstone")
            private val PAPER = Regex("ورق|\\bpaper")
            private val SCIS = Regex("مقص|\\bscissor")
            private val TIE = Regex("تعادل|نفس الشي|كلنا|\\btie\\b|\\bdraw\\b|\\bboth\\b|same")
            // ROCK-PAPER-SCISSORS reveal phrases, Arabic and English.
            private val RPS_REVEAL = Regex(
                "اخترت|انا طلع|طلع|ضد|يغلب|غلب|يغطي|تغطي|غطت|يقص|قص|يكسر|كسر|" +
                        "فزت|فاز|خسر|تعادل|\\bvs\\b|\\bbeats|\\bcovers|\\bcuts|\\bcrush|\\bwin|\\blose|\\bchose|\\bpicked|\\bi got\\b|\\btie\\b"
            )
            /**
             * The phrases are from the speaker's side: "i lose" means the listener won.
             */
            private val YOU_WIN = Regex(
                "انت (الي |اللي )?(فزت|الفايز)|فزت انت|مبروك فزت|غلبتني|" +
                        "انا خسرت|you (win|won)|i lose|i lost"
            )
            private val YOU_LOSE = Regex(
                "انا (الي |اللي )?(فزت|الفايز)|فزت انا|غلبتك|فزت عليك|" +
                        "انت خسرت|خسرت انت|hard luck|you (lose|lost)|i (win|won)"
            )
            private val NUM: Map<String, Int> = mapOf(
                "وحده" to 1, "ثنتين" to 2, "ثلاث" to 3, "اربع" to 4, "خمس" to 5,
                "ست" to 6, "سبع" to 7, "ثمان" to 8, "تسع" to 9, "عشر" to 10,
                "عشرين" to 20, "ثلاثين" to 30, "one" to 1, "two" to 2, "three" to 3,
                "four" to 4, "five" to 5, "six" to 6, "seven" to 7, "eight" to 8,
                "nine" to 9, "ten" to 10, "fifteen" to 15, "twenty" to 20, "thirty" to 30
            )
            /**
             * Group 1 is up to two digits or one letter word, as in "30 seconds" or "ten seconds".
             * The space before the unit is optional.
             */
            private val SECS = Regex("(\\d{1,2}|[\\p{L}]+) ?(ثواني|ثوان|ثانيه|seconds?)")
            private val TIMER = Regex("مؤقت|عندك|بعد|العد|عد تنازلي|ابدا|يلا|بسرعه|timer|countdown|you have|go\\b|start")
            private val CORRECT = Regex("(اجابه|جوابك|اجابتك) (صحيحه|صح)|صح عليك|that'?s (correct|right)|correct answer|\\bcorrect!")
            private val WRONG = Regex("(اجابه|جوابك|اجابتك) (خاطئه|غلط|خطا)|للاسف (غلط|خطا)|wrong answer|that'?s (wrong|incorrect)|\\bincorrect")
            /**
             * Anchored to the start, so a hesitation only counts when it opens the text.
             */
            private val THINK = Regex("^\\s*(همم+|امم+|خليني افكر|خلني افكر|let me think|hmm+)\\b")
            private val REVEAL = Regex("(و ?الجواب (الصحيح )?هو|الجواب النهائي|and the (right )?answer is|the moment of truth|لحظه الحقيقه)")
            private val CHAMPION = Regex("(انت البطل|فزت باللعبه|علامه كامله|you('re| are) the champion|you won the (whole )?game|perfect score)")
            private val NEAR_MISS = Regex("(قريب جدا|كنت قريب|قربت|so close|almost had it|close but)")
            private val DOOR_OPEN = Regex("(فتح (ال)?باب|انفتح (ال)?باب|الباب انفتح|opens? the door|opened the door|the door creaked)")
            private val DOOR_SHUT = Regex("(سكر (ال)?باب|قفل (ال)?باب|انقفل (ال)?باب|closed the door|shut the door|door slammed)")
            private val WALK = Regex("(مشي ببطء|صوت خطوات|خطوات تقترب|footsteps|walked slowly|tiptoed)")
            private val KNOCK = Regex("(دق (ال)?باب|طق (ال)?باب|knock,? knock|knocked on the door)")
            private val THUNDER = Regex("(الرعد|رعد بعيد|thunder (rumbled|roared))")
            private val CONGRATS = Regex("مبروك|الف مبروك|congratulations|congrats")
        }

        private val said = StringBuilder()
        private val pos = HashMap<String, Int>()
        private val fired = LinkedHashSet<String>()
        private var prev = ""
    }
}
