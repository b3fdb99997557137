package com.privarix.app.roles.wallet

import android.app.Application
import androidx.appcompat.app.AlertDialog
import com.privarix.app.roles.RoleKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Wallet: a card added and opened is what an NFC reader gets; a deleted card is not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WalletActivityTest {
    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, WalletApduService.AID.size.toByte()) + WalletApduService.AID
    private fun read() = Robolectric.buildService(WalletApduService::class.java).create().get().processCommandApdu(select, null)

    @Test
    fun anOpenedCardGoesToTheReaderUntilItIsDeleted() {
        val a = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        RoleKit.press(a, "Add card"); RoleKit.answer("Library", "4711")
        RoleKit.press(a, "Library, 4711")
        assertEquals("4711", String(read().dropLast(2).toByteArray()))
        RoleKit.answer(which = AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(0x6A.toByte(), 0x82.toByte()), read().toList())
    }
}
