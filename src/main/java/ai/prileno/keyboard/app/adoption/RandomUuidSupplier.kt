/*
 * Supplier returning a fresh random UUID string on each call.
 */
package ai.prileno.keyboard.app.adoption

import java.util.UUID

internal val RandomUuidSupplier: () -> String = { UUID.randomUUID().toString() }
