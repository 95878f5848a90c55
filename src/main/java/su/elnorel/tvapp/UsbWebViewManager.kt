/*
 * Provides a React Native view named UsbWebView backed by an Android WebView. The htmlContent prop
 * loads HTML against the base URL kept in the view's tag. The baseUrl prop updates that tag and
 * reloads any stored HTML, so either prop may arrive first. The source prop loads a URL and
 * forgets the stored HTML.
 */
package su.elnorel.tvapp

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.WeakHashMap

class UsbWebViewManager : SimpleViewManager<WebView>() {
    // The HTML content last set on each view, so that a later baseUrl can load it again.
    private val htmlContents = WeakHashMap<WebView, String>()

    override fun getName(): String = "UsbWebView"

    /**
     * JavaScript and file access are on, but pages loaded from file URLs cannot read other file or
     * cross-origin content; media may autoplay without a user gesture.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): WebView {
        return WebView(reactContext).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
        }
    }

    @ReactProp(name = "htmlContent")
    fun setHtmlContent(view: WebView, htmlContent: String?) {
        if (!htmlContent.isNullOrEmpty()) {
            htmlContents[view] = htmlContent
            // Falls back to a fixed file base URL until a baseUrl prop has set the tag.
            val baseUrl = view.tag as? String ?: "file:///storage/sdb4/prtv/"
            view.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null)
        }
    }

    @ReactProp(name = "baseUrl")
    fun setBaseUrl(view: WebView, baseUrl: String?) {
        if (!baseUrl.isNullOrEmpty()) {
            view.tag = baseUrl
            // Reloads the stored HTML so it picks up the new base URL.
            htmlContents[view]?.let { setHtmlContent(view, it) }
        }
    }

    @ReactProp(name = "source")
    fun setSource(view: WebView, source: ReadableMap?) {
        if (source != null && source.hasKey("uri")) {
            val uri: String? = source.getString("uri")
            if (!uri.isNullOrEmpty()) {
                // Dropping the stored HTML keeps a later baseUrl change from replacing this URL
                // with old content.
                htmlContents.remove(view)
                view.loadUrl(uri)
            }
        }
    }
}
