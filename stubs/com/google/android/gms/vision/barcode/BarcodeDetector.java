/*
 * Stand-in for the Mobile Vision barcode detector (play-services-vision isn't served here).
 * Decodes a frame with ZXing (MultiFormatReader, TRY_HARDER, POSSIBLE_FORMATS limited to the
 * formats given to the Builder; no formats given means QR_CODE | DATA_MATRIX) and reports one
 * Barcode whose displayValue is the decoded text. Nothing decoded: nothing reported.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        if ((formats & (Barcode.QR_CODE | Barcode.DATA_MATRIX)) == 0) {
            formats = Barcode.QR_CODE | Barcode.DATA_MATRIX;
        }
        List<BarcodeFormat> zxingFormats = new ArrayList<>();
        if ((formats & Barcode.QR_CODE) != 0) {
            zxingFormats.add(BarcodeFormat.QR_CODE);
        }
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            zxingFormats.add(BarcodeFormat.DATA_MATRIX);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    protected SparseArray<Barcode> detect(int[] argb, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) {
            return found;
        }
        try {
            BinaryBitmap bitmap = new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
            Result result = new MultiFormatReader().decode(bitmap, hints);
            found.put(0, new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // nothing decoded in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {}

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
