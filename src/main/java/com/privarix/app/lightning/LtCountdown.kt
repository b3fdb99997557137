package com.privarix.app.lightning

/**
 * Countdowns in narrated text (already folded by [LtSfx.Cues.norm]): the seconds a sentence
 * names, an announced countdown, and a spoken run of falling numbers ("3، 2، 1" / "five, four,
 * three"). Each answer is the number of seconds the tick rhythm should run.
 */
object LtCountdown {

    private val WORDS: Map<String, Int> = mapOf(
        "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6, "seven" to 7,
        "eight" to 8, "nine" to 9, "ten" to 10, "fifteen" to 15, "twenty" to 20, "thirty" to 30, "sixty" to 60,
        "واحد" to 1, "اثنين" to 2, "اثنان" to 2, "ثنين" to 2, "ثلاث" to 3, "ثلاثه" to 3, "اربع" to 4, "اربعه" to 4,
        "خمس" to 5, "خمسه" to 5, "ست" to 6, "سته" to 6, "سبع" to 7, "سبعه" to 7, "ثمان" to 8, "ثماني" to 8,
        "ثمانيه" to 8, "تسع" to 9, "تسعه" to 9, "عشر" to 10, "عشره" to 10, "خمسطعش" to 15, "عشرين" to 20,
        "ثلاثين" to 30, "ستين" to 60,
    )
    private const val NUM = "(\\d+|[٠-٩]+|[a-z]+|[\\u0621-\\u064A]+)"
    private val SECONDS = Regex("$NUM\\s*(seconds?|secs?|ثواني|ثوان|ثانيه)")
    private val ANNOUNCE = Regex("count ?down|counting down|the clock starts|time starts|عد تنازلي|العد التنازلي|العد العكسي|يبدا الوقت|الوقت يبدا|بدا الوقت")
    private val TOKEN = Regex("\\d+|[٠-٩]+|[a-z]+|[\\u0621-\\u064A]+")

    private fun value(t: String): Int? {
        val digits = t.map { ch -> if (ch in '٠'..'٩') '0' + (ch - '٠') else ch }.joinToString("")
        return digits.toIntOrNull() ?: WORDS[t]
    }

    /** The seconds a sentence names ("ten seconds", "٣٠ ثانيه"), or null. */
    fun seconds(s: String): Int? =
        SECONDS.findAll(s).firstNotNullOfOrNull { value(it.groupValues[1]) }?.takeIf { it > 0 }

    /** An announced countdown in [s]: the seconds named with it, else the last narrated ones, else 10. */
    fun detect(s: String, lastSec: Int?): Int? =
        if (ANNOUNCE.containsMatchIn(s)) seconds(s) ?: lastSec ?: 10 else null

    /** The first number of a spoken run of at least three numbers falling by one, or null. */
    fun sequence(text: String): Int? {
        val nums = TOKEN.findAll(text).mapNotNull { value(it.value) }.toList()
        var run = 1
        for (i in 1 until nums.size) {
            run = if (nums[i] == nums[i - 1] - 1) run + 1 else 1
            if (run >= 3 && (i + 1 == nums.size || nums[i + 1] != nums[i] - 1)) return nums[i - run + 1]
        }
        return null
    }
}
