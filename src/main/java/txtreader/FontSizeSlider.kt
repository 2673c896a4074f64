/*
 * Draws a font-size slider as a Drawable: a track at mid-height split into tickCount equal
 * segments, with tickCount + 1 tick marks and a text label above one tick. Colors are picked once
 * at construction from the night mode or night theme setting, so a later theme change needs a new
 * instance. setProgress stores the selected tick index and calls invalidateSelf so the host
 * redraws.
 */
package txtreader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import com.qihoo.txtreader.R

class FontSizeSlider(private val context: Context, private val width: Float, private val height: Float, private var progress: Int, private val textMargin: Int) : Drawable() {
    private val tickCount = 5
    private val paint = Paint()
    private val tickHeight = DensityUtils.dpToPx(context, 5f)
    private val strokeWidth = DensityUtils.dpToPx(context, 2f)
    @JvmField
    var textColor = 0
    @JvmField
    var activeColor = 0
    @JvmField
    var inactiveColor = 0

    init {
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth
        if (ReadConfig.isNightMode() || ReadConfig.isNightTheme()) {
            textColor = context.resources.getColor(R.color.g2_n)
            activeColor = context.resources.getColor(R.color.g3_n)
            inactiveColor = context.resources.getColor(R.color.g09_n)
        } else {
            textColor = context.resources.getColor(R.color.g2_d)
            activeColor = context.resources.getColor(R.color.g3_d)
            inactiveColor = context.resources.getColor(R.color.g09_d)
        }
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        // the "default" label sits above the tick at index textMargin
        val defaultStr = context.resources.getString(R.string.read_setting_font_size_default)
        val defaultX = width / tickCount * textMargin - DensityUtils.dpToPx(context, 11f)
        val defaultY = height / 2 - DensityUtils.dpToPx(context, 11f) - DensityUtils.dpToPx(context, 5f)
        paint.color = textColor
        paint.textSize = DensityUtils.dpToPx(context, 11f)
        canvas.drawText(defaultStr, defaultX, defaultY, paint)

        // Progress is a tick index, not a pixel value: with width 500 and progress 2 the active
        // part runs from 0 to 500 / 5 * 2 = 200.
        val activeEndX = width / tickCount * progress
        paint.color = activeColor
        canvas.drawLine(0f, height / 2, activeEndX, height / 2, paint)
        paint.color = inactiveColor
        canvas.drawLine(activeEndX, height / 2, width, height / 2, paint)

        // The range is inclusive, so six ticks are drawn at indices 0 through 5, and ticks at or
        // below progress get the active color.
        for (i in 0..tickCount) {
            paint.color = if (i <= progress) {
                activeColor
            } else {
                inactiveColor
            }
            var x = 0f
            // The first and last ticks shift inward by half the stroke width so their whole stroke
            // stays within 0..width instead of being half clipped.
            if (i == 0) {
                x = strokeWidth / 2
            }
            if (i == tickCount) {
                x = -strokeWidth / 2
            }
            // Each tick rises tickHeight from half a stroke above the center line, so its bottom
            // meets the top edge of the track.
            canvas.drawLine(width * i.toFloat() / tickCount + x, height / 2 - tickHeight - strokeWidth / 2, width * i.toFloat() / tickCount + x, height / 2 - strokeWidth / 2, paint)
        }

    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
