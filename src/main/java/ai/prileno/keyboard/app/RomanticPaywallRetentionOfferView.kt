/*
 * Builds the retention offer as a full-size FrameLayout with a card centred at a fixed 280 dp
 * width. Everything is set once in init from the constructor arguments, and there are no setters,
 * so a change in purchase state means building a new view.
 */
package ai.prileno.keyboard.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The lifetime retention offer laid over the romantic paywall: a dimmed backdrop that takes every
 * touch, and a card with the lifetime price, a continue button (enabled only while a purchase can
 * start) and a dismiss button.
 */
@SuppressLint("ViewConstructor")
internal class RomanticPaywallRetentionOfferView(
    context: Context,
    amountText: String,
    purchaseAvailable: Boolean,
    isPurchasing: Boolean,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
) : FrameLayout(context) {
    init {
        // The translucent backdrop is clickable and focusable, so touches on it are consumed
        // instead of reaching the plans beneath.
        setBackgroundColor(0x99000000.toInt())
        isClickable = true
        isFocusable = true
        // Continue works only while a purchase is available and none is running; during a purchase
        // the button also shows the paying label.
        val canContinue = purchaseAvailable && !isPurchasing
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = context.paywallDp(16.7f).toFloat()
            }
            setPadding(dp(24f), dp(24f), dp(24f), dp(16f))
            addView(context.paywallText("永久会员", 20f, 0xFF940D43.toInt(), 900))
            addView(
                context.paywallText("¥$amountText", 34f, 0xFF940D43.toInt(), 900),
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(12f) },
            )
            addView(
                context.paywallText(if (isPurchasing) "正在支付…" else "继续", 18.3f, 0xFFFFFFFF.toInt(), 700).apply {
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(0xFFFC5E9B.toInt())
                        cornerRadius = context.paywallDp(11.7f).toFloat()
                    }
                    // A disabled button is dimmed to half alpha, and isEnabled false keeps touches
                    // from firing its click listener.
                    alpha = if (canContinue) 1f else 0.5f
                    isEnabled = canContinue
                    contentDescription = "支付宝支付"
                    setOnClickListener { onContinue() }
                },
                LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(20f) },
            )
            addView(
                context.paywallText("关闭", 15f, 0xFF8D8D8D.toInt(), 500).apply {
                    gravity = Gravity.CENTER
                    setOnClickListener { onDismiss() }
                },
                LinearLayout.LayoutParams(-1, dp(40f)).apply { topMargin = dp(8f) },
            )
        }
        // These are FrameLayout's LayoutParams, so the card gets the 280 dp width and centre
        // gravity inside the backdrop.
        addView(card, LayoutParams(dp(280f), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun dp(value: Float): Int = context.paywallDp(value)
}
