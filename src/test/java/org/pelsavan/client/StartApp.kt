package org.pelsavan.client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app the way its users do, with Robolectric as the Android host (README: "Start the app");
 * the plain test run leaves it out. The settings come from system properties named as their keys.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val settings = listOf("id", "url", "saimoscc_url", "saimoscc_user", "saimoscc_password")
            .mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap()
        val webView = shadowOf(launchApp(settings).webView)
        settle(30) { webView.lastLoadedUrl != null || webView.lastLoadDataWithBaseURL != null }
        settle(1) { false }
        for (toast in shadowOf(RuntimeEnvironment.getApplication()).shownToasts) {
            println("Toast: " + ReflectionHelpers.getField<String>(shadowOf(toast), "text"))
        }
        webView.lastLoadDataWithBaseURL?.let { println("WebView shows: " + it.data.replace(Regex("<[^>]*>"), " ").trim()) }
        webView.lastLoadedUrl?.let { println("WebView loads $it") }
        webView.lastEvaluatedJavascript?.let { println("Script on page start: $it") }
    }
}
