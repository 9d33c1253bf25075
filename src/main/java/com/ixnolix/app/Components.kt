/*
 * Jetpack Compose building blocks for a dark dashboard that shows simulated engine revolutions.
 * They cover card containers, small labels, status pills and headings, line-drawn icons chosen by
 * a string name, a rev gauge, metric cards, a trend chart and an info banner. They share the color
 * values Surface, Line, Red, Muted and White. Several pieces build on each other: MetricCard fills
 * a PanelCard, InfoBanner draws an AppGlyph, and RpmGauge reuses Kicker. No composable here holds
 * state, so callers keep the rpm value and the sample history and recompose with new arguments.
 */
package com.ixnolix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Modifier order matters here. Background and border share the same 24dp shape so their corners
 * line up, and padding is applied last so the content sits 20dp inside the border rather than the
 * border being inset.
 */
@Composable
fun PanelCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.background(Surface, RoundedCornerShape(24.dp)).border(1.dp, Line.copy(alpha = .65f), RoundedCornerShape(24.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content
    )
}

@Composable
fun Kicker(text: String, color: Color = Muted) {
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
}

/**
 * With SpaceBetween, items spread to both edges while they fit on one line. When they don't fit,
 * FlowRow wraps them onto further rows spaced 8dp apart, each row centered vertically.
 */
