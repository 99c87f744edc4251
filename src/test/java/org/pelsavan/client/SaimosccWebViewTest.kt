package org.pelsavan.client

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaimosccWebViewTest {
    @Test
    fun firstStartShowsTheWelcomePage() {
        val activity = launchApp(emptyMap())
        settle { activity.webView.page != null }
        assertTrue(activity.webView.page!!.contains(activity.getString(R.string.error_msg_app_first_start)))
    }
}
