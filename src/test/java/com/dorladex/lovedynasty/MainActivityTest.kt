/*
 * Robolectric check that the activity shows the bundled page with the bridge attached, plus
 * top-level helpers that PlayBillingBridgeTest also uses to find the WebView and read the page's
 * last event.
 */
package com.dorladex.lovedynasty

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The WebView is the content view's only child because MainActivity passes it straight to
 * setContentView.
 */
fun webViewOf(activity: MainActivity) =
  activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The last event that reached the page, parsed as the page's handler would. */
fun lastEvent(webView: WebView): JSONObject {
  shadowOf(Looper.getMainLooper()).idle()
  // Once the main looper is idle, the last script must end with a call taking one JSON string
  // literal, e.g. Event("{\"kind\":\"connected\"}"); dropLast strips the closing parenthesis, and
  // wrapping the literal in [ ] lets JSONArray unescape it.
  val quoted = shadowOf(webView).lastEvaluatedJavascript.substringAfter("Event(").dropLast(1)
  return JSONObject(JSONArray("[$quoted]").getString(0))
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startShowsPageWithConnectedBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = webViewOf(activity)

    assertEquals(activity.getString(R.string.main_activity_title), activity.title.toString())
    assertTrue(shadowOf(webView).getJavascriptInterface("PlayBilling") is PlayBillingBridge)
    assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    val status = lastEvent(webView)
    assertEquals("connected", status.getString("kind"))
    assertEquals(0, status.getInt("responseCode"))
  }
}
