/*
 * Turns free-form Arabic or English text into a sound identifier. parse normalizes the text into
 * tokens and first looks for multi-word phrases. It then looks for imperative verbs and
 * single-word sound or animal matches. A phrase or single-word match is accepted only when a
 * request word appears in the three tokens before it and none of them is a negation word;
 * otherwise the raw text goes to LtAnimals.fromUser. resolve tries LtSfx first, then a phrase at
 * the start of the name, then parse with a request word added, then the first token alone.
 */
package com.privarix.app.lightning

object LtSoundAsk {

    // أنماط تطابق الكلمة كاملة وتعيد معرّف الصوت.
    private val SOUNDS: List<Pair<Regex, String>> = listOf(
        "نباح|نبح|هوهو|هاو|bark|barking|woof" to "dog",
        "مياو|ميو|مواء|مواا|meow|miaow" to "cat",
        "زئير|زيير|roar" to "lion",
        "صهيل|neigh" to "horse_neigh",
        "ضحك|ضحكه|ضحكات|قهقهه|ههه+|laugh|laughing|laughter" to "laugh",
        "تصفيق|تصفيقه|صفقه|applause|clapping" to "applause",
        "تشجيع|هتاف|هتافات|cheer|cheering" to "cheer"
    ).map { (w, id) -> Regex("^(?:$w)$") to id }

    /**
     * The one two-word entry can only match through the adjacent-pair check in asks.
     */
    private val ASK = setOf(
        "صوت", "بصوت", "اصوات", "عطني", "اعطني", "عطيني",
        "سوي", "سولي", "شغل", "شغلي", "شغللي", "ابي", "ابغى", "ابغي",
        "اسمعني", "سمعني", "هات", "خلني اسمع", "قلد", "قلدلي",
        "sound", "noise", "play", "make", "do", "give"
    )
    private val IMPERATIVE = mapOf(
        "انبح" to "dog", "موء" to "cat",
        "اضحك" to "laugh",
        "صفق" to "applause", "صفقوا" to "applause",
        "ازأر" to "lion", "ازار" to "lion"
    )
    /**
     * Any of these in the three tokens before a match blocks it.
     */
    private val NEG = setOf(
        "لا", "ما", "مو", "مب", "مابي", "مابغى", "بلا", "وقف", "بس",
        "don't", "dont", "no", "stop", "not", "never", "without"
    )

    // عبارات متعددة الكلمات تدل على حيوان غير مكوّناتها.
    private val PHRASES: List<Pair<List<String>, String>> = listOf(
        listOf("فرس", "النهر") to "hippo", listOf("افراس", "النهر") to "hippo",
        listOf("سيد", "قشطه") to "hippo",
        listOf("اسد", "البحر") to "sea_lion", listOf("اسود", "البحر") to "sea_lion",
        listOf("فيل", "البحر") to "elephant_seal", listOf("افيال", "البحر") to "elephant_seal",
        listOf("فقمه", "الفيل") to "elephant_seal",
        listOf("طائر", "القيثاره") to "lyrebird", listOf("طير", "القيثاره") to "lyrebird",
        listOf("ابو", "قرن") to "hornbill", listOf("طائر", "ابو", "قرن") to "hornbill",
        listOf("طائر", "الجرس") to "bellbird", listOf("طير", "الجرس") to "bellbird",
        listOf("فراخ", "الكاسواري") to "cassowary_chicks", listOf("صيصان", "الكاسواري") to "cassowary_chicks",
        listOf("فراخ", "الكسواري") to "cassowary_chicks",
        listOf("تمساح", "النيل") to "crocodile", listOf("التمساح", "النيلي") to "crocodile",
        listOf("ببغاء", "الكيا") to "kea",
        listOf("lyre", "bird") to "lyrebird", listOf("sea", "lion") to "sea_lion",
        listOf("sea", "lions") to "sea_lion", listOf("elephant", "seal") to "elephant_seal",
        listOf("elephant", "seals") to "elephant_seal", listOf("nile", "crocodile") to "crocodile"
    )

