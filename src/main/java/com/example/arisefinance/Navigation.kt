/*
 * Hosts the app's navigation: a back stack seeded with Main drives NavDisplay, back events pop it,
 * and the Main entry shows MainScreen with a callback that pushes keys.
 */
package com.example.arisefinance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.arisefinance.ui.main.MainScreen
import kotlinx.serialization.Serializable

@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)
    val onBack = remember(backStack) {
        {
            backStack.removeLastOrNull()
            // The trailing Unit makes the lambda return Unit instead of the popped key.
            Unit
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider {
            entry<Main> {
                // Remembered per back stack, so MainScreen gets a stable callback across
                // recompositions.
                val navigateTo = remember(backStack) {
                    { key: NavKey ->
                        backStack.add(key)
                        Unit
                    }
                }
                MainScreen(navigateTo = navigateTo)
            }
        }
    )
}
