/*
 * Routes gestures, volume-key sequences, system events and manual requests to rule execution on
 * one IO coroutine scope whose SupervisorJob stops a failed child from cancelling the rest. warmUp
 * subscribes once to the enabled rules, keeps `cache` grouped by rule key, recomputes the `armed`
 * bit masks through armedOf, and reports them through onArmedChanged. fireKey turns a numeric
 * gesture code into a rule key for dispatch, which uses the cached list when it is non-empty and
 * otherwise queries the repository. dispatchSystem and runRuleById always read the repository, and
 * runRuleNow runs supplied actions directly.
 */
package com.privarix.app.util

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.KeyCodes
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.engine.RuleRunner
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.TriggerMatcher
import com.privarix.app.engine.VarScope
import com.privarix.app.engine.VariableStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 手势 -> 执行匹配的规则。
 *
 * • 使用独立的 IO 协程 scope 执行规则。
 * • 启动期预热：规则缓存 / VariableStore / 热路径类预加载。
 */
object RuleDispatcher {

    private const val TAG = "RuleDispatcher"
    /**
     * With a SupervisorJob, an exception in one launched coroutine does not cancel the scope or
     * any sibling rule runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Checked and set inside the synchronized warmUp, so the rule subscription is started at most
     * once.
     */
    @Volatile
    private var cacheStarted = false
    /** 规则的 ruleKey 缓存；由规则库 Flow 驱动更新。 */
    @Volatile
    internal var cache: Map<String, List<Rule>>? = null
    /** 手势检测时的 SystemClock.uptimeMillis()；dispatch 读取后归零。 */
    @Volatile var firedAt: Long = 0L

    /**
     * 已启用规则 ruleKey 集合的标记，打包成长度 3 的 LongArray：
     *   [0] 原子手势（GestureType）—— (1L shl CoreCodes.GESTURES.indexOf(t))
     *   [1] 序列 0–63 —— (1L shl KeyCodes.seqCode(keys))
     *   [2] 序列 64–127 —— (1L shl (seqCode-64))
     *
     * 规则记录更新时随 [cache] 一同刷新；规则加载前保持全 0。
     */
    @Volatile var armed: LongArray = longArrayOf(0L, 0L, 0L)
        /**
         * The collector in warmUp assigns a fresh array on each emission instead of writing
         * elements, so one read of this volatile reference gives three masks from the same
         * emission.
         */
        private set
    /** 规则记录更新时以新的标记回调。 */
    @Volatile var onArmedChanged: ((Long, Long, Long) -> Unit)? = null

    /** 规则 key 集合 → 对应的 3 元素 LongArray 标记。 */
    fun armedOf(keys: Collection<String>): LongArray {
        // g, lo and hi collect bits from every key. A key naming a GestureType at index 5 in
        // GESTURES sets g to 32, and a sequence whose seqCode is 70 sets bit 6 of hi.
        var g = 0L; var lo = 0L; var hi = 0L
        for (k in keys) {
            if (k.startsWith("VOLUME_SEQUENCE:")) {
                // A prefixed key that does not parse is skipped and contributes no bit.
                val seq = VolumeSequence.parse(k) ?: continue
                // A resolved multi-key sequence sets a bit in lo or hi, an alias of an existing
                // gesture sets a bit in g, and any other result adds nothing.
                when (val r = VolumeSequence.resolve(seq)) {
                    is VolumeSequence.Resolved.Sequence -> {
                        val c = KeyCodes.seqCode(r.keys)
                        // Codes outside 0–127 fall through both branches and are dropped.
                        if (c in 0L..63L) lo = lo or (1L shl c.toInt())
                        else if (c in 64L..127L) hi = hi or (1L shl (c - 64).toInt())
                    }
                    is VolumeSequence.Resolved.Existing -> {
                        val i = CoreCodes.GESTURES.indexOf(r.type)
                        // indexOf gives -1 for types missing from GESTURES, and indices above 63
                        // cannot fit in one Long, so both cases are skipped.
                        if (i in 0..63) g = g or (1L shl i)
                    }
                    else -> {}
                }
                // Stops a prefixed key from also being compared against enum names below.
                continue
            }
            // Needs an exact, case-sensitive enum name. Unknown keys are ignored.
            val t = GestureType.entries.firstOrNull { it.name == k } ?: continue
            val i = CoreCodes.GESTURES.indexOf(t)
            if (i in 0..63) g = g or (1L shl i)
        }
        return longArrayOf(g, lo, hi)
    }

