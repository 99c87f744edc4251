/*
 * Robolectric tests that launch SaimosccWebView against a MockWebServer over HTTPS, which plays
 * the control center. They check what the WebView shows, which requests reached the server, and
 * which toasts and intents appeared. Each test edits the answers map by path before calling start,
 * so later launches in the same test see the changed answers, while requests keeps collecting
 * across all of them. awaitPage and awaitMap run the main looper until the expected page or map
 * appears, or ten seconds pass. Tls is first touched in startControlCenter, before any launch, so
 * the JVM trust-store properties are set before the app opens its first connection.
 */
package org.pelsavan.client

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

import java.io.File
import java.security.KeyStore

import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val APP_INFO = "/pelsavan/appinfo.json"
private const val LOGIN = "/map/rest/geostore/session/login"
private const val REGISTER = "/ws/register"
/**
 * The id 7, enabled true and second group id 2 come back in the map's session script as JSON
 * numbers and a boolean, not strings, as mapPageStartPutsTheSessionIntoLocalStorage checks.
 */
private const val USER = "<User><id>7</id><name>alice</name><enabled>true</enabled><groups>" +
    "<group><id>1</id><groupName>everyone</groupName><enabled>true</enabled></group>" +
    "<group><id>2</id><groupName>surveyors</groupName><enabled>true</enabled></group></groups></User>"

/** The control center's certificate, which the app's own OkHttpClient trusts through the JVM's trust store */
private object Tls {
    /**
     * The subject alternative name must match the host that server.url() puts into the settings,
     * or hostname verification rejects the handshake.
     */
    val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val server: HandshakeCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

