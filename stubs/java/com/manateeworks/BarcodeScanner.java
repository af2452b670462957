/*
 * Stand-in for the Manatee Works barcode engine (com.manateeworks.BarcodeScanner, a native library
 * on no package registry). It keeps the names that BarcodeAnalyzer calls and hands the decoding of
 * the grayscale frame to ZXing. MWBregisterSDK is the engine's licence check: this stand-in refuses
 * every key. The code bits and the layout of the result list are this stand-in's own.
 */
package com.manateeworks;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    public static final int MWB_RT_OK = 0;
    public static final int MWB_RTREG_INVALID_KEY = -1;

    // Code bits: each names the ZXing formats it stands for; the index is the bit number.
    private static final BarcodeFormat[][] CODES = {
            {BarcodeFormat.QR_CODE}, {BarcodeFormat.DATA_MATRIX},
            {BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E},
            {BarcodeFormat.CODE_39}, {BarcodeFormat.AZTEC}, {BarcodeFormat.MAXICODE}, {BarcodeFormat.PDF_417},
            {BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED}, {BarcodeFormat.CODE_128}, {},
            {BarcodeFormat.CODABAR}, {BarcodeFormat.ITF}, {BarcodeFormat.CODE_93}};

    private static int activeCodes;
    private static int direction;
    private static int level;
    private static int resultType;
    private static int lastType;
    private static final int[] minLengths = new int[CODES.length];

    static {
        MWBcleanupLib();
    }

    /** One decoded code: a its text, b its bytes, c its code bit. */
    public static class b {
        public String a;
        public byte[] b;
        public int c;

        public b() {
        }
    }

    /** The result list that scanning gives with result type 2: b entries, a(i) the i-th. */
    public static class c {
        public int b;
        private final List<BarcodeScanner.b> results = new ArrayList<>();

        public c(byte[] data) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                b = in.readInt();
                for (int i = 0; i < b; i++) {
                    BarcodeScanner.b result = new BarcodeScanner.b();
                    result.c = in.readInt();
                    result.a = in.readUTF();
                    result.b = new byte[in.readInt()];
                    in.readFully(result.b);
                    results.add(result);
                }
            } catch (IOException e) {
                b = results.size();
            }
        }

        public BarcodeScanner.b a(int index) {
            return results.get(index);
        }
    }

    public static int MWBregisterSDK(String key, Context context) {
        return MWB_RTREG_INVALID_KEY;
    }

    public static int MWBsetActiveCodes(int codeMask) {
        activeCodes = codeMask;
        return MWB_RT_OK;
    }

    // 1 scans the frame as it comes, 2 turned by 90 degrees, 3 both.
    public static int MWBsetDirection(int scanDirection) {
        direction = scanDirection;
        return MWB_RT_OK;
    }

    // 1..3: level 3 makes the decoder try harder.
    public static int MWBsetLevel(int scanLevel) {
        level = scanLevel;
        return MWB_RT_OK;
    }

    // 1: the scan gives the raw bytes of the code; 2: a result list that BarcodeScanner.c reads.
    public static int MWBsetResultType(int type) {
        resultType = type;
        return MWB_RT_OK;
    }

    public static int MWBgetResultType() {
        return resultType;
    }

    public static int MWBgetLastType() {
        return lastType;
    }

    // Codes of the given bits shorter than minLength characters are not reported.
    public static int MWBsetMinLength(int codeMask, int minLength) {
        for (int bit = 0; bit < CODES.length; bit++) {
            if ((codeMask & (1 << bit)) != 0) {
                minLengths[bit] = minLength;
            }
        }
        return MWB_RT_OK;
    }

    public static int MWBcleanupLib() {
        activeCodes = (1 << CODES.length) - 1;
        direction = 1;
        level = 2;
        resultType = 1;
        lastType = 0;
        java.util.Arrays.fill(minLengths, 0);
        return MWB_RT_OK;
    }

    /** Decodes width x height gray bytes; null when no active code is found. */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        Result found = null;
        if ((direction & 1) != 0) {
            found = decode(gray, width, height);
        }
        if (found == null && (direction & 2) != 0) {
            byte[] turned = new byte[gray.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = gray[y * width + x];
                }
            }
            found = decode(turned, height, width);
        }
        if (found == null) {
            return null;
        }
        int bit = bitOf(found.getBarcodeFormat());
        if (found.getText().length() < minLengths[bit]) {
            return null;
        }
        lastType = 1 << bit;
        byte[] bytes = found.getText().getBytes(StandardCharsets.UTF_8);
        if (resultType != 2) {
            return bytes;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(1);
            out.writeInt(lastType);
            out.writeUTF(found.getText());
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    private static Result decode(byte[] gray, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int bit = 0; bit < CODES.length; bit++) {
            if ((activeCodes & (1 << bit)) != 0) {
                formats.addAll(java.util.Arrays.asList(CODES[bit]));
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (level >= 3) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)));
            return new MultiFormatReader().decode(image, hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    private static int bitOf(BarcodeFormat format) {
        for (int bit = 0; bit < CODES.length; bit++) {
            if (java.util.Arrays.asList(CODES[bit]).contains(format)) {
                return bit;
            }
        }
        return 0;
    }
}
