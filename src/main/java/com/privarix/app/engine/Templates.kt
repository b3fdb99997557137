package com.privarix.app.engine

object Templates {

    const val MAX_OUTPUT = 20_000

    /** {var:name} — variable token */
    fun varToken(name: String) = "{var:$name}"

    /** {name} — built-in magic value token */
    fun magicToken(name: String) = "{$name}"

    fun interface Resolver {
        /** Return the resolved value, or null if unknown (token kept verbatim). */
        fun resolve(name: String, isVar: Boolean): String?
    }

    private fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '_'

    /**
     * Replace {var:name} and {name} tokens with resolver values in one pass.
     * Escape hatch: '{{' renders a literal '{'. Unknown/invalid tokens and
     * unterminated braces are left verbatim. Never mutates the input.
     */
    fun render(text: String?, resolver: Resolver): String {
        // Null gives "". Text with no '{' is returned as-is without copying.
        if (text.isNullOrEmpty() || '{' !in text) return text.orEmpty()
        val out = StringBuilder(text.length + 16)
        var i = 0
        // Stops once the output reaches MAX_OUTPUT. A single long value can overshoot, so the
        // result is trimmed below.
        while (i < text.length && out.length < MAX_OUTPUT) {
            val ch = text[i]
            // escape hatch: '{{' -> literal '{'
            if (ch == '{' && i + 1 < text.length && text[i + 1] == '{') {
                out.append('{'); i += 2; continue
            }
            if (ch == '{') {
                val close = text.indexOf('}', i + 1)
                // The body may be 1 to 59 characters and ends at the first '}', so "{}" and
                // over-long tokens stay verbatim.
                if (close > i + 1 && close - i <= 60) {
                    var body = text.substring(i + 1, close)
                    var isVar = false
                    // "{var:}" leaves an empty body and is kept verbatim.
                    if (body.startsWith("var:")) { isVar = true; body = body.substring(4) }
                    if (body.isNotEmpty() && body.all { isNameChar(it) }) {
                        val v = resolver.resolve(body, isVar)
                        // Resolved values are appended without rescanning, so tokens inside a
                        // value stay literal.
                        if (v != null) { out.append(v); i = close + 1; continue }
                    }
                }
            }
            out.append(ch); i++
        }
        return if (out.length > MAX_OUTPUT) out.substring(0, MAX_OUTPUT) else out.toString()
    }

    /** Token names appearing in the text (best-effort). */
    fun tokens(text: String?): List<String> {
        if (text.isNullOrEmpty()) return emptyList()
        // "{{" is removed first so escaped braces aren't counted. The 60-character limit isn't
        // applied here, so names may be listed that render won't substitute.
        return Regex("\\{(var:)?([\\p{L}\\p{N}_]+)\\}").findAll(text.replace("{{", ""))
            .map { it.groupValues[2] }.toList()
    }
}
