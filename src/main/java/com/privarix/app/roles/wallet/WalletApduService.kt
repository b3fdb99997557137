package com.privarix.app.roles.wallet

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * NFC card emulation for the wallet role: a reader that selects the wallet's AID
 * (@xml/wallet_apdu_service) gets the code of the card last opened in [WalletActivity].
 */
class WalletApduService : HostApduService() {

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        val select = apdu.size >= 5 && apdu[0] == 0x00.toByte() && apdu[1] == 0xA4.toByte() && apdu[2] == 0x04.toByte()
        val aid = if (select) apdu.copyOfRange(5, (5 + (apdu[4].toInt() and 0xff)).coerceAtMost(apdu.size)) else null
        if (aid == null || !aid.contentEquals(AID)) return NOT_FOUND
        val code = WalletActivity.current(this) ?: return NOT_FOUND
        return code.toByteArray() + OK
    }

    override fun onDeactivated(reason: Int) {}

    companion object {
        /** F0 followed by "FMDWAL". */
        val AID = byteArrayOf(0xF0.toByte(), 0x46, 0x4D, 0x44, 0x57, 0x41, 0x4C)
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    }
}
