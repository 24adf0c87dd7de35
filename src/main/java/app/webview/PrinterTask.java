/*
 * Runnable for printer bridge work, chosen by kind. Kind 1 reconnects to the address in payload,
 * then posts a status script back to the UI thread as a new kind-3 task. Every other kind runs
 * payload as JavaScript in the bridge's WebView.
 */
package app.webview;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import org.json.JSONObject;

public final class PrinterTask implements Runnable {
    public final int kind;
    public final TaltaroPrinterBridge bridge;
    public final String payload;

    public PrinterTask(TaltaroPrinterBridge bridge, String payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String script;
        switch (this.kind) {
            case 0:
            case 2:
            default:
                // Kinds 0, 2, 3 and any unknown value all share this branch. WebView calls belong
                // on the UI thread, which is why kind 1 posts its script instead of running it
                // here.
                this.bridge.webView.evaluateJavascript(this.payload, null);
                break;
            case 1:
                // Reconnect to the saved printer address and report the result to the page.
                boolean connected = this.bridge.connect(this.payload);
                String savedPrinterName = this.bridge.getSavedPrinterName();
                if (savedPrinterName == null || savedPrinterName.isEmpty()) {
                    // This fallback display name is used when no printer name is saved.
                    savedPrinterName = "Impresora Bluetooth";
                }
                if (connected) {
                    // JSONObject.quote escapes the address and name into JavaScript string
                    // literals. The typeof guard skips the call when the page has no _zpSetStatus.
                    script = "if(typeof _zpSetStatus==='function'){ZPOS.type='android';ZPOS.address=" + JSONObject.quote(this.payload) + ";_zpSetStatus(" + JSONObject.quote(savedPrinterName) + ",'Reconectada automáticamente',true);}";
                } else {
                    script = "if(typeof _zpSetStatus==='function')_zpSetStatus(" + JSONObject.quote(savedPrinterName) + ",'Reconectar para imprimir',false);";
                }
                this.bridge.activity.runOnUiThread(new PrinterTask(this.bridge, script, 3));
                break;
        }
    }
}
