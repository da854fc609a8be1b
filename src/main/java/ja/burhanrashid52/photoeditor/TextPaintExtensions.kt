package ja.burhanrashid52.photoeditor

import android.text.TextPaint

/** Sets the paint's text size, in pixels. */
fun TextPaint.applyTextSize(size: Float) {
    textSize = size
}
