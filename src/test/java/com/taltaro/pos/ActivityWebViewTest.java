/*
 * Robolectric tests that launch MainActivity and drive its WebView clients, back callback,
 * permission flow, file chooser and printing the way the platform would. Shadows stand in for the
 * system: shared preferences and the shadow Bluetooth adapter set up a saved printer, and the
 * shadow activity answers permission and activity requests. Reflection and dynamic proxies replace
 * the WebView provider and the print service, which Robolectric lacks. Helpers launch the
 * activity, fire onPageFinished, read the last script the bridge evaluated and answer the camera
 * dialog; each test builds its own activity.
 */
package com.taltaro.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The activity, its WebView clients and the page's camera and printing. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {
    /**
     * A well-formed MAC address, which getRemoteDevice requires.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    static MainActivity launch() {
        // setup takes the activity through create, start and resume, so onCreate has already built
        // the WebView and the bridge.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void pageFinished(MainActivity activity) {
        WebView webView = activity.webView;
        // Calls the client's onPageFinished directly because the shadow WebView never loads a
        // page; MainActivity does not read the URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
    }

    static String lastScript(MainActivity activity) {
        // The main looper is idled first, so work the bridge posted there runs before the last
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Answers the pending camera permission request the way the system does. */
    static void answerCamera(MainActivity activity, int result) {
        // Robolectric turns requestPermissions into a started activity for result; replying to
        // that intent with the names and results extras reaches onRequestPermissionsResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A JDK dynamic proxy of one interface that sends every call to handler; it stands in for
        // hidden platform interfaces.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** A page's permission request that records the answer. */
    static final class Request extends PermissionRequest {
        final String[] resources;
        /**
         * granted and denied record how the activity answered; both stay unset until it does.
         */
        String[] granted;
        boolean denied;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("http://localhost:8080/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageFinishedReconnectsTheSavedBluetoothPrinter() throws Exception {
        // The mode and address are what reconnectSavedPrinter needs, and commit writes them
        // synchronously, before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE).edit()
                .putString("taltaro_printer_mode", "bt").putString("taltaro_printer_addr", ADDRESS)
                .putString("taltaro_printer_name", "TM-20").commit();
        // The permissions, an enabled adapter and a bonded, named device at ADDRESS set up a
        // reconnect that can succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("TM-20");
        MainActivity activity = launch();

        pageFinished(activity);
        // Waiting on an empty task submitted after the page finish is how the test waits for the
        // queued reconnect before reading the script.
        activity.bridge.executor.submit(() -> { }).get();
        // On success the page gets ZPOS.type and ZPOS.address set and the device name with the
        // auto-reconnected status and true, all inside a typeof guard.
        assertEquals("if(typeof _zpSetStatus==='function'){ZPOS.type='android';ZPOS.address=\"" + ADDRESS
                + "\";_zpSetStatus(\"TM-20\",'Reconectada automáticamente',true);}", lastScript(activity));
        assertTrue(activity.bridge.isConnected());

        activity.bridge.disconnect();
        // With the printer disconnected and the adapter off, the same page finish yields the
        // reconnect-to-print status with false, and no ZPOS fields are set.
        shadowOf(adapter).setEnabled(false);
        pageFinished(activity);
        activity.bridge.executor.submit(() -> { }).get();
        assertEquals("if(typeof _zpSetStatus==='function')_zpSetStatus(\"TM-20\",'Reconectar para imprimir',false);",
                lastScript(activity));
    }

    @Test
    public void pageFinishedReportsFullyDrawn() {
        MainActivity activity = launch();
        // setup alone does not report fully drawn; only the page finish does.
        assertFalse(shadowOf(activity).getReportFullyDrawn());
        pageFinished(activity);
        assertTrue(shadowOf(activity).getReportFullyDrawn());
    }

    @Test
    public void backGoesBackInTheWebViewOrFinishes() {
        // Set before launch so that Robolectric routes back callbacks through the dispatcher.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = launch();
        // The window dispatcher is reached by reflection, and the callback MainActivity registered
        // is its top one.
        WindowOnBackInvokedDispatcher dispatcher = ReflectionHelpers.getField(
                activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        OnBackInvokedCallback callback = dispatcher.getTopCallback();

        shadowOf(activity.webView).setCanGoBack(true);
        // With history, back goes back once and leaves the activity running.
        callback.onBackInvoked();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        // Without history, goBack is not called again and the activity finishes.
        callback.onBackInvoked();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageCameraRequestsAreDeniedGrantedOrAskedFor() {
        MainActivity activity = launch();
        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();

        Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request for audio only is denied outright.
        client.onPermissionRequest(audio);
        assertTrue(audio.denied);

        Request asked = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Without the camera permission, a video request opens the system dialog under code 1002
        // and is parked in pendingPermission.
        client.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest permissionsRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, permissionsRequest.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, permissionsRequest.requestedPermissions);
        assertSame(asked, activity.pendingPermission);
        // A denial reaches the parked request and clears the field.
        answerCamera(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(asked.denied);
        assertNull(activity.pendingPermission);

        Request granted = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(granted);
        // A grant answers with video capture only.
        answerCamera(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.granted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Once the camera is held, a video-and-audio request is granted at once with video only,
        // without asking again.
        client.onPermissionRequest(both);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
    }

    @Test
    public void fileChooserHandsTheChosenFilesToTheCallback() {
        MainActivity activity = launch();
        // WebView's provider (Chromium) is not in Robolectric: this one reads the chosen file back.
        WebViewFactoryProvider.Statics statics = proxy(WebViewFactoryProvider.Statics.class, (p, method, args) ->
                (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                proxy(WebViewFactoryProvider.class, (p, method, args) -> statics));
        // createIntent gives an image GET_CONTENT intent, which the test later finds as the
        // started activity.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();
        try {
            assertTrue(client.onShowFileChooser(activity.webView, (ValueCallback<Uri[]>) first::add, params));
            // A second chooser opened before the first is answered leaves the first callback
            // answered with null, so only the second waits for the result.
            assertTrue(client.onShowFileChooser(activity.webView, (ValueCallback<Uri[]>) second::add, params));
            assertEquals(1, first.size());
            assertNull(first.get(0));

            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The chooser starts under 1003, the code onActivityResult checks.
            assertEquals(1003, chooser.requestCode);
            Intent started = chooser.intent;
            assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
            // Returning a content URI with RESULT_OK reaches onActivityResult, which hands the
            // second callback that one-element array and clears the field.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/1")));
            assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, second.get(0));
            assertNull(activity.fileChooserCallback);
        } finally {
            // Resetting the provider in finally keeps the proxy out of later tests.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void printSystemHtmlLaysOutTheHtmlAndHandsItToThePrintService() {
        MainActivity activity = launch();
        List<String> jobs = new ArrayList<>();
        // Robolectric has no print service: this one records the jobs it is handed.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Robolectric's service context is not the activity that the platform hands PrintManager.
        ReflectionHelpers.setField(printManager, "mContext", activity);
        // Only print is recorded; every IPrintManager call returns null.
        ReflectionHelpers.setField(printManager, "mService", proxy(IPrintManager.class, (p, method, args) -> {
            if (method.getName().equals("print")) {
                jobs.add((String) args[0]);
            }
            return null;
        }));
        // Fetched as the WebView's registered interface, the same object the page's script calls.
        TaltaroPrinterBridge bridge = (TaltaroPrinterBridge) shadowOf(activity.webView).getJavascriptInterface("TaltaroPrinter");

        // printSystemHtml reports success; idling the main looper lets any posted work run before
        // printWebView is read.
        assertTrue(bridge.printSystemHtml("<p>Ticket 7</p>", "Ticket 7"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = activity.printWebView;
        // The HTML is loaded unchanged into the print WebView.
        assertEquals("<p>Ticket 7</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // Robolectric's WebView has no renderer to make the document adapter.
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal c,
                    LayoutResultCallback d, Bundle e) { }
            @Override public void onWrite(PageRange[] a, ParcelFileDescriptor b, CancellationSignal c,
                    WriteResultCallback d) { }
        };
        // With the view's provider swapped, every call on it, createPrintDocumentAdapter included,
        // returns the stub adapter.
        ReflectionHelpers.setField(page, "mProvider", proxy(WebViewProvider.class, (p, method, args) -> adapter));
        // Firing onPageFinished by hand, since the shadow never loads, prints exactly one job
        // named after jobName.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals(List.of("Ticket 7"), jobs);
    }

    @Test
    public void requestCameraPermissionTellsThePageTheModeAndOutcome() {
        MainActivity activity = launch();
        TaltaroPrinterBridge bridge = (TaltaroPrinterBridge) shadowOf(activity.webView).getJavascriptInterface("TaltaroPrinter");
        // Robolectric starts with the camera permission not granted.
        assertFalse(bridge.hasCameraPermission());

        // Without the permission the request takes the dialog path under 1002, and a denial
        // reports the mode with false.
        bridge.requestCameraPermission("scan");
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerCamera(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("window.zposCameraPermission&&zposCameraPermission(\"scan\",false);", lastScript(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(bridge.hasCameraPermission());
        // With the permission held, the page hears granted true at once and no dialog is opened.
        bridge.requestCameraPermission("photo");
        assertEquals("window.zposCameraPermission&&zposCameraPermission(\"photo\",true);", lastScript(activity));
    }
}
