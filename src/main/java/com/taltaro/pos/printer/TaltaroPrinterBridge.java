/*
 * Gives JavaScript in a WebView access to receipt printers and returns results as return values,
 * as the text read back through lastError(), or as page callbacks run through evaluateJs on the UI
 * thread. Bluetooth printing goes over an RFCOMM socket that connect opens and stores in the bt*
 * fields. printRaw writes through that socket and reopens it from the in-memory or saved address
 * when needed. Network printing sends raw TCP, ESC/POS stripped down to plain text, or a minimal
 * IPP Print-Job, using the wifi* fields as defaults. Discovery combines a Bluetooth scan, NSD
 * browsing and a subnet scan. The printer the user picked is stored in the "taltaro_prefs"
 * preferences: connect writes mode "bt", saveWifiConfig writes mode "wifi", and the constructor
 * reads back only the Wi-Fi keys.
 */
package com.taltaro.pos.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taltaro.pos.MainActivity;

import app.webview.BluetoothDiscoveryReceiver;
import app.webview.BondStateReceiver;
import app.webview.PermissionHelper;
import app.webview.PermissionTask;
import app.webview.ReceiverCompat;
import app.webview.ServiceDiscoveryListener;
import app.webview.SubnetScanTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente nativo (JavascriptInterface) para impresoras Bluetooth clásicas (SPP)
 * y de red.
 */
@SuppressWarnings("deprecation")
public class TaltaroPrinterBridge {

    /**
     * Service UUID for the first two socket attempts in connect (secure, then insecure); the third
     * attempt uses channel 1 directly and does not use it.
     */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /** Patrón para detectar impresoras por el nombre Bluetooth. */
    public static final Pattern PRINTER_NAME_PATTERN = Pattern.compile(
            "(?i)(print|prt|pos|mpt|rpp|mtp|pt-?\\d|xp-?\\d|zj-?\\d|jp-?\\d|bt-?\\d|goojprt|"
                    + "epson|tm-|sunmi|star|bixolon|citizen|rongta|munbyn|hoin|hprt|"
                    + "blueprint|thermal|receipt|ticket|58|80)");

    public final MainActivity activity;
    public final WebView webView;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Single worker thread; startWifiDiscovery submits the subnet scan task here, so those tasks
     * run one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Estado de la conexión Bluetooth
    public BluetoothSocket btSocket;
    /**
     * Non-null only while a Bluetooth channel is open; printRaw treats null as "must reconnect
     * first".
     */
    public OutputStream btOutput;
    /**
     * Kept after a write failure in printRaw so the retry can reconnect to the same device;
     * closeBluetooth clears it.
     */
    public String btAddress = null;
    public String btName = null;

    // Estado de la conexión WiFi
    public String wifiHost = "";
    /**
     * Also the fallback in checkWifi, connectWifi and printWifi whenever the caller passes a port
     * of zero or less.
     */
    public int wifiPort = 9100;
    /**
     * Values the code checks for are "escpos", "text", "ipp" and "system"; printWifi uses this one
     * when the caller gives no protocol.
     */
    public String wifiProtocol = "escpos";
    public String wifiName = "";
    /**
     * Set by connectWifi and cleared by connect and disconnect. isConnected counts Wi-Fi as
     * connected on this flag plus a non-empty host, with no live socket.
     */
    public boolean usingWifi = false;

    /**
     * Reset to "" at the start of connect, checkWifi, connectWifi and printWifi, and filled on
     * each failure path so the page can show why a call returned false.
     */
    public String errorMessage = "";

    // Receptores para descubrimiento en vivo
    public BluetoothDiscoveryReceiver btReceiver = null;
    public NsdManager nsdManager = null;
    public ServiceDiscoveryListener escposListener = null;
    public ServiceDiscoveryListener ippListener = null;
    public ExecutorService wifiExecutor = null;
    /**
     * Set true by startWifiDiscovery and false by stopWifiDiscovery.
     */
    public final AtomicBoolean wifiScanning = new AtomicBoolean(false);

