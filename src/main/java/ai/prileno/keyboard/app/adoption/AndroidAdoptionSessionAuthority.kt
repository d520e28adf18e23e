package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.AndroidScopedAuthSession
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment

/** Delivery scope and auth session scope ID captured from a signed-in session. */
internal class AndroidAdoptionSessionAuthority private constructor(
    val deliveryScope: AdoptionDeliveryScope,
    private val authSessionScopeID: String,
) {
    /**
     * Returns the session only when its environment, owner and auth session scope ID all match the captured ones.
     */
    fun reproveActiveCapture(
        environment: BackendEnvironment,
        scopedSession: AndroidScopedAuthSession?,
    ): AuthSession? {
        val session = scopedSession ?: return null
        return session.takeIf {
            // All three checks must pass, so a session for the same owner with a different auth
            // session scope ID yields null.
            environment == deliveryScope.environment &&
                it.session.user.id == deliveryScope.ownerScopeId &&
                it.authSessionScopeID == this@AndroidAdoptionSessionAuthority.authSessionScopeID
        }?.session
    }

    /** Returns the session when its environment and owner match, regardless of the auth session scope ID. */
    fun reproveDelivery(
        environment: BackendEnvironment,
        scopedSession: AndroidScopedAuthSession?,
    ): AuthSession? {
        val session = scopedSession ?: return null
        return session.takeIf {
            // Skipping the scope ID check lets delivery continue for the same environment and
            // owner across newer auth sessions.
            environment == deliveryScope.environment && it.session.user.id == deliveryScope.ownerScopeId
        }?.session
    }

    companion object {
        fun capture(
            environment: BackendEnvironment,
            scopedSession: AndroidScopedAuthSession?,
        ): AndroidAdoptionSessionAuthority? {
            val scoped = scopedSession ?: return null
            val ownerId = scoped.session.user.id
            // A blank ID could later match another blank session, so no authority is captured for
            // it.
            if (ownerId.isBlank() || scoped.authSessionScopeID.isBlank()) return null
            // Any exception from building the delivery scope is absorbed, and capture returns null
            // instead of throwing.
            val scope = runCatching { AdoptionDeliveryScope(environment, ownerId) }.getOrNull() ?: return null
            return AndroidAdoptionSessionAuthority(scope, scoped.authSessionScopeID)
        }
    }
}