    /**
     * 按手势码 [code]（音量序列时加上 [seqCode]）解析出 ruleKey 并分发。
     */
    fun fireKey(context: Context, code: Long, seqCode: Long) {
        // A code with no gesture mapping returns without dispatching anything.
        val type = CoreCodes.gesture(code) ?: return
        val key: String
        if (type == GestureType.VOLUME_SEQUENCE) {
            // Keeps the index inside the 128-slot seqKeys array.
            if (seqCode !in 0L..127L) return
            // Memoizes the key string per seqCode. When fromCode yields null, the method returns
            // before storing anything, so the same code is tried again on the next press.
            key = seqKeys[seqCode.toInt()] ?: run {
                val seq = VolumeSequence.fromCode(seqCode) ?: return
                val k = VolumeSequence.key(seq)
                seqKeys[seqCode.toInt()] = k
                k
            }
        } else {
            key = type.name
        }
        dispatch(context, type, ruleKey = key)
    }

    /** 按 seqCode（0–127）缓存的序列 ruleKey。 */
    private val seqKeys = arrayOfNulls<String>(128)

    /**
     * 启动期预热：订阅已启用规则以维护 [cache] 与 [armed]，并预加载热路径类。
     */
    @Synchronized
    fun warmUp(context: Context) {
        if (cacheStarted) return
        // Returns before setting cacheStarted, so a later call with a suitable context can still
        // start the warm-up.
        val app = context.applicationContext as? PrivaRixApp ?: return
        cacheStarted = true
        // Cache the enabled rules by gesture and keep them updated.
        scope.launch {
            try {
                // collect suspends for as long as the flow lives, and each emission regroups all
                // enabled rules by gestureType.
                app.ruleRepository.observeEnabled().collect { all ->
                    val g = all.groupBy { it.gestureType }
                    cache = g
                    // Publish the armed masks for the cached rule keys.
                    val a = armedOf(cache!!.keys)
                    armed = a
                    // Called on an IO thread from the collector coroutine, after both cache and
                    // armed are already replaced.
                    onArmedChanged?.invoke(a[0], a[1], a[2])
                }
            } catch (e: Exception) {
                // After the collector stops, armed keeps its last masks while dispatch falls back
                // to per-gesture queries.
                Log.e(TAG, "rule cache stopped", e)
                // Without a cache, dispatch falls back to a Room lookup.
                cache = null
            }
        }

        // Empty launches on the scope ahead of the first gesture.
        repeat(2) {
            scope.launch { }
        }
        // Warm class loading for stacks likely to execute on the first gesture:
        // RuleRunner, ActionExecutor, ConditionEvaluator.
        scope.launch { try { Class.forName("com.privarix.app.engine.RuleRunner") } catch (_: Throwable) {} }
        scope.launch {
            try {
                // VariableStore.init runs before the class loads, and any Throwable here is
                // swallowed, so a warm-up failure leaves no trace.
                VariableStore.init(app)
                // Preload these two hot classes.
                Class.forName("com.privarix.app.util.ActionExecutor")
                Class.forName("com.privarix.app.util.ConditionEvaluator")
            } catch (_: Throwable) {}
        }
    }

