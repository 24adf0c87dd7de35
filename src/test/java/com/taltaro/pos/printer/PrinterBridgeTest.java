package com.taltaro.pos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import app.webview.BondStateReceiver;

import com.taltaro.pos.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** The printer bridge, as the page reaches it through the activity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class PrinterBridgeTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String OTHER = "66:77:88:99:AA:BB";

    MainActivity activity;
    TaltaroPrinterBridge bridge;
    BluetoothAdapter adapter;
    final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void launch() throws Exception {
        // The subnet scan must only probe loopback: the Wi-Fi address is 127.0.0.1 in every test.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        adapter = BluetoothAdapter.getDefaultAdapter();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (TaltaroPrinterBridge) shadowOf(activity.webView).getJavascriptInterface("TaltaroPrinter");
        assertEquals("127.0.0.1", bridge.getLocalIpAddress());
    }

    @After
    public void stop() {
        bridge.stopWifiDiscovery();
        background.shutdownNow();
    }

    void bluetoothReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Runs the main looper's tasks one by one and gives the script each left in the WebView. */
    List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            scripts.add(shadowOf(activity.webView).getLastEvaluatedJavascript());
        }
        return scripts;
    }

    static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Accepts one connection on the listener and reads it to the end. */
    Future<byte[]> receive(ServerSocket listener) {
        return background.submit(() -> {
            try (Socket socket = listener.accept()) {
                return socket.getInputStream().readAllBytes();
            }
        });
    }

    /** Accepts one HTTP request, answers it with status, and gives its body. */
    Future<byte[]> receiveHttp(ServerSocket listener, int status) {
        return background.submit(() -> {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                in.readFully(body);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return body;
            }
        });
    }

    @Test
    public void statusFollowsAdapterPermissionsAndConnection() throws Exception {
        assertFalse(bridge.isEnabled());
        assertFalse(bridge.hasPermission());
        assertFalse(bridge.connect(ADDRESS));
        assertEquals("Faltan permisos de Bluetooth", bridge.lastError());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        bridge.requestPermissions();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        bluetoothReady();
        assertTrue(bridge.isEnabled());
        assertTrue(bridge.hasPermission());
        assertFalse(bridge.isConnected());
        assertEquals("", bridge.getConnectedDeviceName());
        device(ADDRESS, "TM-20", BluetoothDevice.BOND_BONDED);
        assertTrue(bridge.connect(ADDRESS));
        assertTrue(bridge.isConnected());
        assertEquals("TM-20", bridge.getConnectedDeviceName());
        JSONObject config = new JSONObject(bridge.getSavedPrinterConfig());
        assertEquals("bt", config.getString("mode"));
        assertEquals(ADDRESS, config.getString("address"));
        assertEquals("TM-20", config.getString("name"));
    }

    @Test
    public void pairedDevicesComeBackWithThePrinterGuess() throws Exception {
        bluetoothReady();
        BluetoothDevice named = device(ADDRESS, "MTP-II", BluetoothDevice.BOND_BONDED);
        BluetoothDevice imaging = device(OTHER, "Oficina", BluetoothDevice.BOND_BONDED);
        shadowOf(imaging).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        BluetoothDevice phone = device("11:11:11:11:11:11", "POS Phone", BluetoothDevice.BOND_BONDED);
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));
        BluetoothDevice audio = device("22:22:22:22:22:22", "Speaker 58", BluetoothDevice.BOND_BONDED);
        shadowOf(audio).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.AUDIO_VIDEO));
        shadowOf(adapter).setBondedDevices(Set.of(named, imaging, phone, audio));

        JSONArray list = new JSONArray(bridge.scanDevices());
        assertEquals(4, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject device = list.getJSONObject(i);
            boolean printer = device.getString("name").equals("MTP-II") || device.getString("name").equals("Oficina");
            assertEquals(device.toString(), printer, device.getBoolean("printer"));
            assertTrue(device.getBoolean("bonded"));
        }
    }

    @Test
    public void connectPairsFirstWhenNeeded() throws Exception {
        bluetoothReady();
        BluetoothDevice unbonded = device(OTHER, "XP-58", BluetoothDevice.BOND_NONE);
        shadowOf(unbonded).setCreatedBond(true);
        Future<Boolean> connected = background.submit(() -> bridge.connect(OTHER));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (!connected.isDone()) {
            if (application.getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof BondStateReceiver)) {
                shadowOf(unbonded).setBondState(BluetoothDevice.BOND_BONDED);
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, unbonded)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(connected.get());
        assertEquals(OTHER, bridge.getSavedPrinterAddress());
        assertEquals("XP-58", bridge.getSavedPrinterName());

        bridge.disconnect();
        assertFalse(bridge.isConnected());
        bridge.clearSavedPrinter();
        assertEquals("", bridge.getSavedPrinterAddress());
        assertEquals("", bridge.getSavedPrinterName());
    }

    @Test
    public void connectFailsWithItsMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        assertFalse(bridge.connect(ADDRESS));
        assertEquals("Bluetooth apagado", bridge.lastError());
        shadowOf(adapter).setEnabled(true);
        assertFalse(bridge.connect("not an address"));
        assertEquals("Dirección Bluetooth inválida", bridge.lastError());
        device(OTHER, "XP-58", BluetoothDevice.BOND_NONE);
        assertFalse(bridge.connect(OTHER));
        assertEquals("No se pudo emparejar la impresora (PIN común: 0000 o 1234)", bridge.lastError());
    }

    @Test
    public void printRawSendsTheDecodedBytes() throws Exception {
        assertFalse(bridge.printRaw(base64(new byte[]{1})));
        assertEquals("Impresora Bluetooth no conectada", bridge.lastError());

        bluetoothReady();
        device(ADDRESS, "TM-20", BluetoothDevice.BOND_BONDED);
        assertTrue(bridge.connect(ADDRESS));
        byte[] ticket = new byte[700];
        for (int i = 0; i < ticket.length; i++) {
            ticket[i] = (byte) i;
        }
        InputStream sink = shadowOf(bridge.btSocket).getOutputStreamSink();
        assertTrue(bridge.printRaw(base64(ticket)));
        byte[] sent = new byte[ticket.length];
        new DataInputStream(sink).readFully(sent);
        assertArrayEquals(ticket, sent);
        assertEquals(0, sink.available());
    }

    @Test
    public void bluetoothDiscoveryReportsEachDeviceAndTheEnd() throws Exception {
        bluetoothReady();
        BluetoothDevice printer = device(ADDRESS, "TM-20", BluetoothDevice.BOND_NONE);
        assertTrue(bridge.startDiscovery());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of(
                "window.zposBtFound&&zposBtFound(" + JSONObject.quote(TaltaroPrinterBridge.deviceToJson(printer).toString()) + ");",
                "window.zposBtDone&&zposBtDone();"), scripts());
        assertNull(bridge.btReceiver);

        assertTrue(bridge.startDiscovery());
        bridge.stopDiscovery();
        assertNull(bridge.btReceiver);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void networkPrinterSetup() throws Exception {
        assertFalse(bridge.checkWifi(" ", 9100));
        assertEquals("Dirección IP vacía", bridge.lastError());
        assertFalse(bridge.printWifi("", 0, base64(new byte[]{1}), ""));
        assertEquals("No se ha configurado la dirección IP de la impresora Wi-Fi", bridge.lastError());

        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        assertFalse(bridge.connectWifi("127.0.0.1", closedPort, "escpos", ""));
        assertTrue(bridge.lastError().startsWith("Sin respuesta en 127.0.0.1:" + closedPort));

        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = listener.getLocalPort();
            assertTrue(bridge.checkWifi("127.0.0.1", port));
            assertTrue(bridge.connectWifi("127.0.0.1", port, "TEXT", ""));
            assertTrue(bridge.isConnected());
            assertEquals("Wi-Fi 127.0.0.1:" + port, bridge.getConnectedDeviceName());
            JSONObject config = new JSONObject(bridge.getSavedPrinterConfig());
            assertEquals("wifi", config.getString("mode"));
            assertEquals(port, config.getInt("port"));
            assertEquals("text", config.getString("protocol"));
        }

        assertTrue(bridge.connectWifi("127.0.0.1", 0, "system", null));
        JSONObject config = new JSONObject(bridge.getSavedPrinterConfig());
        assertEquals(9100, config.getInt("port"));
        assertEquals("system", config.getString("protocol"));
        assertEquals("Impresora Wi-Fi del Sistema", config.getString("wifiName"));
    }

    @Test
    public void printWifiRawDeliversTheDecodedBytes() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<byte[]> received = receive(listener);
            byte[] ticket = {0x1B, 0x40, 'H', 'o', 'l', 'a', 0x0A, 0x1D, 0x56, 0x42, 0x00};
            assertTrue(bridge.printWifi("127.0.0.1", listener.getLocalPort(), base64(ticket), "escpos"));
            assertArrayEquals(ticket, received.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void printWifiTextKeepsOnlyThePrintableText() throws Exception {
        ByteArrayOutputStream ticket = new ByteArrayOutputStream();
        ticket.write(new byte[]{0x1B, 0x40});                                  // ESC @
        ticket.write("Hola\n".getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[]{0x1B, 0x61, 0x01});                            // ESC a 1
        ticket.write(new byte[]{0x1B, 0x2A, 0x00, 0x02, 0x00, 'X', 'Y'});      // ESC * 0, 2 dots
        ticket.write(new byte[]{0x1D, 0x76, 0x30, 0x00, 0x01, 0x00, 0x02, 0x00, 'Z', 'W'}); // GS v 0, 1x2
        ticket.write("Total 5\n".getBytes(StandardCharsets.US_ASCII));
        ticket.write(new byte[]{0x1D, 0x56, 0x42, 0x00});                      // GS V cut
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<byte[]> received = receive(listener);
            assertTrue(bridge.printWifi("127.0.0.1", listener.getLocalPort(), base64(ticket.toByteArray()), "text"));
            assertEquals("Hola\r\nTotal 5\r\n\r\n\r\n", new String(received.get(5, TimeUnit.SECONDS), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void printWifiIppPostsAPrintJobAndSendsARefusedOneRaw() throws Exception {
        byte[] ticket = "Ticket 7\n".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            int port = listener.getLocalPort();
            Future<byte[]> job = receiveHttp(listener, 200);
            assertTrue(bridge.printWifi("127.0.0.1", port, base64(ticket), "ipp"));
            String body = new String(job.get(5, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(body.startsWith("\u0001\u0001\u0000\u0002\u0000\u0000\u0000\u0001\u0001"));
            String uri = "ipp://127.0.0.1:" + port + "/ipp/print";
            assertTrue(body.contains("\u0045\u0000\u000bprinter-uri\u0000" + (char) uri.length() + uri + "\u0003"));
            assertTrue(body.endsWith("\u0003Ticket 7\n"));

            Future<byte[]> refused = receiveHttp(listener, 400);
            Future<byte[]> raw = receive(listener);
            assertTrue(bridge.printWifi("127.0.0.1", port, base64(ticket), "ipp"));
            refused.get(5, TimeUnit.SECONDS);
            assertArrayEquals(ticket, raw.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void wifiDiscoveryReportsScannedAndResolvedPrinters() throws Exception {
        try (ServerSocket printer = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(bridge.startWifiDiscovery());
            NsdManager nsd = activity.getSystemService(NsdManager.class);
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("Oficina");
            service.setServiceType("_ipp._tcp.");
            shadowOf(nsd).getDiscoveryListeners("_ipp._tcp.").get(0).onServiceFound(service);
            service.setHost(InetAddress.getByName("127.0.0.1"));
            service.setPort(631);
            shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
            assertEquals("window.zposWifiFound&&zposWifiFound(" + JSONObject.quote(
                    "{\"host\":\"127.0.0.1\",\"port\":631,\"name\":\"Oficina\",\"protocol\":\"ipp\"}") + ");",
                    shadowOf(activity.webView).getLastEvaluatedJavascript());

            bridge.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            List<String> scripts = scripts();
            String scanned = "window.zposWifiFound&&zposWifiFound(" + JSONObject.quote(
                    "{\"host\":\"127.0.0.1\",\"port\":9100,\"name\":\"Wi-Fi 127.0.0.1:9100\",\"protocol\":\"escpos\"}") + ");";
            assertEquals(1, scripts.stream().filter(scanned::equals).count());
            assertEquals("window.zposWifiDone&&zposWifiDone();", scripts.get(scripts.size() - 1));
        }
    }
}
