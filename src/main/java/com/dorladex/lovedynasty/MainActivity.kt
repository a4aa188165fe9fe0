/*
 * Shows the bundled index.html in a WebView with JavaScript enabled and gives the page a
 * PlayBillingBridge as PlayBilling; the bridge is registered before the page loads and is closed
 * in onDestroy.
 */
package com.dorladex.lovedynasty

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {
  private lateinit var bridge: PlayBillingBridge

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = layoutInflater.inflate(R.layout.activity_main, null) as WebView
    setContentView(webView)
    webView.settings.javaScriptEnabled = true
    bridge = PlayBillingBridge(this, webView)
    webView.addJavascriptInterface(bridge, "PlayBilling")
    webView.loadUrl("file:///android_asset/index.html")
  }

  override fun onDestroy() {
    bridge.close()
    super.onDestroy()
  }
}
