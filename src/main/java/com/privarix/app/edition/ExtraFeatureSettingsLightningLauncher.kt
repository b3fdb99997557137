package com.privarix.app.edition

import android.content.Context

import com.privarix.app.lightning.LightningActivity

/** Opens the lightning activity from the MAX settings header. */
internal class ExtraFeatureSettingsLightningLauncher(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The activity is started from the context this launcher was built with.
        context.startActivity(LightningActivity.intent(context, false))
    }
}
