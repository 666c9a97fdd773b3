/*
 * Stand-in for ML Kit's code scanner (it needs the camera and Play services): a scanner that
 * returns what was shown to the camera (show, or the system property standin.camera set by the
 * start), and fails when it was shown nothing.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    private static volatile String shown;

    /** What the camera sees next; null for nothing. */
    public static void show(String rawValue) { shown = rawValue; }

    static String shown() {
        String seen = shown != null ? shown : System.getProperty("standin.camera", "");
        return seen.isEmpty() ? null : seen;
    }

    public static GmsBarcodeScanner getClient(Context context) { return new GmsBarcodeScanner(); }
}
