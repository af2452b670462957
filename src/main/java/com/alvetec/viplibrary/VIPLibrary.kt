/*
 * Turns a photo or camera preview of a document into a perspective-corrected crop and audits it,
 * reporting problems as string codes in JSON. The companion object loads the native library and
 * wraps its functions, and cropToJson uses only the corner search to report corners, luma and
 * focus for a preview frame. processPhoto finds the four corners on a 640-wide luma copy and maps
 * them back to full size. It then crops, scales and validates the quadrilateral and warps it to a
 * rectangle. If no error was recorded, analyzeImage binarizes the result with a tuned threshold,
 * possibly in a rescaled or rotated second pass, and the PNG and JPEG outputs join the errors in
 * the returned JSON.
 */
package com.alvetec.viplibrary

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ShortBuffer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances carry no fields; processPhoto is the public entry point, and all native access goes
 * through the companion object.
 */
class VIPLibrary()
{
    companion object {
        // Keys used in the JSON returned by cropToJson
        private var quadPointsKey = "quadPoints"
        private var focusKey = "focus"
        private var lumaKey = "luma"

        init {
            // Runs when the companion is first initialized, so the library is loaded before any
            // external function below is called; if it cannot be found, that first use fails with
            // UnsatisfiedLinkError.
            System.loadLibrary("VIPLibrary")
        }

        /**
         * The callers allocate every output array: width * height entries for pixel buffers, 8
         * ints for corners, 2 floats for luma and focus, and 9 doubles per matrix.
         */
        @JvmStatic
        external private fun getImageSize565(pixels: ShortArray, width: Int, height: Int, isFront: Boolean, flipHorizontally: Boolean): Int
        @JvmStatic
        external private fun setImageBWAdaptive(pixelsIn: ByteArray?, integral: IntArray, pixelsOut: ShortArray, width: Int, height: Int, threshold: Float): Int
        @JvmStatic
        external private fun setImageIntegral(pixelsIn: ByteArray?, integral: IntArray, width: Int, height: Int): Int
        @JvmStatic
        external private fun setImagePixelsLuma(pixelsIn: IntArray, width: Int, height: Int, pixelsOut: ByteArray)
        @JvmStatic
        external private fun yuv2yScaled(inArray: ByteArray, outArray: ByteArray, widthIn: Int, heightIn: Int, widthOut: Int, heightOut: Int)
        @JvmStatic
        external private fun getFocusScore(pixelsIn: ByteArray?, width: Int, height: Int): Int
        @JvmStatic
        external private fun testEndorsement(pixels565: ShortArray, width: Int, height: Int): Short
        @JvmStatic
        external private fun getPerspectiveTransform(width: Int, height: Int, Ax: Int, Ay: Int, Bx: Int, By: Int, Cx: Int, Cy: Int, Dx: Int, Dy: Int, aTransform: DoubleArray, aInverse: DoubleArray)
        @JvmStatic
        external private fun getCornersLuma(pixels: ByteArray, width: Int, height: Int, cropLeft: Int, cropTop: Int, cropWidth: Int, cropHeight: Int, aLumaAndFocus: FloatArray, aQuadPoints: IntArray)
        @JvmStatic
        external private fun doPerspectiveTransform(imgIn: Bitmap, imgOut: Bitmap, invTransform: DoubleArray)
        @JvmStatic
        external private fun doPerspectiveTransform565(imgIn: Bitmap, imgOut: Bitmap, invTransform: DoubleArray)
        /**
         * Each wrapper from here to applyPerspectiveTransform565 passes its arguments unchanged to
         * one native function and returns its result.
         */
        private fun computeImageSize565(pixels: ShortArray, width: Int, height: Int, isFront: Boolean, flip: Boolean) : Int {
            return getImageSize565(pixels, width, height, isFront, flip)
        }
        private fun computeAdaptiveBinarize(pixelsIn: ByteArray?, integral: IntArray, pixelsOut: ShortArray, width: Int, height: Int, threshold: Float): Int {
            return setImageBWAdaptive(pixelsIn, integral, pixelsOut, width, height, threshold)
        }
        private fun buildIntegralImage(pixelsIn: ByteArray?, pixelsOut: IntArray, width: Int, height: Int): Int {
            return setImageIntegral(pixelsIn, pixelsOut, width, height)
        }
        private fun convertToLuma(pixelsIn: IntArray, width: Int, height: Int, pixelsOut: ByteArray) {
            return setImagePixelsLuma(pixelsIn, width, height, pixelsOut)
        }
        private fun scaleYuv(pixelsIn: ByteArray, pixelsOut: ByteArray, width: Int, height: Int, widthOut: Int, heightOut: Int) {
            return yuv2yScaled(pixelsIn, pixelsOut, width, height, widthOut, heightOut)
        }
        private fun computeFocusScore(pixelsIn: ByteArray?, width: Int, height: Int): Int {
            return getFocusScore(pixelsIn, width, height)
        }
        private fun runEndorsementTest(pixels: ShortArray, width: Int, height: Int): Short {
            return testEndorsement(pixels, width, height)
        }
        /**
         * Corners are passed as top-left, top-right, bottom-left, bottom-right, as processPhoto
         * calls it; processPhoto hands only matrixI to the warp.
         */
        private fun buildPerspectiveMatrix(width: Int, height: Int, tlX: Int, tlY: Int, trX: Int, trY: Int, blX: Int, blY: Int, brX: Int, brY: Int, matrix: DoubleArray, matrixI: DoubleArray) {
            return getPerspectiveTransform(width, height, tlX, tlY, trX, trY, blX, blY, brX, brY, matrix, matrixI)
        }
        /**
         * Searches the crop window given as left, top, width and height inside the luma buffer;
         * callers read measures[0] as luma, measures[1] as focus, and corners as four x,y pairs.
         */
        private fun computeCornersLuma(pixels: ByteArray, width: Int, height: Int, cropLeft: Int, cropTop: Int, cropWidth: Int, cropHeight: Int, measures: FloatArray, corners: IntArray) {
            return getCornersLuma(pixels, width, height, cropLeft, cropTop, cropWidth, cropHeight, measures, corners)
        }
        /**
         * The two warp variants are chosen by bitmap config in processPhoto, which throws for any
         * config other than ARGB_8888 or RGB_565.
         */
        private fun applyPerspectiveTransform(bmpIn: Bitmap, bmpOut: Bitmap, matrix: DoubleArray) {
            return doPerspectiveTransform(bmpIn, bmpOut, matrix)
        }
        private fun applyPerspectiveTransform565(bmpIn: Bitmap, bmpOut: Bitmap, matrix: DoubleArray) {
            return doPerspectiveTransform565(bmpIn, bmpOut, matrix)
        }

        private fun pointDistance(anchor: Point, p1: Point): Double {
            // Euclidean length, e.g. (0,0) to (3,4) gives 5.0; processPhoto uses it for the four
            // edge lengths.
            return Math.hypot((p1.x - anchor.x).toDouble(), (p1.y - anchor.y).toDouble())
        }

        // Angle in degrees at anchor between the directions to p1 and p2
        private fun computeAngle(anchor: Point, p1: Point, p2: Point): Double {
            val vec1X = p1.x - anchor.x
            val vec1Y = p1.y - anchor.y
            val vec2X = p2.x - anchor.x
            val vec2Y = p2.y - anchor.y
            // Dot product over the product of lengths gives the cosine; for anchor (0,0), p1
            // (10,0) and p2 (0,10) the dot is 0, so acos returns pi/2, i.e. 90 degrees, and
            // results span 0 to 180.
            val dotProduct = vec1X * vec2X + vec1Y * vec2Y
            val magnitudeVec1 = Math.hypot(vec1X.toDouble(), vec1Y.toDouble())
            val magnitudeVec2 = Math.hypot(vec2X.toDouble(), vec2Y.toDouble())
            val cosAngleRad = dotProduct / (magnitudeVec1 * magnitudeVec2)
            // Calculate angle in radians using acos and convert to degrees
            return Math.acos(cosAngleRad) * (180 / Math.PI)
        }

        /**
         * Public accessors for the keys cropToJson writes, so callers can read its result without
         * repeating the strings.
         */
        public fun getQuadPointsKeyNew(): String {
            return quadPointsKey
        }
        public fun getFocusKeyNew(): String {
            return focusKey
        }
        public fun getLumaKeyNew(): String {
            return lumaKey
        }
        /**
         * Delegates to RearEndorsementTest.testRearEndorsement with the same arguments;
         * analyzeImage does not go through it but calls the native endorsement test directly.
         */
        public fun testRearEndorsement(bitmap: Bitmap, valuesExpected: ArrayList<String>, threshold: Short, apiUrl: String?, apiKey: String?): RearEndorsementTest.IURearEndorsement {
            return RearEndorsementTest.testRearEndorsement(bitmap, valuesExpected, threshold, apiUrl, apiKey)
        }

        // Finds the document corners in the luma plane of a preview frame and
        // returns JSON {quadPoints, luma, focus}, or null on failure
        public fun cropToJson(data: ByteArray, sizePreview: Rect, rectGrid: RectF): JSONObject? {
            // Stays null unless every step succeeds; the catch resets it, so a partly filled
            // object is never returned.
            var json: JSONObject? = null
            try {
                var width = sizePreview.width()
                var height = sizePreview.height()
                var scale = 1f

                var pixelsY = data
                // Frames wider than 640 are reduced to 640 wide, keeping the aspect: 1280x720
                // gives heightNew 360, a 640*360 buffer and scale 2. Narrower frames pass data as
                // is, with scale 1.
                if (width > 640) {
                    val heightNew = ((640.0f / width.toFloat()) * height.toFloat()).toInt()
                    pixelsY = ByteArray(640 * heightNew)
                    scaleYuv(data, pixelsY, width, height, 640, heightNew)
                    scale = sizePreview.width().toFloat() / 640
                    width = 640
                    height = heightNew
                }

                // rectGrid holds fractions of the frame, so at 640x360 a left of 0.1 gives column
                // 64; right and bottom are clamped to the last pixel.
                var left = (width.toFloat() * rectGrid.left).toInt()
                var right = (width.toFloat() * rectGrid.right).toInt()
                if (right >= width) right = width - 1
                var top = (height.toFloat() * rectGrid.top).toInt()
                // The window grows by 20 rows upward and 20 downward only where that stays inside
                // the frame.
                if (top > 20) top -= 20
                var bottom = (height.toFloat() * rectGrid.bottom).toInt()
                if (bottom >= height) bottom = height - 1
                if (bottom < height - 20) bottom += 20

                val quadPoints = IntArray(8)
                val aLumaAndFocus = FloatArray(2)
                // Width and height are inclusive spans, hence right - left + 1.
                computeCornersLuma(pixelsY, width, height, left, top, right - left + 1, bottom - top + 1, aLumaAndFocus, quadPoints)
                // Corners map back to preview pixels: at scale 2, x 100 becomes 200.
                if (scale != 1f) {
                    for (x in 0..7) {
                        quadPoints[x] = (quadPoints[x].toFloat() * scale).toInt()
                    }
                }

                json = JSONObject()
                // Pairs are passed in the order 0, 1, 3, 2, the same pairing processPhoto names
                // topLeft, topRight, bottomLeft, bottomRight.
                val viPQuadrilateral = VIPQuadrilateral(
                    Point(quadPoints[0], quadPoints[1]), Point(quadPoints[2], quadPoints[3]),
                    Point(quadPoints[6], quadPoints[7]), Point(quadPoints[4], quadPoints[5])
                )
                json.put(getQuadPointsKeyNew(), viPQuadrilateral)
                json.put(getLumaKeyNew(), aLumaAndFocus[0].toDouble())
                json.put(getFocusKeyNew(), aLumaAndFocus[1].toDouble())

            } catch (e: Exception) {
                // Any exception is printed and yields a null result.
                e.printStackTrace()
                json = null
            }

            return json
        }
    }

