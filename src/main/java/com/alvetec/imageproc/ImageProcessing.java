package com.alvetec.imageproc;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvetec.viplibrary.RearEndorsementTest;
import com.alvetec.viplibrary.VIPLibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The image steps of the Java CameraActivity, done by VIPLibrary.processPhoto: cropCheckImage finds
 * the check, crops and straightens it, runs the audits and makes the black-and-white image, adding
 * each failure's name to the list; the other steps hand on its images. A new brightness (0..100,
 * 50 at first) processes the kept photo again at that contrast.
 */
public class ImageProcessing {
    /**
     * The annotated back of the last endorsement test. RearEndorsementTest draws it but does not
     * hand it out, so it stays null.
     */
    public static Bitmap endorsementImage;

    private final boolean isFront;
    private final VIPLibrary library = new VIPLibrary();
    private Bitmap photo;
    private Rect reference;
    private RectF viewport;
    private int brightness = 50;
    private Bitmap colorImage;
    private Bitmap bwImage;

    public ImageProcessing(boolean isFront) {
        this.isFront = isFront;
    }

    /**
     * reference is the front's size, which the back is scaled to; viewport the crop frame as
     * fractions of the photo. corners and bounds are not needed: processPhoto finds the corners.
     */
    public Bitmap cropCheckImage(Bitmap photo, Point[] corners, ArrayList<String> failed, Rect reference, RectF viewport, Rect bounds) {
        // A copy: the caller recycles the photo, and a new brightness needs it again.
        this.photo = photo.copy(Bitmap.Config.ARGB_8888, false);
        this.reference = isFront ? null : reference;
        this.viewport = viewport;
        this.brightness = 50;
        return process(failed);
    }

    private Bitmap process(ArrayList<String> failed) {
        JSONObject result = library.processPhoto(photo, reference, viewport, brightness / 100f);
        JSONArray errors = result.optJSONArray("errors");
        for (int i = 0; errors != null && i < errors.length(); i++) {
            failed.add(errors.optString(i));
        }
        colorImage = (Bitmap) result.opt("imageColor");
        bwImage = (Bitmap) result.opt("imageBW");
        return colorImage;
    }

    // processPhoto has already checked the image.
    public Bitmap validateCheckImage(Bitmap image, Point[] corners, ArrayList<String> failed, Rect reference) {
        return image;
    }

    public void setColorImage(Bitmap image) {
        colorImage = image;
    }

    public Bitmap createBWImage(ArrayList<String> failed) {
        return bwImage;
    }

    public int getBrightness() {
        return brightness;
    }

    public Bitmap adjustBrightness(int brightness, ArrayList<String> failed) {
        this.brightness = brightness;
        process(failed);
        return bwImage;
    }

    public void release() {
        photo = null;
        colorImage = null;
        bwImage = null;
    }

    public static RearEndorsementTest.IURearEndorsement testEndorsement(Bitmap back, ArrayList<String> expected, short quality, String url, String key) {
        return VIPLibrary.Companion.testRearEndorsement(back, expected, quality, url, key);
    }
}
