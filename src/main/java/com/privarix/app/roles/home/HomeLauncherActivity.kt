package com.privarix.app.roles.home

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import java.util.Locale

/**
 * The home app: favourites first, then every launchable app, a search field, voice "open <app>",
 * and rows for the phone's settings and for going back to the original launcher. A long press
 * adds or removes a favourite. The app list starts from [HomeCache] and is refreshed on resume.
 */
class HomeLauncherActivity : AppCompatActivity() {

    private lateinit var search: EditText
    private lateinit var box: LinearLayout
    private var apps: List<HomeApps.App> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val t0 = System.currentTimeMillis()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        root.addView(TextView(this).apply { text = getString(R.string.fmd_home_title); contentDescription = text; textSize = 22f })
        search = EditText(this).apply {
            hint = getString(R.string.fmd_home_search_hint); contentDescription = getString(R.string.fmd_home_search_cd)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) { show() }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        root.addView(search)
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_home_voice_open); contentDescription = getString(R.string.fmd_home_voice_open_cd)
            setOnClickListener { voice() }
        })
        val scroll = ScrollView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(box)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Back stays on the home screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() {} })
        apps = HomeApps.decode(HomeCache.read(this))
        show()
        root.post { HomeCache.lastFirstFrameMs = System.currentTimeMillis() - t0 }
    }

    override fun onResume() {
        super.onResume()
        val now = installed()
        if (now != apps) { apps = now; HomeCache.write(this, HomeApps.encode(now)); show() }
    }

    /** Home pressed again: back to the full list. */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); search.setText("") }

    private fun installed(): List<HomeApps.App> = try {
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != packageName || it.activityInfo.name != javaClass.name }
            .map { HomeApps.App(it.activityInfo.packageName, it.activityInfo.name, it.loadLabel(packageManager).toString()) }
    } catch (_: Exception) { apps }

    private fun show() {
        box.removeAllViews()
        for (r in HomeApps.rows(apps, HomeFavs.all(this), search.text.toString(), Locale.getDefault())) {
            val a = r.app
            when {
                a != null -> box.addView(Button(this).apply {
                    text = if (r.fav) getString(R.string.fmd_home_fav_label, a.label) else a.label
                    contentDescription = text
                    setOnClickListener { open(a) }
                    setOnLongClickListener { toggleFav(a, r.fav); true }
                })
                r.special == HomeApps.SETTINGS -> box.addView(Button(this).apply {
                    text = getString(R.string.fmd_home_settings_item); contentDescription = text
                    setOnClickListener { start(Intent(Settings.ACTION_SETTINGS)) }
                })
                r.special == HomeApps.ORIGINAL -> box.addView(Button(this).apply {
                    text = getString(R.string.fmd_home_restore); contentDescription = getString(R.string.fmd_home_restore_cd)
                    setOnClickListener { HomeSetup.openPicker(this@HomeLauncherActivity) }
                })
                else -> box.addView(TextView(this).apply { text = getString(R.string.fmd_home_empty); contentDescription = text })
            }
        }
    }

    private fun toggleFav(a: HomeApps.App, fav: Boolean) {
        HomeFavs.set(this, a.pkg + "/" + a.cls, !fav)
        if (fav) HomeFavs.removeLegacy(this, a.pkg)
        Toast.makeText(this, getString(if (fav) R.string.fmd_home_fav_removed else R.string.fmd_home_fav_added, a.label), Toast.LENGTH_SHORT).show()
        show()
    }

    private fun open(a: HomeApps.App) {
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(ComponentName(a.pkg, a.cls))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
    }

    private fun start(i: Intent) {
        try { startActivity(i) } catch (_: Exception) {
            Toast.makeText(this, R.string.fmd_home_open_fail, Toast.LENGTH_SHORT).show()
        }
    }

    private fun voice() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), VOICE)
        } catch (_: Exception) { Toast.makeText(this, R.string.fmd_home_open_fail, Toast.LENGTH_SHORT).show() }
    }

    /** "open <app>": the first app the name finds is opened. */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VOICE || resultCode != RESULT_OK) return
        val said = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: return
        val name = HomeVoice.appName(said)
        val app = name?.let { HomeApps.rows(apps, emptySet(), it, Locale.getDefault()).firstOrNull { r -> r.app != null }?.app }
        if (app != null) open(app) else Toast.makeText(this, R.string.fmd_home_open_fail, Toast.LENGTH_SHORT).show()
    }

    private companion object { const val VOICE = 6091 }
}