    // Binarizes the image and collects audit results such as darkness, focus,
    // MICR location, orientation and rear endorsement; returns the b/w image
    private fun analyzeImage(bitmapColor: Bitmap?, dictResults: ArrayList<String>, isFront: Boolean, contrast: Float): Bitmap? {
        // sizeImage is an out-parameter that extractLumaBytes resets to each new image's bounds,
        // so every buffer size below follows the current pass.
        val sizeImage = Rect()
        var bitmapBW: Bitmap? = null
        try {
            var pixels = extractLumaBytes(bitmapColor, sizeImage)
            // Color image for a second pass after rescaling or flipping; cleared after the first pass
            var bitmapColorSource: Bitmap? = bitmapColor
            // Starting threshold from contrast: 0.5 gives 0.85, 1.0 gives 0.75, 0.0 gives 0.95. It
            // is declared outside the loop, so a second pass continues from the tuned value.
            var adjust = .85f - (contrast - .5f) * .2f
            // Zero until the first front pass has measured a size; a non-zero value sends later
            // front passes to the early return in the else branch.
            var imageSize565 = 0
            // At most two passes run: the first either returns or replaces pixels and clears
            // bitmapColorSource. The second returns on the front check, the MICRLocate check, a
            // tested endorsement or the now null color source.
            while (true) {
                var darkness = 0f
                var darknessLast: Float
                val pixels1bpp = ShortArray(sizeImage.width() * sizeImage.height())
                val integral = IntArray(sizeImage.width() * sizeImage.height())
                // The integral image is built once per pass and reused by every threshold attempt,
                // since only adjust changes between them.
                buildIntegralImage(pixels, integral, sizeImage.width(), sizeImage.height())

                // Find optimal adjust level
                for (adjustIterations in 0..4) {
                    // Up to five binarizations. The first uses the current adjust. Below the light
                    // floor (front 0.05, rear 0.012) each later one raises adjust by 0.05, capped
                    // at 1. Otherwise it lowers it by 0.1 at darkness 0.2 or more, by 0.075 from
                    // 0.15, else by 0.05, never below 0.
                    darknessLast = darkness

                    if (adjustIterations > 0) {
                        if (darkness < (if (isFront) .05f else .012f)) {
                            adjust = Math.min((adjust + .05f).toDouble(), 1.0).toFloat()
                        }
                        else if (darkness >= .200f) {
                            adjust = Math.max((adjust - .100f).toDouble(), 0.0).toFloat()
                        } else if (darkness >= .150f) {
                            adjust = Math.max((adjust - .075f).toDouble(), 0.0).toFloat()
                        } else {
                            adjust = Math.max((adjust - .050f).toDouble(), 0.0).toFloat()
                        }
                    }
                    // darkness is the native return divided by the pixel count, e.g. 48000 on a
                    // 1200x500 image gives 0.08.
                    darkness = computeAdaptiveBinarize(pixels, integral, pixels1bpp, sizeImage.width(), sizeImage.height(), adjust)
                        .toFloat() / (sizeImage.width() * sizeImage.height())
                    // Stops once a retry moved darkness by less than 0.006 and it lies strictly
                    // inside the range darknessWarnings accepts: front 0.03 to 0.25, rear 0.006 to
                    // 0.15.
                    if (adjustIterations > 0 && Math.abs((darkness - darknessLast).toDouble()) < .006f &&
                        (isFront && darkness > .030f && darkness < .250f || !isFront && darkness > .006f && darkness < .150f)
                    ) break

                    // Also stops when darkness falls in the target band, front 0.05 to 0.08 and
                    // rear 0.012 to 0.075, which can end the loop after the first attempt.
                    if (darkness < (if (isFront) .080f else .075f) && darkness > (if (isFront) .050f else .012f)) break
                }

                // Warnings use the last attempt's darkness, whether the loop ended early or ran
                // all five times.
                darknessWarnings(dictResults, darkness, isFront)

                val scoreFocus = computeFocusScore(pixels, sizeImage.width(), sizeImage.height())
                // Only front images get OutOfFocus, for scores under 64.
                if (isFront && scoreFocus < 64) dictResults.add("OutOfFocus")

                // Create the b/w bitmap here as might be needed if we have to flip the image
                if (bitmapBW == null || bitmapBW.width != sizeImage.width()) {
                    bitmapBW = Bitmap.createBitmap(
                        sizeImage.width(),
                        sizeImage.height(), Bitmap.Config.RGB_565
                    )
                }
                val bytes = ShortBuffer.wrap(pixels1bpp)
                bitmapBW.copyPixelsFromBuffer(bytes)

                // First front pass: a positive size from the unflipped test rescales the color
                // image to that width; otherwise the flipped test is tried.
                if (isFront && imageSize565 == 0) {
                    imageSize565 = computeImageSize565(pixels1bpp, sizeImage.width(), sizeImage.height(), isFront, false)
                    if (imageSize565 > 0) {
                        if (bitmapColorSource == null) return bitmapBW
                        // Keeps the aspect: width 1600, height 700 and size 1200 give height 525.
                        // Results are cleared because the second pass adds its own darkness and
                        // focus codes.
                        val height = (imageSize565.toFloat() / sizeImage.width() * sizeImage.height()).toInt()
                        dictResults.clear()
                        val bitmapColorScaled = Bitmap.createScaledBitmap(bitmapColorSource, imageSize565, height, false)
                        pixels = extractLumaBytes(bitmapColorScaled, sizeImage)
                    } else {
                        imageSize565 = computeImageSize565(pixels1bpp, sizeImage.width(), sizeImage.height(), isFront, true)
                        // Neither orientation gave a size, or there is no color source, so
                        // MICRLocate is reported and analysis stops.
                        if (imageSize565 <= 0 || bitmapColorSource == null) {
                            dictResults.add("MICRLocate")
                            return bitmapBW
                        }
                        val matrixFlip = Matrix()
                        matrixFlip.postRotate(180f)
                        // Rotates the color image by 180 degrees at the first pass bounds still
                        // held in sizeImage, then scales it as in the unflipped case. UpsideDown
                        // is added after clearing so it reaches processPhoto.
                        val bitmapColorFlipped = Bitmap.createBitmap(bitmapColorSource, 0, 0, sizeImage.width(), sizeImage.height(), matrixFlip, true)
                        val height = (imageSize565.toFloat() / sizeImage.width() * sizeImage.height()).toInt()
                        val bitmapColorFlippedScaled = Bitmap.createScaledBitmap(bitmapColorFlipped, imageSize565, height, false)
                        dictResults.clear()
                        dictResults.add("UpsideDown")
                        pixels = extractLumaBytes(bitmapColorFlippedScaled, sizeImage)
                    }
                } else {
                    // Check for rear endorsement upside down, or micr location
                    if (isFront) return bitmapBW

                    // If the micr is present in the rear image we don't proceed
                    if (computeImageSize565(pixels1bpp, sizeImage.width(), sizeImage.height(), isFront, false) > 0 ||
                        computeImageSize565(pixels1bpp, sizeImage.width(), sizeImage.height(), isFront, true) > 0
                    ) {
                        // A rear image where either orientation yields a size gets MICRLocate and
                        // no endorsement check.
                        dictResults.add("MICRLocate")
                        return bitmapBW
                    }
                    val endorsementResult = runEndorsementTest(pixels1bpp, sizeImage.width(), sizeImage.height())
                    // Any native result other than NOT_TESTED ends the analysis, and
                    // RearEndorsement is added only for FAILED.
                    if (endorsementResult.toInt() != RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED.value) {
                        if (endorsementResult.toInt() == RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED.value) dictResults.add("RearEndorsement")
                        return bitmapBW
                    }
                    // A NOT_TESTED result gets one retry on the image rotated 180 degrees, and
                    // only while the color source is still set, i.e. on the first pass.
                    if (bitmapColorSource == null) return bitmapBW
                    // Retry with the image rotated by 180 degrees
                    val matrixFlip = Matrix()
                    matrixFlip.postRotate(180f)
                    val bitmapColorFlipped = Bitmap.createBitmap(bitmapColorSource, 0, 0, sizeImage.width(), sizeImage.height(), matrixFlip, true)
                    dictResults.clear()
                    dictResults.add("UpsideDown")
                    pixels = extractLumaBytes(bitmapColorFlipped, sizeImage)
                }
                // Clearing the source marks the second pass, so no further rescale or rotation can
                // start.
                bitmapColorSource = null
            }
        } catch (e: Exception) {
            // Any exception adds SystemError and returns whatever black and white bitmap exists,
            // which may be null.
            e.printStackTrace()
            dictResults.add("SystemError")
        }

        return bitmapBW
    }

