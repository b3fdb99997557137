package com.privarix.app.ai

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.privarix.app.ai.AiPresets.Provider
import com.privarix.app.lightning.KeyShare
import com.privarix.app.lightning.KeySlots
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The assistant's provider, model and keys (prefs `fmd_ai`). Keys are shared with Lightning: each
 * provider's key sits in Lightning's store (`fmd_lightning`, see [KeyShare]), encrypted, and the
 * assistant may have its own override key per provider.
 */
class AiSettings(c: Context) {

    private val prefs = c.applicationContext.getSharedPreferences("fmd_ai", Context.MODE_PRIVATE)
    private val keyPrefs = c.applicationContext.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE)

    /** Lightning's key slots, read and written the way LightningSettings does. */
    private val slots = object : KeySlots {
        override fun get(name: String): String? = keyPrefs.getString(name, null)?.let {
            try { KeyText.clean(decrypt(it)).ifEmpty { null } } catch (_: Exception) { null }
        }
        override fun put(name: String, value: String) {
            val v = KeyText.clean(value)
            if (v.isEmpty()) remove(name) else keyPrefs.edit().putString(name, encrypt(v)).apply()
        }
        override fun remove(name: String) { keyPrefs.edit().remove(name).apply() }
    }

    /** A store from before the presets (base + model + key) is mapped onto a preset once read. */
    var provider: Provider
        get() = Provider.of(prefs.getString("provider", null))
            ?: AiPresets.migrate(prefs.getString("base", null), prefs.getString("model", null), prefs.contains("key")).first
        set(v) { prefs.edit().putString("provider", v.id).apply() }

    /** The chosen model of the current provider; its first preset model until one is chosen. */
    var model: String
        get() = prefs.getString("model_" + provider.id, null) ?: AiPresets.defaultModel(provider)
        set(v) { prefs.edit().putString("model_" + provider.id, v).apply() }

    /** The chat models the provider listed at the last key test. */
    var loadedModels: List<String>
        get() = prefs.getString("models_" + provider.id, null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
        set(v) { prefs.edit().putString("models_" + provider.id, v.joinToString("\n")).apply() }

    /**
     * Where requests go: the provider's address unless `base_url` is set (an OpenAI-compatible
     * server of the user's own, or the local stand-in the tests start).
     */
    val base: String
        get() = prefs.getString("base_url", null)?.trim()?.ifEmpty { null } ?: provider.base

    private val shared get() = KeyShare.ofAssistant(provider.id)!!

    val hasKey: Boolean get() = KeyShare.has(slots, shared, KeyShare.Feature.ASSISTANT)
    val hasOverride: Boolean get() = KeyShare.hasOverride(slots, shared, KeyShare.Feature.ASSISTANT)

    /** The assistant's own key for the provider if set, else the provider's shared key. */
    fun key(): String? = KeyShare.key(slots, shared, KeyShare.Feature.ASSISTANT)

    fun setKey(k: String) = KeyShare.setShared(slots, shared, KeyText.clean(k))
    fun setOverride(k: String) = KeyShare.setOverride(slots, shared, KeyShare.Feature.ASSISTANT, KeyText.clean(k))

    /** Removes the key in use: the override while one is stored, else the shared key. */
    fun clearKey() = if (hasOverride) clearOverride() else KeyShare.clearShared(slots, shared)
    fun clearOverride() = KeyShare.clearOverride(slots, shared, KeyShare.Feature.ASSISTANT)

    companion object {
        private const val ALIAS = "fmd_keys"

        /** The AES key kept in the Android key store, made on first use. */
        private fun secret(): SecretKey {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            gen.init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
            return gen.generateKey()
        }

        /** AES-GCM; the result is Base64 of the 12-byte IV followed by the cipher text. */
        fun encrypt(plain: String): String {
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret()) }
            return Base64.encodeToString(c.iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

        /** Reverses [encrypt]; throws when the text was not made by it on this install. */
        fun decrypt(text: String): String {
            val b = Base64.decode(text, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, b, 0, 12))
            return String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
        }
    }
}