    /**
     * 执行匹配 [ruleKey] 的已启用规则。[instant] 为 true 时，无匹配规则则静默返回。
     */
    fun dispatch(context: Context, type: GestureType, instant: Boolean = false, ruleKey: String = type.name) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        // Started on the caller's thread before the coroutine launches.
        DeviceStateMonitor.ensureStarted(app)
        // Prepared lazily — only formatted for real log lines.
        val label = { c: Context -> VolumeSequence.triggerLabel(c, ruleKey) }
        // The cache is read on the calling thread, so the coroutine uses the rule list as it was
        // when the gesture fired.
        val cached = cache?.get(ruleKey)
        scope.launch {
            try {
                // A null cache, a missing key or an empty cached list all lead to a repository
                // query.
                val rules = if (cached != null && cached.isNotEmpty()) cached
                            else app.ruleRepository.getEnabledByGesture(ruleKey)
                // In instant mode, nothing is logged or run when no rules match. Otherwise a "no
                // rule" line is logged and the loop below runs zero times.
                if (instant) {
                    if (rules.isEmpty()) return@launch
                    DispatchLog.add(txt(R.string.log_instant, txt(type.stateRes)))
                } else if (rules.isEmpty()) {
                    DispatchLog.add(txt(R.string.log_no_rule, label))
                }
                val fa = firedAt
                // Consume the timestamp so it doesn't carry over to the next gesture.
                firedAt = 0L
                // Latency is logged only when a detector stamped firedAt. For example, a stamp of
                // 1000 read at uptime 1042 logs 42ms.
                if (fa > 0L) {
                    val left = SystemClock.uptimeMillis() - fa
                    Log.i("FMD.Latency", "$ruleKey detect->rules=${left}ms rules=${rules.size} cached=${cached != null && cached.isNotEmpty()}")
                }
                // Fire every matching rule concurrently.
                for (rule in rules) {
                    // Each rule runs in a child coroutine with its own try, so one rule's failure
                    // is logged on its own and never reaches the outer catch or stops other rules.
                    launch {
                        try {
                            RuleRunner.runRule(app, rule, mapOf("trigger" to ruleKey))
                        } catch (e: Exception) {
                            val msg = e.message ?: e.javaClass.simpleName
                            DispatchLog.add(txt(R.string.log_error, label, msg)); Log.e(TAG, "dispatch ${ruleKey} failed", e)
                        }
                    }
                }
            } catch (e: Exception) {
                // Surface the failure in the dispatch log.
                val msg = e.message ?: e.javaClass.simpleName
                DispatchLog.add(txt(R.string.log_error, label, msg)); Log.e(TAG, "dispatch ${ruleKey} failed", e)
            }
        }
    }

    /**
     * 执行匹配系统事件 [type] 的已启用规则；规则的触发条件须与事件 [values] 匹配才执行。
     */
    fun dispatchSystem(context: Context, type: GestureType, values: Map<String, String>) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        scope.launch {
            try {
                // Query Room, then match each rule's trigger against the event values.
                val rules = app.ruleRepository.getEnabledByGesture(type.name)
                    .filter { r -> TriggerMatcher.matches(type, app.ruleRepository.parseTrigger(r), values) }
                // When no rule's trigger matches the event values, this returns before starting
                // the monitor or writing to DispatchLog.
                if (rules.isEmpty()) return@launch
                DeviceStateMonitor.ensureStarted(app)
                DispatchLog.add(txt(R.string.log_system_trigger, txt(type.labelRes)))
                for (rule in rules) launch {
                    try {
                        // With map `+`, the added "trigger" entry replaces any "trigger" key
                        // already present in the event values.
                        RuleRunner.runRule(app, rule, values + ("trigger" to type.name))
                    } catch (e: Exception) {
                        // Failures here go to logcat only, not to DispatchLog as in dispatch.
                        Log.e(TAG, "dispatchSystem ${type} failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "dispatchSystem ${type} failed", e)
            }
        }
    }

    /**
     * 执行指定 [id] 的规则；[onlyIfEnabled] 为 true 时跳过已停用的规则。
     */
    fun runRuleById(
        context: Context,
        id: Long,
        values: Map<String, String>,
        onlyIfEnabled: Boolean = true,
    ) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        scope.launch {
            try {
                // An unknown id returns silently.
                val rule = app.ruleRepository.getById(id) ?: return@launch
                // Passing onlyIfEnabled = false lets a disabled rule run.
                if (onlyIfEnabled && !rule.enabled) return@launch
                DeviceStateMonitor.ensureStarted(app)
                DispatchLog.add(txt(R.string.log_rule_started, rule.name))
                // values is passed as-is, without a "trigger" entry, and the rule runs in the
                // launched coroutine itself rather than a child.
                RuleRunner.runRule(app, rule, values)
            } catch (e: Exception) {
                Log.e(TAG, "runRuleById $id failed", e)
            }
        }
    }

    /** 以手动触发（trigger = MANUAL）立即执行给定动作。 */
    fun runRuleNow(
        context: Context,
        ruleName: String,
        actions: List<GestureAction>,
        localVars: List<Variable> = emptyList(),
        options: RuleOptions = RuleOptions(),
        ruleId: Long = 0L,
    ) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        DeviceStateMonitor.ensureStarted(app)
        scope.launch {
            try {
                // ruleId defaults to 0 when no stored rule is involved, and the trigger is fixed
                // to "MANUAL".
                val ctx = RunContext(
                    ruleId, ruleName, options,
                    VarScope(localVars), mapOf("trigger" to "MANUAL"),
                )
                // Runs the given actions through RuleRunner.run rather than runRule, so no stored
                // Rule is needed.
                RuleRunner.run(app, actions, ctx)
            } catch (e: Exception) {
                Log.e(TAG, "runRuleNow $ruleName failed", e)
            }
        }
    }
}