    public TaltaroPrinterBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Null on hardware without Bluetooth; the Bluetooth entry points check for null before
        // they use it.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Restaurar la configuración Wi-Fi guardada
        try {
            // Only the Wi-Fi selection is restored here; the saved Bluetooth address is read
            // later, when printRaw needs to reconnect. If reading fails, the field defaults above
            // stay in place.
            SharedPreferences prefs = activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE);
            wifiHost = prefs.getString("taltaro_wifi_host", "");
            wifiPort = prefs.getInt("taltaro_wifi_port", 9100);
            wifiProtocol = prefs.getString("taltaro_wifi_proto", "escpos");
            wifiName = prefs.getString("taltaro_wifi_name", "");
        } catch (Exception e) { /* sin preferencias guardadas */ }
    }

    // ── Consultas básicas ────────────────────────────────────────────────

    @JavascriptInterface
    public boolean isEnabled() {
        // False when there is no adapter, so the page cannot tell "no Bluetooth hardware" from
        // "Bluetooth switched off".
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @JavascriptInterface
    public boolean hasPermission() {
        return hasBluetoothPermissions();
    }

    @JavascriptInterface
    public boolean isConnected() {
        // Bluetooth counts only while the socket reports connected; Wi-Fi counts as soon as a host
        // has been selected.
        return (btSocket != null && btSocket.isConnected()) || (usingWifi && !wifiHost.isEmpty());
    }

    @JavascriptInterface
    public String getConnectedDeviceName() {
        // An open Bluetooth connection takes priority over a selected Wi-Fi printer; returns ""
        // when neither applies.
        if (btSocket != null && btSocket.isConnected() && btName != null) return btName;
        if (usingWifi && !wifiName.isEmpty()) return wifiName;
        return "";
    }

    @JavascriptInterface
    public String lastError() {
        return errorMessage;
    }

    // ── Permisos ─────────────────────────────────────────────────────────

    @JavascriptInterface
    public void requestPermissions() {
        // JavascriptInterface methods are called on a WebView background thread, so the permission
        // request is posted to the UI thread.
        activity.runOnUiThread(this::requestBluetoothPermissions);
    }

    public final boolean hasBluetoothPermissions() {
        // From Android 12 the runtime permissions are BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on
        // older versions BLUETOOTH plus fine location are checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionHelper.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && PermissionHelper.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return PermissionHelper.checkSelfPermission(
                activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && PermissionHelper.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionHelper.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    1001);
        } else {
            // On older versions BLUETOOTH_ADMIN is requested as well, although
            // hasBluetoothPermissions does not check it.
            PermissionHelper.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    1001);
        }
    }

    // ── Dispositivos emparejados ─────────────────────────────────────────

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public String getPairedDevices() {
        JSONArray list = new JSONArray();
        // When Bluetooth is off, permission is missing or listing fails, the result is "[]", so an
        // empty list alone does not tell which case happened.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return list.toString();
        if (!hasBluetoothPermissions()) return list.toString();
        try {
            Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bonded) {
                // Each bonded device becomes an object with name, address, bonded and printer
                // fields; see deviceToJson for how the printer flag is decided.
                list.put(deviceToJson(device));
            }
        } catch (Exception e) {
            Log.e("PosPrinter", "getPairedDevices error: " + e.getMessage());
        }
        return list.toString();
    }

    /** Alias: devuelve los dispositivos emparejados. */
    @JavascriptInterface
    public String scanDevices() {
        // No radio scan is made; live discovery is startDiscovery.
        return getPairedDevices();
    }

    // ── Conexión ─────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public boolean connect(String address) {
        // Runs synchronously on the calling thread and can block for up to 45 s of bonding plus
        // three socket attempts.
        errorMessage = "";
        if (!hasBluetoothPermissions()) {
            // Asks for permission without waiting and fails right away; the page has to call
            // connect again once permission is granted.
            requestBluetoothPermissions();
            errorMessage = "Faltan permisos de Bluetooth";
            return false;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            errorMessage = "Bluetooth apagado";
            return false;
        }

        // Any earlier socket is closed and its fields cleared first, so a failed connect leaves no
        // connection behind rather than the old one.
        closeBluetooth();
        try {
            // Discovery is cancelled before connecting because an active inquiry slows RFCOMM
            // connections on Android.
            if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        } catch (Exception ignored) { }
        unregisterBtReceiver();

        final BluetoothDevice device;
        try {
            // getRemoteDevice throws on a malformed address; this is reported as an invalid
            // address rather than a connection failure.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            errorMessage = "Dirección Bluetooth inválida";
            return false;
        }

        // Emparejar primero si hace falta, esperando el resultado del emparejado.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // The latch goes to the bond receiver; await returns when the latch is counted down or
            // after the timeout, and the bond state is then checked directly.
            final CountDownLatch latch = new CountDownLatch(1);
            final String bondTarget = device.getAddress();
            BroadcastReceiver bondReceiver = new BondStateReceiver(bondTarget, latch);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // From Android 13 registration goes through ReceiverCompat; older versions register
            // with the plain activity call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerReceiver(activity, bondReceiver, filter);
            } else {
                activity.registerReceiver(bondReceiver, filter);
            }
            boolean started = false;
            try {
                started = device.createBond();
                if (started) {
                    // Esperar el resultado del emparejado (máx. 45 s).
                    latch.await(45, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            } finally {
                // Unregistered in finally so the receiver is removed even when the wait is
                // interrupted.
                try { activity.unregisterReceiver(bondReceiver); } catch (Exception ignored) { }
            }
            // Fails when createBond refused to start, or when the device is still not bonded after
            // the wait, for example after a 45 s timeout.
            if (!started || device.getBondState() != BluetoothDevice.BOND_BONDED) {
                errorMessage = "No se pudo emparejar la impresora (PIN común: 0000 o 1234)";
                return false;
            }
        }

        // Varios intentos de canal: seguro, inseguro y canal directo 1.
        BluetoothSocket sock = null;
        String lastMsg = "";
        // Tries up to three socket types in order (i=0 secure, i=1 insecure, i=2 reflective
        // channel 1) and stops at the first that connects.
        for (int i = 0; i < 3 && sock == null; i++) {
            BluetoothSocket candidate = null;
            try {
                if (i == 0) {
                    candidate = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else if (i == 1) {
                    candidate = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    // If createRfcommSocket is not available, the reflection exception is caught
                    // like any other failed attempt.
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    candidate = (BluetoothSocket) m.invoke(device, 1);
                }
                candidate.connect();
                sock = candidate;
            } catch (Exception e) {
                // Only the message of the last failed attempt reaches errorMessage.
                lastMsg = (e.getMessage() == null) ? e.toString() : e.getMessage();
                Log.e("PosPrinter", "connect attempt " + i + ": " + lastMsg);
                try { if (candidate != null) candidate.close(); } catch (IOException ignored) { }
                // 350 ms pause after each failure, so three failures add about 1.05 s.
                try { Thread.sleep(350); } catch (InterruptedException ignored) { }
            }
        }
        if (sock == null) {
            btSocket = null;
            btOutput = null;
            errorMessage = "No se pudo conectar: " + lastMsg;
            return false;
        }
        try {
            // The connection state is published only after the output stream has been obtained.
            btSocket = sock;
            btOutput = sock.getOutputStream();
            btAddress = address;
            String name = device.getName();
            // Falls back to the address when the device reports no name, so getConnectedDeviceName
            // never shows a blank Bluetooth printer.
            btName = (name == null || name.isEmpty()) ? address : name;
            // Choosing Bluetooth deselects Wi-Fi; the wifi* fields and Wi-Fi preference keys are
            // kept, and the saved mode becomes "bt".
            usingWifi = false;
            SharedPreferences prefs =
                    activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("taltaro_printer_mode", "bt")
                    .putString("taltaro_printer_addr", address)
                    .putString("taltaro_printer_name", btName)
                    .apply();
            return true;
        } catch (IOException e) {
            errorMessage = "No se pudo abrir el canal: " + e.getMessage();
            btSocket = null;
            btOutput = null;
            return false;
        }
    }

    @JavascriptInterface
    public void disconnect() {
        // Also deselects Wi-Fi, but the Wi-Fi settings stay in the fields and in the preferences.
        closeBluetooth();
        usingWifi = false;
    }

    public final void closeBluetooth() {
        try {
            // The output stream is closed before its socket.
            if (btOutput != null) btOutput.close();
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            Log.e("PosPrinter", "closeBtSocket error: " + e.getMessage());
        } finally {
            // Cleared in finally, so the fields are reset even when closing throws.
            btSocket = null;
            btOutput = null;
            btAddress = null;
            btName = null;
        }
    }

    /** Olvida la impresora guardada y corta cualquier conexión. */
    @JavascriptInterface
    public void clearSavedPrinter() {
        // Only the mode and the Bluetooth keys are removed; the Wi-Fi host, port, protocol and
        // name stay stored, and the constructor restores them next time.
        disconnect();
        try {
            activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("taltaro_printer_mode")
                    .remove("taltaro_printer_addr")
                    .remove("taltaro_printer_name")
                    .apply();
        } catch (Exception ignored) { }
    }

    @JavascriptInterface
    public String getSavedPrinterAddress() {
        SharedPreferences prefs =
                activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE);
        // "" when no Bluetooth printer was ever saved or it was cleared.
        return prefs.getString("taltaro_printer_addr", "");
    }

    @JavascriptInterface
    public String getSavedPrinterName() {
        SharedPreferences prefs =
                activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE);
        return prefs.getString("taltaro_printer_name", "");
    }

    /** Devuelve la configuración de impresora guardada (tipo, dirección, nombre). */
    @JavascriptInterface
    public String getSavedPrinterConfig() {
        try {
            SharedPreferences prefs =
                    activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE);
            JSONObject c = new JSONObject();
            // Returns the Bluetooth and Wi-Fi keys together; "mode" ("bt", "wifi" or "") says
            // which one was chosen last.
            c.put("mode", prefs.getString("taltaro_printer_mode", ""));
            c.put("address", prefs.getString("taltaro_printer_addr", ""));
            c.put("name", prefs.getString("taltaro_printer_name", ""));
            c.put("host", prefs.getString("taltaro_wifi_host", ""));
            c.put("port", prefs.getInt("taltaro_wifi_port", 9100));
            c.put("protocol", prefs.getString("taltaro_wifi_proto", "escpos"));
            c.put("wifiName", prefs.getString("taltaro_wifi_name", ""));
            return c.toString();
        } catch (Exception e) {
            // "{}" only if building the JSON fails.
            return "{}";
        }
    }

    // ── Impresión ────────────────────────────────────────────────────────

    /** Recibe los bytes de impresión en Base64 (canal Bluetooth). */
    @JavascriptInterface
    public boolean printRaw(String base64Data) {
        // Decoding happens before any connection check.
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        // Data goes out in 512-byte pieces, each flushed and followed by a 20 ms pause; for
        // example 1300 bytes go out as 512, 512 and 276 bytes, with three pauses.
        final int chunk = 512;   // tramos pequeños
        IOException lastError = null;
        // Two rounds: a failed write closes the socket but keeps btAddress, so the second round
        // reconnects and sends the whole job again from the start.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Reconnects using the in-memory address first, then the address saved in preferences.
            if (btOutput == null && btAddress != null) connect(btAddress);
            if (btOutput == null) {
                String saved = getSavedPrinterAddress();
                // Lets printing work after an app restart without the page calling connect first.
                if (!saved.isEmpty()) connect(saved);
            }
            if (btOutput == null) {
                errorMessage = "Impresora Bluetooth no conectada";
                return false;
            }
            try {
                for (int pos = 0; pos < data.length; pos += chunk) {
                    int len = Math.min(chunk, data.length - pos);
                    btOutput.write(data, pos, len);
                    btOutput.flush();
                    try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                }
                return true;
            } catch (IOException e) {
                lastError = e;
                Log.e("PosPrinter", "printRaw error: " + e.getMessage());
                String previousAddress = btAddress;
                // Only the socket is closed here; btOutput is nulled so the next round sees that
                // it has to reconnect.
                try { if (btSocket != null) btSocket.close(); } catch (IOException ignored) { }
                btSocket = null;
                btOutput = null;
                btAddress = previousAddress;
            }
        }
        // Reached only after both rounds failed on a write.
        errorMessage = "Error al enviar por Bluetooth: "
                + (lastError == null ? "desconocido" : lastError.getMessage());
        return false;
    }

    // ── Impresión Wi-Fi / Ethernet (TCP 9100) ────────────────────────────

    /** Comprueba que la impresora Wi-Fi responde en la IP:puerto indicados. */
    @JavascriptInterface
    public boolean checkWifi(String host, int port) {
        // Only checks that a TCP connection can be opened within 3 s; no data is sent.
        errorMessage = "";
        String h = host == null ? "" : host.trim();
        int p = port > 0 ? port : 9100;
        if (h.isEmpty()) {
            errorMessage = "Dirección IP vacía";
            return false;
        }
        Socket test = null;
        try {
            test = new Socket();
            test.connect(new InetSocketAddress(h, p), 3000);
            return true;
        } catch (Exception e) {
            errorMessage = "Sin respuesta en " + h + ":" + p + " (" + e.getMessage() + ")";
            return false;
        } finally {
            if (test != null) {
                try { test.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Deja seleccionada la impresora Wi-Fi (sin imprimir). */
    @JavascriptInterface
    public boolean connectWifi(String host, int port, String protocol, String name) {
        errorMessage = "";
        String h = host == null ? "" : host.trim();
        int p = port > 0 ? port : 9100;
        // The protocol is lower-cased, so "IPP" and "ipp" are treated the same.
        String proto = (protocol == null || protocol.isEmpty())
                ? "escpos" : protocol.trim().toLowerCase();
        // Modo sistema: no se prueba ningún socket; solo se guarda la configuración.
        if ("system".equals(proto)) {
            wifiHost = h;
            wifiPort = p;
            wifiProtocol = "system";
            wifiName = (name == null || name.isEmpty()) ? "Impresora Wi-Fi del Sistema" : name;
            usingWifi = true;
            saveWifiConfig();
            return true;
        }
        // On failure the current selection is left untouched, and errorMessage holds the message
        // set by checkWifi.
        if (!checkWifi(h, p)) return false;
        // Only one transport stays active: choosing a network printer closes the Bluetooth socket.
        closeBluetooth();
        wifiHost = h;
        wifiPort = p;
        wifiProtocol = proto;
        wifiName = (name == null || name.isEmpty()) ? "Wi-Fi " + h + ":" + p : name;
        usingWifi = true;
        saveWifiConfig();
        return true;
    }

    /** Envía el trabajo por la red: en crudo (TCP), como texto plano o por IPP. */
    @JavascriptInterface
    public boolean printWifi(String host, int port, String base64Data, String protocol) {
        errorMessage = "";
        // Empty arguments fall back to the selected printer; for example host null, port 0 and
        // wifiPort 9100 print to wifiHost:9100 with wifiProtocol.
        String h = (host == null || host.trim().isEmpty()) ? wifiHost : host.trim();
        int p = port > 0 ? port : (wifiPort > 0 ? wifiPort : 9100);
        String proto = (protocol == null || protocol.trim().isEmpty())
                ? wifiProtocol : protocol.trim().toLowerCase();
        if (h.isEmpty()) {
            errorMessage = "No se ha configurado la dirección IP de la impresora Wi-Fi";
            return false;
        }
        byte[] rawData;
        try {
            rawData = Base64.decode(base64Data, Base64.DEFAULT);
        } catch (Exception e) {
            // Base64 decoding errors are caught here and reported, so the call returns false
            // instead of throwing.
            errorMessage = "Datos de impresión inválidos: " + e.getMessage();
            return false;
        }
        byte[] data = rawData;
        // Texto puro: se quitan los comandos ESC/POS y se deja solo el texto imprimible
        if ("text".equals(proto)) {
            ByteArrayOutputStream conv = new ByteArrayOutputStream();
            int i = 0;
            int n = rawData.length;
            while (i < n) {
                // Masked so the bytes compare as 0 to 255 instead of as signed values.
                int b = rawData[i] & 0xFF;
                // An ESC or GS as the very last byte falls through to the printable check and is
                // dropped.
                if (b == 0x1B && i + 1 < n) { // ESC ...
                    int code = rawData[i + 1] & 0xFF;
                    if (code == 0x40 || code == 0x4D) { i += 2; continue; }        // ESC @ / M
                    if (code == 0x33 || code == 0x64 || code == 0x61
                            || code == 0x45 || code == 0x21 || code == 0x74) {
                        // ESC 3, d, a, E, ! and t each carry one parameter byte, so 3 bytes are
                        // skipped.
                        i += 3; continue;                                          // ESC x n
                    }
                    if (code == 0x2A && i + 4 < n) {                               // ESC * m nL nH
                        int m = rawData[i + 2] & 0xFF;
                        // The dot count is little-endian; modes 32 and 33 use 3 bytes per column.
                        // Example: m=33, nL=0x80, nH=0x01 gives 384 dots, so 5 + 1152 bytes are
                        // skipped. If the header is cut short, the generic 2-byte skip applies.
                        int dots = (rawData[i + 3] & 0xFF) + ((rawData[i + 4] & 0xFF) << 8);
                        i += 5 + dots * ((m == 32 || m == 33) ? 3 : 1);
                        continue;
                    }
                    // Any other ESC command is treated as 2 bytes; its remaining parameter bytes,
                    // if any, go through the printable filter.
                    i += 2; continue;                                              // otro ESC x
                } else if (b == 0x1D && i + 1 < n) { // GS ...
                    int code = rawData[i + 1] & 0xFF;
                    if (code == 0x76 && i + 7 < n) {                               // GS v 0 m xL xH yL yH
                        int bytes = (rawData[i + 4] & 0xFF) + ((rawData[i + 5] & 0xFF) << 8);
                        int rows = (rawData[i + 6] & 0xFF) + ((rawData[i + 7] & 0xFF) << 8);
                        // Width in bytes times height in rows; for example xL=48 and yL=100 skips
                        // 8 + 4800 bytes. Two 16-bit values multiplied can overflow int to a
                        // negative number, which Math.max turns into 0.
                        i += 8 + Math.max(0, bytes * rows);
                        continue;
                    }
                    if (code == 0x21 || code == 0x56 || code == 0x42) {            // tamaño / corte / inverso
                        i += 3; continue;
                    }
                    i += 2; continue;                                              // otro GS x
                } else if (b == 0x0A) { // LF -> CR+LF
                    conv.write(0x0D);
                    conv.write(0x0A);
                    i++;
                    continue;
                } else if (b >= 0x20 && b <= 0x7E) {
                    conv.write(b);
                }
                i++;
            }
            // Two blank lines after the last line of text.
            conv.write(0x0D);
            conv.write(0x0A);
            conv.write(0x0D);
            conv.write(0x0A);
            data = conv.toByteArray();
        }

        // IPP (protocolo "ipp" o puerto 631): trabajo Print-Job por HTTP;
        // si no se acepta, se reintenta en crudo.
        if ("ipp".equals(proto) || p == 631) {
            HttpURLConnection conn = null;
            OutputStream out = null;
            try {
                URL url = new URL("http://" + h + ":" + p + "/ipp/print");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/ipp");
                byte[] uri = ("ipp://" + h + ":" + p + "/ipp/print").getBytes("UTF-8");
                byte[] kUri = "printer-uri".getBytes("UTF-8");
                byte[] kCs = "attributes-charset".getBytes("UTF-8");
                byte[] vCs = "utf-8".getBytes("UTF-8");
                byte[] kLang = "attributes-natural-language".getBytes("UTF-8");
                byte[] vLang = "es".getBytes("UTF-8");
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                // IPP header: version 1.1, operation Print-Job (0x0002) and request id 1.
                msg.write(new byte[]{0x01, 0x01, 0x00, 0x02, 0, 0, 0, 0x01}); // operación Print-Job
                msg.write(0x01); // grupo de atributos de operación
                msg.write(0x47); // charset
                // Each attribute is a tag byte, a 2-byte big-endian name length, the name, then a
                // 2-byte value length and the value; for example "attributes-charset" is 18 bytes,
                // written as 0x00 0x12.
                msg.write(kCs.length >> 8 & 0xFF); msg.write(kCs.length & 0xFF);
                msg.write(kCs); msg.write(vCs.length >> 8 & 0xFF); msg.write(vCs.length & 0xFF); msg.write(vCs);
                msg.write(0x48); // idioma natural
                msg.write(kLang.length >> 8 & 0xFF); msg.write(kLang.length & 0xFF); msg.write(kLang);
                msg.write(vLang.length >> 8 & 0xFF); msg.write(vLang.length & 0xFF); msg.write(vLang);
                msg.write(0x45); // printer-uri
                msg.write(kUri.length >> 8 & 0xFF); msg.write(kUri.length & 0xFF); msg.write(kUri);
                msg.write(uri.length >> 8 & 0xFF); msg.write(uri.length & 0xFF); msg.write(uri);
                // The document bytes follow the end-of-attributes tag directly.
                msg.write(0x03); // fin de atributos
                msg.write(data);
                byte[] body = msg.toByteArray();
                // The request body has a fixed length, so it is sent with Content-Length instead
                // of chunked encoding.
                conn.setFixedLengthStreamingMode(body.length);
                out = conn.getOutputStream();
                out.write(body);
                out.flush();
                int code = conn.getResponseCode();
                // Any HTTP 2xx counts as accepted; the IPP status inside the response body is not
                // read.
                if (code >= 200 && code < 300) return true;
                // Si el trabajo no se acepta, se reintenta en crudo (631 pasa a 9100).
                int rawPort = (p == 631) ? 9100 : p;
                // The fallback always ends the recursion: the protocol becomes "escpos" and the
                // port is never 631, so the IPP branch is not entered again. An exception, unlike
                // a refusal, returns false with no raw retry.
                return printWifi(h, rawPort, Base64.encodeToString(data, Base64.NO_WRAP), "escpos");
            } catch (Exception e) {
                errorMessage = "Error IPP en " + h + ":" + p + " (" + e.getMessage() + ")";
                return false;
            } finally {
                if (out != null) {
                    try { out.close(); } catch (IOException ignored) { }
                }
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) { }
                }
            }
        }
        Socket sock = null;
        OutputStream out = null;
        try {
            // Nagle is disabled, the connect timeout is 3.5 s and the data is sent in flushed
            // 1024-byte pieces; no reply from the printer is read.
            sock = new Socket();
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(6000);
            sock.connect(new InetSocketAddress(h, p), 3500);
            out = sock.getOutputStream();
            for (int pos = 0; pos < data.length; pos += 1024) {
                int len = Math.min(1024, data.length - pos);
                out.write(data, pos, len);
                out.flush();
            }
            // Half-closing sends FIN so the printer sees the end of the job before the socket is
            // closed.
            try { sock.shutdownOutput(); } catch (Exception ignored) { }
            return true;
        } catch (Exception e) {
            errorMessage = "Error de conexión Wi-Fi (" + h + ":" + p + "): " + e.getMessage();
            Log.e("PosPrinter", errorMessage);
            return false;
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
            if (sock != null) {
                try { sock.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Guarda la configuración de la impresora Wi-Fi. */
    public final void saveWifiConfig() {
        // Sets the saved mode to "wifi"; the saved Bluetooth address and name stay stored.
        try {
            activity.getSharedPreferences("taltaro_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("taltaro_printer_mode", "wifi")
                    .putString("taltaro_wifi_host", wifiHost)
                    .putInt("taltaro_wifi_port", wifiPort)
                    .putString("taltaro_wifi_proto", wifiProtocol)
                    .putString("taltaro_wifi_name", wifiName)
                    .apply();
        } catch (Exception ignored) { }
    }

    // ── Wi-Fi: dirección actual del equipo ───────────────────────────────

    /** IP local del equipo en la red Wi-Fi. */
    @JavascriptInterface
    public String getLocalIpAddress() {
        try {
            // Vía 1: WifiManager — la dirección exacta del adaptador Wi-Fi.
            WifiManager wm = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                int ip = (info == null) ? 0 : info.getIpAddress();
                if (ip != 0) {
                    // The integer holds the first octet in its lowest byte; for example 0x3201A8C0
                    // reads as 192.168.1.50.
                    return String.format("%d.%d.%d.%d",
                            (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                }
            }
            // Vía 2: interfaces de red (respaldo). Se omiten las de enlace local
            // (169.254.x.x).
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            // Fallback when WifiManager reports 0: the first IPv4 address on an interface that is
            // up and not loopback, outside 169.254.x.x, in the order the system lists the
            // interfaces. Returns "" when none is found or on any error.
            for (NetworkInterface nif : Collections.list(nets)) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || !(addr instanceof Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    if (ip != null && !ip.startsWith("169.254.")) return ip;
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    /** Comprueba si el host acepta conexiones TCP en el puerto indicado. */
    public static boolean isHostReachable(String host, int port) {
        Socket test = null;
        try {
            test = new Socket();
            // With a 175 ms timeout, a host that does not answer costs at most about that long.
            test.connect(new InetSocketAddress(host, port), 175);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (test != null) {
                try { test.close(); } catch (IOException ignored) { }
            }
        }
    }

    // ── Descubrimiento (Bluetooth, Bonjour/NSD y barrido de subred) ──────

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public boolean startDiscovery() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return false;
        if (!hasBluetoothPermissions()) return false;
        // Any earlier scan and receiver are stopped first, and the new receiver is registered
        // before startDiscovery so no found-device broadcast is missed.
        stopDiscovery();
        btReceiver = new BluetoothDiscoveryReceiver(1, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiver(activity, btReceiver, filter);
        } else {
            activity.registerReceiver(btReceiver, filter);
        }
        boolean started = bluetoothAdapter.startDiscovery();
        if (!started) {
            unregisterBtReceiver();
            // Tells the page the scan is over when it could not start; the window.zposBtDone&&
            // guard skips the call if the page did not define the function.
            evaluateJs("window.zposBtDone&&zposBtDone();");
        }
        return started;
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public void stopDiscovery() {
        // Can be called when nothing is running, because each step checks first and ignores
        // errors.
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception ignored) { }
        unregisterBtReceiver();
    }

    public final void unregisterBtReceiver() {
        if (btReceiver != null) {
            try { activity.unregisterReceiver(btReceiver); } catch (Exception ignored) { }
            // Nulled so repeated calls do nothing.
            btReceiver = null;
        }
    }

    @JavascriptInterface
    public boolean startWifiDiscovery() {
        // Restarts cleanly; the new found map is shared by both NSD listeners and the subnet task,
        // so reportWifiPrinter removes duplicates across all sources.
        stopWifiDiscovery();
        wifiScanning.set(true);
        final ConcurrentHashMap<String, Boolean> found = new ConcurrentHashMap<>();
        // 1) Impresoras anunciadas por Bonjour/NSD.
        try {
            nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
            if (nsdManager != null) {
                // Raw-print services are browsed with port 9100 and "escpos", and IPP services
                // with port 631 and "ipp".
                escposListener = new ServiceDiscoveryListener(9100, this, "escpos", found);
                nsdManager.discoverServices("_pdl-datastream._tcp.",
                        NsdManager.PROTOCOL_DNS_SD, escposListener);
                ippListener = new ServiceDiscoveryListener(631, this, "ipp", found);
                nsdManager.discoverServices("_ipp._tcp.",
                        NsdManager.PROTOCOL_DNS_SD, ippListener);
            }
        } catch (Exception ignored) { }
        // 2) Barrido de la subred en segundo plano.
        String ip = getLocalIpAddress();
        wifiExecutor = Executors.newFixedThreadPool(24);
        executor.submit(new SubnetScanTask(0, this, ip, found));
        // Returns true even when NSD could not be started.
        return true;
    }

    @JavascriptInterface
    public void stopWifiDiscovery() {
        // The flag is cleared first, then both NSD listeners are stopped and the pool is shut down
        // with shutdownNow, which interrupts its threads.
        wifiScanning.set(false);
        if (nsdManager != null) {
            if (escposListener != null) {
                try { nsdManager.stopServiceDiscovery(escposListener); } catch (Exception ignored) { }
                escposListener = null;
            }
            if (ippListener != null) {
                try { nsdManager.stopServiceDiscovery(ippListener); } catch (Exception ignored) { }
                ippListener = null;
            }
        }
        if (wifiExecutor != null) {
            try { wifiExecutor.shutdownNow(); } catch (Exception ignored) { }
            wifiExecutor = null;
        }
    }

    public final void reportWifiPrinter(ConcurrentHashMap<String, Boolean> found,
                                        String ip, int port, String name, String proto) {
        String key = ip + ":" + port;
        // putIfAbsent is atomic, so concurrent reports of the same "ip:port" produce one callback;
        // the same host on 9100 and on 631 counts as two printers.
        if (found.putIfAbsent(key, Boolean.TRUE) != null) return; // ya reportada
        try {
            JSONObject o = new JSONObject();
            o.put("host", ip);
            o.put("port", port);
            o.put("name", name);
            o.put("protocol", proto);
            // The JSON is passed as a quoted string literal, so the page receives text that it has
            // to parse.
            evaluateJs("window.zposWifiFound&&zposWifiFound("
                    + JSONObject.quote(o.toString()) + ");");
        } catch (Exception ignored) { }
    }

    // ── Utilidades ───────────────────────────────────────────────────────

    public final void evaluateJs(final String js) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls must run on the UI thread; the script result is ignored.
                webView.evaluateJavascript(js, null);
            }
        });
    }

    @SuppressLint("MissingPermission")
    public static JSONObject deviceToJson(BluetoothDevice device)
            throws JSONException {
        String name = null;
        // The name and class lookups can throw without Bluetooth permission; the name then stays
        // null (sent as "") and the class stays -1.
        try { name = device.getName(); } catch (Exception ignored) { }
        int deviceClass = -1;
        try {
            BluetoothClass bc = device.getBluetoothClass();
            if (bc != null) deviceClass = bc.getMajorDeviceClass();
        } catch (Exception ignored) { }
        // Las clases que no son de impresora quedan fuera; el resto de equipos
        // se tratan como impresoras si el nombre lo sugiere.
        boolean nonPrinterClass = deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
                || deviceClass == BluetoothClass.Device.Major.COMPUTER
                || deviceClass == BluetoothClass.Device.Major.PHONE
                || deviceClass == BluetoothClass.Device.Major.WEARABLE
                || deviceClass == BluetoothClass.Device.Major.TOY
                || deviceClass == BluetoothClass.Device.Major.HEALTH
                || deviceClass == BluetoothClass.Device.Major.PERIPHERAL; // teclados, ratones…
        // The imaging class always counts as a printer and the excluded classes never do; any
        // other class, including unknown (-1), counts only if the name matches. For example
        // "MPT-II" matches "mpt", and so does any name containing "58" or "80".
        boolean looksLikePrinter = deviceClass == BluetoothClass.Device.Major.IMAGING
                || (!nonPrinterClass && name != null && PRINTER_NAME_PATTERN.matcher(name).find());
        JSONObject obj = new JSONObject();
        obj.put("name", name == null ? "" : name);
        obj.put("address", device.getAddress());
        obj.put("bonded", device.getBondState() == BluetoothDevice.BOND_BONDED);
        obj.put("printer", looksLikePrinter);
        return obj;
    }

    /** Imprime un documento HTML mediante la actividad. */
    @JavascriptInterface
    public boolean printSystemHtml(String html, String jobName) {
        if (Objects.nonNull(activity)) {
            // true means the HTML was handed to the activity, not that it has printed.
            activity.printHtmlDocument(html, jobName);
            return true;
        }
        return false;
    }

    // ── Permisos de cámara ───────────────────────────────────────────────

    @JavascriptInterface
    public boolean hasCameraPermission() {
        if (Objects.nonNull(activity)) {
            // Delegates to the activity whenever one is present.
            return activity.hasCameraPermission();
        }
        return PermissionHelper.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void requestCameraPermission(String mode) {
        if (Objects.nonNull(activity)) {
            // Passes the mode through unchanged to the activity's request.
            activity.requestCameraPermissionForMode(mode);
        } else {
            activity.runOnUiThread(new PermissionTask(this, 1));
        }
    }
}
