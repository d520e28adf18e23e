/*
 * Holds the intent actions, extras and plan IDs used to open app screens from keyboard settings,
 * and normalises incoming extra values. A missing or blank source falls back to the keyboard
 * settings source, and an unknown plan ID falls back to lifetime.
 */
package ai.prileno.keyboard.app

object AndroidKeyboardSettingsIntentPlan {
    const val ACTION_OPEN_SUPPORT_FEEDBACK: String = "ai.prileno.keyboard.action.OPEN_SUPPORT_FEEDBACK"
    const val ACTION_OPEN_TEMPLATE_LAYOUT: String = "ai.prileno.keyboard.action.OPEN_TEMPLATE_LAYOUT"
    const val ACTION_OPEN_MEMBERSHIP: String = "ai.prileno.keyboard.action.OPEN_MEMBERSHIP"
    const val EXTRA_FEEDBACK_SOURCE: String = "ai.prileno.keyboard.extra.FEEDBACK_SOURCE"
    const val EXTRA_MEMBERSHIP_SOURCE: String = "ai.prileno.keyboard.extra.MEMBERSHIP_SOURCE"
    const val EXTRA_MEMBERSHIP_REQUEST_ID: String = "ai.prileno.keyboard.extra.MEMBERSHIP_REQUEST_ID"
    const val EXTRA_MEMBERSHIP_SELECTED_PLAN_ID: String = "ai.prileno.keyboard.extra.MEMBERSHIP_SELECTED_PLAN_ID"
    const val KEYBOARD_SETTINGS_SOURCE: String = "keyboard_settings"
    const val WEEKLY_MEMBERSHIP_PLAN_ID: String = "weekly"
    const val MONTHLY_MEMBERSHIP_PLAN_ID: String = "monthly"
    const val YEARLY_MEMBERSHIP_PLAN_ID: String = "yearly"
    const val LIFETIME_MEMBERSHIP_PLAN_ID: String = "lifetime"

    /**
     * The value is trimmed, so " widget " becomes "widget". Null, empty or whitespace-only input
     * yields keyboard_settings.
     */
    fun normalizedFeedbackSource(source: String?): String =
        source?.trim()?.takeIf { it.isNotEmpty() } ?: KEYBOARD_SETTINGS_SOURCE

    fun normalizedMembershipSource(source: String?): String =
        source?.trim()?.takeIf { it.isNotEmpty() } ?: KEYBOARD_SETTINGS_SOURCE

    /**
     * Matching is exact with no trimming, so " weekly" or "Weekly" resolves to lifetime, and so
     * does null.
     */
    fun normalizedMembershipPlanId(planId: String?): String =
        when (planId) {
            WEEKLY_MEMBERSHIP_PLAN_ID -> WEEKLY_MEMBERSHIP_PLAN_ID
            MONTHLY_MEMBERSHIP_PLAN_ID -> MONTHLY_MEMBERSHIP_PLAN_ID
            YEARLY_MEMBERSHIP_PLAN_ID -> YEARLY_MEMBERSHIP_PLAN_ID
            LIFETIME_MEMBERSHIP_PLAN_ID -> LIFETIME_MEMBERSHIP_PLAN_ID
            else -> LIFETIME_MEMBERSHIP_PLAN_ID
        }

    /**
     * This version trims first, so " weekly " resolves to weekly. Any other value, including null,
     * still resolves to lifetime.
     */
    fun normalizedRomanticMembershipPlanId(planId: String?): String =
        when (planId?.trim()) {
            WEEKLY_MEMBERSHIP_PLAN_ID -> WEEKLY_MEMBERSHIP_PLAN_ID
            MONTHLY_MEMBERSHIP_PLAN_ID -> MONTHLY_MEMBERSHIP_PLAN_ID
            YEARLY_MEMBERSHIP_PLAN_ID -> YEARLY_MEMBERSHIP_PLAN_ID
            LIFETIME_MEMBERSHIP_PLAN_ID -> LIFETIME_MEMBERSHIP_PLAN_ID
            else -> LIFETIME_MEMBERSHIP_PLAN_ID
        }
}
