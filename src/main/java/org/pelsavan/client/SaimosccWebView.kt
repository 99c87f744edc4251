/*
 * Shows a web control center inside a WebView once a chain of asynchronous HTTP steps has run.
 * onCreate starts getAppServiceInfo, which reads an app info JSON from the tracker server's
 * origin, checks the version and fills the service and URL word lists. It then calls
 * authenticateUserGeoStore, which logs in with Basic credentials. Next,
 * registerDeviceIdOfControlCenterUserInPelsavanServer tries each registration service in turn, and
 * getUserDetailsFromGeoStore fetches the user record. These steps share state through fields,
 * mainly the token string and the list index, and they end in webViewSetup, which loads the
 * control center or an HTML message page. OkHttp callbacks run off the main thread, so view work
 * goes through runOnUiThread, and file chooser results come back through onActivityResult.
 */
package org.pelsavan.client

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

import fr.arnaudguyon.xmltojsonlib.XmlToJson

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class SaimosccWebView : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other method reads settings; every step reads its URLs and
     * credentials from here.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set from the "saimoscc_url" setting on each webViewSetup call and loaded only on the
     * authenticated path.
     */
    private var saimosccUrl: String = ""
    /**
     * Registration web service paths from the app info JSON, tried in order until one answers with
     * HTTP success.
     */
    private var tosRegisterDeviceServiceList: Array<String> = arrayOf()
    /**
     * Cached length of the service list; registration stops when the index reaches it, so an empty
     * or unparsed list skips every request.
     */
    private var tosRegisterDeviceServiceListSize = 0
    /**
     * Index of the next service to try. It is advanced before each request and reset to 0 after a
     * success or once the list is used up, so a reload starts at the first entry.
     */
    private var tosRegisterDeviceServiceListElement = 0
    /**
     * Path of the service currently being called, taken from the list at the index.
     */
    private var registerDeviceServiceName = ""
    /**
     * Substrings that keep a clicked URL inside the WebView; with an empty array every link goes
     * to an external app.
     */
    private var stayInWebViewUrlWords: Array<String> = arrayOf()
    /**
     * Set when the app info JSON lacks a key or fails to parse; webViewSetup then shows a toast on
     * each call.
     */
    private var serviceInfoIsMissingElements = false
    /**
     * Raw login response. The registration step rewrites it into a flat JSON object, and later
     * steps read access_token, refresh_token and expires from that form.
     */
    private var geoStoreAccessTokens = ""
    /**
     * User details response body, converted with XmlToJson in onPageStarted before it goes into
     * localStorage.
     */
    private var geoStoreUserDetails = ""
    /**
     * Pending multi-file callback from onShowFileChooser, answered and cleared in onActivityResult
     * for request code 100.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Pending single-URI callback from the openFileChooser variants, answered for request code 1.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null

    /**
     * Preferences must be loaded before getAppServiceInfo, because that method and every later
     * step in the chain read settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.webview)
        getAppServiceInfo()
    }

    /**
     * Inflates the WebView menu, which has the reload and tracking items handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.webview, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Reload blanks the page and reruns the whole chain from the version check. Tracking opens
     * MainActivity and then falls through to the superclass result instead of returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.reloadmap -> {
                val wbWebView: WebView = findViewById(R.id.wb_webView)!!
                wbWebView.loadUrl("about:blank");
                getAppServiceInfo()
                return true
            }
            R.id.tracking -> startActivity(Intent(this, MainActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Entry point of the chain: it derives the server origin from the tracker URL and fetches the
     * app info JSON. Depending on the result it shows an error or update page, or goes on to log
     * in.
     */
    @Suppress("DEPRECATION")
    private fun getAppServiceInfo() {
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        val installedPackageVersionCode = packageInfo.longVersionCode
        val installedPackageVersionName = packageInfo.versionName
        var latestPackageVersionCode = installedPackageVersionCode
        var latestPackageVersionName = ""
        var latestPackageUrl = ""

        // Read MobileTracker URL specified in the settings
        val mobileTrackerAppUrlTmp = sharedPreferences.getString("url", null).toString()
        // Kotlin turns a null String? into the text "null" through toString(), so this test
        // catches a setting that has never been saved.
        if (mobileTrackerAppUrlTmp == "null") {
            runOnUiThread {
                val errorMessage = getString(R.string.error_msg_app_first_start)
                webViewSetup(appUpdateAvailable = false, geostoreAuthSuccess = false, errorMessage = errorMessage)
            }
        } else {
            // Extract control center url
            val nthThreeOccurForwardSlashIndex = findNthOccur(mobileTrackerAppUrlTmp, '/', 3)
            // Keeps everything before the third slash, which gives scheme and host. For
            // "ab//cd/ef" the slashes are at 2, 3 and 6, so the base is "ab//cd". A value with
            // fewer than three slashes is used whole.
            val controlCenterBaseUrl = if (nthThreeOccurForwardSlashIndex < 0) mobileTrackerAppUrlTmp
                else mobileTrackerAppUrlTmp.subSequence(0, nthThreeOccurForwardSlashIndex)

            // Load service info (App version etc.) from URL
            val appInfoJsonRelativePath = getString(R.string.settings_saimoscc_app_info_json_relative_path)
            // The relative path comes from a string resource and is joined with a single slash.
            val appInfoJsonUrl = "$controlCenterBaseUrl/$appInfoJsonRelativePath"
            // Each step creates its own OkHttpClient; no client is shared between requests.
            val client: OkHttpClient = OkHttpClient()
            val request: Request = Request.Builder().url(appInfoJsonUrl).method("GET", null).build()

            // enqueue returns at once; both callbacks run on an OkHttp worker thread.
            client.newCall(request).enqueue(object : Callback {
                // A transport failure shows the red error page with the relative path appended, so
                // the user can see which file was not reached.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        val errorMessage =
                            getString(R.string.error_msg_app_update_info_url) + " /" + appInfoJsonRelativePath
                        webViewSetup(appUpdateAvailable = false, geostoreAuthSuccess = false, errorMessage = errorMessage)
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Only a 2xx status reads the body; any other status shows the same message as
                    // a network failure.
                    if (response.isSuccessful) {
                        var appInfoJsonTmp = response.body!!.string()
                        // fill Array of Strings
                        try {
                            // getLong, getString and getJSONArray throw when a key is missing.
                            // Fields set before the throw keep their new values, and the rest keep
                            // their old ones.
                            val jsonObj = JSONObject(appInfoJsonTmp)
                            latestPackageVersionCode = jsonObj.getLong("packageVersionCode")
                            latestPackageVersionName = jsonObj.getString("packageVersionName")
                            latestPackageUrl = jsonObj.getString("packageUrl")
                            val jsonArray = jsonObj.getJSONArray("tosregisterdeviceservicelist")
                            val jsonArrayLength = jsonArray.length()
                            tosRegisterDeviceServiceList =
                                Array(jsonArrayLength) { jsonArray.getString(it) }
                            // The size is stored separately because the registration loop compares
                            // it with the index on every call.
                            tosRegisterDeviceServiceListSize = tosRegisterDeviceServiceList.size
                            val jsonArray2 = jsonObj.getJSONArray("stayinwebviewurlwords")
                            val jsonArrayLength2 = jsonArray2.length()
                            stayInWebViewUrlWords = Array(jsonArrayLength2) { jsonArray2.getString(it) }
                            serviceInfoIsMissingElements = false
                        } catch (e: Exception) {
                            serviceInfoIsMissingElements = true
                        }
                        // The installed code only moves forward. For example, installed 5 and
                        // remote 7 shows the update page. If parsing failed before
                        // packageVersionCode was read, the two codes stay equal and login goes
                        // ahead.
                        if (latestPackageVersionCode > installedPackageVersionCode) {
                            runOnUiThread {
                                val errorMessage = getString(R.string.error_msg_app_update_available)
                                // The update page renders this HTML, so the version name shows as
                                // a link to the package URL.
                                val errorMessageUrl = "<a href=\"$latestPackageUrl\">$latestPackageVersionName</a>"
                                val errorMessageFinal = "<b>$installedPackageVersionName</b><br>$errorMessage<br>$errorMessageUrl"
                                webViewSetup(
                                    appUpdateAvailable = true,
                                    geostoreAuthSuccess = false,
                                    errorMessage = errorMessageFinal
                                )
                            }
                        } else {
                            // Called straight from the worker thread; authenticateUserGeoStore
                            // does its own runOnUiThread for view work.
                            authenticateUserGeoStore()
                        }
                    } else {
                        // Non-2xx answer from the app info URL.
                        runOnUiThread {
                            val errorMessage =
                                getString(R.string.error_msg_app_update_info_url) + " /" + appInfoJsonRelativePath
                            webViewSetup(
                                appUpdateAvailable = false,
                                geostoreAuthSuccess = false,
                                errorMessage = errorMessage
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Logs in by POSTing an empty JSON body with Basic credentials from settings. The endpoint is
     * appended with no separator after the part before '#', so for "x/#y" the request goes to
     * "x/rest/geostore/session/login".
     */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun authenticateUserGeoStore() {
        val client: OkHttpClient = OkHttpClient()
        val mediaType: MediaType? = "application/json".toMediaTypeOrNull()
        val body: RequestBody = RequestBody.create(mediaType, "")

        val controlCenterBaseUrl = sharedPreferences.getString("saimoscc_url", null).toString().split("#")[0]
        val username = sharedPreferences.getString("saimoscc_user", null).toString()
        val basicAuth: String = Credentials.basic(
            username,
            sharedPreferences.getString("saimoscc_password", null).toString()
        )

        if (!controlCenterBaseUrl.contains("https://")) {
            // Only https URLs are accepted
            runOnUiThread {
                val errorMessage = getString(R.string.error_msg_geostore_auth_error)
                webViewSetup(
                    appUpdateAvailable = false,
                    geostoreAuthSuccess = false,
                    errorMessage = errorMessage
                )
            }
        } else {
            // The Authorization header carries the Basic value built from the stored user and
            // password.
            val request: Request = Request.Builder()
                .url(controlCenterBaseUrl + "rest/geostore/session/login")
                .post(body)
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .addHeader("Authorization", basicAuth)
                .build()

            client.newCall(request).enqueue(object : Callback {
                // Clears both session fields so no earlier token survives a failed login.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        geoStoreAccessTokens = ""
                        geoStoreUserDetails = ""
                        val errorMessage = getString(R.string.error_msg_geostore_auth_error)
                        webViewSetup(
                            appUpdateAvailable = false,
                            geostoreAuthSuccess = false,
                            errorMessage = errorMessage
                        )
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the worker thread and stored on the UI thread, which
                    // also starts registration, so the field is set before registration reads it.
                    if (response.isSuccessful) {
                        val jsonResponseString = response.body!!.string()
                        runOnUiThread {
                            geoStoreAccessTokens = jsonResponseString
                            registerDeviceIdOfControlCenterUserInPelsavanServer()
                        }
                    } else {
                        runOnUiThread {
                            geoStoreAccessTokens = ""
                            geoStoreUserDetails = ""
                            // 401 means the user or password was rejected; every other status gets
                            // the generic login error.
                            if (response.code == 401) {
                                val errorMessage =
                                    getString(R.string.error_msg_invalid_user_password)
                                webViewSetup(
                                    appUpdateAvailable = false,
                                    geostoreAuthSuccess = false,
                                    errorMessage = errorMessage
                                )
                            } else {
                                val errorMessage =
                                    getString(R.string.error_msg_geostore_auth_error)
                                webViewSetup(
                                    appUpdateAvailable = false,
                                    geostoreAuthSuccess = false,
                                    errorMessage = errorMessage
                                )
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Rewrites the login JSON into a flat object by removing the sessionToken wrapper and one
     * closing brace. It then calls the current registration service with device id, user and
     * access token, falling back to the next service when the request fails. Running the rewrite
     * again on an already flat string matches nothing, so retries leave the string unchanged.
     */
    private fun registerDeviceIdOfControlCenterUserInPelsavanServer() {
        geoStoreAccessTokens = geoStoreAccessTokens.replace("{\"sessionToken\":", "")
            .replace("\"token_type\":\"bearer\"}}", "\"token_type\":\"bearer\"}")
        val tokenObj = JSONObject(geoStoreAccessTokens)
        val accessToken = tokenObj.get("access_token")

        val saimosccUrlTmp = sharedPreferences.getString("saimoscc_url", null).toString()
        // Unlike the login step, this base is only scheme and host, found through the third slash,
        // and the service path from the list is appended to it.
        val nthThreeOccurForwardSlashIndex = findNthOccur(saimosccUrlTmp, '/', 3)
        val controlCenterBaseUrl = if (nthThreeOccurForwardSlashIndex < 0) saimosccUrlTmp
            else saimosccUrlTmp.subSequence(0, nthThreeOccurForwardSlashIndex)
        // Device id and user name are URL-encoded; the access token is appended as it is.
        val deviceId = sharedPreferences.getString("id", null).toString()
        val username = sharedPreferences.getString("saimoscc_user", null).toString()

        // Calls the device registration web services of the service list in sequence;
        // the next one is tried when a request is not successful
        if (tosRegisterDeviceServiceListSize > tosRegisterDeviceServiceListElement) {
            // The index is advanced before the request, so a retry from either callback takes the
            // following entry.
            registerDeviceServiceName = tosRegisterDeviceServiceList[tosRegisterDeviceServiceListElement]
            tosRegisterDeviceServiceListElement++
            val client: OkHttpClient = OkHttpClient()
            val request: Request = Request.Builder()
                .url(
                    controlCenterBaseUrl.toString() +
                            registerDeviceServiceName +
                            "?method=runJob" +
                            "&arg1=--context_param%20deviceid=" + Uri.encode(deviceId) +
                            "&arg3=--context_param%20username=" + Uri.encode(username) +
                            "&arg11=--context_param%20authkey=" + accessToken
                )
                .method("GET", null)
                .build()
            client.newCall(request).enqueue(object : Callback {
                // A transport failure retries on the UI thread with the next service, ending in
                // the exhausted-list branch when none are left.
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        registerDeviceIdOfControlCenterUserInPelsavanServer()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any HTTP success ends the loop, even if the job reports FAILED. The status
                    // and message default to a failure so that a body without the expected markers
                    // is treated as failed.
                    if (response.isSuccessful) {
                        tosRegisterDeviceServiceListElement = 0
                        var tosRegisterDeviceServiceJobStatus = "FAILED"
                        var tosRegisterDeviceServiceJobMessage =
                            "Error: SAIMOS WS Request was not successful"
                        val tosRegisterDeviceServiceWsRespString0 =
                            "<ns1:item xsi:type=\"xsd:string\">jobstatus</ns1:item><ns1:item xsi:type=\"xsd:string\">"
                        val tosRegisterDeviceServiceWsRespString1 =
                            "</ns1:item><ns1:item xsi:type=\"xsd:string\">jobmessage</ns1:item><ns1:item xsi:type=\"xsd:string\">"
                        val tosRegisterDeviceServiceWsRespString2 = "</ns1:item>"
                        val respXMLBody = response.body!!.string()
                        // The status is the text between the first and second markers, and the
                        // message is the text between the second and third. For "…A OK B done C…",
                        // where A, B and C stand for the three markers, this gives status "OK" and
                        // message "done".
                        if (respXMLBody.contains(tosRegisterDeviceServiceWsRespString0)) {
                            tosRegisterDeviceServiceJobStatus =
                                respXMLBody.split(tosRegisterDeviceServiceWsRespString0)[1].split(
                                    tosRegisterDeviceServiceWsRespString1
                                )[0]
                            tosRegisterDeviceServiceJobMessage =
                                respXMLBody.split(tosRegisterDeviceServiceWsRespString1)[1].split(
                                    tosRegisterDeviceServiceWsRespString2
                                )[0]
                        }
                        runOnUiThread {
                            // Only a FAILED status shows a toast; any other status passes
                            // silently.
                            if (tosRegisterDeviceServiceJobStatus == "FAILED") {
                                var errorMessage =
                                    getString(R.string.settings_id_title) + " " + tosRegisterDeviceServiceJobMessage
                                // Known message keys map to localized strings; an unknown message
                                // keeps the id-title prefix followed by the raw text.
                                when (tosRegisterDeviceServiceJobMessage) {
                                    "error_msg_user_device_limit_reached" -> errorMessage =
                                        getString(R.string.error_msg_user_device_limit_reached)
                                    "error_msg_account_is_read_only" -> errorMessage =
                                        getString(R.string.error_msg_account_is_read_only)
                                    "error_msg_account_is_device_read_only" -> errorMessage =
                                        getString(R.string.error_msg_account_is_device_read_only)
                                    "error_msg_device_registration_geostore_authkey_invalid" -> errorMessage =
                                        getString(R.string.error_msg_device_registration_geostore_authkey_invalid)
                                    "error_msg_device_registration_pelsavan_credentials_invalid" -> errorMessage =
                                        getString(R.string.error_msg_device_registration_pelsavan_credentials_invalid)
                                    "error_msg_device_registration_pelsavan_url_invalid" -> errorMessage =
                                        getString(R.string.error_msg_device_registration_pelsavan_url_invalid)
                                    "error_msg_device_registration_deviceid_already_exists" -> errorMessage =
                                        getString(R.string.error_msg_device_registration_deviceid_already_exists)
                                    "error_msg_device_registration_deviceid_assigned_to_other_user" -> errorMessage =
                                        getString(R.string.error_msg_device_registration_deviceid_assigned_to_other_user)
                                }
                                Toast.makeText(
                                    applicationContext,
                                    errorMessage,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // User details are fetched whether or not registration worked, so a
                            // failed registration does not block the map.
                            getUserDetailsFromGeoStore()
                        }
                    } else {
                        // A non-2xx status counts as a failure of this service and tries the next
                        // one.
                        runOnUiThread {
                            registerDeviceIdOfControlCenterUserInPelsavanServer()
                        }
                    }
                }
            })
        } else {
            // All services have been tried, or the list was empty. The index is reset, a toast is
            // shown and the chain still continues to the user details.
            tosRegisterDeviceServiceListElement = 0
            Toast.makeText(
                applicationContext,
                getString(R.string.error_msg_device_registration_pelsavan_url_invalid),
                Toast.LENGTH_LONG
            ).show()
            getUserDetailsFromGeoStore()
        }
    }

    /** Function to locate the index of the defined character in the string */
    private fun findNthOccur(str: String, ch: Char, n: Int): Int {
        // Counts matches from the left and returns the index where the count first equals n, or -1
        // if the string is shorter. With n = 3 and "ab//cd/ef" it returns 6, and an empty string
        // returns -1.
        var occur = 0

        for (i in str.indices) {
            if (str[i] == ch) occur++
            if (occur == n) return i
        }
        return -1
    }

    /**
     * Requires the flat token form made by the registration step, since access_token is read at
     * the top level. It sends the token as a Bearer header and, on success, stores the details and
     * opens the control center.
     */
    private fun getUserDetailsFromGeoStore() {
        val tokenObj = JSONObject(geoStoreAccessTokens)
        val accessToken = tokenObj.get("access_token")

        val controlCenterBaseUrl =
            sharedPreferences.getString("saimoscc_url", null).toString().split("#")[0]

        val client: OkHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(controlCenterBaseUrl + "rest/geostore/users/user/details?includeattributes=true")
            .method("GET", null)
            .addHeader("Authorization", "Bearer $accessToken").build()
        client.newCall(request).enqueue(object : Callback {
            // Any failure here shows the generic login error page, even though the login itself
            // succeeded.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    val errorMessage = getString(R.string.error_msg_geostore_auth_error)
                    webViewSetup(appUpdateAvailable = false, geostoreAuthSuccess = false, errorMessage = errorMessage)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val jsonResponseString = response.body!!.string()
                    runOnUiThread {
                        // The details are stored before webViewSetup so that onPageStarted can
                        // read them when the page begins loading.
                        geoStoreUserDetails = jsonResponseString
                        webViewSetup(
                            appUpdateAvailable = false,
                            geostoreAuthSuccess = true,
                            errorMessage = ""
                        )
                    }
                } else {
                    runOnUiThread {
                        val errorMessage =
                            getString(R.string.error_msg_geostore_auth_error)
                        webViewSetup(
                            appUpdateAvailable = false,
                            geostoreAuthSuccess = false,
                            errorMessage = errorMessage
                        )
                    }
                }
            }
        })
    }

    /**
     * Installs a new WebViewClient and WebChromeClient on each call, whose closures capture this
     * call's flags and message. It then shows the black update page, the authenticated control
     * center, or the red error page.
     */
    @Suppress("DEPRECATION")
    fun webViewSetup(appUpdateAvailable: Boolean, geostoreAuthSuccess: Boolean, errorMessage: String) {
        // The toast repeats on every call while the flag is set, including the success path.
        if (serviceInfoIsMissingElements) {
            Toast.makeText(
                applicationContext,
                getString(R.string.error_msg_app_update_info_missing_elements),
                Toast.LENGTH_LONG
            ).show()
        }
        // Read on every call, so a changed setting is picked up by the next reload.
        saimosccUrl = sharedPreferences.getString("saimoscc_url", null).toString()
        val wbWebView: WebView = findViewById(R.id.wb_webView)!!
        wbWebView.webViewClient = object : WebViewClient() {
            // Any case-sensitive substring match from the word list keeps the URL in the WebView,
            // and anything else goes to an ACTION_VIEW activity. It always returns true, so the
            // WebView never handles the navigation itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Set WebView URLs which should always be opened in WebView
                val urlStringList = stayInWebViewUrlWords.toCollection(ArrayList())
                if (url.findAnyOf(urlStringList, 0, false) != null) {
                    view.loadUrl(url)
                }
                // launch all the other URLS with the action view
                else {
                    try {
                        // If no app can open the URL, the exception is only printed and the click
                        // does nothing.
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
                return true
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Cancelling stops the load on every certificate error; there is no path that
                // proceeds.
                handler.cancel()
            }

            // A load error replaces the page with the logo and the message of this setup call. On
            // the success path that message is empty, so only the logo shows.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                if (view != null) {
                    val data =
                        "<!DOCTYPE html>" +
                                "<html>" +
                                "<body>" +
                                    "<div style=\"position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); padding: 10px;\">" +
                                        "<img src=\"file:///android_asset/logo.png\"/>" +
                                    "</div>" +
                                    "<div style=\"position: relative\">" +
                                        "<p style=\"color:red; font-size:16px; position: fixed; bottom: 0; width:90%; text-align: center\">" +
                                        errorMessage +
                                        "</p>" +
                                    "</div>" +
                                "</body>" +
                                "</html>"
                    view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Runs at the start of every page load. It writes the security entry the map page
            // reads from localStorage, or clears it to an empty string when login did not succeed.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                var jsCode: String
                if (geostoreAuthSuccess) {
                    // Populate localStorage of WebView with SAIMOS GeoStore prerequisite information
                    val accessTokensObj = JSONObject(geoStoreAccessTokens)
                    val accessToken = accessTokensObj.get("access_token")
                    val refreshToken = accessTokensObj.get("refresh_token")
                    val expires = accessTokensObj.get("expires")
                    // Converts the details XML to JSON and forces number and boolean types on the
                    // listed id and enabled paths, so they are not left as strings.
                    val jsonUserString = XmlToJson.Builder(geoStoreUserDetails)
                        .forceIntegerForPath("/User/id")
                        .forceBooleanForPath("/User/enabled")
                        .forceIntegerForPath("/User/groups/group/id")
                        .forceBooleanForPath("/User/groups/group/enabled")
                        .build().toString()

                    // Renames the root User object to a "user" field, turns each "}}" into "}",
                    // wraps the result in braces and adds token fields. For example,
                    // {"User":{"id":1}} becomes {"user":{"id":1},"errorCause":null,…}.
                    // JSONObject.quote turns the whole object into a JavaScript string literal.
                    jsCode =
                        "window.localStorage.setItem('mapstore2.persist.security', " + JSONObject.quote("{" + jsonUserString.replace(
                            "{\"User\":{",
                            "\"user\":{"
                        ).replace("}}", "}") + ",\"errorCause\":null,\"token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires\":" + expires + ", \"authHeader\":\"\",\"loginError\":null,\"passwordChanged\":false,\"passwordError\":null,\"changePasswordLoading\":false}") + ");"
                } else {
                    jsCode = "window.localStorage.setItem('mapstore2.persist.security', '');"
                }

                // evaluateJavascript exists from KitKat; older versions run the same code through
                // a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wbWebView.evaluateJavascript(jsCode, null)
                } else {
                    wbWebView.loadUrl("javascript:$jsCode")
                }
            }
        }
        wbWebView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Grants geolocation to every origin that asks; false means the grant is not
                // retained.
                callback.invoke(origin, true, false)
            }

            // Single-file entry for any file type. It stores the single-URI callback and uses
            // request code 1, which onActivityResult handles only below Lollipop.
            fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
                mUploadMessage = uploadMsg as ValueCallback<Uri>
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                this@SaimosccWebView.startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    1
                )
            }

            // Variant with a capture argument; it limits the picker to images but otherwise
            // matches the one above.
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                this@SaimosccWebView.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1
                )
            }

            // No-argument variant of the same flow, accepting any type.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1
                )
            }

            // Newer chooser path that allows several files and uses request code 100. Returning
            // false after a missing picker tells the WebView that no chooser was opened.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // Answers an earlier pending callback with null so that page is not left
                    // waiting when a new chooser opens.
                    uploadMessage!!.onReceiveValue(null)
                }
                uploadMessage = null

                uploadMessage = filePathCallback

                // createIntent builds the picker from the page's accept types before the
                // multiple-selection extra is added.
                val intent = fileChooserParams!!.createIntent()
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                try {
                    startActivityForResult(intent, 100)

                } catch (e: ActivityNotFoundException) {
                    // Show a Toast saying must have a file browser installed to continue.
                    uploadMessage = null
                    Toast.makeText(
                        applicationContext,
                        "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                }

                return true
            }
        }
        // The update page uses black text; the login and network error pages use red.
        if (appUpdateAvailable) {
            if (wbWebView != null) {
                val data =
                    "<!DOCTYPE html>" +
                            "<html>" +
                            "<body>" +
                                "<div style=\"position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); padding: 10px;\">" +
                                    "<img src=\"file:///android_asset/logo.png\"/>" +
                                "</div>" +
                                "<div style=\"position: relative\">" +
                                    "<p style=\"color:black; font-size:16px; position: fixed; bottom: 0; width:90%; text-align: center\">" +
                                    errorMessage +
                                    "</p>" +
                                "</div>" +
                            "</body>" +
                            "</html>"
                wbWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
        } else {
            // Only this branch enables JavaScript, DOM storage, file access and geolocation; the
            // message pages are shown with the existing settings.
            if (geostoreAuthSuccess) {
                wbWebView.loadUrl(saimosccUrl)
                val websetting = wbWebView.settings
                websetting.javaScriptEnabled = true
                websetting.allowContentAccess = true
                websetting.databaseEnabled = true
                websetting.loadsImagesAutomatically = true
                websetting.javaScriptCanOpenWindowsAutomatically = true
                websetting.allowFileAccess = true
                websetting.domStorageEnabled = true
                websetting.setGeolocationEnabled(true);
            } else {
                // Error page for every failed step, showing the message passed in.
                if (wbWebView != null) {
                    val data =
                        "<!DOCTYPE html>" +
                                "<html>" +
                                "<body>" +
                                    "<div style=\"position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); padding: 10px;\">" +
                                        "<img src=\"file:///android_asset/logo.png\"/>" +
                                    "</div>" +
                                    "<div style=\"position: relative\">" +
                                        "<p style=\"color:red; font-size:16px; position: fixed; bottom: 0; width:90%; text-align: center\">" +
                                        errorMessage +
                                        "</p>" +
                                    "</div>" +
                                "</body>" +
                                "</html>"
                    wbWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                }
            }
        }
    }

    /**
     * Back opens MainActivity instead of calling the superclass, so this activity is not finished
     * by back.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Returns picked files to the WebView. From Lollipop only request 100 is handled; below it,
     * request 1 is handled and any other code shows a toast.
     */
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                // A result with no pending callback is ignored.
                if (null == uploadMessage)
                    return
                val clipData: ClipData?
                var results: Array<Uri>? = arrayOf()
                // Several picked files arrive as clipData; when it is absent, parseResult reads
                // the single data URI or gives null on cancel.
                clipData = data?.clipData
                val i = clipData?.itemCount
                if (i != null) {

                    // Collects each clip item's URI in order into the result array.
                    for (n in 0..i - 1) {
                        val item = clipData?.getItemAt(n)?.uri as Uri
                        results = results?.plus(item)
                    }
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(results)
                    }
                    // The callback is cleared after answering, so a second result cannot reach it.
                    uploadMessage = null
                } else {
                    results =
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(results)
                    }
                    uploadMessage = null
                }
            }
        } else if (requestCode == 1) {
            if (null == mUploadMessage) return
            // A cancelled pick or missing data sends null, which tells the page that nothing was
            // chosen.
            val result = if (data == null || resultCode != RESULT_OK) null else data.data
            if (mUploadMessage != null) {
                mUploadMessage?.onReceiveValue(result)
            }
            mUploadMessage = null
        } else Toast.makeText(applicationContext, "Failed to Upload Image", Toast.LENGTH_LONG)
            .show()
    }
}
