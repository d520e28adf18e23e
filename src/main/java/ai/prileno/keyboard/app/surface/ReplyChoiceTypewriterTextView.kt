/*
 * Shows reply-choice text that appears one grapheme cluster at a time. Grapheme end offsets are
 * computed once from fullText, and each attach restarts the reveal from empty. A candidate-based
 * stagger delays the first grapheme, and each later grapheme is scheduled relative to when the
 * first appeared.
 */
package ai.prileno.keyboard.app.surface

import android.content.Context
import android.os.SystemClock
import android.widget.TextView
import kotlin.math.max

/**
 * Text label that reveals [fullText] one grapheme cluster at a time on a fixed cadence
 * measured from when the first grapheme was shown.
 */
class ReplyChoiceTypewriterTextView(
    context: Context,
    private val fullText: String,
    candidateIndex: Int,
) : TextView(context) {
    private val graphemeEndOffsets = ReplyChoiceTypewriterPlan.graphemeEndOffsets(fullText)
    private val initialDelayMillis = ReplyChoiceTypewriterPlan.initialDelayMillis(candidateIndex)
    private var visibleGraphemeCount = 0
    private var firstGraphemeAtUptimeMillis = 0L
    private val revealRunnable = Runnable { revealNextGrapheme() }

    init {
        text = ""
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Every attach restarts the reveal from an empty label.
        restart()
    }

    override fun onDetachedFromWindow() {
        // Pending reveals are removed, so nothing runs after detach.
        removeCallbacks(revealRunnable)
        super.onDetachedFromWindow()
    }

    private fun restart() {
        removeCallbacks(revealRunnable)
        visibleGraphemeCount = 0
        firstGraphemeAtUptimeMillis = 0L
        text = ""
        if (graphemeEndOffsets.isEmpty()) return
        // Candidate 0 shows its first grapheme at once; candidate 2 waits 2 × 120 = 240 ms.
        if (initialDelayMillis == 0L) {
            revealNextGrapheme()
        } else {
            postDelayed(revealRunnable, initialDelayMillis)
        }
    }

    private fun revealNextGrapheme() {
        if (!isAttachedToWindow || visibleGraphemeCount >= graphemeEndOffsets.size) return
        if (visibleGraphemeCount == 0) {
            // Timing is anchored to the first grapheme, so late callbacks do not push back later
            // graphemes.
            firstGraphemeAtUptimeMillis = SystemClock.uptimeMillis()
        }
        visibleGraphemeCount += 1
        text = fullText.substring(0, graphemeEndOffsets[visibleGraphemeCount - 1])
        if (visibleGraphemeCount < graphemeEndOffsets.size) {
            // At 15 per second, grapheme 3 is due (2 × 1000 + 14) / 15 = 134 ms after the first.
            val targetAt = firstGraphemeAtUptimeMillis +
                ReplyChoiceTypewriterPlan.revealOffsetMillis(visibleGraphemeCount + 1)
            // A callback that is already late runs with zero delay.
            postDelayed(revealRunnable, max(0L, targetAt - SystemClock.uptimeMillis()))
        }
    }
}