    // Extracts luma channel of an image
    private fun extractLumaBytes(photo: Bitmap?, dimensions: Rect): ByteArray? {
        try {
            // A null photo throws at !! before dimensions change. A failure after this line
            // returns null with dimensions already updated.
            dimensions.set(0, 0, photo!!.width, photo.height)
            val w = dimensions.width()
            val h = dimensions.height()
            val arrayPixels = IntArray(w * h)
            // getPixels with stride w fills the ARGB ints row by row, and the native call writes
            // one byte per pixel into y.
            photo.getPixels(arrayPixels, 0, w, 0, 0, w, h)
            val y = ByteArray(w * h)
            convertToLuma(arrayPixels, w, h, y)
            return y
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Adds any warnings indicating this photo is too dark/light
    private fun darknessWarnings(dictResults: ArrayList<String>, darkness: Float, isFront: Boolean) {
        // The limits here are inclusive, while analyzeImage's stopping test uses strict bounds; a
        // front darkness of exactly 0.25 gets TooDark.
        if (isFront && darkness >= .250f) dictResults.add("TooDark")
        if (!isFront && darkness >= .150f) dictResults.add("TooDark")
        if (isFront && darkness <= .030f) dictResults.add("TooLight")
        if (!isFront && darkness <= .006f) dictResults.add("TooLight")
    }

    // Processes the photo and runs through the check audits
    // Validates that perspective correction was successful
    fun processPhoto(photo: Bitmap, rectReference: Rect?, rectViewport: RectF, contrast: Float): JSONObject {
        // A null reference marks the front side: front crops are scaled into a fixed size range,
        // rear crops to the reference width, and analyzeImage audits the two sides differently.
        val front = rectReference == null
        val returnData = JSONObject()
        val errorsArray = JSONArray()
        try {
            val quadPoints = IntArray(8)
            val aLumaAndFocus = FloatArray(2)

            // Determine corner points at a smaller size to reduce processing
            var widthForCheck = photo.width
            var heightForCheck = photo.height
            val sizePreview = Rect(0, 0, widthForCheck, heightForCheck)
            // The detection copy is always 640 wide and keeps the aspect: a 3000x1400 photo gives
            // 640x298 and scale 4.6875.
            widthForCheck = 640
            heightForCheck = (widthForCheck.toFloat() / sizePreview.width().toFloat() * sizePreview.height()).toInt()

            val scale = sizePreview.width().toFloat() / widthForCheck

            val photo640 = Bitmap.createScaledBitmap(photo, widthForCheck, heightForCheck, false)
            val sizeRequired = widthForCheck * heightForCheck
            val pixels = IntArray(sizeRequired)
            photo640.getPixels(pixels, 0, widthForCheck, 0, 0, widthForCheck, heightForCheck)
            // createScaledBitmap can return the source itself when the size already matches, so
            // only a separate copy is recycled.
            if (photo640 !== photo) photo640.recycle()
            val pixelsY = ByteArray(sizeRequired)
            convertToLuma(pixels, widthForCheck, heightForCheck, pixelsY)

            // Widen the viewport by a small margin where there is room
            var left = rectViewport.left
            // Viewport values are fractions. Each side moves out by 0.025 only when more than 0.05
            // of room is left, e.g. left 0.1 becomes 0.075, column 48 at width 640.
            if (left > .050f) left -= .025f
            var right = rectViewport.right
            if (right < .950f) right += .025f
            var x = (left * widthForCheck.toFloat()).toInt()
            var xRight = (right * widthForCheck.toFloat()).toInt()
            if (xRight >= widthForCheck) xRight = widthForCheck - 1
            var y = (heightForCheck.toFloat() * rectViewport.top).toInt()
            var bottom = (rectViewport.bottom * heightForCheck.toFloat()).toInt()
            if (bottom >= heightForCheck) bottom = heightForCheck - 1
            // Top and bottom are recomputed with the 0.025 margin after their plain values, and
            // bottom is clamped to the last row again.
            if (rectViewport.top > .050f) y = (heightForCheck.toFloat() * (rectViewport.top - .025f)).toInt()
            if (rectViewport.bottom < .950f) bottom = (heightForCheck.toFloat() * (rectViewport.bottom + .025f)).toInt()
            if (bottom >= heightForCheck) bottom = heightForCheck - 1

            // The search runs in 640-wide coordinates, and the loop right after scales the corners
            // to full photo pixels.
            computeCornersLuma(pixelsY, widthForCheck, heightForCheck, x, y, xRight - x + 1, bottom - y + 1, aLumaAndFocus, quadPoints)
            for (ii in 0..7) {
                quadPoints[ii] = (quadPoints[ii] * scale).toInt()
            }

            val topLeft = Point(quadPoints[0], quadPoints[1])
            val topRight = Point(quadPoints[2], quadPoints[3])
            val bottomLeft = Point(quadPoints[6], quadPoints[7])
            val bottomRight = Point(quadPoints[4], quadPoints[5])

            // A corner left at (0,0) counts as not found, and the result then holds only
            // CropError, without images.
            if (topLeft.x == 0 && topLeft.y == 0 || topRight.x == 0 && topRight.y == 0) {
                errorsArray.put("CropError")
                returnData.put("errors", errorsArray)
                return returnData
            }
            if (bottomRight.x == 0 && bottomRight.y == 0 || bottomLeft.x == 0 && bottomLeft.y == 0) {
                errorsArray.put("CropError")
                returnData.put("errors", errorsArray)
                return returnData
            }

            // Bounding box of the corners, limited to the viewport
            var leftMost = Math.min(topLeft.x.toDouble(), bottomLeft.x.toDouble()).toInt()
            var topMost = Math.min(topLeft.y.toDouble(), topRight.y.toDouble()).toInt()
            var rightMost = Math.max(topRight.x.toDouble(), bottomRight.x.toDouble()).toInt()
            var bottomMost = Math.max(bottomLeft.y.toDouble(), bottomRight.y.toDouble()).toInt()

            if (topLeft.x > 0 && bottomLeft.x > 0 && topRight.x > 0 && bottomRight.x > 0) {
                if (leftMost < (rectViewport.left * sizePreview.width()).toInt()) {
                    leftMost = (rectViewport.left * sizePreview.width()).toInt()
                }
                if (rightMost > (rectViewport.right * sizePreview.width()).toInt()) {
                    rightMost = (rectViewport.right * sizePreview.width()).toInt()
                }
                if (topMost < (rectViewport.top * sizePreview.height()).toInt()) {
                    topMost = (rectViewport.top * sizePreview.height()).toInt()
                }
                if (bottomMost > (rectViewport.bottom * sizePreview.height()).toInt()) {
                    bottomMost = (rectViewport.bottom * sizePreview.height()).toInt()
                }
            }

            val innerRect = Rect(leftMost, topMost, rightMost, bottomMost)
            // Clamping can leave an empty or inverted box, which is a crop error.
            if (innerRect.width() <= 0 || innerRect.height() <= 0) {
                errorsArray.put("CropError")
                returnData.put("errors", errorsArray)
                return returnData
            }

            val matrix = Matrix()
            val width = innerRect.width()
            val height = innerRect.height()
            var scaleCrop = 1f
            // Front: shrink by 0.025 steps until width is at most 1720 and height at most 820,
            // then grow by 0.1 steps until width reaches 1180 and height 500. A 2400x1000 box ends
            // near 0.7, about 1680x700.
            if (rectReference == null) {
                // Scale the crop into the expected size range
                do {
                    if (width.toFloat() * scaleCrop > 1720f) {
                        scaleCrop -= 0.025f
                        continue
                    }
                    if (height.toFloat() * scaleCrop > 820f) {
                        scaleCrop -= 0.025f
                        continue
                    }
                    break
                } while (true)
                while (width.toFloat() * scaleCrop < 1180f || height.toFloat() * scaleCrop < 500f) {
                    scaleCrop += 0.1f
                }
            } else {
                // Rear: the box width is scaled to the reference width, e.g. 1700 over a 3400 box
                // gives 0.5.
                scaleCrop = rectReference.width().toFloat() / innerRect.width()
            }
            matrix.setScale(scaleCrop, scaleCrop)
            // Cropping and scaling happen in one step, so the bitmap is the box size times
            // scaleCrop.
            val bitmapCropped = Bitmap.createBitmap(photo, innerRect.left, innerRect.top, innerRect.width(), innerRect.height(), matrix, false)
            val widthBitmap = bitmapCropped.width
            val heightBitmap = bitmapCropped.height

            // Move the corners into the cropped and scaled bitmap
            val offsetLeft = (Math.abs((topLeft.x - bottomLeft.x).toDouble()) * scaleCrop).toFloat()
            if (topLeft.x <= bottomLeft.x) {
                topLeft.x = 0
                bottomLeft.x = offsetLeft.toInt()
            } else {
                topLeft.x = offsetLeft.toInt()
                bottomLeft.x = 0
            }
            val offsetTop = (Math.abs((topLeft.y - topRight.y).toDouble()) * scaleCrop).toFloat()
            if (topLeft.y <= topRight.y) {
                topLeft.y = 0
                topRight.y = offsetTop.toInt()
            } else {
                topLeft.y = offsetTop.toInt()
                topRight.y = 0
            }
            val offsetRight = (Math.abs((topRight.x - bottomRight.x).toDouble()) * scaleCrop).toFloat()
            if (topRight.x >= bottomRight.x) {
                topRight.x = widthBitmap - 1
                bottomRight.x = widthBitmap - 1 - offsetRight.toInt()
            } else {
                topRight.x = widthBitmap - 1 - offsetRight.toInt()
                bottomRight.x = widthBitmap - 1
            }
            val offsetBottom = (Math.abs((bottomLeft.y - bottomRight.y).toDouble()) * scaleCrop).toFloat()
            if (bottomLeft.y >= bottomRight.y) {
                bottomLeft.y = heightBitmap - 1
                bottomRight.y = heightBitmap - 1 - offsetBottom.toInt()
            } else {
                bottomLeft.y = heightBitmap - 1 - offsetBottom.toInt()
                bottomRight.y = heightBitmap - 1
            }

            // Check angles
            val angle1 = computeAngle(topLeft, topRight, bottomLeft)
            val angle2 = computeAngle(topRight, topLeft, bottomRight)
            val angle3 = computeAngle(bottomLeft, topLeft, bottomRight)
            val angle4 = computeAngle(bottomRight, topRight, bottomLeft)
            if (angle1 < 75.0 || angle1 > 105.0 || angle2 < 75.0 || angle2 > 105.0 ||
                angle3 < 75.0 || angle3 > 105.0 || angle4 < 75.0 || angle4 > 105.0
            ) {
                errorsArray.put("CropError")
                returnData.put("errors", errorsArray)
                return returnData
            }

            // At least two angles close to 90 degrees together with a clearly skewed one is a crop error
            var perpCount = 0
            if (angle1 < 82 || angle1 > 98) perpCount++
            if (angle2 < 82 || angle2 > 98) perpCount++
            if (angle3 < 82 || angle3 > 98) perpCount++
            if (angle4 < 82 || angle4 > 98) perpCount++
            var closeTo90Count = 0
            if (angle1 > 88 && angle1 < 92) closeTo90Count++
            if (angle2 > 88 && angle2 < 92) closeTo90Count++
            if (angle3 > 88 && angle3 < 92) closeTo90Count++
            if (angle4 > 88 && angle4 < 92) closeTo90Count++
            if (closeTo90Count >= 2 && perpCount >= 1) {
                errorsArray.put("CropError")
                returnData.put("errors", errorsArray)
                return returnData
            }

            val width1 = pointDistance(topLeft, topRight)
            val width2 = pointDistance(bottomLeft, bottomRight)
            val height1 = pointDistance(topLeft, bottomLeft)
            val height2 = pointDistance(topRight, bottomRight)
            // heightCropped takes the longer horizontal edge and becomes the output bitmap width;
            // widthCropped takes the longer vertical edge and becomes the output height.
            var heightCropped = Math.max(width1, width2).toInt()
            var widthCropped = Math.max(height1, height2).toInt()
            // When both top angles lean the same way by more than 2 degrees, the vertical size
            // grows by their mean deviation as a percentage: 95 and 95 give 5, so 600 becomes 630.
            if (((angle1 > 92 && angle2 > 92) || (angle1 < 88 && angle2 < 88)) &&
                angle1 >= 75 && angle1 <= 105 && angle2 >= 75 && angle2 <= 105 &&
                angle3 >= 75 && angle3 <= 105 && angle4 >= 75 && angle4 <= 105
            ) widthCropped =
                (widthCropped.toFloat() * (1f + Math.abs(((angle1 + angle2) / 2 - 90)) / 100f)).toInt()

            // Warn if the size is off
            if (rectReference != null) {
                // Rear: the horizontal size becomes the reference width, and the vertical size is
                // scaled by the same factor, e.g. 3400 by 1500 against 1700x750 gives 1700 by 750.
                val scaleX = rectReference.width().toFloat() / heightCropped
                heightCropped = rectReference.width()
                widthCropped = (widthCropped.toFloat() * scaleX).toInt()
                if (Math.abs((widthCropped - rectReference.height()).toDouble()) >= 100.0) {
                    // Try to find a scale that works better
                    var xtry = rectReference.width() - 70
                    while (xtry <= rectReference.width() + 70) {
                        val scalexx = xtry.toFloat() / rectReference.width().toFloat()
                        val widthTry = widthCropped.toFloat() * scalexx
                        if (Math.abs((widthTry - rectReference.height()).toDouble()) < 100.0) {
                            // Found one that works
                            widthCropped = widthTry.toInt()
                            heightCropped = xtry
                            break
                        }
                        xtry += 10
                    }
                }

                // Still 100 or more away: OutOfScale, which also skips the ratio CropError and the
                // analysis below.
                if (Math.abs((widthCropped - rectReference.height()).toDouble()) >= 100.0f) {
                    errorsArray.put("OutOfScale")
                }
            }
            // Horizontal over vertical must lie between 1.6 and 3.4, e.g. 1700/750 is about 2.27.
            // CropError is added only when no error is recorded yet.
            val ratio = heightCropped.toFloat() / widthCropped.toFloat()
            if ((ratio < 1.6f || ratio > 3.4f) && errorsArray.length() == 0) errorsArray.put("CropError")
            // Uses the crop's own config, which the warp dispatch below requires to be ARGB_8888
            // or RGB_565.
            var bitmapCorrected = Bitmap.createBitmap(heightCropped, widthCropped, bitmapCropped.config!!)

            val invTransform = DoubleArray(9)
            val transform = DoubleArray(9)
            // Takes the output size and the corners in cropped-bitmap coordinates, and only the
            // inverse reaches the warp.
            buildPerspectiveMatrix(
                heightCropped, widthCropped,
                topLeft.x, topLeft.y, topRight.x, topRight.y,
                bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, transform, invTransform
            )

            // Perspective correction
            if (bitmapCropped.config == Bitmap.Config.ARGB_8888) {
                applyPerspectiveTransform(bitmapCropped, bitmapCorrected, invTransform)
            } else if (bitmapCropped.config == Bitmap.Config.RGB_565) {
                applyPerspectiveTransform565(bitmapCropped, bitmapCorrected, invTransform)
            } else {
                // Any other config throws, and the catch turns that into SystemError.
                val errMessage = String.format(
                    Locale.US,
                    "VIPLibrary.processPhoto: Bitmap format %s not supported",
                    bitmapCropped.config.toString()
                )
                throw (Exception(errMessage))
            }

            bitmapCropped.recycle()
            // The warp runs even when errors were recorded, but audits and images are added only
            // while the list is still empty.
            if (errorsArray.length() == 0) {
                // Determine some characteristics about this image
                val dictResults = ArrayList<String>()
                // A front rescale can change the black and white size, so the color image is
                // scaled to match. A null result throws at !! and ends as SystemError.
                val bitmapBW = analyzeImage(bitmapCorrected, dictResults, front, contrast)
                if (bitmapCorrected.width != bitmapBW!!.width || bitmapCorrected.height != bitmapBW.height) {
                    bitmapCorrected = Bitmap.createScaledBitmap(bitmapCorrected, bitmapBW.width, bitmapBW.height, false)
                }
                // Flip the image if is upsidedown
                if (dictResults.contains("UpsideDown")) {
                    // analyzeImage already rotated its own input, so only the color copy is
                    // rotated here, and the marker is removed rather than reported.
                    dictResults.remove("UpsideDown")
                    val matrixFlip = Matrix()
                    matrixFlip.postRotate(180f)
                    bitmapCorrected = Bitmap.createBitmap(bitmapCorrected, 0, 0, bitmapCorrected.width, bitmapCorrected.height, matrixFlip, true)
                }

                // Copy the audit results into the errors array
                for (errorString in dictResults) {
                    errorsArray.put(errorString)
                }
                // Size limits apply to the final black and white image: wider than 1880 or taller
                // than 900 is oversized, narrower than 1140 or shorter than 460 is undersized.
                if (bitmapBW.width > 1880 || bitmapBW.height > 900) {
                    errorsArray.put("OversizedImage")
                }
                if (bitmapBW.width < 1140 || bitmapBW.height < 460) {
                    errorsArray.put("UndersizedImage")
                }

                val stream = ByteArrayOutputStream()
                // The black and white image is stored as lossless PNG and the color one as JPEG at
                // quality 30. Both byte arrays and both bitmaps go into the JSON.
                bitmapBW.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val bytesPNG = stream.toByteArray()
                stream.close()

                val streamJPG = ByteArrayOutputStream()
                bitmapCorrected.compress(Bitmap.CompressFormat.JPEG, 30, streamJPG)
                val bytesJPG = streamJPG.toByteArray()
                streamJPG.close()
                returnData.put("imageBWData", bytesPNG)
                returnData.put("imageBW", bitmapBW)
                returnData.put("imageColorData", bytesJPG)
                returnData.put("imageColor", bitmapCorrected)
            }

            // The early returns and the catch set errors as well.
            returnData.put("errors", errorsArray)
        } catch (e: Exception) {
            // Logs the message under the VIPLibrary tag and adds SystemError to any errors already
            // collected; a JSONException while storing them is ignored.
            val msg = e.message
            Log.e("VIPLibrary", msg?: "")
            try {
                errorsArray.put("SystemError")
                returnData.put("errors", errorsArray)
            } catch (e: JSONException) {
            }
        }
        return returnData
    }
}
