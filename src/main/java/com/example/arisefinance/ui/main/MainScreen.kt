/*
 * Fills the screen with the WebView that MainActivity.onCreate created, so the cast below works
 * only when the host is MainActivity.
 */
package com.example.arisefinance.ui.main

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation3.runtime.NavKey
import com.example.arisefinance.MainActivity

@Composable
fun MainScreen(navigateTo: (NavKey) -> Unit) {
    val activity = LocalActivity.current as MainActivity
    AndroidView(factory = { activity.webView }, modifier = Modifier.fillMaxSize())
}
