/*
 * Shows a full-screen quiz that must be passed before the developer-mode unlock flag is saved. It
 * walks through QUESTIONS in list order, keeping three remembered state values: the current
 * question index, the selected option index and whether the wrong-answer tooltip is shown. Picking
 * an option enables the button. A click either reveals that question's wrongTooltip, moves to the
 * next question, or, on the last question, calls UserPrefs.setDevModeUnlocked and then onPass.
 * QuizVizPanel draws each question's visual by dispatching on its QuizViz subtype, and
 * PercentBarViz colours its bar through colorForPercent.
 */
package com.zaltavio.nodeagent.owner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Education gate before enabling Developer View: three questions with
 * a visual, answer options and a wrong-answer tooltip each.
 */

/**
 * Question order is list order. Each correctIndex must be a valid index into that question's
 * options. If the list were empty, the first render would show "Question 1 of 0" and the "done."
 * branch, leaving no way to pass.
 */
private val QUESTIONS: List<QuizQ> = listOf(
    QuizQ(
        QuizViz.PercentBar("CPU", 94),
        "Your phone shows CPU at 94% — bright red bar. What does this mean?",
        listOf(
            "My phone is overheating and being damaged",
            "My phone is doing paid work — this is healthy and intended",
            "Something is wrong; I should reboot",
        ),
        1,
        "Red CPU here means \"fully utilized\" — the same way a Tesla supercharger " +
            "pulls 250 kW. Your phone is engineered to run at 100% CPU; cycles that " +
            "would otherwise idle are now earning. Android sandboxes the work — " +
            "your apps, photos, and accounts are unaffected.",
    ),
    QuizQ(
        QuizViz.PercentBar("RAM", 82),
        "Your RAM usage is 82%. Should you worry?",
        listOf(
            "Yes — my phone might run out of memory",
            "No — \"unused RAM is wasted RAM.\" High utilization is healthy",
            "Yes — I should kill some apps",
        ),
        1,
        "Modern OSes (including Android) treat empty RAM as wasted RAM. They " +
            "aggressively load data into memory and reclaim it instantly when " +
            "anything else needs it. 82% used = your phone is being efficient, not strained.",
    ),
    QuizQ(
        QuizViz.BytesOut("BYTES OUT", "4.2 GB \u2191"),
        "You see \"BYTES OUT: 4.2 GB\" growing on the dashboard. What is that?",
        listOf(
            "Someone is copying my personal data",
            "Encrypted output of a completed task being returned to its owner",
            "Cryptocurrency mining draining my data plan",
        ),
        1,
        "Every task on MCP runs in an isolated WASM sandbox with no access to " +
            "your files, photos, or accounts. \"Bytes out\" = the sealed result of " +
            "work the customer paid for, encrypted with the customer's key. " +
            "Nothing of yours leaves your phone.",
    ),
)

/**
 * The QZ_ colours style the screen's chrome and cards, while the bar and legend use the VIZ_
 * colours declared at the end of the file.
 */
private val QZ_BG = Color(0xFF050507)
private val QZ_CARD = Color(0xFF18181B)
/**
 * This colour also fills a selected answer card and the disabled button, not only hover states.
 */
private val QZ_CARD_HOVER = Color(0xFF24242A)
private val QZ_BORDER = Color(0xFF2A2A2D)
private val QZ_LIME = Color(0xFFB8E000)
private val QZ_RED = Color(0xFFFF6B6B)
private val QZ_TEXT = Color(0xFFE6E6E6)
private val QZ_MUTED = Color(0xFF6A6A70)
private val QZ_AMBER = Color(0xFFCA8A04)

/**
 * onPass is called only after the last question is answered correctly and the unlock flag has been
 * written. onDismiss is wired straight to Cancel and changes nothing.
 */
