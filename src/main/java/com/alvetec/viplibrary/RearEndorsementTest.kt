/*
 * Checks whether the back of a check carries an expected endorsement by sending a strip of the
 * image to a remote text-detection service and fuzzy-matching the words it returns.
 * testRearEndorsement crops and rotates the right-hand quarter of the bitmap and posts it as a
 * base64 JPEG inside a JSON request. The reply goes to parseError and, if there is no error, to
 * parseAnnotations, which calls parseAnnotation for each word entry. The word list is then cleaned
 * by repeated removePhrase calls that strip preprinted wording, outlines are drawn onto the crop,
 * and each expected string is scored against the remaining words with the native
 * levenshteinDistance. The best score is kept in lastScore and compared with the caller's
 * threshold to pick the result.
 */
package com.alvetec.viplibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import android.util.JsonReader
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs

object RearEndorsementTest {
    /**
     * Native string distance used in two ways: removePhrase treats a result of at most 1 as a
     * match, and the scoring loop adds it up per token as an edit count.
     */
    private external fun levenshteinDistance(word: String, token: String): Int

    /**
     * Result of testRearEndorsement: NOT_TESTED when inputs are missing, FAILED on any error or a
     * score below the threshold, PASSED otherwise.
     */
    enum class IURearEndorsement(val value: Int) {
        VIP_ENDORSEMENT_TEST_NOT_TESTED(0),
        VIP_ENDORSEMENT_TEST_FAILED(1),
        VIP_ENDORSEMENT_TEST_PASSED(2)
    }

    /**
     * One detected word: its cleaned text and its bounding polygon vertices, in pixel coordinates
     * of the rotated crop sent for detection.
     */
    class TextAnnotation {
        var text: String? = null
        val points: ArrayList<Point> = ArrayList()
    }

    /**
     * Per-word score for an expected string. It starts at the word's letter count, the worst
     * distance it can be given, and drops to 0 on an exact match or to the smallest distance found
     * below that count.
     */
    private class EndorsementToken(text: String) {
        var text: String
        var score: Int

        init {
            this.text = text
            score = text.count()
        }
    }

