package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

import kotlinx.coroutines.delay

// Warm the sfx pool in the background and say so on the log console.
internal suspend fun LiveService.warmSfxPool(pool: LtSfx.Pool) {
        val t0 = System.currentTimeMillis()
        // Read before any preload, so startup decoding here never counts as from disk.
        val fromDisk = pool.loaded > 0
        if (!fromDisk) {
            // Nothing is warm yet: decode the startup clips first (not in legacy mode).
            if (!(s.fxPoolLegacy)) {
                try {
                    pool.preload(startup = true)
                } catch (e: Exception) {
                }
            }
        }
        // Outside legacy mode the rest waits a while before it trickles in.
        if (!(s.fxPoolLegacy)) {
            delay(4_000)
        }
        // With the live mix on outside legacy mode, the trickle is skipped entirely.
        if (!(s.fxPoolLegacy) && liveFx != null) {
            liveLog("i", "sfx pool: ${pool.loaded} most used clips warm; live mix on, the rest loads only on demand")
            return
        }
        if (fromDisk) liveLog("i", "sfx pool: ${pool.loaded} most used clips already warm, the rest loads in idle time only (never during a turn)")
        // The trickle decodes at the lowest thread priority; the previous priority is restored afterwards.
        val tid = android.os.Process.myTid()
        // If reading fails, the default priority 0 is restored afterwards.
        val pr = try { android.os.Process.getThreadPriority(tid) } catch (e: Exception) { 0 }
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST) } catch (e: Exception) { }
        // The finally block restores the priority even when preload throws, and legacy mode passes
        // no pace.
        val ran = try { pool.preload(paceMs = if (!(s.fxPoolLegacy)) 30L else 0L) } finally {
            try { android.os.Process.setThreadPriority(pr) } catch (e: Exception) { }
        }
        // Preload returns false when another trickle is already running.
        if (!ran) liveLog("i", "sfx pool: the rest is already loading (one trickle at a time)")
        else liveLog("i", "sfx pool trickle: ${pool.trickled} clips in ${System.currentTimeMillis() - t0} ms, ${pool.waitedMs} ms of it waiting for idle time (first effect ready in ${pool.firstReadyMs} ms)" + if (pool.complete) "" else ", paused: session ended (goes on next session)")
    }
