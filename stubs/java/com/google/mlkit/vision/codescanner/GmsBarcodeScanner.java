/* Stand-in for ML Kit's code scanner client (see GmsBarcodeScanning). */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {
    GmsBarcodeScanner() {}

    /**
     * Answers at once; ML Kit first shows a scanning screen.
     */
    public Task<Barcode> startScan() {
        String raw = GmsBarcodeScanning.shown();
        if (raw == null) return Tasks.forException(new IllegalStateException("No code in front of the camera."));
        return Tasks.forResult(new Barcode(raw));
    }
}
