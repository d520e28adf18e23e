/*
 * Limits network evidence to three singleton cases, so a when over it needs no else branch.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionNetworkEvidence {
    data object InternetValidated : AdoptionNetworkEvidence
    data object InternetUnvalidated : AdoptionNetworkEvidence
    data object NoNetwork : AdoptionNetworkEvidence
}
