package org.pelsavan.client

import android.os.Looper
import android.webkit.WebView

import androidx.preference.PreferenceManager

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, by the launcher activity of its manifest, after saving the given settings;
 * its WebView then runs the page callbacks of each load, as a browser engine does
 */
fun launchApp(settings: Map<String, String>): SaimosccWebView {
    val app = RuntimeEnvironment.getApplication()
    val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
    settings.forEach { (key, value) -> editor.putString(key, value) }
    editor.commit()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<SaimosccWebView>
    val activity = Robolectric.buildActivity(launcher, intent).setup().get()
    shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks()
    return activity
}

/** Runs the main looper, where the activity gets the server's answers, until done() or the time limit */
fun settle(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

val SaimosccWebView.webView: WebView get() = findViewById(R.id.wb_webView)!!

/** The page that the WebView shows from data, such as the error pages */
val WebView.page: String? get() = shadowOf(this).lastLoadDataWithBaseURL?.data
