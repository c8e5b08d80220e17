package com.seltevan.statuswidget.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.seltevan.statuswidget.data.HistoryPoint
import java.util.Locale
import kotlin.math.abs

/**
 * Line chart of one or more history series over time. Touching or dragging scrubs to the point
 * nearest the finger and reports it; lifting the finger reports the newest point again.
 */
class SparklineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var series: List<SeriesData> = emptyList()
    private var unit = ""
    private var autoScale = false
    private var maxValue = 100f
    private var scrubTimestamp: Long? = null
    private var onScrub: ((Long, String) -> Unit)? = null
    private var onMultiScrub: ((Long, List<Float>, String) -> Unit)? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setData(points: List<HistoryPoint>, color: Int, unit: String, autoScale: Boolean, max: Float = 100f) {
        maxValue = max
        setMultiSeries(listOf(SeriesData("", points, color, unit)), unit, autoScale)
    }

    fun setMultiSeries(series: List<SeriesData>, unit: String, autoScale: Boolean) {
        this.series = series
        this.unit = unit
        this.autoScale = autoScale
        scrubTimestamp = null
        invalidate()
    }

    fun setOnScrubListener(listener: (timestamp: Long, text: String) -> Unit) {
        onScrub = listener
        report()
    }

    fun setOnMultiScrubListener(listener: (timestamp: Long, values: List<Float>, text: String) -> Unit) {
        onMultiScrub = listener
        report()
    }

    private val allPoints get() = series.flatMap { it.points }

    /** The point of [points] whose timestamp is nearest to [timestamp]. */
    private fun nearest(points: List<HistoryPoint>, timestamp: Long) =
        points.minByOrNull { abs(it.timestamp - timestamp) }

    /** Reports the scrubbed point, or the newest one when nothing is scrubbed. */
    private fun report() {
        val timestamp = scrubTimestamp ?: allPoints.maxOfOrNull { it.timestamp }
        if (timestamp == null) {
            onScrub?.invoke(0L, "--")
            onMultiScrub?.invoke(0L, emptyList(), "--")
            return
        }
        val values = series.map { nearest(it.points, timestamp)?.value ?: Float.NaN }
        val single = String.format(Locale.US, "%.1f%s", values.first(), unit)
        val multi = series.zip(values).joinToString(" · ") { (s, v) ->
            String.format(Locale.US, "%s %.1f %s", s.name, v, s.unit.ifBlank { unit })
        }
        onScrub?.invoke(timestamp, single)
        onMultiScrub?.invoke(timestamp, values, multi)
    }

    private fun xFor(timestamp: Long, minTs: Long, maxTs: Long): Float {
        val span = (maxTs - minTs).coerceAtLeast(1L)
        return paddingLeft + (timestamp - minTs).toFloat() / span * (width - paddingLeft - paddingRight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val points = allPoints
        if (points.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val minTs = points.minOf { it.timestamp }
                val maxTs = points.maxOf { it.timestamp }
                val fraction = ((event.x - paddingLeft) / (width - paddingLeft - paddingRight).coerceAtLeast(1))
                    .coerceIn(0f, 1f)
                val target = minTs + (fraction * (maxTs - minTs)).toLong()
                scrubTimestamp = nearest(points, target)?.timestamp
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scrubTimestamp = null
            else -> return true
        }
        report()
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val points = allPoints.filter { !it.value.isNaN() }
        if (points.isEmpty()) return
        val minTs = points.minOf { it.timestamp }
        val maxTs = points.maxOf { it.timestamp }
        var low = if (autoScale) points.minOf { it.value } else 0f
        var high = if (autoScale) points.maxOf { it.value } else maxValue
        if (high - low < 1e-3f) {
            low -= 1f
            high += 1f
        }
        val top = paddingTop.toFloat()
        val chartHeight = (height - paddingTop - paddingBottom).toFloat()
        fun yFor(value: Float) = top + chartHeight * (1f - ((value - low) / (high - low)).coerceIn(0f, 1f))

        for (s in series) {
            val path = Path()
            s.points.filter { !it.value.isNaN() }.forEachIndexed { i, p ->
                val x = xFor(p.timestamp, minTs, maxTs)
                if (i == 0) path.moveTo(x, yFor(p.value)) else path.lineTo(x, yFor(p.value))
            }
            linePaint.color = s.color
            canvas.drawPath(path, linePaint)
        }

        val scrubbed = scrubTimestamp ?: return
        for (s in series) {
            val p = nearest(s.points, scrubbed) ?: continue
            if (p.value.isNaN()) continue
            markerPaint.color = s.color
            canvas.drawCircle(xFor(p.timestamp, minTs, maxTs), yFor(p.value), 4f * resources.displayMetrics.density, markerPaint)
        }
    }
}
