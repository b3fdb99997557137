package com.privarix.app

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every R.string the sources name has a value in strings.xml, and a value's placeholders match the
 * arguments its direct call sites pass (stringResource, getString, L10n.str and the code's wrappers).
 */
class ResourcesTest {
    private val src = File("src/main/java")
    private val values = File("src/main/res/values").listFiles()!!.filter { it.name.endsWith(".xml") }
        .flatMap { Regex("<string name=\"(\\w+)\"[^>]*>(.*?)</string>", RegexOption.DOT_MATCHES_ALL).findAll(it.readText()).toList() }
        .associate { it.groupValues[1] to it.groupValues[2] }

    // Calls whose arguments after the string id are format arguments.
    // ActionSummary's text() takes the context first; the rule editor's text() is a field, not a format.
    private val call = Regex("\\b((stringResource|getString|str|txt|s|localize|localString|ok|fail)\\(\\s*(\\w+,\\s*)?|text\\(\\s*\\w+,\\s*)$")

    // Formatted later with String.format on the resolved text (LightningActivity.4.kt).
    private val formattedLater = setOf("lt_usage_log_sent")

    private fun placeholders(v: String): Int =
        Regex("%(\\d+)\\$").findAll(v).map { it.groupValues[1] }.toSet().size +
            Regex("%[sd]").findAll(v.replace("%%", "")).count()

    /** Top-level arguments from position [from] up to the closing parenthesis (trailing comma allowed). */
    private fun split(t: String, from: Int): List<String> {
        val args = mutableListOf<String>(); val cur = StringBuilder()
        var depth = 0; var i = from; var quote = false
        while (i < t.length) {
            val ch = t[i]
            if (quote) { if (ch == '\\') cur.append(t[i++]) else if (ch == '"') quote = false }
            else when (ch) {
                '"' -> quote = true
                '(', '[', '{' -> depth++
                ')', ']', '}' -> { if (depth == 0) break; depth-- }
                ',' -> if (depth == 0) { args += cur.toString().trim(); cur.clear(); i++; continue }
            }
            cur.append(ch); i++
        }
        return (args + cur.toString().trim()).filter { it.isNotEmpty() }
    }

    /** Format arguments following the string id that ends at [from]. */
    private fun argsAfter(t: String, from: Int): List<String> {
        val given = split(t, from)
        // SchedSay's formatter takes its arguments as one array.
        return given.singleOrNull()?.takeIf { it.startsWith("arrayOf(") }?.let { split(it, 8) } ?: given
    }

    @Test
    fun everyUsedStringHasAValueWithMatchingPlaceholders() {
        val counts = HashMap<String, MutableList<Int>>()
        val missing = sortedSetOf<String>()
        src.walk().filter { it.extension == "kt" || (it.extension == "java" && it.name != "R.java") }.forEach { f ->
            val t = f.readText()
            Regex("(?<![\\w.])R\\.string\\.(\\w+)").findAll(t).forEach { m ->
                val name = m.groupValues[1]
                if (name !in values) missing += name
                if (call.containsMatchIn(t.substring(maxOf(0, m.range.first - 60), m.range.first)))
                    counts.getOrPut(name) { mutableListOf() } += argsAfter(t, m.range.last + 1).size
            }
        }
        assertTrue("no value for: $missing", missing.isEmpty())
        val wrong = counts.filter { (name, n) ->
            name !in formattedLater && placeholders(values.getValue(name)) != n.min()
        }.map { (name, n) -> "$name has ${placeholders(values.getValue(name))} placeholders, call sites pass $n" }
        assertTrue(wrong.joinToString("\n"), wrong.isEmpty())
    }
}