@Composable
fun FlexibleHeading(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun StatusPill(text: String, color: Color = Red, dot: Boolean = false) {
    // RoundedCornerShape(50) means 50 percent corners, so the row becomes a capsule whatever its
    // size. The fill is the pill's own color at 9% alpha behind full-strength text.
    Row(
        Modifier.background(color.copy(alpha = .09f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A square with 50 percent corners is a circle, so this draws a 5dp dot in the text color.
        if (dot) Box(Modifier.size(5.dp).background(color, RoundedCornerShape(50)))
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = .5.sp)
    }
}

@Composable
fun SectionHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            title,
            color = White,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-.8).sp
        )
        Text(subtitle, color = Muted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/**
 * Every coordinate is a fraction of the canvas width or height, so the icon scales with the size
 * given in modifier. Any name not matched below falls through to the else branch, which draws a
 * five-segment zigzag line.
 */
@Composable
fun AppGlyph(name: String, tint: Color = White, modifier: Modifier = Modifier.size(22.dp)) {
    val color = tint
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke width is fixed in dp rather than scaled. An icon drawn at 18dp therefore looks
        // relatively heavier than one drawn at 22dp.
        val sw = 1.8.dp.toPx()
        when (name) {
            "diagnostic" -> {
                drawRoundRect(color, topLeft = Offset(w * .18f, h * .12f), size = Size(w * .64f, h * .76f), cornerRadius = CornerRadius(w * .10f), style = Stroke(sw))
                glyphLine(color, w, h, sw, .33f, .33f, .66f, .33f)
                glyphLine(color, w, h, sw, .33f, .50f, .66f, .50f)
                glyphLine(color, w, h, sw, .33f, .67f, .51f, .67f)
            }
            "camera" -> {
                drawRoundRect(color, topLeft = Offset(w * .12f, h * .28f), size = Size(w * .76f, h * .58f), cornerRadius = CornerRadius(w * .08f), style = Stroke(sw))
                drawCircle(color, radius = w * .18f, center = Offset(w * .50f, h * .57f), style = Stroke(sw))
                drawRoundRect(color, topLeft = Offset(w * .34f, h * .16f), size = Size(w * .32f, h * .16f), cornerRadius = CornerRadius(w * .04f), style = Stroke(sw))
            }
            "info" -> {
                // With no center given, the circle is centered on the canvas. A radius of 0.40 of
                // the width keeps the stroke inside a square canvas.
                drawCircle(color, radius = w * .40f, style = Stroke(sw))
                glyphLine(color, w, h, sw, .50f, .47f, .50f, .71f)
                drawCircle(color, radius = w * .045f, center = Offset(w * .50f, h * .28f))
            }
            "lock" -> {
                drawRoundRect(color, topLeft = Offset(w * .22f, h * .42f), size = Size(w * .56f, h * .42f), cornerRadius = CornerRadius(w * .07f), style = Stroke(sw))
                // Compose measures angles clockwise from three o'clock. Starting at 180 and
                // sweeping 180 draws the upper half of the oval, whose ends at 0.40 of the height
                // sit just above the body top at 0.42.
                drawArc(color, 180f, 180f, false, topLeft = Offset(w * .33f, h * .10f), size = Size(w * .34f, h * .60f), style = Stroke(sw))
                glyphLine(color, w, h, sw, .50f, .57f, .50f, .68f)
            }
            "test" -> {
                // A closed six-point outline. Round caps soften the ends of the stroke, and
                // close() joins the last point back to the first.
                val path = Path().apply { moveTo(w * .55f, h * .08f); lineTo(w * .20f, h * .56f); lineTo(w * .47f, h * .56f); lineTo(w * .42f, h * .93f); lineTo(w * .82f, h * .40f); lineTo(w * .55f, h * .40f); close() }
                drawPath(path, color, style = Stroke(sw, cap = StrokeCap.Round))
            }
            "arrow" -> { glyphLine(color, w, h, sw, .20f, .50f, .80f, .50f); glyphLine(color, w, h, sw, .58f, .28f, .80f, .50f); glyphLine(color, w, h, sw, .58f, .72f, .80f, .50f) }
            "check" -> { glyphLine(color, w, h, sw, .18f, .50f, .40f, .71f); glyphLine(color, w, h, sw, .40f, .71f, .82f, .24f) }
            "close" -> { glyphLine(color, w, h, sw, .25f, .25f, .75f, .75f); glyphLine(color, w, h, sw, .75f, .25f, .25f, .75f) }
            "panel" -> { drawArc(color, 145f, 250f, false, topLeft = Offset(w * .12f, h * .12f), size = Size(w * .76f, h * .76f), style = Stroke(sw, cap = StrokeCap.Round)); glyphLine(color, w, h, sw, .50f, .53f, .72f, .28f); drawCircle(color, .055f * w, Offset(w * .50f, h * .53f)) }
            "history" -> { drawArc(color, 210f, 290f, false, topLeft = Offset(w * .12f, h * .12f), size = Size(w * .76f, h * .76f), style = Stroke(sw, cap = StrokeCap.Round)); glyphLine(color, w, h, sw, .10f, .14f, .10f, .37f); glyphLine(color, w, h, sw, .10f, .37f, .32f, .37f); glyphLine(color, w, h, sw, .50f, .27f, .50f, .52f); glyphLine(color, w, h, sw, .50f, .52f, .66f, .60f) }
            "settings" -> { drawCircle(color, radius = w * .29f, style = Stroke(sw)); drawCircle(color, radius = w * .105f, style = Stroke(sw)); repeat(8) { i -> val a = i * PI / 4; drawLine(color, Offset(w * .50f + cos(a).toFloat() * w * .31f, h * .50f + sin(a).toFloat() * h * .31f), Offset(w * .50f + cos(a).toFloat() * w * .42f, h * .50f + sin(a).toFloat() * h * .42f), sw, cap = StrokeCap.Round) } }
            "bluetooth" -> { glyphLine(color, w, h, sw, .50f, .12f, .50f, .88f); glyphLine(color, w, h, sw, .50f, .12f, .75f, .35f); glyphLine(color, w, h, sw, .75f, .35f, .25f, .65f); glyphLine(color, w, h, sw, .25f, .35f, .75f, .65f); glyphLine(color, w, h, sw, .75f, .65f, .50f, .88f) }
            else -> { glyphLine(color, w, h, sw, .12f, .50f, .28f, .50f); glyphLine(color, w, h, sw, .28f, .50f, .40f, .25f); glyphLine(color, w, h, sw, .40f, .25f, .58f, .76f); glyphLine(color, w, h, sw, .58f, .76f, .70f, .50f); glyphLine(color, w, h, sw, .70f, .50f, .88f, .50f) }
        }
    }
}

