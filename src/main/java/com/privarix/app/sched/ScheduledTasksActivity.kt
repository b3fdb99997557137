/*
 * Builds a screen in code that lists the stored scheduled tasks and lets the user speak or cancel
 * each one, or cancel them all, and offers a shortcut to the exact-alarm permission screen.
 * onCreate builds the fixed header and an empty scrolling container. refresh() refills that
 * container from SchedStore on every onResume and after each cancel, so the list follows the
 * store. Every cancel goes through Scheduler.cancel, which clears the alarm and timers as well as
 * the stored entry.
 */
package com.privarix.app.sched

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak

/**
 * 计划任务管理面板。
 *
 * 条目直接展示由 [SchedSay] 按当前语言生成的描述。
 */
class ScheduledTasksActivity : AppCompatActivity() {

    /** 格式化字符串资源，交给 [SchedSay] 使用 */
    private val s: (Int, Array<out Any>) -> String = { id, a -> getString(id, *a) }

    /**
     * This is the container that refresh() clears and refills. It is assigned in onCreate, which
     * runs before onResume, so refresh() never reads it uninitialized.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fmd_sched_title)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_sched_title)
            contentDescription = text
            textSize = 22f
            isFocusable = true
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_sched_help)
            contentDescription = text
            setPadding(0, 8, 0, 16)
        })
        // The button appears only when exact alarms are unavailable. canExact already returns true
        // below S, and the SDK check also guards the S-only settings action. The button is added
        // once in onCreate and is not rechecked on resume, so it stays visible after the
        // permission is granted until the activity is recreated.
        if (!Scheduler.canExact(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            root.addView(Button(this).apply {
                text = getString(R.string.fmd_sched_exact_btn)
                contentDescription = text
                setOnClickListener {
                    // Any failure to open the settings screen is swallowed, so the button just
                    // does nothing.
                    try {
                        startActivity(Intent(android.provider.Settings
                            .ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) {}
                }
            })
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_sched_cancel_all)
            contentDescription = text
            setOnClickListener {
                AlertDialog.Builder(this@ScheduledTasksActivity)
                    .setMessage(R.string.fmd_sched_cancel_all_q)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        SchedStore.all(this@ScheduledTasksActivity).forEach {
                            Scheduler.cancel(this@ScheduledTasksActivity, it)
                        }
                        refresh()
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
            }
        })
        val scroll = ScrollView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(box)
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // header controls.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        box.removeAllViews()
        val tasks = SchedStore.all(this)
        if (tasks.isEmpty()) {
            box.addView(TextView(this).apply {
                text = getString(R.string.fmd_sched_none)
                contentDescription = text
            })
            return
        }
        // The time is read once, so every description in one refresh uses the same reference
        // moment.
        val now = System.currentTimeMillis()
        for (t in tasks) {
            val d = SchedSay.describe(t, s, now)
            box.addView(Button(this).apply {
                text = d
                // Screen readers get the description wrapped in an item format string, while the
                // visible text stays the bare description.
                contentDescription = getString(R.string.fmd_sched_item_cd, d)
                setOnClickListener {
                    AlertDialog.Builder(this@ScheduledTasksActivity)
                        .setTitle(d)
                        .setPositiveButton(R.string.fmd_sched_speak) { _, _ ->
                            RoleSpeak.speak(this@ScheduledTasksActivity, d)
                        }
                        .setNegativeButton(R.string.fmd_sched_cancel_one) { _, _ ->
                            Scheduler.cancel(this@ScheduledTasksActivity, t)
                            refresh()
                        }
                        .setNeutralButton(android.R.string.cancel, null).show()
                }
            })
        }
    }
}