    private fun norm(t: String): List<String> {
        // Removes Arabic diacritics and tatweel, and folds alef forms, ta marbuta and alef
        // maqsura, so spelling variants compare equal. Other punctuation except the apostrophe
        // becomes a space, which keeps "don't" whole.
        val s = t.lowercase()
            .replace(Regex("[ً-ْـ]"), "")
            .replace(Regex("[أإآ]"), "ا").replace('ة', 'ه').replace('ى', 'ي')
            .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
        return s.split(Regex("\\s+")).filter { it.isNotBlank() }
    }

    private fun soundOf(w0: String): String? {
        // Tries the word with common prefixes removed. For example, "والضحك" loses "و" and then
        // "ال", leaving "ضحك", which maps to laugh.
        for (w in listOf(w0, w0.removePrefix("ال"), w0.removePrefix("و"),
            w0.removePrefix("و").removePrefix("ال"), w0.removePrefix("ب").removePrefix("ال"))) {
            // Stripped forms shorter than two letters are skipped.
            if (w.length >= 2) for ((re, id) in SOUNDS) if (re.matches(w)) return id
        }
        // When no sound pattern matches, the unstripped word goes to the animal lookup.
        return LtAnimals.animalOf(w0)
    }

    private fun bare(w: String) = w.removePrefix("و").removePrefix("ب").removePrefix("ال")

    /**
     * Adjacent pairs are checked too, so "خلني اسمع" can match.
     */
    private fun asks(pre: List<String>) =
        pre.any { it in ASK } || pre.zipWithNext { a, b -> "$a $b" }.any { it in ASK }

    private fun phraseAt(w: List<String>): Pair<Int, String>? {
        for (i in w.indices) for ((ph, id) in PHRASES) {
            // Both sides are compared with their prefixes stripped. The earliest token position
            // wins, and at the same position the earlier PHRASES entry wins.
            if (i + ph.size <= w.size && ph.indices.all { bare(w[i + it]) == bare(ph[it]) }) return i to id
        }
        return null
    }

    // يُقبل الصوت فقط مع كلمة طلب في الكلمات الثلاث السابقة وبلا نفي فيها.
    fun parse(text: String): String? {
        // Text that is empty after normalization returns null without reaching LtAnimals.
        val w = norm(text); if (w.isEmpty()) return null
        phraseAt(w)?.let { (i, id) ->
            val pre = w.subList(maxOf(0, i - 3), i)
            // A phrase without a request word before it does not return; the single-word scan
            // still runs.
            val asked = asks(pre)
            if (asked && pre.none { it in NEG }) return id
        }
        for (i in w.indices) {
            val neg = w.subList(maxOf(0, i - 3), i).any { it in NEG }
            // Imperatives need no request word but only count in texts of at most four tokens.
            IMPERATIVE[w[i]]?.let { if (!neg && w.size <= 4) return it }
            soundOf(w[i])?.let { id ->
                val pre = w.subList(maxOf(0, i - 3), i)
                // A following "sound" or "noise" also counts: "bark sound" gives "dog".
                val asked = asks(pre) || w.getOrNull(i + 1) in setOf("sound", "noise")
                if (asked && pre.takeLast(3).none { it in NEG })
                    return id
            }
        }
        // The original, unnormalized text is what reaches the fallback.
        return LtAnimals.fromUser(text)
    }

    /**
     * The added "صوت" supplies a request word: "نباح" becomes "صوت نباح", which parses to "dog".
     */
    fun resolve(name: String): String? =
        LtSfx.of(name)
            ?: phraseAt(norm(name))?.takeIf { it.first == 0 }?.second
            ?: parse("صوت $name")
            ?: soundOf(norm(name).firstOrNull() ?: "")
}