@Composable
fun DevModeQuiz(onPass: () -> Unit, onDismiss: () -> Unit) {
    // The context is read here during composition because the button's onClick runs outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // This is a zero-based index into QUESTIONS that only ever grows by one, after a correct
    // answer. Because it uses plain remember, it starts again at 0 whenever the quiz leaves
    // composition.
    var qIdx by remember { mutableStateOf(0) }
    // A value of -1 means no option is picked. It gates the button through canAdvance and goes
    // back to -1 each time the quiz advances.
    var selectedIdx by remember { mutableStateOf(-1) }
    // This holds the wrong option that was submitted, or -1. Only its sign is read, so any wrong
    // submission shows the same tooltip until another option is tapped.
    var showWrongFor by remember { mutableStateOf(-1) }

    // getOrNull turns an out-of-range qIdx into null instead of throwing, which routes rendering
    // to the "done." branch.
    val current = QUESTIONS.getOrNull(qIdx)
    // totalQ feeds both the header count and the last-question test used by the click handler and
    // the button label.
    val totalQ = QUESTIONS.size

    Surface(modifier = Modifier.fillMaxSize(), color = QZ_BG) {
        // The column scrolls because the intro, four cards, the tooltip and the buttons can be
        // taller than a small screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
        ) {
            // softWrap is false and maxLines is 1, so on a narrow screen the title is cut off
            // rather than wrapped.
            Text(
                "UNLOCK DEVELOPER VIEW",
                color = QZ_LIME,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 4.sp,
                softWrap = false,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Developer view shows technical metrics — CPU, RAM, network, " +
                    "task internals. Some can look alarming if you don't know " +
                    "what they mean. Three quick questions to make sure you're set.",
                color = QZ_MUTED,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Adding 1 turns the zero-based index into a one-based count; for example, qIdx 2 with
            // three questions reads "Question 3 of 3".
            Text(
                "Question ${qIdx + 1} of $totalQ",
                color = QZ_AMBER,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(20.dp))

            if (current == null) {
                // Only reached if qIdx runs past the last question.
                Text("done.", color = QZ_LIME, fontFamily = FontFamily.Monospace)
                // This exits the Column's content lambda early, so the options, the button and
                // even Cancel are not drawn in this state.
                return@Column
            }

            // Visual viz — bar graphic / plain stat row.
            QuizVizPanel(current.viz)
            Spacer(Modifier.height(16.dp))

            Text(
                current.q,
                color = QZ_TEXT,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 24.sp,
            )
            Spacer(Modifier.height(20.dp))

            // Each option is identified by its list index, not its label, so two options with
            // identical text would still select separately.
            current.options.forEachIndexed { idx, opt ->
                val isSelected = selectedIdx == idx
                // Tapping any option, including the one already selected, clears showWrongFor, so
                // an old tooltip hides until the next submission.
                AnswerOption(
                    label = opt,
                    selected = isSelected,
                    onSelect = {
                        selectedIdx = idx
                        showWrongFor = -1
                    },
                )
                Spacer(Modifier.height(10.dp))
            }

            // The tooltip is the question's single wrongTooltip; its text does not depend on which
            // wrong option was chosen.
            if (showWrongFor >= 0) {
                Spacer(Modifier.height(8.dp))
                WrongTooltip(current.wrongTooltip)
                Spacer(Modifier.height(16.dp))
            }

            Spacer(Modifier.height(16.dp))
            // The button enables as soon as any option is picked; whether the answer is right is
            // decided only inside onClick.
            val canAdvance = selectedIdx >= 0
            Button(
                onClick = {
                    val isCorrect = selectedIdx == current.correctIndex
                    if (!isCorrect) {
                        // A wrong answer shows the explanation instead of advancing.
                        showWrongFor = selectedIdx
                        // Leaving here keeps qIdx and selectedIdx unchanged, so the user can pick
                        // again on the same question.
                        return@Button
                    }
                    if (qIdx + 1 >= totalQ) {
                        // The unlock flag is written before onPass is called, and only on the
                        // final correct answer.
                        UserPrefs.setDevModeUnlocked(ctx, true)
                        onPass()
                    } else {
                        // Resetting selectedIdx to -1 disables the button again, so the next
                        // question needs a fresh choice.
                        qIdx += 1
                        selectedIdx = -1
                        showWrongFor = -1
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canAdvance,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QZ_LIME,
                    contentColor = Color(0xFF0E0E10),
                    disabledContainerColor = QZ_CARD_HOVER,
                    disabledContentColor = QZ_MUTED,
                ),
            ) {
                // This uses the same last-question test as onClick; with three questions, qIdx 2
                // gives 3 >= 3, so the label reads "unlock".
                Text(
                    if (qIdx + 1 >= totalQ) "I UNDERSTAND  \u2192  unlock" else "NEXT  \u2192",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Black,
                    fontSize = 13.sp,
                    letterSpacing = 2.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Cancel leaves qIdx and the stored preferences untouched.
            TextButton(onClick = onDismiss) {
                Text(
                    "Cancel",
                    color = QZ_MUTED,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}

/**
 * This is a stateless card: its look comes entirely from selected, and every tap goes to onSelect.
 */
@Composable
private fun AnswerOption(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val bg = if (selected) QZ_CARD_HOVER else QZ_CARD
    val border = if (selected) QZ_LIME else QZ_BORDER
    // clip comes before background and clickable so the fill and press feedback follow the rounded
    // corners. padding comes after clickable, so the whole card, padding included, takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(if (selected) 2.dp else 1.dp, border, RoundedCornerShape(8.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A filled or hollow circle glyph acts as the radio marker next to the label.
            Text(
                if (selected) "\u25cf" else "\u25cb",
                color = if (selected) QZ_LIME else QZ_MUTED,
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                label,
                color = QZ_TEXT,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Draws a red-bordered card with a fixed heading above the question's explanation text.
 */
@Composable
private fun WrongTooltip(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QZ_CARD)
            .border(1.dp, QZ_RED, RoundedCornerShape(8.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Text(
                "NOT QUITE",
                color = QZ_RED,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Black,
                fontSize = 11.sp,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text,
                color = QZ_TEXT,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Wraps every visual in the same card and picks the drawing by QuizViz subtype; a new subtype
 * needs its own branch here to be drawn.
 */
@Composable
private fun QuizVizPanel(viz: QuizViz) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(QZ_CARD)
            .border(1.dp, QZ_BORDER, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        when (viz) {
            is QuizViz.PercentBar -> PercentBarViz(viz.label, viz.pct)
            is QuizViz.BytesOut -> BytesOutViz(viz.label, viz.text)
        }
    }
}

@Composable
private fun PercentBarViz(label: String, pct: Int) {
    // Clamping keeps the fill width between zero and the full canvas width; a value of 120 would
    // show as 100% and fill the whole bar.
    val clamped = pct.coerceIn(0, 100)
    // The percent text and the bar fill get their colour from the same clamped value, so the two
    // always match.
    val fill = colorForPercent(clamped)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = QZ_MUTED,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "$clamped%",
                color = fill,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Black,
                fontSize = 22.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Three layers are drawn in order: a faint full-width gradient track, the solid fill, then
        // the zone dividers, with each layer painted over the previous one.
        Canvas(modifier = Modifier.fillMaxWidth().height(18.dp)) {
            val w = size.width
            val h = size.height
            // 0–60 healthy (green), 60–85 busy (amber), 85–100 red.
            val b1 = 0.60f
            // The fractions 0.60 and 0.85 repeat the thresholds in colorForPercent and in the
            // legend labels, so all three must change together.
            val b2 = 0.85f
            drawRect(
                brush = Brush.horizontalGradient(
                    colorStops = arrayOf(
                        0.0f to VIZ_GREEN.copy(alpha = 0.22f),
                        b1 to VIZ_AMBER.copy(alpha = 0.28f),
                        b2 to VIZ_RED.copy(alpha = 0.45f),
                        1.0f to VIZ_RED.copy(alpha = 0.65f),
                    ),
                ),
                topLeft = Offset(0f, 0f),
                size = Size(w, h),
            )
            // The fill width is proportional to the value; for example, 94 on a 300 px canvas
            // gives 282 px, drawn in red because 94 is at least 85.
            drawRect(
                color = fill,
                topLeft = Offset(0f, 0f),
                size = Size(w * (clamped / 100f), h),
            )
            // The dividers are drawn after the fill so they stay visible on top of it at 60% and
            // 85% of the width.
            for (b in listOf(b1, b2)) {
                drawLine(
                    color = QZ_BG.copy(alpha = 0.7f),
                    start = Offset(w * b, 0f),
                    end = Offset(w * b, h),
                    strokeWidth = 1f,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The legend repeats the zone boundaries as text and does not depend on the current
            // value.
            LegendSwatch(VIZ_GREEN, "0\u201360% healthy")
            Spacer(Modifier.width(12.dp))
            LegendSwatch(VIZ_AMBER, "60\u201385% busy")
            Spacer(Modifier.width(12.dp))
            LegendSwatch(VIZ_RED, "85\u2013100% fully utilized")
        }
    }
}

/**
 * Shows the preset text exactly as given; no byte count is measured or formatted here.
 */
@Composable
private fun BytesOutViz(label: String, text: String) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = QZ_MUTED,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                letterSpacing = 2.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text,
            color = Color(0xFF60A5FA),
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "encrypted bytes leaving this device",
            color = QZ_MUTED,
            fontFamily = FontFamily.SansSerif,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
    }
}

/**
 * Draws a small rounded colour square followed by its muted label.
 */
@Composable
private fun LegendSwatch(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .width(10.dp)
                .height(10.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = QZ_MUTED,
            fontFamily = FontFamily.SansSerif,
            fontSize = 10.sp,
        )
    }
}

/**
 * These colours are shared by the bar's gradient track, the legend swatches and colorForPercent.
 */
private val VIZ_GREEN = Color(0xFF84CC16)
private val VIZ_AMBER = Color(0xFFCA8A04)
private val VIZ_RED = Color(0xFFEF4444)

/**
 * The lower bounds are inclusive: 85 is red, 84 and 60 are amber, and 59 is green. Any Int gets a
 * colour, including values below 0.
 */
private fun colorForPercent(pct: Int): Color = when {
    pct >= 85 -> VIZ_RED
    pct >= 60 -> VIZ_AMBER
    else -> VIZ_GREEN
}
