package com.privarix.app.system

import com.privarix.app.lightning.LtNorm

/**
 * Name matching, option choice and uninstall safety checks. Pure Kotlin with no Android imports,
 * so it can be unit-tested on the JVM.
 *
 * Edition and generic words that don't identify an app are stripped, synonym groups expand the
 * query, and the rest is matched with an injected fuzzy [scorer]. Ordinal words pick a numbered
 * option in [choose].
 */
object NameMatch {

  const val SHIZUKU_PKG = "moe.shizuku.privileged.api"

  /** The conjunction waw ('و', "and") that speech recognition may glue to the next word. */
  private const val WAW = '\u0648'

  /**
   * Vocabulary loaded from the `name_vocab.txt` resource. Each non-comment line is
   * `tag [arg] = words`; tags are edition, generic, synonym, ordinal, reader, assist and verb.
   */
  private val vocab: Vocab by lazy {
    val text = NameMatch::class.java.getResourceAsStream("/com/privarix/app/system/name_vocab.txt")
      ?.bufferedReader()?.use { it.readLines() }.orEmpty()
    val edition = HashMap<String, String>()
    val generic = HashSet<String>()
    val synonyms = ArrayList<Set<String>>()
    val ordinalSets = sortedMapOf<Int, Set<String>>()
    val reader = ArrayList<String>()
    val assist = ArrayList<String>()
    val verb = HashSet<String>()
    for (raw in text) {
      val ln = raw.trim()
      if (ln.isEmpty() || ln.startsWith("#") || '=' !in ln) continue
      val head = ln.substringBefore('=').trim().split(' ')
      val body = ln.substringAfter('=').trim()
      when (head[0]) {
        "edition" -> body.split(',', ' ').filter { it.isNotBlank() }
          .forEach { w -> edition[LtNorm.norm(w)] = head[1] }
        "generic" -> body.split(',', ' ').filter { it.isNotBlank() }
          .forEach { generic.add(LtNorm.norm(it)) }
        "synonym" -> synonyms.add(body.split(',').map { LtNorm.norm(it.trim()) }
          .filter { it.isNotEmpty() }.toSet())
        "ordinal" -> ordinalSets[head[1].toInt()] = body.split(',', ' ')
          .filter { it.isNotBlank() }.map { LtNorm.norm(it) }.toSet()
        "reader" -> reader.addAll(body.split(',').map { LtNorm.norm(it.trim()) }
          .filter { it.isNotEmpty() })
        "assist" -> assist.addAll(body.split(',').map { LtNorm.norm(it.trim()) }
          .filter { it.isNotEmpty() })
        "verb" -> body.split(' ').filter { it.isNotBlank() }.forEach { verb.add(LtNorm.norm(it)) }
      }
    }
    Vocab(
      edition,
      generic,
      synonyms,
      ordinalSets.values.toList(),
      reader,
      assist,
      verb
    )
  }
  private val EDITION: Map<String, String> get() = vocab.edition
  private val GENERIC: Set<String> get() = vocab.generic
  /** Synonym groups: the members of each set are interchangeable in [variants] and [phraseVariants]. */
  private val SYNONYMS: List<Set<String>> get() = vocab.synonyms

  // Package-name pattern for [validPackage], and packages [risk] always refuses to uninstall.
  private val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
  val CRITICAL: Set<String> = setOf(
    "android", "com.android.systemui", "com.android.settings", "com.android.phone",
    "com.android.vending", "com.google.android.gms", "com.google.android.gsf",
    "com.android.packageinstaller", "com.google.android.packageinstaller",
    "com.android.permissioncontroller", "com.google.android.permissioncontroller",
    "com.android.shell", "com.android.providers.settings", "com.android.providers.telephony",
    "com.android.server.telecom", "com.android.bluetooth", "com.android.nfc", "", ""
  )

  /** The non-empty words of the normalized text. */
  fun words(s: String): List<String> =
      LtNorm.norm(s).split(' ').filter { it.isNotEmpty() }

