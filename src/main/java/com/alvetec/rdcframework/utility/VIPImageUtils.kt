/*
 * Image helpers that render a drawable resource into a bitmap of a fixed size, decode encoded
 * image bytes at a reduced power-of-two scale, and produce a Base64 MD5 digest.
 */
package com.alvetec.rdcframework.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import androidx.core.content.ContextCompat
import java.security.MessageDigest

object VIPImageUtils {

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int): Int {

        // Raw width of image
        val width = options.outWidth
        var inSampleSize = 1

        // Example: width 4000, requested 1000. Half is 2000, so the sample size grows 1 → 2 → 4
        // and stops at 2000/4 = 500, giving a decode 1000 pixels wide. Widths at or below the
        // request keep 1.
        if (width > reqWidth) {

            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps the
            // half width at least the requested width.
            while (halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun drawableToBitmap(context: Context, drawableId: Int,
                         width: Int, height: Int): Bitmap? {

        val drawable = ContextCompat.getDrawable(context, drawableId)

        return drawable?.let {
            val bitmap : Bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas : Canvas = Canvas(bitmap)

            // The drawable is stretched to the full requested size, whatever its own aspect ratio.
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)

            return bitmap
        }
    }

    fun decodeSampledBitmap(image: ByteArray, width: Int): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options : BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This call only fills outWidth and outHeight. Bytes that can't be decoded leave the
        // sample size at 1, and the second call returns null.
        BitmapFactory.decodeByteArray(image, 0, image.size, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(image, 0, image.size, options)
    }

    fun md5Base64(inputBytes: ByteArray): String {

        try {

            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(inputBytes)

            // Base64.DEFAULT wraps lines and ends with a newline, so the 16-byte digest becomes 24
            // characters plus a trailing newline.
            return Base64.encodeToString(digest, Base64.DEFAULT)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only if hashing throws, giving an empty string instead of an exception.
        return ""
    }
}
