/*
 * Scans a local /24 for printers in two stages that share the bridge's wifiScanning flag and the
 * found map. A kind 0 task fans out one kind 1 probe per host onto wifiExecutor, waits for them,
 * and then calls zposWifiDone on the page. Each kind 1 probe checks two ports and reports every
 * answer through reportWifiPrinter. Clearing wifiScanning stops new probes from being queued and
 * makes queued probes skip their checks.
 */
package app.webview;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Kind 0 probes every host of the /24 of address on the bridge's wifiExecutor and then tells the
 * page the scan is done; an empty address scans nothing. Kind 1 probes the one host address on
 * 9100 (escpos) and 631 (ipp) and reports each printer that answers.
 */
public final class SubnetScanTask implements Runnable {
    public final int kind;
    public final TaltaroPrinterBridge bridge;
    public final String address;
    public final ConcurrentHashMap<String, Boolean> found;

    public SubnetScanTask(int kind, TaltaroPrinterBridge bridge, String address, ConcurrentHashMap<String, Boolean> found) {
        this.kind = kind;
        this.bridge = bridge;
        this.address = address;
        this.found = found;
    }

    @Override
    public final void run() {
        TaltaroPrinterBridge bridge = this.bridge;
        switch (this.kind) {
            case 0:
                ExecutorService pool = bridge.wifiExecutor;
                // lastDot must be above 0: a null address, one with no dot or one starting with a
                // dot skips the scan, but the page is still told it is done.
                int lastDot = this.address == null ? -1 : this.address.lastIndexOf('.');
                if (pool != null && lastDot > 0) {
                    String prefix = this.address.substring(0, lastDot + 1);
                    try {
                        for (int host = 1; host < 255 && bridge.wifiScanning.get(); host++) {
                            pool.execute(new SubnetScanTask(1, bridge, prefix + host, this.found));
                        }
                        // shutdown lets queued probes finish while refusing new work, and
                        // awaitTermination blocks this thread for up to 60 seconds; after that the
                        // done call goes out even if probes are still running.
                        pool.shutdown();
                        pool.awaitTermination(60, TimeUnit.SECONDS);
                    } catch (RejectedExecutionException | InterruptedException ignored) {
                        // stopWifiDiscovery shut the pool down.
                    }
                }
                // Reached on the skipped, rejected and interrupted paths as well, so each of them
                // still ends the page's scan.
                bridge.evaluateJs("window.zposWifiDone&&zposWifiDone();");
                return;
            default:
                String host = this.address;
                // wifiScanning is checked before each port, so a stop also takes effect between
                // the two probes of one host.
                if (bridge.wifiScanning.get() && TaltaroPrinterBridge.isHostReachable(host, 9100)) {
                    bridge.reportWifiPrinter(this.found, host, 9100, "Wi-Fi " + host + ":9100", "escpos");
                }
                if (bridge.wifiScanning.get() && TaltaroPrinterBridge.isHostReachable(host, 631)) {
                    bridge.reportWifiPrinter(this.found, host, 631, "Wi-Fi " + host + ":631", "ipp");
                }
                return;
        }
    }
}
