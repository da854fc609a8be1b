/*
 * Renders the `text` property into a bitmap and shows it in an image view inflated from
 * `decorated_text_view`. The property setters push typeface, colours and size into the paints, and
 * `renderText` must then be called to redraw. `renderText` lays the text out twice, once with the
 * stroke paint and once with the fill paint. It sizes a new bitmap from the stroke layout plus
 * padding, and draws the stroke first so the fill sits on top. The image view is found once
 * through `getCachedView` and kept in a map.
 */
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import java.util.HashMap

class DecoratedTextView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    private val outlinePaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        .apply {
            textAlign = Paint.Align.CENTER
            style = Paint.Style.STROKE
        }
    private val strokePaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        .apply {
            textAlign = Paint.Align.CENTER
            style = Paint.Style.STROKE
        }
    /**
     * Filled glyphs in `textColor`, drawn over the stroke layout.
     */
    private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        .apply {
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }

    init {
        inflate(context, R.layout.decorated_text_view, this)
    }

    var typeface: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        set(value) {
            field = value
            outlinePaint.apply {
                typeface = value
            }
            textPaint.apply {
                typeface = value
            }
            strokePaint.apply {
                typeface = value
            }
        }

    var textColor: Int = ContextCompat.getColor(context, R.color.color_ffffff)
        set(value) {
            field = value
            textPaint.color = value
        }

    /**
     * Read-only view of `textColor`.
     */
    val currentTextColor: Int
        get() = textColor

    var strokeColor: Int = ContextCompat.getColor(context, R.color.color_000000)
        set(value) {
            field = value
            strokePaint.color = value
        }

    // the paints work with three times the exposed text size
    private var scaledTextSize: Float = 300f

    /**
     * With the default `scaledTextSize` of 300 this reads 100; setting 20 stores 60 in
     * `scaledTextSize` and in every paint.
     */
    var textSize: Float
        get() = scaledTextSize / 3
        set(value) {
            scaledTextSize = value * 3
            outlinePaint.applyTextSize(scaledTextSize)
            textPaint.applyTextSize(scaledTextSize)
            strokePaint.applyTextSize(scaledTextSize)
        }

    init {
        // The initial values bypass the setters, so the paints are given them here.
        textPaint.color = textColor
        strokePaint.color = strokeColor
        // Reads 100 and writes it back, so the setter hands 300 to all three paints.
        textSize = textSize
    }

    var text: CharSequence = ""

    var bitmap: Bitmap? = null
    var canvas: Canvas? = null

    fun renderText() {
        // Both layouts take this width, measured with the fill paint, so they break lines in the
        // same places.
        val measuredTextWidth = Layout.getDesiredWidth(text, textPaint)

        // need to make a DynamicLayout to get the layout height
        val strokeLayout = DynamicLayout(
            text, strokePaint,
            measuredTextWidth.toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            1f, 0f,
            true
        )

        // make the actual text layout
        val textLayout = DynamicLayout(
            text, textPaint,
            measuredTextWidth.toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            1f, 0f,
            true
        )

        // add some padding
        val padding: Int = strokeLayout.height / 4
        // For a stroke layout 80 high, padding is 20 and the bitmap is 100 high; the same padding
        // widens the layout width.
        val layoutHeight: Int = strokeLayout.height + padding
        val layoutWidth: Int = (strokeLayout.width + padding)

        // The previous bitmap is recycled before being replaced, so each render holds one bitmap
        // at a time.
        bitmap?.recycle()
        bitmap = null

        canvas = null

        bitmap = Bitmap.createBitmap(
            layoutWidth,
            layoutHeight,
            Bitmap.Config.ARGB_8888
        ).also {
            canvas = Canvas(it).apply {
                // move the origin to the point we want to start drawing
                val xInitialPosition: Float = layoutWidth.toFloat() / 2
                val yInitialPosition = 0f

                save()
                translate(xInitialPosition, yInitialPosition)

                // draw the layouts on the canvas
                strokeLayout.draw(this)
                // The fill is drawn after the stroke so it covers the inner half of the outline.
                textLayout.draw(this)
                restore()
            }

            // The looked-up view is cast to `AppCompatImageView` and receives the new bitmap.
            getCachedView(R.id.ivDecoratedTextView)
                .let { view: View? -> view as AppCompatImageView }
                .apply {
                    setImageBitmap(it)
                }
        }
    }

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Returns the view stored for `id` when present; otherwise it calls `findViewById` and stores
     * the result, creating the map on first use. A null result is stored too, but it reads back as
     * null, so that id is looked up again on every call.
     */
    fun getCachedView(id: Int): View? =
        viewCache?.get(id)
            ?: findViewById<View>(id)
                .also {
                    (viewCache ?: HashMap<Int, View?>().also {
                        viewCache = it
                    })
                        .put(id, it)
                }

}
