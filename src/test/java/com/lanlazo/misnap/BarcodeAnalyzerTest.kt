/*
 * Checks BarcodeAnalyzer against gray frames rendered with ZXing. frame() encodes text into a bit
 * matrix and flattens it to one luminance byte a pixel, and analyzer() builds an analyzer whose
 * job settings hold only the document type. An analyzer decodes only after start() and is released
 * at the end of each test. A PDF417 document type rejects a QR frame that any other type reads.
 */
package com.lanlazo.misnap

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lanlazo.misnap.barcode.R
import com.lanlazo.misnap.barcode.analyzer.BarcodeAnalyzer
import com.manateeworks.BarcodeScanner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BarcodeAnalyzerTest {
    private val app = RuntimeEnvironment.getApplication()

    // A gray camera frame (one byte a pixel) that shows the code.
    private fun frame(format: BarcodeFormat, text: String): Triple<ByteArray, Int, Int> {
        // The width and height are read back from the matrix rather than assumed, since the writer
        // may not return exactly 600 by 300.
        val matrix = MultiFormatWriter().encode(text, format, 600, 300)
        // Index i maps to column i % width and row i / width, so with width 600, i = 601 is column
        // 1, row 1; set modules become black (0) and the rest white.
        val gray = ByteArray(matrix.width * matrix.height) { i -> if (matrix[i % matrix.width, i / matrix.width]) 0 else 255.toByte() }
        return Triple(gray, matrix.width, matrix.height)
    }

    private fun analyzer(documentType: String) =
        BarcodeAnalyzer(app, JSONObject().put("MiSnapDocumentType", documentType), 1, 1)

    @Test
    fun pdf417FrameIsDecodedWhileTheKeyIsRefused() {
        // The key is refused, yet decoding below still succeeds, so the test shows decoding does
        // not depend on registration.
        assertEquals(BarcodeScanner.MWB_RTREG_INVALID_KEY, BarcodeScanner.MWBregisterSDK(app.getString(R.string.barcode_sdk_key), app))
        val analyzer = analyzer("PDF417")
        val (gray, width, height) = frame(BarcodeFormat.PDF_417, "ANSI 636000090002DL00410278ZV03190008DLDAQT64235789")
        // Before start() the analyzer answers the same frame with result code 2 and no text.
        assertEquals(2, analyzer.analyzeFrame(gray, width, height).resultCode)

        analyzer.start()
        val result = analyzer.analyzeFrame(gray, width, height)
        assertEquals("SuccessPDF417", result.format)
        assertEquals("ANSI 636000090002DL00410278ZV03190008DLDAQT64235789", result.text)
        analyzer.release()
    }

    @Test
    fun aBarcodeDocumentScansPdf417Only() {
        val (gray, width, height) = frame(BarcodeFormat.QR_CODE, "not a licence")
        val restricted = analyzer("PDF417").apply { start() }
        // Result code 1 here means the QR frame gives no PDF417 result.
        assertEquals(1, restricted.analyzeFrame(gray, width, height).resultCode)
        restricted.release()
        val open = analyzer("CheckFront").apply { start() }
        assertEquals("not a licence", open.analyzeFrame(gray, width, height).text)
        open.release()
    }
}
