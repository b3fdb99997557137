package com.privarix.app.lightning

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/** The translated name for a style id. */
@Composable
internal fun styleName(id: String): String = stringResource(when (id) {
    "anxious" -> R.string.lt_style_anxious
    "confused" -> R.string.lt_style_confused
    "childlike" -> R.string.lt_style_childlike
    "angry" -> R.string.lt_style_angry
    "comedic" -> R.string.lt_style_comedic
    "irritable" -> R.string.lt_style_irritable
    "serious" -> R.string.lt_style_serious
    "narrator" -> R.string.lt_style_narrator
    else -> R.string.lt_style_traditional
})

/** The translated name for a sound-effect id. */
@Composable
private fun sfxName(id: String): String = when (id) {
    "laugh" -> stringResource(R.string.lt_sfx_laugh)
    "magic" -> stringResource(R.string.lt_sfx_magic)
    "tada" -> stringResource(R.string.lt_sfx_tada)
    "drumroll" -> stringResource(R.string.lt_sfx_drumroll)
    "sad" -> stringResource(R.string.lt_sfx_sad)
    "gasp" -> stringResource(R.string.lt_sfx_gasp)
    "rain" -> stringResource(R.string.lt_sfx_rain)
    "applause" -> stringResource(R.string.lt_sfx_applause)
    "suspense" -> stringResource(R.string.lt_sfx_suspense)
    "sigh" -> stringResource(R.string.lt_sfx_sigh)
    else -> id.replace('_', ' ')
}
