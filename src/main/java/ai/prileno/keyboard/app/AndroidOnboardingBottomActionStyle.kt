/*
 * Lists the two styles an onboarding bottom action can take.
 */
package ai.prileno.keyboard.app

enum class AndroidOnboardingBottomActionStyle { Primary, Plain }
