package com.privarix.app.shortcuts

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * Signing key for the as-app. The private key lives in the AndroidKeyStore; only the
 * self-signed certificate is kept in shared preferences so it can be exported.
 */
object AsAppKey {
    private const val KS = "AndroidKeyStore"
    /**
     * Renaming the alias makes get() generate a new key pair and cert.
     */
    private const val ALIAS = "fmd_asapp_v1"
    const val PREFS = "fmd_asapp_key"

    data class Material(val privateKey: PrivateKey, val cert: X509Certificate)

    fun get(c: Context): Material {
        val ks = KeyStore.getInstance(KS).apply { load(null) }
        /**
         * Generated only on first use, so later calls return the same cert.
         */
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KS).apply {
                // The 40L keeps the product in Long: 40 * 365 * 24 * 3600 * 1000 is
                // 1,261,440,000,000 ms, beyond Int range. NotBefore is a minute back so a slightly
                // slow clock still accepts the cert.
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    )
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setKeySize(2048)
                        .setCertificateSubject(X500Principal("CN=Future magic Droid Max as-app"))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setCertificateNotBefore(Date(System.currentTimeMillis() - 60_000))
                        .setCertificateNotAfter(Date(System.currentTimeMillis() + 40L * 365 * 24 * 3600 * 1000))
                        .build()
                )
            }.generateKeyPair()
        }
        val key = ks.getKey(ALIAS, null) as PrivateKey
        val cert = ks.getCertificate(ALIAS) as X509Certificate
        // Persist the CERT (never the key) so it can be exported.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("cert", Base64.encodeToString(cert.encoded, Base64.NO_WRAP)).apply()
        return Material(key, cert)
    }

    /** DER of our as-app public cert, or null if it can't be obtained. */
    fun certBytes(c: Context): ByteArray? = try {
        get(c)
        // get() runs first so the cert is stored, and apply() updates the in-memory prefs at once,
        // so this read sees it.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cert", null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }
    } catch (e: Exception) {
        // Any failure, including key generation, yields null.
        null
    }
}