/**
 * Turns fractional endpoints into pixels. For example, with w = 66px, x1 = .33 maps to 21.78px.
 * Every line drawn this way gets round caps.
 */
private fun DrawScope.glyphLine(color: Color, w: Float, h: Float, strokeWidth: Float, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(w * x1, h * y1), Offset(w * x2, h * y2), strokeWidth, cap = StrokeCap.Round)
}

@Composable
fun RpmGauge(rpm: Int?, testRunning: Boolean) {
    // A null rpm counts as 0, and 7000 is full scale. Clamping keeps the value between 0 and 1, so
    // 3500 gives 0.5 and 9000 gives 1.0.
    val progress = ((rpm ?: 0).toFloat() / 7000f).coerceIn(0f, 1f)
    // The semantics give screen readers a Spanish description that reports either the current rpm
    // or that the simulator is disconnected.
    Box(
        Modifier
            .fillMaxWidth()
            .height(246.dp)
            .semantics { contentDescription = if (rpm == null) "Revoluciones sin datos. Simulador desconectado." else "$rpm revoluciones por minuto simuladas" },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius is the smaller of 43% of the height and a width limit. The width limit is
            // half the width minus 5dp, divided by 1.12, so the glow circle of radius*1.12 still
            // fits sideways. At 246dp tall and 300dp wide: min(105.8, 129.5) = 105.8dp.
            val radius = minOf(size.height * .43f, (size.width / 2f - 5.dp.toPx()) / 1.12f)
            val center = Offset(size.width / 2f, size.height * .52f)
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            drawCircle(Brush.radialGradient(listOf(Red.copy(alpha = .07f), Color.Transparent), center, radius * 1.12f), radius = radius * 1.12f, center = center)
            // The track starts at 145 degrees and sweeps 250, ending at 395 (35 degrees). This
            // leaves a 110-degree gap centered at the bottom.
            drawArc(Line, 145f, 250f, false, topLeft, arcSize, style = Stroke(9.dp.toPx(), cap = StrokeCap.Round))
            // The faint red zone covers the last 50 of the 250 degrees, which is 20% of the scale,
            // or 5600 to 7000 rpm.
            drawArc(Red.copy(alpha = .25f), 345f, 50f, false, topLeft, arcSize, style = Stroke(9.dp.toPx(), cap = StrokeCap.Round))
            // The value arc grows from the same start. For example, 3500 rpm sweeps 125 degrees.
            // Nothing is drawn while rpm is null.
            if (rpm != null) drawArc(Red, 145f, progress * 250f, false, topLeft, arcSize, style = Stroke(9.dp.toPx(), cap = StrokeCap.Round))
            // Dividing by 35 puts tick 0 at 145 degrees and tick 35 exactly at 395. Each step is
            // 200 rpm, so every fifth tick (0, 5, ... 35) marks a whole thousand.
            repeat(36) { i ->
                val angle = Math.toRadians((145f + i * 250f / 35f).toDouble())
                val major = i % 5 == 0
                // All ticks end 12dp inside the arc. Major ticks reach 22dp inward and minor ones
                // 17dp.
                val outerRadius = radius - if (major) 22.dp.toPx() else 17.dp.toPx()
                val innerRadius = radius - 12.dp.toPx()
                // Ticks from index 28 on (28 × 200 = 5600 rpm) are tinted red, which matches the
                // red zone arc.
                val color = if (i >= 28) Red.copy(alpha = .60f) else Muted.copy(alpha = .50f)
                drawLine(
                    color,
                    Offset(center.x + cos(angle).toFloat() * outerRadius, center.y + sin(angle).toFloat() * outerRadius),
                    Offset(center.x + cos(angle).toFloat() * innerRadius, center.y + sin(angle).toFloat() * innerRadius),
                    strokeWidth = if (major) 1.5.dp.toPx() else 1.dp.toPx()
                )
            }
            if (rpm != null) {
                // The knob sits on the arc radius at the end angle of the value arc, with a faint
                // 13dp halo under a 4dp white dot.
                val angle = Math.toRadians((145f + progress * 250f).toDouble())
                val point = Offset(center.x + cos(angle).toFloat() * radius, center.y + sin(angle).toFloat() * radius)
                drawCircle(Red.copy(alpha = .15f), 13.dp.toPx(), point)
                drawCircle(White, 4.dp.toPx(), point)
            }
        }
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // An em dash stands in for the number when there is no rpm.
            Text(rpm?.toString() ?: "—", color = White, fontSize = 58.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = (-4).sp)
            Kicker("REV / MIN")
            Spacer(Modifier.height(9.dp))
            // The null check comes first, so "waiting for connection" wins over the test and idle
            // messages.
            Text(if (rpm == null) "Esperando conexión" else if (testRunning) "Prueba simulada activa" else "Ralentí · simulación", color = if (testRunning) Red else Muted, fontSize = 12.sp)
        }
        // The end labels 0 and 7 read as thousands, matching the "× 1.000 RPM" caption and the
        // 7000 full scale.
        Row(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 38.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("0", color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Text("× 1.000 RPM", color = Muted, fontSize = 10.sp, letterSpacing = 1.sp)
            Text("7", color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}


@Composable
fun MetricCard(label: String, value: String, unit: String, caption: String, modifier: Modifier = Modifier, color: Color = White) {
    PanelCard(modifier) {
        Kicker(label)
        // Bottom alignment lines up the bottoms of the two text boxes. The 5dp bottom padding on
        // the unit lifts it toward the larger value's baseline.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(value, color = color, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, letterSpacing = (-1).sp)
            Text(unit, modifier = Modifier.padding(bottom = 5.dp), color = Muted, fontSize = 12.sp)
        }
        Text(caption, color = Muted, fontSize = 11.sp)
    }
}

@Composable
fun TrendChart(samples: List<Float>) {

    // The description counts the samples passed in, so it reflects the current list length.
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(90.dp)
            .semantics { contentDescription = "Tendencia de las últimas ${samples.size} muestras de RPM simuladas" }
    ) {
        // Four horizontal grid lines sit at 0, 1/3, 2/3 and the full height. They are drawn even
        // when there are no samples.
        repeat(4) { i -> val y = size.height * i / 3f; drawLine(Line.copy(alpha = .7f), Offset(0f, y), Offset(size.width, y), 1.dp.toPx()) }
        // With fewer than two points there is no line to draw. This also keeps the x step below
        // from dividing by zero.
        if (samples.size >= 2) {
            // The range is padded by 100 on each side, and the minimum is floored at 0. For
            // non-negative samples the span is then at least 100, so flat data never divides by
            // zero. For example, samples 800..1200 give 700..1300, and 1000 plots at half height.
            val minV = (samples.minOrNull()!! - 100f).coerceAtLeast(0f)
            val maxV = samples.maxOrNull()!! + 100f
            val points = samples.mapIndexed { index, sample ->
                val x = size.width * index / (samples.size - 1)
                val y = size.height - ((sample - minV) / (maxV - minV) * size.height)
                Offset(x, y)
            }
            val line = Path().apply { moveTo(points.first().x, points.first().y); points.drop(1).forEach { lineTo(it.x, it.y) } }
            // The fill copies the line and closes it along the bottom edge, so the gradient shades
            // only the area under the curve.
            val fill = Path().apply { addPath(line); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
            drawPath(fill, Brush.verticalGradient(listOf(Red.copy(alpha = .22f), Red.copy(alpha = 0f))))
            drawPath(line, Red, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
            // A white dot marks the newest sample, which is the last in the list.
            drawCircle(White, 3.dp.toPx(), points.last())
        }
    }
}

@Composable
fun InfoBanner(title: String, subtitle: String, accent: Color = Muted, iconName: String = "info") {
    // The accent tints the background at 5.5% alpha and the border at 17%. Top alignment keeps the
    // icon beside the title when the subtitle wraps over several lines.
    Row(
        Modifier.fillMaxWidth().background(accent.copy(alpha = .055f), RoundedCornerShape(16.dp)).border(1.dp, accent.copy(alpha = .17f), RoundedCornerShape(16.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        AppGlyph(name = iconName, tint = accent, modifier = Modifier.size(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, color = White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}
