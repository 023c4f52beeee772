// Stand-in support: a tiny JSON reader/writer for the Electrum client of the wallet library stand-in and for
// the server stand-ins (org.json exists only on Android). Objects are Map, arrays List, numbers Long or Double.
package org.pelrador

import java.math.BigDecimal

internal object Json {
    fun parse(s: String): Any? = Reader(s).run { val v = value(); ws(); require(i == s.length) { "trailing data" }; v }

    fun write(v: Any?): String = StringBuilder().also { w(it, v) }.toString()

    private fun w(b: StringBuilder, v: Any?) {
        when (v) {
            null -> b.append("null")
            is String -> {
                b.append('"')
                for (c in v) when {
                    c == '"' || c == '\\' -> b.append('\\').append(c)
                    c < ' ' -> b.append("\\u%04x".format(c.code))
                    else -> b.append(c)
                }
                b.append('"')
            }
            is Double, is Float -> b.append(BigDecimal.valueOf((v as Number).toDouble()).toPlainString())
            is Number, is Boolean -> b.append(v)
            is Map<*, *> -> { b.append('{'); v.entries.forEachIndexed { n, e -> if (n > 0) b.append(','); w(b, e.key.toString()); b.append(':'); w(b, e.value) }; b.append('}') }
            is Iterable<*> -> { b.append('['); v.forEachIndexed { n, e -> if (n > 0) b.append(','); w(b, e) }; b.append(']') }
            else -> w(b, v.toString())
        }
    }

    private class Reader(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun eat(c: Char) { ws(); require(i < s.length && s[i] == c) { "expected $c at $i" }; i++ }
        fun more(end: Char): Boolean { ws(); if (s[i] == end) { i++; return false }; eat(','); return true }

        fun value(): Any? {
            ws()
            // Any other first character is read as a number from a run of the characters
            // +-0123456789.eE. So forms that JSON forbids, such as a leading plus or leading
            // zeros, are accepted. Integers beyond Long become Double, and an empty run throws
            // NumberFormatException.
            return when (s[i]) {
                '{' -> { i++; val m = LinkedHashMap<String, Any?>(); ws()
                    if (s[i] == '}') i++ else do { ws(); val k = str(); eat(':'); m[k] = value() } while (more('}')); m }
                '[' -> { i++; val l = ArrayList<Any?>(); ws()
                    if (s[i] == ']') i++ else do { l += value() } while (more(']')); l }
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> { val st = i; while (i < s.length && s[i] in "+-0123456789.eE") i++
                    val t = s.substring(st, i); t.toLongOrNull() ?: t.toDouble() }
            }
        }

        fun lit(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "bad literal at $i" }; i += w.length; return v }

        fun str(): String {
            eat('"'); val b = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r'); 'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}
