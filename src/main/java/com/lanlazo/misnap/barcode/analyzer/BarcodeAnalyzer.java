/*
 * Wraps the BarcodeScanner library to decode barcodes from grayscale camera frames and turn each
 * outcome into a BarcodeAnalyzerResult. start registers the SDK, sets the active codes from the
 * parameter manager, the direction, level, result type and minimum lengths, then marks the
 * analyzer initialized, and release undoes this. analyzeFrame stores the frame in shared fields,
 * scanFrame hands those fields to the library, and toResult decodes the returned bytes into text.
 * Orientation and speed can change while running, through updateOrientation or a
 * SetBarcodeSpeedEvent posted on the default EventBus.
 */
package com.lanlazo.misnap.barcode.analyzer;

import android.content.Context;

import com.manateeworks.BarcodeScanner;
import com.lanlazo.misnap.barcode.R;
import com.lanlazo.misnap.barcode.events.BarcodeAnalyzerResult;
import com.lanlazo.misnap.barcode.events.SetBarcodeSpeedEvent;
import com.lanlazo.misnap.params.BarcodeParamMgr;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class BarcodeAnalyzer {
    /**
     * True only while analyzeFrame is scanning, so a second call made meanwhile gets result code 3
     * instead of overwriting the shared frame fields.
     */
    protected boolean analyzing;
    /**
     * Set by start and cleared by release; while it is false, analyzeFrame returns code 2.
     */
    protected boolean initialized;
    protected Context context;
    protected BarcodeParamMgr paramMgr;
    protected int primaryOrientation;
    protected int secondaryOrientation;
    /**
     * Size and bytes of the frame being analyzed, copied here by analyzeFrame because scanFrame
     * reads them from these fields rather than from parameters.
     */
    protected int imageWidth;
    protected int imageHeight;
    protected byte[] imageData;

    public BarcodeAnalyzer(final Context context, final JSONObject params, final int primaryOrientation, final int secondaryOrientation){
        // Only the application context is kept, so a shorter-lived context passed in is not held
        // by the analyzer.
        this.context = context.getApplicationContext();
        this.paramMgr = new BarcodeParamMgr(params);
        this.primaryOrientation = primaryOrientation;
        this.secondaryOrientation = secondaryOrientation;
    }

    private BarcodeScanner.b scanFrame() {
        final byte[] resultBytes = BarcodeScanner.MWBscanGrayscaleImage(imageData, imageWidth, imageHeight);

        // Result type 2 yields a parsed result list, result type 1 yields raw bytes
        if (resultBytes != null && BarcodeScanner.MWBgetResultType() == 2) {
            final BarcodeScanner.c result = new BarcodeScanner.c(resultBytes);
            if (result.b > 0) {
                return result.a(0);
            }
        } else if (resultBytes != null && BarcodeScanner.MWBgetResultType() == 1) {
            // The raw-bytes branch fills a new entry by hand with the bytes, their Arrays.toString
            // text and the type from MWBgetLastType.
            BarcodeScanner.b temp;
            temp = new BarcodeScanner.b();
            temp.b = resultBytes;
            temp.a = Arrays.toString(resultBytes);
            temp.c = BarcodeScanner.MWBgetLastType();
            return temp;
        }
        // Null when nothing decodes, when the parsed list is empty, or for any other result type;
        // toResult turns null into code 1.
        return null;
    }

    private BarcodeAnalyzerResult toResult(final BarcodeScanner.b result) {
        String decodedText = null;

        if(result != null && result.b != null) {
            // The charsets are tried in order. newDecoder reports malformed input by default, so
            // bytes that are not valid UTF-8 throw and the loop moves on to the next charset.
            final String[] charsets = {"UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16"};
            for (String charset : charsets) {
                try {
                    decodedText = (Charset.forName(charset)).newDecoder().decode(ByteBuffer.wrap(result.b)).toString();
                    break;
                } catch (CharacterCodingException e) {
                    e.printStackTrace();
                }
            }
            // If no charset decodes the bytes, the library's own text is used instead.
            if (decodedText == null) {
                decodedText = result.a;
            }
            if(result.c >= 0){
                // On success resultCode stays at its default of 0, and the format string is the
                // same whatever barcode type was found.
                return new BarcodeAnalyzerResult(decodedText, result.b, "SuccessPDF417");
            } else {
                // 1: analysis failed
                return new BarcodeAnalyzerResult(1);
            }
        }
        else{
            return new BarcodeAnalyzerResult(1);
        }
    }

    // Returns 2 when exactly one of the two orientations is 1 and the other is 2, otherwise 1
    private int computeDirection(){
        if((secondaryOrientation == 2 && primaryOrientation == 2)
                ||(secondaryOrientation == 1 && primaryOrientation == 1)){
            return 1;
        }
        else if((secondaryOrientation == 1 && primaryOrientation == 2)
                || (secondaryOrientation == 2 && primaryOrientation == 1)){
            return 2;
        }
        else{
            return 1;
        }
    }

    private void configureScanner() {
        // Registers the SDK with the key string from resources before the active codes and
        // direction are set.
        BarcodeScanner.MWBregisterSDK(context.getResources().getString(R.string.barcode_sdk_key), context);
        BarcodeScanner.MWBsetActiveCodes(paramMgr.getBarcodeTypes());
        BarcodeScanner.MWBsetDirection(computeDirection());
    }

    public BarcodeAnalyzerResult analyzeFrame(byte[] data, int width, int height) {
        if (!initialized){
            // 2: analyzer not initialized
            return new BarcodeAnalyzerResult(2);
        }
        if (analyzing){
            // 3: analyzer busy
            return new BarcodeAnalyzerResult(3);
        }
        // The flag is set before the fields are overwritten and cleared only after toResult, so
        // the frame stays fixed for the whole scan.
        analyzing = true;
        imageWidth = width;
        imageHeight = height;
        imageData = data;
        final BarcodeAnalyzerResult result = toResult(scanFrame());
        analyzing = false;
        return result;
    }

    public void release() {
        // Unregistering first means no speed event reaches the library after cleanup. Afterwards
        // analyzeFrame returns code 2 until start runs again.
        EventBus.getDefault().unregister(this);
        BarcodeScanner.MWBcleanupLib();
        initialized = false;
    }

    public boolean start() {
        // Cleared first, so analyzeFrame refuses frames with code 2 until every setting below has
        // been applied.
        initialized = false;
        configureScanner();
        // Registering lets onEvent receive SetBarcodeSpeedEvent. EventBus throws if the same
        // object is registered twice, so release must run before start is called again.
        EventBus.getDefault().register(this);
        BarcodeScanner.MWBsetLevel(paramMgr.getBarcodeSpeed());
        // Type 2 makes scanFrame take the parsed-list branch.
        BarcodeScanner.MWBsetResultType(2);
        BarcodeScanner.MWBsetMinLength(256, 5);
        BarcodeScanner.MWBsetMinLength(8192, 5);
        BarcodeScanner.MWBsetMinLength(8, 5);
        BarcodeScanner.MWBsetMinLength(1024, 5);
        BarcodeScanner.MWBsetMinLength(4096, 5);
        initialized = true;
        return initialized;
    }

    public void setLevel(int speed) {
        BarcodeScanner.MWBsetLevel(speed);
    }

    public void updateOrientation (int primary, int secondary){
        primaryOrientation = primary;
        secondaryOrientation = secondary;
        // The new direction reaches the library at once, without a restart; for example, primary 1
        // and secondary 2 give direction 2.
        BarcodeScanner.MWBsetDirection(computeDirection());
    }

    /**
     * EventBus calls this for each posted SetBarcodeSpeedEvent while the analyzer is registered,
     * on the posting thread by default.
     */
    @Subscribe
    public void onEvent(SetBarcodeSpeedEvent event) {
        setLevel(event.speed);
    }
}
