package com.privarix.app.system

import com.privarix.app.system.NameMatch.Risk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Uninstall gates and name matching for the voice tools. */
class NameMatchTest {

    @Test fun uninstallGates() {
        val own = setOf("com.privarix.app")
        fun risk(p: String, system: Boolean = false) = NameMatch.risk(p, own, system, setOf("com.reader"))
        assertEquals(listOf(Risk.REFUSE_SELF, Risk.REFUSE_CRITICAL, Risk.REFUSE_CRITICAL, Risk.REFUSE_SYSTEM,
            Risk.WARN_SHIZUKU, Risk.WARN_A11Y, Risk.OK),
            listOf(risk("com.privarix.app"), risk("com.android.vending"), risk("com.android.providers.media"),
                risk("com.vendor.x", system = true), risk("moe.shizuku.privileged.api"), risk("com.reader"),
                risk("com.some.game")))
        assertEquals(listOf(true, false, false, false),
            listOf("com.a.b_2", "com", "com.a;reboot", "com.a b").map(NameMatch::validPackage))
        assertEquals(listOf(true, true, false, false),
            listOf(0 to "Success", 0 to "", 1 to "Success", 0 to "Failure [DELETE_FAILED]")
                .map { NameMatch.uninstallOk(it.first, it.second) })
    }

    @Test fun pickPrefersTheNamedLabel() {
        // a plain scorer: 100 equal, 90 contained, else 0
        val scorer = { q: String, names: List<String> ->
            names.map { if (it == q) 100 else if (q.contains(it) || it.contains(q)) 90 else 0 }.toIntArray() }
        val notes = NameMatch.Target("1", "Notes", "com.x.notes")
        val pad = NameMatch.Target("2", "Notepad", "com.y.pad")
        assertEquals(notes, (NameMatch.pick("Notes", listOf(notes, pad), scorer) as NameMatch.Pick.One).target)
        assertTrue(NameMatch.pick("calculator", listOf(notes, pad), scorer) is NameMatch.Pick.None)
        // two apps with the same label and nothing else to tell them apart: ask which
        val notes2 = NameMatch.Target("3", "Notes", "com.z.notes")
        assertTrue(NameMatch.pick("Notes", listOf(notes, notes2), scorer) is NameMatch.Pick.Many)
    }
}
