package com.privarix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.privarix.app.ui.AppNavHost

/** The activity's whole content: a themed surface holding the navigation graph. */
@Composable
fun AppShell() {
    Surface(Modifier.fillMaxSize()) { AppNavHost() }
}
