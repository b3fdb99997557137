package com.privarix.app.ui

import android.app.Activity
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.privarix.app.MainActivity
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Drives the app's Compose screens as a user would, through the semantics trees of every window
 * (dialogs included): find by text or test tag, click, long-click, type.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Ui {
    private val roots = mutableListOf<ViewRootForTest>()

    init { ViewRootForTest.onViewCreatedCallback = { roots += it } }

    /** Starts the app at its launcher activity. */
    fun start(): MainActivity {
        freshCompose()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Lets the main looper (frames and animations included) and the background work it waits for run. */
    fun idle() = repeat(4) {
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(10)
        lastUptime = SystemClock.uptimeMillis()
        // Nothing draws here, and Compose lays out new content (and composes what a layout holds) when drawn.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun text(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text }

    fun texts(): List<String> { idle(); return nodes().map(::text).filter { it.isNotEmpty() } }

    /** Waits up to about five seconds for [f] to give a value. */
    fun <T> wait(what: String, f: () -> T?): T {
        repeat(150) { idle(); f()?.let { return it } }
        val state = roots.filter { it.view.isAttachedToWindow }.map { it.isLifecycleInResumedState }
        throw AssertionError("not found: $what; on screen: ${texts()} resumed=$state " +
            org.robolectric.shadows.ShadowLog.getLogs().filter { it.type >= 5 }.takeLast(8).map { it.tag + ":" + it.msg + ":" + it.throwable })
    }

    fun sees(text: String) = wait(text) { nodes().firstOrNull { text in text(it) } }

    /** The node tagged [key], else the one whose text is [key], that has [action] itself or above it. */
    private fun <T : Function<Boolean>> find(key: String, action: SemanticsPropertyKey<AccessibilityAction<T>>): T = wait(key) {
        val hits = nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == key } + nodes().filter {
            text(it) == key || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(key) == true
        }
        hits.firstNotNullOfOrNull { h -> generateSequence(h) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(action)?.action } }
    }

    fun click(key: String) { find(key, SemanticsActions.OnClick)(); idle() }
    fun longClick(key: String) { find(key, SemanticsActions.OnLongClick)(); idle() }
    fun type(key: String, text: String) { find(key, SemanticsActions.SetText)(AnnotatedString(text)); idle() }
    fun slide(key: String, to: Float) { find(key, SemanticsActions.SetProgress)(to); idle() }

    /** The activity now on screen (a language change recreates it). */
    fun activity(): Activity = generateSequence(roots.last { it.view.isAttachedToWindow }.view.context) {
        (it as? android.content.ContextWrapper)?.baseContext
    }.first { it is Activity } as Activity

    companion object {
        private var lastUptime = 0L

        /**
         * Compose and lifecycle keep state in statics from the first test of a run that a test's new
         * Application and looper don't reset; a test that starts an activity with Compose content
         * calls this first.
         */
        fun freshCompose() {
            // Compose keeps the first test's frame clock, which waits for the time that test reached;
            // the clock here starts anew with each test, so it is moved past that time first.
            val behind = lastUptime + 1000 - SystemClock.uptimeMillis()
            if (behind > 0) ShadowLooper.idleMainLooper(behind, TimeUnit.MILLISECONDS)
            // Its UI dispatcher may also still count on a dispatch the previous test's looper dropped:
            // cleared here, it posts anew.
            val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
            for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
                d.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
            (d as kotlinx.coroutines.CoroutineDispatcher).dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
            // View models are made by a factory kept from the first test, with that test's Application.
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }

        /** The database outlives a test within a run: each test starts without rules. */
        fun clearRules(app: com.privarix.app.PrivaRixApp) = kotlinx.coroutines.runBlocking {
            app.ruleRepository.getAll().forEach { app.ruleRepository.delete(it.id) }
        }

        /** The Android key store the app keeps its API keys and as-app signing key with is absent on the JVM: keys in memory. */
        class Store : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
            override fun engineGetCertificateChain(alias: String) = null
            override fun engineGetCertificate(alias: String) = certs[alias]
            override fun engineGetCreationDate(alias: String) = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) {
                keys[alias] = key; chain?.firstOrNull()?.let { certs[alias] = it }
            }
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = Unit
            override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = Unit
            override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
            override fun engineAliases() = Collections.enumeration(keys.keys)
            override fun engineContainsAlias(alias: String) = alias in keys
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(alias: String) = alias in keys
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
            override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
            override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        }
        class Gen : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) = Unit
            override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
                // By reflection: the spec may come from another test class's Android classes.
                alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            }
            override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
        }
        private val keys = HashMap<String, Key>()
        private val certs = HashMap<String, java.security.cert.Certificate>()

        fun installKeyStore() {
            if (Security.getProvider("AndroidKeyStore") != null) return
            Security.addProvider(object : Provider("AndroidKeyStore", "1", "in-memory key store for tests") {
                init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Gen::class.java.name) }
            })
        }
    }
}
