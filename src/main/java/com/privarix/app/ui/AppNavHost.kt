/*
 * Builds the app's single Compose navigation graph, mapping string routes to screens and wiring
 * each screen's callbacks to push a route or pop back. One NavController is shared by every
 * destination, so each onBack returns to whichever screen navigated there. The rules list,
 * templates and AI screens all open the rule editor through routes from Routes.editRule, whose
 * optional ruleId the edit destination reads back. The Lightning entry leaves this graph and is
 * opened through Edition with the current Context.
 */
package com.privarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privarix.app.ai.AiAssistantScreen
import com.privarix.app.edition.Edition
import com.privarix.app.ui.home.AboutScreen
import com.privarix.app.ui.home.RulesScreen
import com.privarix.app.ui.home.SectionsHome
import com.privarix.app.ui.rule.EditRuleScreen
import com.privarix.app.ui.settings.SettingsScreen
import com.privarix.app.ui.tools.ImportExportScreen
import com.privarix.app.ui.tools.TemplatesScreen
import com.privarix.app.ui.tools.VariablesScreen

/** Top-level navigation graph, starting at the home screen. */
@Composable
fun AppNavHost() {
    // Remembered so recompositions keep the same controller and back stack instead of starting
    // over at home.
    val nav = rememberNavController()
    NavHost(nav, startDestination = "home") {
        composable("home") {
            val ctx = LocalContext.current
            SectionsHome(
                onRules = { nav.navigate("rules") },
                onLightning = { Edition.openLightning(ctx) },
                onSettings = { nav.navigate("settings") },
                onAbout = { nav.navigate("about") },
            )
        }
        // onTool hands its route string straight to navigate, so it must match a route registered
        // in this graph, or navigate throws.
        composable("rules") {
            RulesScreen(
                onBack = { nav.popBackStack() },
                onAddRule = { nav.navigate(Routes.editRule()) },
                onEditRule = { id -> nav.navigate(Routes.editRule(id)) },
                onTool = { route -> nav.navigate(route) },
            )
        }
        composable("about") { AboutScreen(onBack = { nav.popBackStack() }) }
        composable("variables") { VariablesScreen(onBack = { nav.popBackStack() }) }
        composable("templates") {
            TemplatesScreen(onBack = { nav.popBackStack() }, onOpenRule = { id -> nav.navigate(Routes.editRule(id)) })
        }
        composable("import_export") { ImportExportScreen(onBack = { nav.popBackStack() }) }
        composable("ai") {
            AiAssistantScreen(onBack = { nav.popBackStack() }, onOpenRule = { id -> nav.navigate(Routes.editRule(id)) })
        }
        composable("settings") { SettingsScreen(onBack = { nav.popBackStack() }) }
        // The query-style argument makes ruleId optional, so plain "edit_rule" also matches and
        // yields the default of -1.
        composable(
            route = "edit_rule?ruleId={ruleId}",
            arguments = listOf(
                navArgument("ruleId") {
                    type = NavType.LongType
                    defaultValue = -1L
                },
            ),
        ) { entry ->
            // A negative id means a new rule is being created.
            val navId = entry.arguments?.getLong("ruleId") ?: -1L
            // Zero counts as an existing id: navId -1 gives null, while 0 or 5 are passed through
            // unchanged.
            EditRuleScreen(ruleId = if (navId < 0L) null else navId, onBack = { nav.popBackStack() })
        }
    }
}
