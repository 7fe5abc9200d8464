/*
 * Stand-in for a Mobile Vision barcode result (play-services-vision isn't served here): the two
 * format flags this project asks for and the decoded text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** Format bit flags, ORed together for BarcodeDetector.Builder.setBarcodeFormats. */
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    /** The decoded text. */
    public String displayValue;

    public Barcode() {}

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