    /**
     * Returns the message from a top-level error object, or null. Only the first key of the root
     * object is examined; when it is not error, its value is skipped. Any parse exception, such as
     * more keys remaining at endObject, is logged, and the method returns whatever was captured,
     * normally null.
     */
    private fun parseError(jsonString: String): String? {
        var message: String? = null
        val reader = JsonReader(StringReader(jsonString))

        try {
            reader.beginObject()
            val name: String = reader.nextName()
            if (name == "error") {
                reader.beginObject()
                while (reader.hasNext()) {
                    val errorName: String = reader.nextName()
                    if (errorName == "message") {
                        message = reader.nextString()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                reader.skipValue()
            }
            reader.endObject()
        } catch (ex: Exception) {
            Log.d("VIPLibrary", String.format("readJsonError %s", ex.message))
            ex.printStackTrace()
        } finally {
            reader.close()
        }
        return message
    }

    /**
     * Collects word annotations from responses[].textAnnotations[]. If the first root key is not
     * responses, nothing is collected. Any parse exception is logged, and the annotations gathered
     * up to that point are returned.
     */
    private fun parseAnnotations(jsonString: String): ArrayList<TextAnnotation> {
        val annotations = ArrayList<TextAnnotation>()
        val reader = JsonReader(StringReader(jsonString))

        try {
            reader.beginObject()
            val rootName: String = reader.nextName()
            if (rootName == "responses") {
                reader.beginArray()
                while (reader.hasNext()) {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val name: String = reader.nextName()
                        if (name == "textAnnotations") {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                reader.beginObject()
                                // The beginObject/endObject calls around this call bracket each
                                // annotation, because parseAnnotation reads only the object's
                                // members.
                                val textAnnotation = parseAnnotation(reader)
                                // A null result means the entry had no description or failed the
                                // height filter.
                                if (textAnnotation != null) {
                                    annotations.add(textAnnotation)
                                }
                                reader.endObject()
                            }
                            reader.endArray()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                reader.endArray()
            }
            reader.endObject()
        } catch (ex: Exception) {
            Log.d("VIPLibrary", String.format("readJsonString %s", ex.message))
            ex.printStackTrace()
        } finally {
            reader.close()
        }
        return annotations
    }

    /**
     * Reads the members of one textAnnotation object from the current position and leaves the
     * closing brace to the caller. It returns the annotation only if it has a description and its
     * vertices span more than minHeight pixels vertically.
     */
    private fun parseAnnotation(reader: JsonReader): TextAnnotation? {
        val annotation = TextAnnotation()
        while (reader.hasNext()) {
            val textAnnotationName: String = reader.nextName()
            if (textAnnotationName == "description") {
                annotation.text = reader.nextString()
            } else if (textAnnotationName == "boundingPoly") {
                reader.beginObject()
                while (reader.hasNext()) {
                    val boundingPolyName: String = reader.nextName()
                    if (boundingPolyName == "vertices") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            val point = Point()
                            reader.beginObject()
                            while (reader.hasNext()) {
                                val vertexName: String = reader.nextName()
                                if (vertexName == "x") {
                                    point.x = reader.nextInt()
                                } else if (vertexName == "y") {
                                    point.y = reader.nextInt()
                                } else {
                                    reader.skipValue()
                                }
                            }
                            // A vertex with x or y equal to 0 is not stored, including one whose
                            // coordinate key was absent and kept Point's default. A polygon may
                            // therefore have fewer than four points.
                            if (point.x != 0 && point.y != 0) {
                                annotation.points.add(point)
                            }
                            reader.endObject()
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                reader.skipValue()
            }
        }

        // Strips characters outside Java's \p{Print} class, which is ASCII printable by default,
        // so accented or non-Latin letters vanish from the text.
        annotation.text?.let { ct ->
            //strip non-printable characters
            annotation.text = "[^\\p{Print}]".toRegex().replace(ct,"")

            //filter out outliers
            var minY = Int.MAX_VALUE
            var maxY = Int.MIN_VALUE
            for (p in annotation.points) {
                if (p.y < minY) {
                    minY = p.y
                }
                if (p.y > maxY) {
                    maxY = p.y
                }
            }

            // With y values 20 and 40 the height is 20, above minHeight 14, so the word is kept;
            // with 20 and 32 it is 12 and the word is dropped. With no stored points, maxY - minY
            // wraps around to 1, so such a word is dropped too.
            if (maxY - minY > minHeight) {
                return annotation
            }
        }
        return null
    }

    /**
     * Removes one occurrence of a space-separated phrase from the word list. A word matches when
     * the lengths differ by at most 1 and the text is equal or within distance 1. Annotation text
     * is uppercased before comparing, so phrases must be given in uppercase. Only the first
     * acceptable occurrence is removed, and the method returns right after.
     */
    private fun removePhrase(annotations: ArrayList<TextAnnotation>, value: String) {
        val words: Array<String> = value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (words.isEmpty()) {
            return
        }

        val startingPoints = ArrayList<Int>()

        //find all starting points
        val value = words[0]
        // Every annotation that fuzzily matches the first word is a candidate start, tried in list
        // order.
        for (i in annotations.indices) {
            //get description
            val compare = annotations[i].text?.uppercase(Locale.getDefault()) ?: continue
            // The length check and the equality test run first, so the native distance is computed
            // only for words of nearly equal length that are not already identical.
            if (abs(value.length - compare.length) <= 1 && (value == compare || levenshteinDistance(value, compare) <= 1)) {
                startingPoints.add(i)
            }
        }
        for (j in startingPoints.indices) {
            val start = startingPoints[j]
            val indices = ArrayList<Int>()
            indices.add(start)
            var last = start
            // Each later word is searched for greedily after the previous match. If a word is not
            // found, last stays put and the next word is searched for from the same place.
            for (k in 1 until words.size) {
                val word = words[k]
                for (i in last + 1 until annotations.count()) {
                    // The search window grows with the word's position. For start 5 and maxGap 3,
                    // the second word (k=1) must lie at index 8 or earlier and the third (k=2) at
                    // index 11 or earlier.
                    if (i > start + maxGap * k) {
                        break
                    }
                    //get description
                    val compare = annotations[i].text?.uppercase(Locale.getDefault()) ?: continue
                    if (abs(word.length - compare.length) <= 1 && (word == compare || levenshteinDistance(word, compare) <= 1)) {
                        indices.add(i)
                        last = i
                        break
                    }
                }
            }
            //make sure the found words are not too far apart and at most one word is missing
            if (indices.size > 0 && indices.size >= words.size - 1) {
                var prev = indices[0]
                var i = 1
                // Consecutive matched indices may be at most maxGap apart. A larger gap stops the
                // loop early, which leaves i short of indices.size and rejects this start.
                while (i < indices.size) {
                    val curr = indices[i]
                    if (curr - prev > maxGap) {
                        break
                    }
                    prev = curr
                    i++
                }
                if (i >= indices.size) {
                    // Removing from the highest index down keeps the lower indices valid. For
                    // ENDORSE at 5 and HERE at 6, index 6 goes first, then index 5.
                    for (k in indices.indices.reversed()) {
                        annotations.removeAt(indices[k])
                    }
                    return
                }
            }
        }
    }

    /**
     * Score of the most recent testRearEndorsement call. It is reset to 0 on entry, so any early
     * return or failure leaves 0.
     */
    private var lastScore = 0.toShort()
    private const val maxGap = 3 //max gap between words
    /**
     * Minimum vertical extent in pixels, exclusive, that a word's polygon must exceed for
     * parseAnnotation to keep it.
     */
    private const val minHeight = 14

    /**
     * test endorsement
     * @param bitmap source image
     * @param valuesExpected array of expected text
     * @param score minimum required score, 0 - 100
     * @return IURearEndorsement
     */
    internal fun testRearEndorsement(bitmap: Bitmap, valuesExpected: ArrayList<String>, score: Short, url: String?, key: String?): IURearEndorsement {
        lastScore = 0
        // A missing expected list, key or URL means the test is not run at all; errors after this
        // point report FAILED instead.
        if (valuesExpected.size == 0 ||
            key.isNullOrEmpty() ||
            url.isNullOrEmpty()
        ) {
            return IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED
        }

            try {
                //split back of the check (top 25%)
                val widthTopBack = (bitmap.width * 0.25).toInt()
                // Takes the rightmost quarter of the width at full height; for a 1600-pixel-wide
                // image, that is columns 1200 to 1599.
                val bitmapTemp = Bitmap.createBitmap(bitmap, bitmap.width - widthTopBack, 0, widthTopBack, bitmap.height)

                // Rotating by -90 degrees turns the vertical strip into a horizontal one. All
                // coordinates returned by the service, and all drawing below, refer to this
                // rotated bitmap.
                val matrix = Matrix()
                matrix.postRotate(-90f)
                val bitmapTopBack = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.width, bitmapTemp.height, matrix, true)
                bitmapTemp.recycle()

                val bao = ByteArrayOutputStream()
                bitmapTopBack.compress(Bitmap.CompressFormat.JPEG, 90, bao)
                // NO_WRAP keeps line breaks out of the base64 text, which is inserted directly
                // into a JSON string literal below.
                val image: String = Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP)
                bao.close()

                // The key is sent as a query parameter appended to the given URL.
                val urlKey = String.format("%s?key=%s", url, key)
                val connection = URL(urlKey).openConnection()
                if (connection is HttpURLConnection) {
                    (connection as HttpURLConnection).requestMethod = "POST"
                }
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                connection.defaultUseCaches = false
                connection.allowUserInteraction = false
                connection.connectTimeout = 10 * 1000 //10 seconds
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Cache-Control", "no-cache")
                // The body is written through the output stream before the response is read, as
                // HttpURLConnection requires.
                val os = DataOutputStream(connection.getOutputStream())
                // Requests document-style text detection on the single base64 image, with a
                // language hint. The response lists detected text as textAnnotations, each with a
                // description and a boundingPoly.
                val content = String.format(
                    "{\n" +
                            "\"requests\": [\n" +
                            "{\n" +
                            "  \"image\": {\n" +
                            "      \"content\": \"%s\"\n" +
                            "  },\n" +
                            "  \"imageContext\": {\n" +
                            "      \"languageHints\": [\"us\"]\n" +
                            "  },\n" +
                            "  \"features\": [\n" +
                            "      {\n" +
                            "          \"type\": \"DOCUMENT_TEXT_DETECTION\"\n" +
                            "      }\n" +
                            "  ]\n" +
                            "}\n" +
                            "]\n" +
                            "}\n", image)
                try {
                    // writeBytes writes the low byte of each char, which keeps the content intact
                    // here because the template and base64 are both ASCII.
                    os.writeBytes(content)
                    os.flush()
                } finally {
                    os.close()
                }

                val baf = StringBuilder()
                try {
                    // For an HTTP error status, getInputStream throws; this ends in the outer
                    // catch and a FAILED result, while the finally block still disconnects.
                    val `is` = connection.getInputStream()
                    var line: String?
                    val rd = BufferedReader(InputStreamReader(`is`))

                    rd.use {
                        // Lines are joined without separators, which the JSON parser does not
                        // need.
                        while (rd.readLine().also { line = it } != null) {
                            baf.append(line)
                        }
                    }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }

                val jsonString = baf.toString()
                // An empty body cannot be parsed, so it counts as a failed test.
                if (jsonString.isEmpty()) {
                    return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED
                }
                // An error object in the reply is logged and counts as a failure without any
                // search for text.
                val error = parseError(jsonString)
                if (error != null) {
                    Log.w("VIPLibrary", String.format("VIPLibrary.testRearEndorsement: Google Vision API error: %s", error))
                    return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED
                }

                val annotations = parseAnnotations(jsonString)

                // In this response format, the first text annotation spans all detected text
                // rather than one word, so it is dropped when it is not the only entry.
                if (annotations.size > 1) {
                    annotations.removeAt(0)

                    //remove words that are part of the endorsement format
                    removePhrase(annotations, "CHECK HERE AFTER MOBILE OR REMOTE DEPOSIT")
                    removePhrase(annotations, "CHECK HERE IF MOBILE DEPOSIT")
                    removePhrase(annotations, "RESERVED FOR FINANCIAL INSTITUTION USE")
                    removePhrase(annotations, "DO NOT WRITE SIGN STAMP BELOW THIS LINE")
                    removePhrase(annotations, "DO NOT WRITE STAMP OR SIGN BELOW THIS LINE")
                    removePhrase(annotations, "WARNING THE BACK OF THIS CHECK CONTAINS A SIMULATED WATERMARK")
                    removePhrase(annotations, "HOLD AT 45 ANGLE TO VIEW")
                    removePhrase(annotations, "WILL DISAPPEAR AND REAPPEAR WHEN RUBBED OR EXPOSED TO HEAT")
                    removePhrase(annotations, "DEPOSITORY BANK ENDORSEMENT")
                    removePhrase(annotations, "ENDORSE CHECK HERE")
                    removePhrase(annotations, "ENDORSE HERE")
                    removePhrase(annotations, "DO NOT WRITE SIGN STAMP BELOW THIS TYPE")
                    removePhrase(annotations, "KNOW YOUR ENDORSER REQUIRE IDENTIFICATION")
                    removePhrase(annotations, "FOR FINANCIAL INSTITUTION USE ONLY")
                    removePhrase(annotations, "WRITE STAMP OR SIGN BELOW THIS LINE")
                    removePhrase(annotations, "PLEASE ENDORSE ABOVE THIS LINE")
                    removePhrase(annotations, "CHECK HERE FOR MOBILE OR REMOTE DEPOSIT ONLY")
                    removePhrase(annotations, "CHECK BOX FOR MOBILE/REMOTE DEPOSIT")
                    removePhrase(annotations, "WRITE NAME OF FINANCIAL INSTITUTION ON LINE ABOVE")
                    removePhrase(annotations, "NAME OF FINANCIAL INSTITUTION")
                    removePhrase(annotations, "DO NOT ACCEPT IF SECURITY MARK IS ABSENT")
                    // These shorter fragments run after the longer phrases that contain them, and
                    // catch leftovers when a longer phrase was not matched as a whole.
                    removePhrase(annotations, "CHECK HERE AFTER")
                    removePhrase(annotations, "MOBILE OR REMOTE DEPOSIT")
                }

                //setup font for cropped back image
                val typeface = Typeface.create("Helvetica", Typeface.NORMAL)
                // Annotations are drawn onto the rotated crop itself, which a Canvas requires to
                // be mutable; the drawing does not affect the score.
                val canvas = Canvas(bitmapTopBack)
                val textPaint = Paint(Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(bitmapTopBack, Matrix(), null)

                //text
                val annotationPath = Path()
                // Each annotation in the list is outlined in green, then labelled with its text on
                // a yellow box at the lower left of its bounds.
                for (annotation in annotations) {
                    textPaint.color = Color.GREEN
                    textPaint.style = Paint.Style.STROKE
                    textPaint.strokeWidth = 1f

                    //draw all vertices
                    val vertex = annotation.points[0]
                    annotationPath.reset()
                    annotationPath.moveTo(vertex.x.toFloat(), vertex.y.toFloat())
                    for (i in 1 until annotation.points.size) {
                        val point = annotation.points[i]
                        annotationPath.lineTo(point.x.toFloat(), point.y.toFloat())
                    }
                    annotationPath.close()
                    canvas.drawPath(annotationPath, textPaint)

                    val bounds = RectF()
                    annotationPath.computeBounds(bounds, true)

                    //draw text description
                    textPaint.alpha = 224
                    textPaint.style = Paint.Style.FILL
                    textPaint.typeface = typeface
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.textSize = 10f
                    textPaint.isAntiAlias = true

                    // This is non-null because parseAnnotation returns an annotation only after
                    // its text has been set.
                    val text: String = annotation.text!!
                    val textSize = textPaint.measureText(text)
                    textPaint.color = Color.YELLOW
                    // The label background is 10 pixels tall, matching textSize, and as wide as
                    // the measured text; the text baseline sits on the polygon's bottom edge.
                    canvas.drawRect(bounds.left, bounds.bottom - 10, bounds.left + textSize, bounds.bottom, textPaint)
                    textPaint.color = Color.BLACK
                    canvas.drawText(text, bounds.left, bounds.bottom, textPaint)
                }

                // Best score over all expected strings, from 0 to 100.
                var resultScore = 0
                for (s in valuesExpected) {
                    //try each entry
                    val tokens = s.uppercase(Locale.getDefault()).split(" ".toRegex()).dropLastWhile { it.isEmpty() }.map {
                        EndorsementToken(text = it)
                    }

                    //stop at the first token with an exact match
                    for (token in tokens) {
                        for (annotation in annotations) {
                            //get description
                            val compare: String = annotation.text?.uppercase(Locale.getDefault()) ?: continue
                            if (token.text == compare) {
                                token.score = 0
                                break
                            }
                        }
                        if (token.score == 0) {
                            break
                        }
                    }

                    //check result
                    for (token in tokens) {
                        if (token.score == 0) {
                            continue
                        }
                        var minDistance = token.text.count()
                        for (annotation in annotations) {
                            //get description
                            val compare: String = annotation.text?.uppercase(Locale.getDefault()) ?: continue
                            val distance = levenshteinDistance(token.text, compare)
                            if (distance < minDistance) {
                                minDistance = distance
                                token.score = distance
                            }
                        }
                    }

                    //tabulate
                    var distance = 0
                    var letters = 0
                    for (token in tokens) {
                        distance += token.score
                        letters += token.text.count()
                    }

                    // The score is 100 minus the total distance as a percentage of total letters,
                    // truncated toward zero. For JOHN matched exactly (0) and SMITH at best
                    // distance 1, that is 100 - 1/9*100 = 88.9, stored as 88. Since no token
                    // scores above its length, the result never goes below 0.
                    if (letters > 0) {
                        distance = (100.0f - distance.toFloat() / letters.toFloat() * 100.0f).toInt()
                    }
                    if (distance > resultScore) {
                        resultScore = distance
                    }
                    // A perfect score cannot be beaten, so the remaining expected strings are
                    // skipped.
                    if (distance == 100) {
                        //break early
                        break
                    }
                }

                //add results to the image
                val textScore = String.format(Locale.US, "SCORE: %d", resultScore)
                // The score label is drawn at the bottom-left of the crop, in yellow when below
                // the threshold and in green otherwise.
                textPaint.alpha = 224
                textPaint.style = Paint.Style.FILL
                textPaint.typeface = typeface
                textPaint.textAlign = Paint.Align.LEFT
                textPaint.textSize = 10f
                textPaint.isAntiAlias = true
                val scoreSize = textPaint.measureText(textScore)
                textPaint.color = if (resultScore < score) Color.YELLOW else Color.GREEN
                canvas.drawRect(0f, canvas.height.toFloat(), scoreSize, (canvas.height - 10).toFloat(), textPaint)
                textPaint.color = Color.BLACK
                canvas.drawText(textScore, 0f, canvas.height.toFloat(), textPaint)

                //save score
                lastScore = resultScore.toShort()
                // The threshold is inclusive: with score 80, a result of 88 or exactly 80 passes
                // and 79 fails.
                return if (resultScore < score) {
                    IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED
                } else {
                    IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED
                }
            } catch (e: java.lang.Exception) {
                // Any exception from cropping, networking, parsing or drawing is logged and falls
                // through to FAILED, and lastScore stays 0.
                Log.w("VIPLibrary", "Google Vision API failure")
                e.printStackTrace()
            }
        return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED
    }
}
