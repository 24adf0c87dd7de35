/*
 * Handles NSD callbacks for one printer protocol. Each found service is resolved with a fresh copy
 * of this listener that shares port, bridge, protocol and the found map. Each resolved host goes
 * to bridge.reportWifiPrinter together with that shared map. Resolve failures, lost services and
 * discovery state changes are ignored, so a service that fails to resolve is never reported.
 */
package app.webview;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves each printer service that NSD finds and reports it to the page; port is the default
 * for the service type. Each resolve gets a listener of its own, since NSD takes a listener for
 * one request at a time.
 */
@SuppressWarnings("deprecation")
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    public final int port;
    public final TaltaroPrinterBridge bridge;
    public final String protocol;
    /**
     * One map is shared by every copy made in onServiceFound and passed to each reportWifiPrinter
     * call; being concurrent, it can be touched from the threads NSD calls back on.
     */
    public final ConcurrentHashMap<String, Boolean> found;

    public ServiceDiscoveryListener(int port, TaltaroPrinterBridge bridge, String protocol, ConcurrentHashMap<String, Boolean> found) {
        this.port = port;
        this.bridge = bridge;
        this.protocol = protocol;
        this.found = found;
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        // Read once into a local, so a field that becomes null between the check and the use
        // cannot break the call; while it is null, found services are dropped.
        NsdManager nsdManager = this.bridge.nsdManager;
        if (nsdManager == null) {
            return;
        }
        try {
            // resolveService throws IllegalArgumentException for a listener already in use, which
            // the fresh copy avoids; any exception drops just this service.
            nsdManager.resolveService(serviceInfo, new ServiceDiscoveryListener(this.port, this.bridge, this.protocol, this.found));
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        InetAddress host = serviceInfo.getHost();
        if (host == null) {
            return;
        }
        // A port of 0 or less falls back to the default, e.g. an escpos listener built with 9100
        // reports a service resolved to port 0 on 9100.
        int servicePort = serviceInfo.getPort() > 0 ? serviceInfo.getPort() : this.port;
        this.bridge.reportWifiPrinter(this.found, host.getHostAddress(), servicePort, serviceInfo.getServiceName(), this.protocol);
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
