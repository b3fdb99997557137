package com.privarix.app.roles.sms

import com.privarix.app.roles.contacts.ContactsLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The checks on incoming messages: one-time codes, spam text, and number matching. */
class SmsRulesTest {
    @Test
    fun otpExtraction() {
        assertEquals("482913", SmsWriter.extractOtp("Your verification code is 482913. Do not share it."))
        assertEquals("7731", SmsWriter.extractOtp("رمز التحقق: 7731"))
        assertNull(SmsWriter.extractOtp("Meet at 1930 near gate 4"))
        assertNull(SmsWriter.extractOtp("Your code: 12345678901"))
        assertNull(SmsWriter.extractOtp("Code of your order: 12.50 paid"))
    }

    @Test
    fun spamText() {
        assertTrue(SmsWriter.spamText("Congratulations! You won a prize, claim at bit.ly/x1"))
        assertFalse(SmsWriter.spamText("Your parcel is on its way: https://post.test/track"))
        assertFalse(SmsWriter.spamText("You won the match, well done"))
    }

    @Test
    fun numberMatching() {
        assertTrue(ContactsLookup.sameNumber("+966 50 123 4567", "0501234567"))
        assertFalse(ContactsLookup.sameNumber("0501234567", "0501234568"))
        assertTrue(ContactsLookup.sameNumber("1234", "1234"))
        assertFalse(ContactsLookup.sameNumber("1234", "91234"))
        assertFalse(ContactsLookup.sameNumber("", ""))
    }
}
