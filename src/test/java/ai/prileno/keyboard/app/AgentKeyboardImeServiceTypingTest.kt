/*
 * Robolectric tests that type through the keyboard and read the result back from the editor. They
 * cover pinyin composition and candidate commit, punctuation during composition, the comma popup,
 * English shift, T9 syllables, symbols, backspace over a grapheme and password fields. Composition
 * checks use BaseInputConnection.getComposingSpanStart, which returns -1 once no composing span is
 * left.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.rime.ShadowFileOs
import android.graphics.Rect
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Typing into an editor from the keyboard. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileOs::class])
class AgentKeyboardImeServiceTypingTest : ImeServiceHost() {
    @Test
    fun pinyinThenTheFirstCandidateCommitsIt() {
        startEditor()
        awaitEngine()
        "nihao".forEach { tap(it.toString()) }
        // While composing, the raw pinyin sits in the editor and the first candidate is found by
        // its description.
        settle { editor.text.toString() == "nihao" && view("首选候选：你好") != null }

        view("首选候选：你好")!!.performClick()

        settle { editor.text.toString() == "你好" }
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.text))
    }

    @Test
    fun aCommaWhileComposingFollowsTheComposition() {
        startEditor()
        awaitEngine()
        tap("n")
        tap("i")
        settle { editor.text.toString() == "ni" && view("首选候选：你") != null }

        tap("，")

        // The comma ends composition with the typed letters kept, not the candidate.
        settle { editor.text.toString() == "ni，" }
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.text))
    }

    @Test
    fun holdingTheCommaKeyShowsItsWholePopup() {
        startEditor()
        // Walks up from the comma's label to the first ancestor with a click listener, which is
        // the key itself.
        val key = generateSequence(view("，")) { it.parent as? View }.first { it.hasOnClickListeners() }

        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Only DOWN is sent; the main looper is then advanced 400 ms, past the hold time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        settle()

        val popup = view("标点选择")!!
        val shown = Rect()
        popup.getGlobalVisibleRect(shown)
        // The popup must be fully on screen: its visible rect is as tall as the view.
        assertEquals(popup.height, shown.height())
    }

    @Test
    fun englishWithShiftTypesACapitalThenLowercase() {
        startEditor()
        tap("当前中文，切换英文")
        tap("Shift，当前关闭")
        tap("H")
        tap("i")

        settle { editor.text.toString() == "Hi" }
    }

    @Test
    fun t9DigitsShowTheirSyllablesOnTheRail() {
        AppPrefs.prefs(service).edit().putString(AppPrefs.KEY_PINYIN_KEYBOARD_LAYOUT, PinyinKeyboardLayout.T9_PREFERENCE_ID).commit()
        startEditor()
        // The T9 layout is selected before the editor starts, so the engine is awaited on a T9
        // key.
        awaitEngine(key = "MNO")
        tap("MNO")
        tap("GHI")

        // MNO then GHI give the syllable ni on the rail.
        settle { texts().contains("ni") }
    }

    @Test
    fun aSymbolKeyCommitsItsSymbol() {
        startEditor()
        tap("123")
        tap("@")

        settle { editor.text.toString() == "@" }
    }

    @Test
    fun backspaceDeletesOneGrapheme() {
        startEditor()
        // The thumbs-up with a skin-tone modifier is two code points but one grapheme, so one
        // delete removes both.
        editor.setText("a👍🏽")
        editor.setSelection(editor.text.length)

        tap("删除")

        settle { editor.text.toString() == "a" }
    }

    @Test
    fun aPasswordFieldTakesLettersLiterally() {
        startEditor()
        awaitEngine()
        // Restarting the editor as a password field after the engine is ready; letters then go in
        // literally, with no composing span.
        startEditor(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        tap("n")
        tap("i")

        settle { editor.text.toString() == "ni" }
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.text))
    }
}
