/*
 * Maps onboarding inputs to the current phase, then turns each phase into its title, bottom action
 * and skip action. It also supplies a status line and a presentation check. Callers compute the
 * phase first with phase, then pass it to the per-phase lookups. bottomActionFor also reads the
 * help-reply experience state.
 */
package ai.prileno.keyboard.app

const val ANDROID_ONBOARDING_HELP_REPLY_PRIVATE_IME_OPTION = "ai.prileno.keyboard.ONBOARDING_HELP_REPLY"

object AndroidOnboardingPlan {
    /**
     * Keyboard status outranks the other inputs, so a selected keyboard goes straight to
     * FirstReplyExperience even if the template picker was never completed.
     */
    fun phase(
        templatePickerCompleted: Boolean,
        hasOpenedSettings: Boolean,
        keyboardStatus: AndroidKeyboardSetupStatus
    ): AndroidOnboardingPhase {
        return when {
            keyboardStatus.isSelected -> AndroidOnboardingPhase.FirstReplyExperience
            // For example, if the picker is not completed but the keyboard is already enabled, the
            // result is KeyboardProbe and the picker is skipped.
            hasOpenedSettings || keyboardStatus.isEnabled -> AndroidOnboardingPhase.KeyboardProbe
            // Reached only when settings were never opened and the keyboard is neither enabled nor
            // selected.
            !templatePickerCompleted -> AndroidOnboardingPhase.TemplatePicker
            else -> AndroidOnboardingPhase.KeyboardSettings
        }
    }

    /**
     * The when is exhaustive over the enum, so adding a phase fails compilation until that phase
     * gets a title.
     */
    fun titleFor(phase: AndroidOnboardingPhase): String {
        return when (phase) {
            AndroidOnboardingPhase.TemplatePicker -> "挑几个嘴替风格"
            AndroidOnboardingPhase.KeyboardSettings -> "第一步 启用嘴替输入法"
            AndroidOnboardingPhase.KeyboardProbe -> "第二步 切换到嘴替输入法"
            AndroidOnboardingPhase.FirstReplyExperience -> "第三步 体验第一次帮你回"
        }
    }

    fun bottomActionFor(
        phase: AndroidOnboardingPhase,
        experienceState: AndroidOnboardingHelpReplyExperienceState = AndroidOnboardingHelpReplyExperienceState()
    ): AndroidOnboardingBottomActionSpec? {
        return when (phase) {
            AndroidOnboardingPhase.TemplatePicker -> AndroidOnboardingBottomActionSpec(
                label = "生成我的嘴替键盘",
                style = AndroidOnboardingBottomActionStyle.Primary
            )
            AndroidOnboardingPhase.KeyboardSettings -> AndroidOnboardingBottomActionSpec(
                label = "开启嘴替键盘",
                style = AndroidOnboardingBottomActionStyle.Primary
            )
            AndroidOnboardingPhase.KeyboardProbe -> AndroidOnboardingBottomActionSpec(
                label = "检查键盘开启状态",
                style = AndroidOnboardingBottomActionStyle.Plain
            )
            AndroidOnboardingPhase.FirstReplyExperience -> {
                // Once copy, paste and completion are all recorded, no bottom button is shown.
                // Until then this phase reuses the probe phase's check action.
                if (experienceState.isComplete) {
                    null
                } else {
                    AndroidOnboardingBottomActionSpec(
                        label = "检查键盘开启状态",
                        style = AndroidOnboardingBottomActionStyle.Plain
                    )
                }
            }
        }
    }

    /**
     * Every phase gets the same skip label; only the template picker's accessibility description
     * differs.
     */
    fun skipActionFor(phase: AndroidOnboardingPhase): AndroidOnboardingSkipActionSpec? {
        return when (phase) {
            AndroidOnboardingPhase.TemplatePicker -> AndroidOnboardingSkipActionSpec(
                label = "跳过",
                contentDescription = "跳过选模板"
            )
            AndroidOnboardingPhase.KeyboardSettings,
            AndroidOnboardingPhase.KeyboardProbe,
            AndroidOnboardingPhase.FirstReplyExperience -> AndroidOnboardingSkipActionSpec(
                label = "跳过",
                contentDescription = "跳过引导"
            )
        }
    }

    /**
     * Uses the same priority order as phase but ignores the template flag: selected first, then
     * enabled, then settings opened.
     */
    fun statusMessage(
        hasOpenedSettings: Boolean,
        keyboardStatus: AndroidKeyboardSetupStatus
    ): String {
        return when {
            keyboardStatus.isSelected -> "已切换到嘴替键盘，继续完成体验"
            keyboardStatus.isEnabled -> "点输入框后切到嘴替输入法"
            hasOpenedSettings -> "启用嘴替键盘后回到这里"
            else -> "开启键盘后回到这里"
        }
    }

    /**
     * Only logged-in users who have not finished onboarding are shown it.
     */
    fun shouldPresent(
        isLoggedIn: Boolean,
        isCompleted: Boolean
    ): Boolean {
        return isLoggedIn && !isCompleted
    }

}