  /**
   * Splits a leading glued waw off a word, but only when the remainder is itself a known edition
   * word, so ordinary words starting with that letter stay untouched.
   */
  private fun unglue(w: String): String =
      if (w.length > 2 && w[0] == WAW && w.substring(1) in EDITION) w.substring(1) else w

  /** Edition facets this string carries. */
  fun editionsOf(s: String): Set<String> =
      words(s).map { unglue(it) }.mapNotNull { EDITION[it] }.toSet()

  /** The nameable words of a package id, with generic id segments dropped. */
  fun pkgWords(pkg: String): String = pkg.split('.')
    .filter { it.isNotEmpty() && it !in setOf("", "org", "net", "android", "app", "apps", "", "", "www") }
    .joinToString(" ")

  /** Core of a name = its words minus edition and generic words; may be empty. */
  fun core(s: String): String {
    val ws = words(s).map { unglue(it) }.filter { it !in EDITION && it !in GENERIC }
    return ws.joinToString(" ")
  }

  /**
   * The query's core (or its normalized form when the core is blank) first, followed by every
   * member of each synonym group that the core equals or contains as a whole word.
   */
  fun variants(query: String): List<String> {
    val q = core(query).ifBlank { LtNorm.norm(query) }
    val out = linkedSetOf(q)
    SYNONYMS.forEach { g ->
      if (g.any { q == it || " $q ".contains(" $it ") }) out += g
    }
    return out.toList()
  }

  // ---------------- reader / assistant preference ----------------

  /** True when the text contains one of the reader phrases from the vocabulary. */
  fun isReaderText(text: String): Boolean = text.isNotBlank() && has(text, vocab.reader)

  /** True when the text contains one of the assistant phrases from the vocabulary. */
  fun isAssistText(text: String): Boolean = text.isNotBlank() && has(text, vocab.assist)

  enum class Kind { ANY, READER, ASSIST }

  fun kindOf(query: String): Kind = when {
    isAssistText(query) -> Kind.ASSIST
    isReaderText(query) -> Kind.READER
    else -> Kind.ANY
  }

  /** Strip leading verbs ("open notes app" → "notes app") so the app name is what gets matched.
   *  The last word is always kept. */
  fun stripVerbs(query: String): String {
    val w = words(query)
    var i = 0
    while (i < w.size - 1 && w[i] in vocab.verbs) i++
    return w.drop(i).joinToString(" ")
  }

  private fun has(text: String, phrases: List<String>): Boolean {
    val norm = " " + LtNorm.norm(text) + " "
    return phrases.any { " $it " in norm }
  }

  /** Reader level 0..2: the target's own [Target.reader], or 2 when its label reads as a reader
   *  and not as an assistant, whichever is larger. */
  fun readerLevel(t: Target): Int = maxOf(t.reader, if (isReaderText(t.label) && !isAssistText(t.label)) 2 else 0)

  /**
   * How well [t] answers [query]. Takes the best fuzzy score of the verb-stripped query variants
   * against the target's label names, and against its other names (app label and package words)
   * minus a penalty that is larger when the package is [shared] by several targets; then adds the
   * label bonus, the edition signal and the reader/assistant preference.
   */
  fun score(query: String, t: Target, scorer: (String, List<String>) -> IntArray,
            kind: Kind = Kind.ANY, shared: Boolean = false): Int {
    val labelNames = labelNames(t)
    val otherNames = otherNames(t)
    if (labelNames.isEmpty() && otherNames.isEmpty()) return 0
    val verbFree = stripVerbs(query)
    var own = 0; var other = 0
    for (q in variants(verbFree)) {
      if (labelNames.isNotEmpty()) for (v in scorer(q, labelNames)) if (v > own) own = v
      if (otherNames.isNotEmpty()) for (v in scorer(q, otherNames)) if (v > other) other = v
    }
    val best = maxOf(own, other - (if (shared) 15 else 3)) + labelBonus(query, t.label, scorer)
    // Editions the query names: a matching edition helps, a different edition hurts more than none.
    val qe = editionsOf(query)
    val edition = if (qe.isEmpty()) 0 else {
      val te = targetEditions(t)
      if (te.any { it in qe }) 10 else if (te.isNotEmpty()) -30 else -8
    }
    // Reader / assistant preference, from the given kind or else from the query itself.
    val k = if (kind == Kind.ANY) kindOf(query) else kind
    val level = readerLevel(t)
    val assist = isAssistText(t.label)
    val pref: Int = when (k) {
      Kind.READER -> when { assist -> -35; level >= 2 -> 20; level == 1 -> 4; else -> -10 }
      Kind.ASSIST -> when { assist -> 20; level >= 2 -> -35; else -> 0 }
      Kind.ANY -> 0
    }
    return best + edition + pref
  }

