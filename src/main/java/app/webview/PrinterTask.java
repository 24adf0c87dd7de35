package app.webview;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Kind 1 reconnects to the printer address in payload and reports the outcome; every other kind
 * runs payload as JavaScript in the WebView.
 */
public final class PrinterTask implements Runnable {
    public final int kind;
    public final TaltaroPrinterBridge bridge;
    public final String payload;

    public PrinterTask(TaltaroPrinterBridge taltaroPrinterBridge, String payload, int kind) {
        this.kind = kind;
        this.bridge = taltaroPrinterBridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String script;
        int i = this.kind;
        String str = this.payload;
        TaltaroPrinterBridge taltaroPrinterBridge = this.bridge;
        switch (i) {
            case 0:
            case 2:
            default:
                // WebView calls must run on the UI thread, which is why scripts reach here through
                // runOnUiThread.
                taltaroPrinterBridge.webView.evaluateJavascript(str, null);
                break;
            case 1:
                // Reconnect to the saved printer address and report the result to the page.
                UUID uuid = TaltaroPrinterBridge.SPP_UUID;
                boolean connected = taltaroPrinterBridge.connect(str);
                String savedPrinterName = taltaroPrinterBridge.getSavedPrinterName();
                if (savedPrinterName == null || savedPrinterName.isEmpty()) {
                    // This fallback label is used when no printer name was saved.
                    savedPrinterName = "Impresora Bluetooth";
                }
                if (connected) {
                    // JSONObject.quote turns the address and name into quoted string literals, so
                    // quotes inside them do not end the literal early. The typeof guard skips the
                    // update if the page has no _zpSetStatus.
                    script = "if(typeof _zpSetStatus==='function'){ZPOS.type='android';ZPOS.address=" + JSONObject.quote(str) + ";_zpSetStatus(" + JSONObject.quote(savedPrinterName) + ",'Reconectada automáticamente',true);}";
                } else {
                    script = "if(typeof _zpSetStatus==='function')_zpSetStatus(" + JSONObject.quote(savedPrinterName) + ",'Reconectar para imprimir',false);";
                }
                // Kind 3 falls to the default branch, which evaluates the script on the UI thread.
                taltaroPrinterBridge.activity.runOnUiThread(new PrinterTask(taltaroPrinterBridge, script, 3));
                break;
        }
    }
}
