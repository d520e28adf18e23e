/*
 * Turns Android editor metadata (the inputType and imeOptions bits) into a fixed per-field typing
 * policy. The policy decides whether native conversion, marked host composition, emoji
 * suggestions, surrounding-text context and persistent learning may run. resolveAndroid reads the
 * class, variation and flag bits and hands them to one of three factories: ordinaryText,
 * restricted, or failClosed, which is restricted with a fail-closed resolution. The private
 * constructor's init block rejects any mix of fields that breaks the cross-field rules. The
 * derived booleans turn the enums into yes/no answers for callers.
 */
package ai.prileno.keyboard.app.typing

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * With the constructor private, this annotation keeps the generated copy() private too, so only
 * the companion factories can build instances.
 */
@ConsistentCopyVisibility
data class EditorFieldPolicy private constructor(
    val secureEntry: Boolean,
    val noSuggestions: Boolean,
    val noPersonalizedLearning: Boolean,
    val asciiRequired: Boolean,
    val noEnterAction: Boolean,
    val compositionPolicy: CompositionPolicy,
    val hostCompositionPolicy: HostCompositionPolicy,
    val emojiSuggestionPolicy: EmojiSuggestionPolicy,
    val contextPolicy: ContextPolicy,
    val learningPolicy: LearningPolicy,
    val resolvedEditorActionId: Int?,
    val resolution: EditorFieldPolicyResolution,
) {
    /**
     * True for StaticNonPersonalizedOnly as well, since only LiteralOnly is excluded.
     */
    val permitsNativeConversion: Boolean
        get() = compositionPolicy != CompositionPolicy.LiteralOnly
    val surroundingTextAllowed: Boolean
        get() = contextPolicy == ContextPolicy.Allowed
    val persistentLearningEnabled: Boolean
        get() = learningPolicy == LearningPolicy.PersistentAllowed

    init {
        // Android IME_ACTION_* ids are positive; anything else is rejected.
        require(resolvedEditorActionId == null || resolvedEditorActionId > 0) {
            "A resolved Android editor action must be null or positive."
        }

        // resolveAndroid meets this rule by dropping the action id whenever the no-enter flag is
        // set.
        require(!noEnterAction || resolvedEditorActionId == null) {
            "IME_FLAG_NO_ENTER_ACTION must mask every inline editor action."
        }

        // The fail-closed resolution counts as restricted on its own, so a field with every flag
        // false but unproven metadata must still be locked down.
        val restricted =
            secureEntry ||
                noSuggestions ||
                noPersonalizedLearning ||
                asciiRequired ||
                resolution == EditorFieldPolicyResolution.FailClosedStaticNonPersonalized

        if (restricted) {
            // Either LiteralOnly or StaticNonPersonalizedOnly passes here.
            require(compositionPolicy != CompositionPolicy.NativeConversion)
            require(hostCompositionPolicy == HostCompositionPolicy.ImeLocal)
            require(contextPolicy == ContextPolicy.Disabled)
            require(learningPolicy == LearningPolicy.Disabled)
        }

        // Literal-only fields also lose emoji suggestions, even when no restriction flag is set.
        if (compositionPolicy == CompositionPolicy.LiteralOnly) {
            require(learningPolicy == LearningPolicy.Disabled)
            require(emojiSuggestionPolicy == EmojiSuggestionPolicy.Disabled)
        }

        if (hostCompositionPolicy == HostCompositionPolicy.NativeMarked) {
            require(compositionPolicy == CompositionPolicy.NativeConversion)
            require(contextPolicy == ContextPolicy.Allowed)
        }

        // Unlike the restricted check above, noPersonalizedLearning is not part of this condition,
        // so it alone does not force emoji off here.
        if (secureEntry ||
            noSuggestions ||
            asciiRequired ||
            resolution == EditorFieldPolicyResolution.FailClosedStaticNonPersonalized
        ) {
            require(emojiSuggestionPolicy == EmojiSuggestionPolicy.Disabled)
        }

        if (compositionPolicy == CompositionPolicy.StaticNonPersonalizedOnly) {
            require(learningPolicy == LearningPolicy.Disabled)
        }

        // Persistent learning needs full native conversion; together with the rule above,
        // static-only or literal-only composition never learns.
        if (learningPolicy == LearningPolicy.PersistentAllowed) {
            require(compositionPolicy == CompositionPolicy.NativeConversion)
        }
    }

    enum class CompositionPolicy {
        NativeConversion,
        StaticNonPersonalizedOnly,
        LiteralOnly,
    }

    enum class HostCompositionPolicy {
        NativeMarked,
        ImeLocal,
    }

    enum class EmojiSuggestionPolicy {
        Disabled,
        StaticLocal,
    }

    enum class ContextPolicy {
        Allowed,
        Disabled,
    }

    enum class LearningPolicy {
        PersistentAllowed,
        Disabled,
    }

    enum class EditorFieldPolicyResolution {
        Proven,
        FailClosedStaticNonPersonalized,
    }

    companion object {
        /**
         * Action ids outside this set, such as IME_ACTION_NONE or IME_ACTION_UNSPECIFIED, resolve
         * to null.
         */
        private val SUPPORTED_EDITOR_ACTIONS = setOf(
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_NEXT,
            EditorInfo.IME_ACTION_DONE,
            EditorInfo.IME_ACTION_PREVIOUS,
        )

        /**
         * A null argument is read as zero bits but also marks the metadata as unproven, which
         * sends the result down the fail-closed branch.
         */
        internal fun resolveAndroid(inputType: Int?, imeOptions: Int?): EditorFieldPolicy {
            val input = inputType ?: 0
            val options = imeOptions ?: 0
            val inputClass = input and InputType.TYPE_MASK_CLASS
            val variation = input and InputType.TYPE_MASK_VARIATION
            // Only text and number classes have password variations; other classes are never
            // secure.
            val secure = when (inputClass) {
                InputType.TYPE_CLASS_TEXT -> variation in setOf(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                )
                InputType.TYPE_CLASS_NUMBER ->
                    variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD

                else -> false
            }
            // The no-suggestions flag is honoured only for the text class.
            val noSuggestions = inputClass == InputType.TYPE_CLASS_TEXT &&
                (input and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0
            // True when the host sets the no-personalized-learning flag, meaning learning is
            // forbidden.
            val personalizedLearning = (options and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
            val ascii = (options and EditorInfo.IME_FLAG_FORCE_ASCII) != 0
            val noEnterAction = (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
            // A masked Enter action drops the action id; unknown Android action constants resolve to null.
            val actionId = options
                .takeIf { imeOptions != null && !noEnterAction }
                ?.and(EditorInfo.IME_MASK_ACTION)
                ?.takeIf { it in SUPPORTED_EDITOR_ACTIONS }
            // Both values must be present for the field to be treated as proven.
            val metadataProvenance = inputType != null && imeOptions != null

            // Branch order matters. For example, inputType
            // TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD with null imeOptions takes the first
            // branch: secure stays true, but the resolution is FailClosedStaticNonPersonalized
            // rather than Proven.
            return when {
                !metadataProvenance -> failClosed(
                    secure = secure,
                    noSuggestions = noSuggestions,
                    noPersonalizedLearning = personalizedLearning,
                    asciiRequired = ascii,
                    noEnterAction = noEnterAction,
                    editorActionId = actionId,
                )
                // With full metadata, any restriction flag gives a proven restricted policy. A
                // number-password field lands here before the non-text check below.
                secure || noSuggestions || personalizedLearning -> restricted(
                    secureEntry = secure,
                    noSuggestions = noSuggestions,
                    noPersonalizedLearning = personalizedLearning,
                    asciiRequired = ascii,
                    noEnterAction = noEnterAction,
                    editorActionId = actionId,
                )
                // Number, phone, datetime and other non-text classes get a fail-closed policy. The
                // three flags are passed as false because the branch above already ruled them out.
                inputClass != InputType.TYPE_CLASS_TEXT -> failClosed(
                    secure = false,
                    noSuggestions = false,
                    noPersonalizedLearning = false,
                    asciiRequired = ascii,
                    noEnterAction = noEnterAction,
                    editorActionId = actionId,
                )
                else -> ordinaryText(
                    editorActionId = actionId,
                    asciiRequired = ascii,
                    noEnterAction = noEnterAction,
                )
            }
        }

        /**
         * Forcing ASCII flips every policy to its locked-down value while keeping Proven. For
         * example, plain text with IME_FLAG_FORCE_ASCII gives StaticNonPersonalizedOnly, ImeLocal,
         * no emoji, no context and no learning. This passes init because asciiRequired counts as
         * restricted.
         */
        private fun ordinaryText(
            editorActionId: Int? = null,
            asciiRequired: Boolean = false,
            noEnterAction: Boolean = false,
        ) = EditorFieldPolicy(
            secureEntry = false,
            noSuggestions = false,
            noPersonalizedLearning = false,
            asciiRequired = asciiRequired,
            noEnterAction = noEnterAction,
            compositionPolicy =
                if (asciiRequired) {
                    CompositionPolicy.StaticNonPersonalizedOnly
                } else {
                    CompositionPolicy.NativeConversion
                },
            hostCompositionPolicy =
                if (asciiRequired) {
                    HostCompositionPolicy.ImeLocal
                } else {
                    HostCompositionPolicy.NativeMarked
                },
            emojiSuggestionPolicy =
                if (asciiRequired) {
                    EmojiSuggestionPolicy.Disabled
                } else {
                    EmojiSuggestionPolicy.StaticLocal
                },
            contextPolicy =
                if (asciiRequired) {
                    ContextPolicy.Disabled
                } else {
                    ContextPolicy.Allowed
                },
            learningPolicy =
                if (asciiRequired) {
                    LearningPolicy.Disabled
                } else {
                    LearningPolicy.PersistentAllowed
                },
            resolvedEditorActionId = editorActionId,
            resolution = EditorFieldPolicyResolution.Proven,
        )

        /**
         * The fixed locked-down values satisfy every init rule whatever flags are passed, so only
         * the action-id rules can still fail here.
         */
        private fun restricted(
            secureEntry: Boolean,
            noSuggestions: Boolean,
            noPersonalizedLearning: Boolean,
            asciiRequired: Boolean,
            noEnterAction: Boolean,
            editorActionId: Int?,
            resolution: EditorFieldPolicyResolution = EditorFieldPolicyResolution.Proven,
        ) = EditorFieldPolicy(
            secureEntry = secureEntry,
            noSuggestions = noSuggestions,
            noPersonalizedLearning = noPersonalizedLearning,
            asciiRequired = asciiRequired,
            noEnterAction = noEnterAction,
            compositionPolicy = CompositionPolicy.StaticNonPersonalizedOnly,
            hostCompositionPolicy = HostCompositionPolicy.ImeLocal,
            emojiSuggestionPolicy = EmojiSuggestionPolicy.Disabled,
            contextPolicy = ContextPolicy.Disabled,
            learningPolicy = LearningPolicy.Disabled,
            resolvedEditorActionId = editorActionId,
            resolution = resolution,
        )

        /**
         * With every default, the result is a fully locked-down policy with no flags and no action
         * id.
         */
        private fun failClosed(
            secure: Boolean = false,
            noSuggestions: Boolean = false,
            noPersonalizedLearning: Boolean = false,
            asciiRequired: Boolean = false,
            noEnterAction: Boolean = false,
            editorActionId: Int? = null,
        ) = restricted(
            secureEntry = secure,
            noSuggestions = noSuggestions,
            noPersonalizedLearning = noPersonalizedLearning,
            asciiRequired = asciiRequired,
            noEnterAction = noEnterAction,
            resolution = EditorFieldPolicyResolution.FailClosedStaticNonPersonalized,
            // An unproven field still keeps the resolved editor action id.
            editorActionId = editorActionId,
        )
    }
}
