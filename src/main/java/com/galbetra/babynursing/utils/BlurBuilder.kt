/*
 * Takes a quarter-scale snapshot of the window and blurs it with two box-blur passes, along rows
 * and then down columns. Together the two passes approximate a square box blur.
 */
package com.galbetra.babynursing.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Blurred snapshot of the activity's screen, used behind loading screens.
 */
object BlurBuilder {
    private const val BITMAP_SCALE = 0.25f
    private const val DEFAULT_RADIUS = 6

    /** A radius below 1 uses the default radius (in pixels of the scaled-down snapshot). */
    fun blur(activity: Activity, radius: Float): Bitmap {
        val root = activity.window.decorView.rootView
        // maxOf(1, …) keeps the size valid before layout, since createBitmap rejects a zero width
        // or height. A 1080-pixel-wide root gives 270.
        val width = maxOf(1, (root.width * BITMAP_SCALE).toInt())
        val height = maxOf(1, (root.height * BITMAP_SCALE).toInt())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Scaling the canvas draws the full-size view into the quarter-size bitmap.
        Canvas(bitmap).apply { scale(BITMAP_SCALE, BITMAP_SCALE); root.draw(this) }
        // toInt truncates, so a radius of 2.9 gives 2.
        val r = if (radius < 1f) DEFAULT_RADIUS else radius.toInt()
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The column pass reads the row pass's output, so both axes are averaged. Swapping len
        // with lines and step with lineStep walks the columns of the same row-major array.
        boxBlur(pixels, width, height, r, 1, width)   // rows
        boxBlur(pixels, height, width, r, width, 1)   // columns
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** Averages each pixel with its r neighbours on each side along lines of length len. */
    private fun boxBlur(p: IntArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(len)
        for (l in 0 until lines) {
            for (i in 0 until len) line[i] = p[l * lineStep + i * step]
            for (i in 0 until len) {
                var a = 0; var red = 0; var g = 0; var b = 0
                // Windows are clipped at the edges: with r = 6, pixel 0 averages pixels 0 to 6, so
                // n = 7.
                val from = maxOf(0, i - r); val to = minOf(len - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                }
                val n = to - from + 1
                // Each channel, alpha included, is averaged on its own, and the division
                // truncates.
                p[l * lineStep + i * step] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }
}
