/*
 * Runs shell commands through a Shizuku user service that is bound on demand and unbound after a
 * period of idleness. exec serializes calls with a mutex, cancels any pending idle unbind, gets a
 * live service from connect, runs the command on the IO dispatcher and re-arms the unbind in
 * finally. connect checks the Shizuku preconditions, reuses a cached service whose binder still
 * pings, or else binds on the main thread and waits for the connection callback. service, pending
 * and bound are shared by the callbacks, the idle runnable and connect.
 */
package com.privarix.app.system

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.privarix.app.R
import com.privarix.app.shizuku.IKeyEventService
import com.privarix.app.shizuku.KeyEventUserService
import com.privarix.app.shizuku.ShizukuKeySource
import com.privarix.app.util.L10n

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import rikka.shizuku.Shizuku

/**
 * "以 shell 身份执行命令"通道（Shizuku）。
 *
 * 通过 KeyEventUserService 的 exec 转发命令。
 * 服务按需绑定，闲置一段时间后自动解绑。
 */
object ShizukuShell {
    private const val TAG = "FmdShell"
    /** 绑定就绪超时 */
    private const val BIND_TIMEOUT_MS = 10_000L
    /** 最后一次使用后多久自动解绑 UserService */
    private const val IDLE_UNBIND_MS = 120_000L

    /**
     * Cached service; it is cleared on disconnect, on idle unbind and after a failed exec, so the
     * next call rebinds.
     */
    @Volatile private var service: IKeyEventService? = null
    /**
     * Non-null only while connect waits for a bind, and either connection callback completes it.
     */
    @Volatile private var pending: CompletableDeferred<IKeyEventService?>? = null
    @Volatile private var bound = false
    private val mutex = Mutex()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the first connect; args reads it lazily, so args must not be touched before connect
     * has run.
     */
    private lateinit var app: Context

    /** 服务不可用时抛出。消息为用户可读文案。 */
    class Unavailable(message: String) : Exception(message)

    /** 简化的执行结果。 */
    data class Result(val code: Int, val out: String) { val ok get() = code == 0 }

    /** 检查 Shizuku 是否可用。返回 null 表示可用，否则为用户可读的原因。 */
    fun unavailableReason(context: Context): String? = when {
        // Running is checked first, and only then does the installed check pick between the two
        // messages, so a missing install is never reported as a version or permission problem.
        !ShizukuKeySource.isRunning() ->
            L10n.str(context, if (ShizukuKeySource.isInstalled(context))
                R.string.sys_err_shizuku_not_running else R.string.sys_err_shizuku_not_installed)
        ShizukuKeySource.isPreV11() -> L10n.str(context, R.string.shz_too_old)
        !ShizukuKeySource.isGranted() -> L10n.str(context, R.string.sys_err_shizuku_not_granted)
        else -> null
    }

    private val args: Shizuku.UserServiceArgs by lazy {
        val compName = ComponentName(app.packageName, KeyEventUserService::class.java.name)
        Shizuku.UserServiceArgs(compName)
            .daemon(false)
            .processNameSuffix("shell")
            .tag("fmd_shell")
            .debuggable(false)
            .version(220)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that fails the ping completes the wait with null, which connect reports as
            // no response.
            val svc = if (binder != null && binder.pingBinder()) {
                IKeyEventService.Stub.asInterface(binder)
            } else null
            service = svc
            pending?.complete(svc)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
            pending?.complete(null)
        }
    }

    /**
     * Runs on the main looper once exec has been idle for IDLE_UNBIND_MS. Unbind errors are
     * swallowed, and the state is reset either way.
     */
    private val idleUnbind = Runnable {
        try { if (bound) Shizuku.unbindUserService(args, connection, true) } catch (_: Throwable) {}
        bound = false
        service = null
    }

    /** 取得（必要时绑定）后返回服务。前置条件不满足、绑定失败或无响应时抛 [Unavailable]。 */
    private suspend fun connect(context: Context): IKeyEventService {
        if (!::app.isInitialized) app = context.applicationContext
        unavailableReason(context)?.let { throw Unavailable(it) }

        // Reuse skips binding only when the cached binder is still alive.
        service?.let { if (it.asBinder().pingBinder()) return it }

        val deferred = CompletableDeferred<IKeyEventService?>().also { pending = it }
        withContext(Dispatchers.Main) {
            try {
                Shizuku.bindUserService(args, connection)
                bound = true
            } catch (t: Throwable) {
                bound = false
                throw Unavailable(L10n.str(context, R.string.shz_bind_failed, (t.message ?: t.javaClass.simpleName)))
            }
        }
        // A null result means either a timeout or a callback that delivered null. Both end in the
        // same exception.
        val got = withTimeoutOrNull(BIND_TIMEOUT_MS) { deferred.await() }
        pending = null
        return got ?: throw Unavailable(L10n.str(context, R.string.shz_no_response))
    }

    /**
     * 以 shell 身份执行一条命令。
     * 服务不可用时抛 [Unavailable]；执行出错时返回 code 为 -1 的结果。
     */
    suspend fun exec(context: Context, command: String, timeoutMs: Int = 8000): Result =
        mutex.withLock {
            // Cancelling the posted unbind keeps it from tearing down the service in the middle of
            // a command.
            main.removeCallbacks(idleUnbind)
            try {
                val svc = connect(context)
                val b = withContext(Dispatchers.IO) { svc.exec(command, timeoutMs) }
                // A null bundle or a missing "code" key both give -1.
                val code = b?.getInt("code", -1) ?: -1
                val out = b?.getString("out").orEmpty().trim()
                Result(code, out).also {
                    Log.i(TAG, "exec [$command] -> ${it.code} ${it.out.take(200)}")
                }
            } catch (u: Unavailable) {
                throw u
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // Drops the cache so a broken binder is replaced on the next call.
                service = null
                Result(-1, e.message ?: e.javaClass.simpleName)
            } finally {
                main.postDelayed(idleUnbind, IDLE_UNBIND_MS)
            }
        }

    /** 将字符串转义为单引号 shell 字面量，防止注入。 */
    fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