  /**
   * Bonus for a label the query names: 30 for an exact normalized match or a phrase variant equal
   * to the label's core, 18 when every nameable word of a variant is found in the label in order,
   * 12 when all are found but out of order.
   */
  fun labelBonus(query: String, label: String, scorer: (String, List<String>) -> IntArray): Int {
    if (label.isBlank()) return 0
    val fullLabel = LtNorm.norm(label)
    val q = LtNorm.norm(stripVerbs(query))
    if (q == fullLabel) return 30
    val labelWords = words(label).map(::unglue)
    var best = 0
    for (v in phraseVariants(query)) {
      if (v.isBlank()) continue
      // A variant equal to the label's non-blank core counts as a full match.
      val expandedIsUnique = core(label).isNotBlank() && v == core(label)
      if (expandedIsUnique) return 30
      val vw = v.split(' ').filter {
        it.isNotEmpty() && it !in GENERIC && it !in EDITION
      }
      if (vw.isEmpty()) continue
      var pos = 0; var ordered = true; var all = true
      for (w in vw) {
        val at = (pos until labelWords.size).firstOrNull { sameWord(w, labelWords[it], scorer) }
        if (at == null) {
          ordered = false
          if (labelWords.none { sameWord(w, it, scorer) }) { all = false; break }
        }
        else pos = at + 1
      }
      if (all) best = maxOf(best, if (ordered) 18 else 12)
    }
    return best
  }

  private fun sameWord(q: String, l: String, scorer: (String, List<String>) -> IntArray): Boolean =
    q == l || (q.length >= 3 && l.length >= 3 && (scorer(q, listOf(l)).firstOrNull() ?: 0) >= 88)

  /** All editions a target carries in its label, app label and package words. */
  fun targetEditions(t: Target): Set<String> = editionsOf(t.label) + editionsOf(t.appLabel) + editionsOf(pkgWords(t.pkg))

  /** The target's own label names: its core and its normalized label. */
  private fun labelNames(t: Target): List<String> =
      listOf(core(t.label), LtNorm.norm(t.label))
      .filter { it.isNotBlank() }.distinct()

  /** The target's names outside its label (app label and package words), minus its label names. */
  private fun otherNames(t: Target): List<String> =
      listOf(t.appLabel, pkgWords(t.pkg)).filter { it.isNotBlank() }
        .flatMap { listOf(core(it), LtNorm.norm(it)) }.filter { it.isNotBlank() }.distinct()
        .minus(labelNames(t).toSet())

  /** The verb-stripped query core plus each rewrite that swaps a contained synonym for another
   *  member of its group. */
  fun phraseVariants(query: String): List<String> {
    val q = core(stripVerbs(query)).ifBlank { LtNorm.norm(stripVerbs(query)) }
    val out = linkedSetOf(q)
    SYNONYMS.forEach { g ->
      g.forEach { base -> if (" $q ".contains(" $base ")) g.forEach { out += " $q ".replace(" $base ", " $it ").trim() } }
    }
    return out.toList()
  }

  /** How [pick] resolved. */
  sealed class Pick {
    data class One(val target: Target, val score: Int) : Pick()   // a decisive winner
    data class Many(val options: List<Target>) : Pick()           // near-equal candidates → chooser
    object None : Pick()                                          // nothing plausible
  }

