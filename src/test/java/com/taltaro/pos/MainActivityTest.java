/*
 * Starts the activity under Robolectric and checks the WebView it leaves behind. It checks the
 * loaded address, that JavaScript and DOM storage are on, which clients are set, and the printer
 * bridge object. It also checks that the activity's owner object hands back the activity's own
 * lifecycle, saved-state and view-model objects.
 */
package com.taltaro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.webview.ChromeClient;

/** The app starts with the page address and the bridge in place. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageWithTheBridge() {
        // setup() drives create, start and resume, so the page must already be loading when it
        // returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(activity.getString(R.string.pos_url), shadow.getLastLoadedUrl());
        // Pins the resource value to this literal, so changing the string resource fails this
        // test.
        assertEquals("http://localhost:8080/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getWebChromeClient() instanceof ChromeClient);
        assertTrue(shadow.getWebViewClient() != null);
        // Page scripts reach the bridge under this name.
        assertTrue(shadow.getJavascriptInterface("TaltaroPrinter") instanceof TaltaroPrinterBridge);
        assertEquals(activity.lifecycleRegistry, activity.activityOwner.getLifecycle());
        assertEquals(activity.savedStateRegistry, activity.activityOwner.getSavedStateRegistry());
        assertEquals(activity.viewModelStore, activity.activityOwner.getViewModelStore());
    }
}
