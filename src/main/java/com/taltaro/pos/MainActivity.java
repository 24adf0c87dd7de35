/*
 * Hosts the point-of-sale page in a full-screen WebView and joins it to TaltaroPrinterBridge,
 * which the page's JavaScript sees as TaltaroPrinter. Each page finish reports the activity fully
 * drawn and tries to reconnect a saved Bluetooth printer. On Android 13 and later, back walks the
 * WebView history before closing. Camera permission answers arrive under request code 1002 and go
 * to a parked WebView PermissionRequest, a parked camera mode, or both. Chosen files arrive under
 * 1003 and go to fileChooserCallback.
 */
package com.taltaro.pos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import app.webview.BackCallbackHelper;
import app.webview.BaseFragmentActivity;
import app.webview.ChromeClient;
import app.webview.FullyDrawnAction;
import app.webview.PermissionHelper;
import app.webview.PermissionTask;
import app.webview.PrinterTask;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import org.json.JSONObject;

/**
 * Pantalla completa con la página del punto de venta y el puente de impresión.
 */
public class MainActivity extends BaseFragmentActivity {
    public WebView webView;
    public TaltaroPrinterBridge bridge;
    /**
     * Held until result 1003 arrives; onActivityResult answers it once and clears it.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * A page's camera request parked until result 1002 arrives; onRequestPermissionsResult grants
     * video capture or denies it, then clears it.
     */
    public PermissionRequest pendingPermission;
    // Modo de cámara pedido por la página, a la espera del resultado del permiso (1002).
    public String pendingCameraMode;
    // WebView del documento que se está imprimiendo; se guarda mientras se maqueta.
    public WebView printWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to call TaltaroPrinter and for the bridge's evaluated
        // scripts to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        bridge = new TaltaroPrinterBridge(this, webView);
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every page finish, so the fully drawn report and the reconnect attempt
                // repeat on each load or reload, not only the first.
                new FullyDrawnAction(MainActivity.this).invoke();
                reconnectSavedPrinter();
            }
        });
        // Registered before loadUrl so the first page already has window.TaltaroPrinter.
        webView.addJavascriptInterface(bridge, "TaltaroPrinter");
        setContentView(webView);
        // OnBackInvokedDispatcher exists from API 33; on older versions this back handling, which
        // consults the WebView history, is not registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.INSTANCE.register(getOnBackInvokedDispatcher(), OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    BackCallbackHelper.INSTANCE.createCallback(() -> {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                        return null;
                    }));
        }
        // The page URL comes from the pos_url string resource.
        webView.loadUrl(getString(R.string.pos_url));
    }

    /** Reconecta en segundo plano la impresora Bluetooth guardada. */
    public final void reconnectSavedPrinter() {
        String address = bridge.getSavedPrinterAddress();
        String mode = getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE).getString("taltaro_printer_mode", "");
        // Reconnects only when the stored mode is bt and an address is saved; any other mode,
        // including the empty default, does nothing.
        if ("bt".equals(mode) && !address.isEmpty()) {
            // The reconnect runs as PrinterTask kind 1 on the bridge's executor, off the main
            // thread; its outcome reaches the page through _zpSetStatus, as the activity test
            // checks.
            bridge.executor.execute(new PrinterTask(bridge, address, 1));
        }
    }

    public final boolean hasCameraPermission() {
        return PermissionHelper.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Pide la cámara si falta y avisa a la página con el modo y el resultado. */
    public final void requestCameraPermissionForMode(String mode) {
        // If the permission is already held, the page is told granted true at once and no dialog
        // appears.
        if (hasCameraPermission()) {
            notifyCameraPermission(mode, true);
            return;
        }
        // Parked for onRequestPermissionsResult; a second call before the answer overwrites it, so
        // only the latest mode is reported.
        pendingCameraMode = mode;
        // runOnUiThread runs the request at once on the main thread, or posts it there from any
        // other thread, such as one that JavaScript interface calls arrive on.
        runOnUiThread(new PermissionTask(bridge, 1));
    }

    public final void notifyCameraPermission(String mode, boolean granted) {
        // JSONObject.quote makes mode a quoted JavaScript string and granted prints as true or
        // false, e.g. mode scan denied gives zposCameraPermission("scan",false).
        bridge.evaluateJs("window.zposCameraPermission&&zposCameraPermission("
                + JSONObject.quote(mode) + "," + granted + ");");
    }

    /** Maqueta el HTML en un WebView y lo entrega al servicio de impresión de Android. */
    public final void printHtmlDocument(final String html, final String jobName) {
        // A WebView must be created and driven on the main thread, hence the hop.
        runOnUiThread(() -> {
            WebView view = new WebView(this);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView page, String url) {
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // Printing waits for onPageFinished, so the document adapter is built from the
                    // laid-out page.
                    printManager.print(jobName, page.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().build());
                    printWebView = null;
                }
            });
            // The field keeps the view reachable while it lays out; a second call before the first
            // page finishes replaces the reference.
            printWebView = view;
            // A null base URL loads the HTML as about:blank.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1002) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Both parked targets are answered from the same result and each is cleared afterwards, so
        // a repeated result finds nothing left to answer.
        if (pendingPermission != null) {
            if (granted) {
                // Only video capture is granted, whatever else the page asked for.
                pendingPermission.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                pendingPermission.deny();
            }
            pendingPermission = null;
        }
        if (pendingCameraMode != null) {
            notifyCameraPermission(pendingCameraMode, granted);
            pendingCameraMode = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003 && fileChooserCallback != null) {
            // parseResult turns the result into the Uri array the page expects, or null when the
            // user cancelled.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so that a later result cannot answer the same callback twice.
            fileChooserCallback = null;
        }
    }
}