  /** A matchable thing. [appLabel] is the owning app's label, [reader] a preset reader level
   *  (see [readerLevel]). */
  data class Target(val id: String, val label: String, val pkg: String,
                    val appLabel: String = "", val reader: Int = 0)

  /**
   * Resolves [query] against [targets]. Targets scoring below [min] are dropped; those within
   * [close] of the best are near-equal. [kind] biases by reader/assistant intent.
   */
  fun pick(query: String, targets: List<Target>, scorer: (String, List<String>) -> IntArray,
           min: Int = 72, close: Int = 6, kind: Kind = Kind.ANY): Pick {
    if (query.isBlank() || targets.isEmpty()) return Pick.None
    val perPackage = targets.groupingBy { it.pkg }.eachCount()
    val scored = targets.map { it to score(query, it, scorer, kind, (perPackage[it.pkg] ?: 0) > 1) }
        .filter { it.second >= min }.sortedByDescending { it.second }
    if (scored.isEmpty()) return Pick.None
    val best = scored.first()
    val near = scored.filter { it.second >= best.second - close }
    if (near.size == 1) return Pick.One(best.first, best.second)
    // Several near-equal candidates: one whose label or app label is exactly the verb-stripped
    // query wins.
    val q = LtNorm.norm(stripVerbs(query))
    near.filter { LtNorm.norm(it.first.label) == q || LtNorm.norm(it.first.appLabel) == q }.singleOrNull()
        ?.let { return Pick.One(it.first, it.second) }
    // Candidates that all share one label and package are the same thing: take the best.
    val distinct = near.map { it.first.label.trim().lowercase() to it.first.pkg }.distinct()
    if (distinct.size == 1) return Pick.One(best.first, best.second)
    return Pick.Many(near.map { it.first }.distinctBy { it.id }.take(4))
  }

  /**
   * Which presented option does the user's [answer] mean? Ordinal words first (by position among
   * [options]), then edition words, then a name match, else null.
   */
  fun choose(answer: String, options: List<Target>,
             scorer: (String, List<String>) -> IntArray): Target? {
    if (options.isEmpty()) return null
    val ws = words(answer)
    vocab.ordinals.forEachIndexed { i, set ->
      if (i < options.size && ws.size <= 3 && ws.any { it in set }) return options[i]
    }
    val qe = editionsOf(answer)
    if (qe.isNotEmpty()) options.filter { targetEditions(it).any { e -> e in qe } }.singleOrNull()?.let { return it }
    val pk = pick(answer, options, scorer, min = 70, close = 3)
    return (pk as? Pick.One)?.target
  }

  // ---------------- safety model ----------------

  fun validPackage(p: String): Boolean = p.matches(PKG)

  /** Whether the `pm uninstall` exit code and output report success. */
  fun uninstallOk(code: Int, out: String): Boolean =
      code == 0 && ((out.contains("Success", true) || out.isBlank()) && !out.contains("Failure", true))

  /** Outcome of the uninstall safety gates. */
  enum class Risk { OK, WARN_SHIZUKU, WARN_A11Y, REFUSE_SELF, REFUSE_CRITICAL, REFUSE_SYSTEM }

  /** Safety gates for an uninstall — in order. */
  fun risk(pkg: String, own: Set<String>, system: Boolean, enabledA11yPkgs: Set<String>): Risk = when {
    pkg in own -> Risk.REFUSE_SELF                       // would remove this app itself
    pkg in CRITICAL || pkg.startsWith("com.android.providers.") -> Risk.REFUSE_CRITICAL
    system -> Risk.REFUSE_SYSTEM
    pkg == SHIZUKU_PKG -> Risk.WARN_SHIZUKU
    pkg in enabledA11yPkgs -> Risk.WARN_A11Y             // an enabled accessibility service
    else -> Risk.OK
  }

  private class Vocab(
    val edition: Map<String, String>,
    val generic: Set<String>,
    val synonyms: List<Set<String>>,
    val ordinals: List<Set<String>>,
    val reader: List<String>,
    val assist: List<String>,
    val verbs: Set<String>
  )
}