    init {
        val trustStore = File.createTempFile("truststore", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12")
        // Loading with a null stream creates an empty key store; without this, setCertificateEntry
        // throws because the store is uninitialized.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("controlcenter", certificate.certificate)
        // The password written here must be the same one given in trustStorePassword below.
        trustStore.outputStream().use { keyStore.store(it, "test".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}

@RunWith(RobolectricTestRunner::class)
class SaimosccWebViewTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, answers and
     * requests, and stopControlCenter shuts the server down afterwards.
     */
    private val server = MockWebServer()
    /** The control center's answers by path; any other path answers 404 */
    private val answers = HashMap<String, MockResponse>()
    /**
     * The dispatcher fills this list on the server's threads while the test thread reads it, so
     * every access goes through synchronized on the list itself.
     */
    private val requests = ArrayList<RecordedRequest>()
    private lateinit var mapUrl: String

    @Before
    fun startControlCenter() {
        server.useHttps(Tls.server.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                // encodedPath leaves out the query, so a registration call such as
                // /ws/register?arg1=... still finds the REGISTER answer.
                return answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        mapUrl = server.url("/map/").toString() + "#/viewer/1"
        // With version code 1, the flow goes on to the map, while appInfo(2) makes the app offer
        // an update instead.
        answers[APP_INFO] = MockResponse().setBody(appInfo(1))
        answers[LOGIN] = MockResponse().setBody(
            """{"sessionToken":{"access_token":"at1","expires":86400,"refresh_token":"rt1","token_type":"bearer"}}""")
        answers[REGISTER] = registration("SUCCESS", "registered")
        answers["/map/rest/geostore/users/user/details"] = MockResponse().setBody(USER)
    }

    @After
    fun stopControlCenter() = server.shutdown()

    /**
     * "/ws/old" comes first in the service list and has no answer, so it returns 404 and
     * registration moves on to REGISTER. The "/map/" word is what keeps map links inside the
     * WebView.
     */
    private fun appInfo(versionCode: Int) = """{"packageVersionCode":$versionCode,"packageVersionName":"$versionCode.0",
        "packageUrl":"https://example.org/app.apk","tosregisterdeviceservicelist":["/ws/old","$REGISTER"],
        "stayinwebviewurlwords":["/map/"]}"""

    /**
     * The body holds only the four items jobstatus, status, jobmessage and message, with no
     * enclosing element.
     */
    private fun registration(status: String, message: String) = MockResponse().setBody(
        listOf("jobstatus", status, "jobmessage", message).joinToString("") { "<ns1:item xsi:type=\"xsd:string\">$it</ns1:item>" })

    /** A control center that drops the connection: the app's call fails on the network */
    private fun disconnect() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    /**
     * The keys are the preference keys that the settings screen writes. "url" is the server root,
     * under which APP_INFO and REGISTER are found.
     */
    private fun settings() = mapOf("id" to "device-1", "url" to server.url("/").toString(), "saimoscc_url" to mapUrl,
        "saimoscc_user" to "alice", "saimoscc_password" to "secret")

    /**
     * Map plus pairs lets a later pair override its key, so start("saimoscc_url" to other) keeps
     * the rest of settings().
     */
    private fun start(vararg changes: Pair<String, String>) = launchApp(settings() + changes)

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * filter builds a new list while the lock is held, so the caller can read it after the lock is
     * released.
     */
    private fun requested(path: String) = synchronized(requests) { requests.filter { it.requestUrl!!.encodedPath == path } }

    private fun SaimosccWebView.awaitPage(text: String) {
        settle { webView.page?.contains(text) == true }
        // The page text is the assertion message, so a failure shows what the WebView displayed
        // instead.
        assertTrue(webView.page, webView.page!!.contains(text))
    }

    /** Waits for the map and for the script that its page start runs */
    private fun SaimosccWebView.awaitMap(): SaimosccWebView {
        val shadow = shadowOf(webView)
        // Both conditions are needed, because the session script runs on page start, after the URL
        // is already recorded.
        settle { shadow.lastLoadedUrl == mapUrl && shadow.lastEvaluatedJavascript != null }
        assertEquals(mapUrl, shadow.lastLoadedUrl)
        return this
    }

    @Test
    fun firstStartShowsTheWelcomePage() {
        // With no settings saved, the app shows the first-start page instead of contacting a
        // server.
        launchApp(emptyMap()).awaitPage(text(R.string.error_msg_app_first_start))
    }

    @Test
    fun settingsEnteredOnTheSettingsScreenAreReadByTheWebView() {
        val first = launchApp(emptyMap())
        // Back on the unconfigured app starts MainActivity, the settings screen.
        first.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        shadowOf(first).clickMenuItem(R.id.tracking)
        // The intent started by the tracking menu item is used to build the settings activity
        // here.
        val settings = Robolectric.buildActivity(MainActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Setting an EditTextPreference's text persists it to the default SharedPreferences, which
        // the next launch reads even though it is given no settings.
        settings().forEach { (key, value) -> screen.findPreference<EditTextPreference>(key)!!.text = value }
        launchApp(emptyMap()).awaitMap()
        // The login carries HTTP Basic credentials built from the saved user and password.
        assertEquals(Credentials.basic("alice", "secret"), requested(LOGIN)[0].getHeader("Authorization"))
    }

    @Test
    fun versionCheckOffersAnUpdateAndReportsAnUnreadableOrIncompleteAppInfo() {
        answers[APP_INFO] = MockResponse().setBody(appInfo(2))
        start().awaitPage(text(R.string.error_msg_app_update_available) + "<br><a href=\"https://example.org/app.apk\">2.0</a>")
        answers[APP_INFO] = MockResponse().setResponseCode(404)
        // A 404 on the app info gives an error page naming the path that failed.
        start().awaitPage(text(R.string.error_msg_app_update_info_url) + " " + APP_INFO)
        // With the service list and stay-in words missing, the app still reaches the map, but
        // shows a toast about the missing elements.
        answers[APP_INFO] = MockResponse().setBody("""{"packageVersionCode":1,"packageVersionName":"1.0","packageUrl":"x"}""")
        start().awaitMap()
        assertTrue(ShadowToast.showedToast(text(R.string.error_msg_app_update_info_missing_elements)))
        // An HTML body where JSON is expected still leads to the map.
        answers[APP_INFO] = MockResponse().setBody("<html><body>Maintenance</body></html>")
        start().awaitMap()
        // A dropped connection shows the same error page as a 404.
        answers[APP_INFO] = disconnect()
        start().awaitPage(text(R.string.error_msg_app_update_info_url) + " " + APP_INFO)
    }

    @Test
    fun signInNeedsHttpsAndReportsAWrongPasswordAndOtherFailures() {
        // Over plain http the app shows the sign-in error without sending any login request.
        start("saimoscc_url" to mapUrl.replace("https:", "http:")).awaitPage(text(R.string.error_msg_geostore_auth_error))
        assertTrue(requested(LOGIN).isEmpty())
        answers[LOGIN] = MockResponse().setResponseCode(401)
        // A 401 means a wrong user or password; other failures, such as the 500 below, give the
        // general sign-in error.
        start().awaitPage(text(R.string.error_msg_invalid_user_password))
        answers[LOGIN] = MockResponse().setResponseCode(500)
        start().awaitPage(text(R.string.error_msg_geostore_auth_error))
    }

    @Test
    fun registrationTriesEachServiceInTurnAndReportsItsJobMessage() {
        // The job message is the name of a string resource, and the toast shows that resource's
        // text.
        answers[REGISTER] = registration("FAILED", "error_msg_user_device_limit_reached")
        start().awaitMap()
        // The unanswered first service gets exactly one try before the app turns to REGISTER.
        assertEquals(1, requested("/ws/old").size)
        val register = requested(REGISTER)[0].requestUrl!!
        // Each setting travels as "--context_param name=value" in a numbered query argument, here
        // arg1, arg3 and arg11.
        assertEquals("--context_param deviceid=device-1", register.queryParameter("arg1"))
        assertEquals("--context_param username=alice", register.queryParameter("arg3"))
        assertEquals("--context_param authkey=at1", register.queryParameter("arg11"))
        assertTrue(ShadowToast.showedToast(text(R.string.error_msg_user_device_limit_reached)))
        answers.remove(REGISTER)
        start().awaitMap()
        // With every listed service answering 404, the toast reports an invalid registration URL.
        assertTrue(ShadowToast.showedToast(text(R.string.error_msg_device_registration_pelsavan_url_invalid)))
        answers["/ws/old"] = disconnect()
        answers[REGISTER] = registration("SUCCESS", "registered")
        start().awaitMap()
        // requests accumulates over all three launches, so 3 means one REGISTER call per launch.
        // In the third launch, the dropped connection on /ws/old did not stop the app from going
        // on to REGISTER.
        assertEquals(3, requested(REGISTER).size)
    }

    @Test
    fun mapPageStartPutsTheSessionIntoLocalStorage() {
        val webView = start().awaitMap().webView
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The script has the form setItem('mapstore2.persist.security', '<json>'). JSONTokener
        // reads the single-quoted literal as a String, which is then parsed as the session JSON.
        val security = JSONObject(JSONTokener(script.substringAfter("'mapstore2.persist.security', ")).nextValue() as String)
        val user = security.getJSONObject("user")
        assertEquals(7, user.get("id"))
        assertEquals(true, user.get("enabled"))
        // The user details XML becomes groups.group as an array. Index 1 is the second group,
        // whose id 2 must stay a number.
        assertEquals(2, user.getJSONObject("groups").getJSONArray("group").getJSONObject(1).get("id"))
        assertEquals("at1", security.get("token"))
        assertEquals("rt1", security.get("refresh_token"))
        assertEquals(86400, security.get("expires"))
        assertEquals("Bearer at1", requested("/map/rest/geostore/users/user/details")[0].getHeader("Authorization"))

        answers["/map/rest/geostore/users/user/details"] = disconnect()
        // If the details request fails, the map is not shown and the sign-in error page appears.
        start().awaitPage(text(R.string.error_msg_geostore_auth_error))
        answers[LOGIN] = MockResponse().setResponseCode(401)
        val signedOut = start()
        signedOut.awaitPage(text(R.string.error_msg_invalid_user_password))
        // onPageStarted is called directly because this launch never loaded the map. Without a
        // session, the script stores an empty string.
        shadowOf(signedOut.webView).webViewClient.onPageStarted(signedOut.webView, mapUrl, null)
        assertEquals("window.localStorage.setItem('mapstore2.persist.security', '');",
            shadowOf(signedOut.webView).lastEvaluatedJavascript)
    }

    @Test
    fun linksWithAStayInWordStayInTheWebViewAndOthersOpenOutside() {
        val activity = start().awaitMap()
        val client = shadowOf(activity.webView).webViewClient
        val inside = server.url("/map/layers").toString()
        // A URL containing a stay-in word such as "/map/" is taken over: the method returns true
        // and the WebView loads the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, inside))
        assertEquals(inside, shadowOf(activity.webView).lastLoadedUrl)
        // Any other URL is handed to an ACTION_VIEW intent, so it opens outside the app.
        client.shouldOverrideUrlLoading(activity.webView, "https://example.org/help")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/help", outside.dataString)
    }

    @Test
    fun loadErrorShowsTheErrorPageAndSslErrorCancels() {
        val activity = start().awaitMap()
        val client = shadowOf(activity.webView).webViewClient
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error page the app shows refers to the
        // bundled logo asset.
        client.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", mapUrl)
        assertTrue(activity.webView.page!!.contains("file:///android_asset/logo.png"))
        var cancelled = false
        // This handler only records whether cancel() was called, so the test can tell the app did
        // not proceed.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        client.onReceivedSslError(activity.webView, handler,
            SslError(SslError.SSL_UNTRUSTED, SslCertificate(Tls.certificate.certificate), mapUrl))
        assertTrue(cancelled)
    }

    @Test
    fun geolocationPromptIsGranted() {
        val activity = start().awaitMap()
        var answer: List<Any>? = null
        // The expected answer grants the map's origin without retaining the permission.
        shadowOf(activity.webView).webChromeClient.onGeolocationPermissionsShowPrompt(mapUrl,
            GeolocationPermissions.Callback { origin, allow, retain -> answer = listOf(origin, allow, retain) })
        assertEquals(listOf(mapUrl, true, false), answer)
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePage() {
        val activity = start().awaitMap()
        val chromeClient = shadowOf(activity.webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        var picked: Array<Uri>? = null
        // true means the app took over the callback and started a chooser.
        assertTrue(chromeClient.onShowFileChooser(activity.webView, { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser uses request code 100, and the result below must come back with it.
        assertEquals(100, chooser.requestCode)
        // MODE_OPEN_MULTIPLE in the params becomes EXTRA_ALLOW_MULTIPLE on the chooser intent.
        assertTrue(chooser.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        // Several picked files arrive as ClipData items rather than as the intent's data, and the
        // callback must get them in order.
        val result = Intent().apply { clipData = ClipData.newRawUri("files", files[0]).apply { addItem(ClipData.Item(files[1])) } }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result)
        assertArrayEquals(files, picked)

        // With activity checking on, Robolectric fails to start any intent that no activity
        // resolves, so the chooser cannot open, onShowFileChooser returns false and the app shows
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(chromeClient.onShowFileChooser(activity.webView, { picked = it }, params))
        assertTrue(ShadowToast.showedToast("Cannot Open File Chooser"))
    }

    @Test
    fun reloadMapBlanksTheWebViewAndRunsTheFlowAgain() {
        val activity = start().awaitMap()
        shadowOf(activity).clickMenuItem(R.id.reloadmap)
        // The reload first loads about:blank synchronously, then the whole start flow runs again,
        // which the second app info request confirms.
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        activity.awaitMap()
        assertEquals(2, requested(APP_INFO).size)
    }
}
