/*
 * Stores one membership snapshot in SharedPreferences beside a publication revision counter, and
 * returns or accepts a snapshot only while its authority scope and revision match what is stored.
 * A writer first calls reservePublication, which commits a new revision and returns a fresh
 * display ID. It then builds a snapshot carrying that revision and passes it to publishIfCurrent,
 * which writes it only if no later reservation or authority change has happened in between. All
 * public methods hold the shared AndroidMembershipPersistence.lock, and each commit result either
 * clears the recorded failure domains or starts a compensating write. Snapshots are saved as
 * hand-built JSON and read back by strict required* helpers that throw on any missing or mistyped
 * field.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.BillingCatalogV2Allowance
import ai.prileno.keyboard.core.BillingCatalogV2Price
import ai.prileno.keyboard.core.BillingCatalogV2Product
import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditDailyFreeAllowance
import ai.prileno.keyboard.core.CreditMembership
import ai.prileno.keyboard.core.CreditMembershipSubscription
import ai.prileno.keyboard.core.CreditSummary
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The two constructor functions can be replaced, for example in tests. The defaults produce a
 * random UUID and commit synchronously, so every write returns a boolean before failure flags are
 * cleared or compensation runs.
 */
internal class AndroidMembershipStateStore(
    private val prefs: SharedPreferences,
    private val displaySnapshotIDFactory: () -> String = { UUID.randomUUID().toString() },
    private val commitEditor: (SharedPreferences.Editor) -> Boolean = { it.commit() },
) : AndroidMembershipPublicationStore {
    // Returns the stored snapshot only when no Membership failure is flagged, a current revision
    // can be read, and the snapshot matches both the scope and that revision. For example, if a
    // reservation stored revision 8 while the saved snapshot still carries 7, this returns null
    // until a snapshot with revision 8 is published.
    fun readForAuthority(authorityScope: AndroidMembershipAuthorityScope): AndroidMembershipSnapshot? = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) return null
        val revision = AndroidMembershipPersistence.currentRevisionLocked(prefs) ?: return null
        val snapshot = readSnapshotLocked()
        // A missing or undecodable snapshot makes snapshot?.authorityScope null, which never
        // equals the non-null scope, so null is returned. Past this test the smart cast lets the
        // revision be read without a safe call.
        if (snapshot?.authorityScope != authorityScope || snapshot.publicationRevision != revision) return null
        return snapshot
    }

    // Commits the new revision before any snapshot exists. From then on, publishIfCurrent rejects
    // any snapshot that carries an earlier revision as Superseded.
    override fun reservePublication(
        authorityScope: AndroidMembershipAuthorityScope,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPublicationReservation? = synchronized(AndroidMembershipPersistence.lock) {
        if (!authorityScope.isValid()) return null
        // If the scope is stale, null is returned before a revision is taken, so nothing is
        // written.
        if (currentAuthorityProvider.currentAuthorityLocked() != authorityScope) return null
        val revision = AndroidMembershipPersistence.nextRevisionLocked(prefs) ?: return null
        // A throwing factory is turned into null before any editor exists, so the new revision is
        // not stored.
        val displaySnapshotID = try {
            displaySnapshotIDFactory()
        } catch (_: Throwable) {
            return null
        }
        // Only the exact formatted UUID string is accepted. For example, an uppercase UUID parses
        // but formats back in lowercase, so it is refused here.
        if (!displaySnapshotID.isCanonicalUUID()) return null
        val editor = prefs.edit().putLong("membership_publication_revision", revision)
        // When a Membership failure is flagged, the removal is staged into the same editor, so the
        // new revision and that removal are saved in one commit.
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) {
            AndroidMembershipPersistence.stageMembershipRemovalLocked(editor)
        }
        // If the commit fails, commitMembershipMutationLocked has already run compensation, and
        // the caller gets null instead of a reservation.
        return if (commitMembershipMutationLocked(editor)) {
            AndroidMembershipPublicationReservation(authorityScope, displaySnapshotID, revision)
        } else null
    }

    // The order of the checks decides which result the caller gets: a storage failure first, then
    // an authority change, then a stale revision. For example, if reservations handed out
    // revisions 5 and then 6, a snapshot built on 5 returns Superseded and one built on 6 is
    // written.
    override fun publishIfCurrent(
        snapshot: AndroidMembershipSnapshot,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): AndroidMembershipPublicationResult = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) {
            return AndroidMembershipPublicationResult.StorageFailed
        }
        if (currentAuthorityProvider.currentAuthorityLocked() != snapshot.authorityScope) {
            return AndroidMembershipPublicationResult.AuthorityChanged
        }
        // An unreadable revision counts as a storage failure, not as Superseded.
        val currentRevision = AndroidMembershipPersistence.currentRevisionLocked(prefs) ?: return AndroidMembershipPublicationResult.StorageFailed
        if (currentRevision != snapshot.publicationRevision) return AndroidMembershipPublicationResult.Superseded
        // Encoding exceptions are caught so that a snapshot that cannot be serialized yields
        // StorageFailed instead of throwing while the lock is held.
        val encoded = try {
            SnapshotJson.encode(snapshot)
        } catch (_: Throwable) {
            return AndroidMembershipPublicationResult.StorageFailed
        }
        // The snapshot JSON and the legacy mirrors built from its credits are staged in one
        // editor, so they are committed together or not at all.
        val editor = prefs.edit().putString("membership_snapshot_v2", encoded)
        AndroidMembershipPersistence.stageLegacyMirrorsLocked(editor, snapshot.credits)
        return if (commitMembershipMutationLocked(editor)) AndroidMembershipPublicationResult.Published else AndroidMembershipPublicationResult.StorageFailed
    }

    // Also requires the stored copy to have the same display ID. A snapshot that shares scope and
    // revision with the stored one but carries a different display ID returns false.
    fun isCurrentPublication(
        snapshot: AndroidMembershipSnapshot,
        currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
    ): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)) return false
        if (currentAuthorityProvider.currentAuthorityLocked() != snapshot.authorityScope) return false
        // A null revision never equals the snapshot's Long revision, so unreadable storage gives
        // false.
        if (AndroidMembershipPersistence.currentRevisionLocked(prefs) != snapshot.publicationRevision) return false
        val current = readSnapshotLocked()
        return current?.authorityScope == snapshot.authorityScope &&
            current.publicationRevision == snapshot.publicationRevision &&
            current.displaySnapshotID == snapshot.displaySnapshotID
    }

    // If staging the tombstone returns null, nothing is committed and the result is false.
    fun invalidateMembership(): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        val editor = prefs.edit()
        AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) ?: return false
        return commitMembershipMutationLocked(editor)
    }

    // When the environment is locked by the build, only the default is accepted, and the stored
    // key is removed rather than written. Auth removal and the membership tombstone go into the
    // same commit, so a switch never leaves the old session or membership stored against the new
    // environment.
    fun selectBackendEnvironment(environment: BackendEnvironment): Boolean {
        return synchronized(AndroidMembershipPersistence.lock) {
            if (AppBuildConfig.backendEnvironmentLocked && environment != AppBuildConfig.defaultBackendEnvironment) return false
            // The raw map is read so that a value of any type can be restored if the commit fails.
            // getString would throw ClassCastException for a non-string value.
            val previousValue = prefs.all["backend_environment"]
            val editor = prefs.edit()
            if (AppBuildConfig.backendEnvironmentLocked) {
                editor.remove("backend_environment")
            } else {
                editor.putString("backend_environment", environment.name)
            }
            AndroidMembershipPersistence.stageAuthRemovalLocked(editor)
            // A null from tombstone staging aborts before anything is committed, so the
            // environment stays unchanged.
            AndroidMembershipPersistence.stageMembershipTombstoneLocked(prefs, editor) ?: return false
            // A commit that throws is treated the same as one that returns false.
            val committed = runCatching { commitEditor(editor) }.getOrDefault(false)
            if (committed) {
                AndroidMembershipPersistence.clearFailuresLocked(
                    prefs,
                    AndroidMembershipPersistence.FailureDomain.Environment,
                    AndroidMembershipPersistence.FailureDomain.Auth,
                    AndroidMembershipPersistence.FailureDomain.Membership,
                )
                true
            } else {
                // A failed switch goes through the environment-specific compensation instead of
                // commitMembershipMutationLocked, because auth and environment state were also
                // staged.
                compensateEnvironmentFailureLocked(previousValue)
                false
            }
        }
    }

    // Used by every membership-only write (reserve, publish, invalidate). Success clears only the
    // Membership domain, and failure hands off to compensateMembershipFailureLocked.
    private fun commitMembershipMutationLocked(editor: SharedPreferences.Editor): Boolean {
        val committed = runCatching { commitEditor(editor) }.getOrDefault(false)
        if (committed) {
            AndroidMembershipPersistence.clearFailuresLocked(prefs, AndroidMembershipPersistence.FailureDomain.Membership)
        } else {
            AndroidMembershipPersistence.compensateMembershipFailureLocked(prefs)
        }
        return committed
    }

    // Restores the previous environment value and drops auth and membership state after a failed switch.
    private fun compensateEnvironmentFailureLocked(previousValue: Any?) {
        val compensate = prefs.edit()
        // Each SharedPreferences value type is written back with its matching put call, so the old
        // key returns with its original type.
        when (previousValue) {
            null -> compensate.remove("backend_environment")
            is String -> compensate.putString("backend_environment", previousValue)
            is Boolean -> compensate.putBoolean("backend_environment", previousValue)
            is Float -> compensate.putFloat("backend_environment", previousValue)
            is Int -> compensate.putInt("backend_environment", previousValue)
            is Long -> compensate.putLong("backend_environment", previousValue)
            is Set<*> -> {
                // A set is restored only if every element is a String. For example, a
                // three-element set with one non-string maps to two strings, so the key is removed
                // instead.
                val strings = previousValue.mapNotNull { it as? String }.toSet()
                if (strings.size == previousValue.size) compensate.putStringSet("backend_environment", strings)
                else compensate.remove("backend_environment")
            }
            else -> compensate.remove("backend_environment")
        }
        AndroidMembershipPersistence.stageAuthRemovalLocked(compensate)
        // The revision from compensationRevisionLocked and the membership removal are staged into
        // the same compensating commit as the environment restore and the auth removal.
        compensate.putLong("membership_publication_revision", AndroidMembershipPersistence.compensationRevisionLocked(prefs))
        AndroidMembershipPersistence.stageMembershipRemovalLocked(compensate)
        // If even this commit fails, all three domains are marked. The membership readers above
        // check the Membership domain, so they return null or StorageFailed until a later commit
        // clears it.
        if (runCatching { compensate.commit() }.getOrDefault(false)) {
            AndroidMembershipPersistence.clearFailuresLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Environment,
                AndroidMembershipPersistence.FailureDomain.Auth,
                AndroidMembershipPersistence.FailureDomain.Membership,
            )
        } else {
            AndroidMembershipPersistence.markFailuresLocked(
                prefs,
                AndroidMembershipPersistence.FailureDomain.Environment,
                AndroidMembershipPersistence.FailureDomain.Auth,
                AndroidMembershipPersistence.FailureDomain.Membership,
            )
        }
    }

    // A non-string value under the key raises ClassCastException and is treated as absent. Any
    // decode exception also becomes null, so callers never see a partial snapshot.
    private fun readSnapshotLocked(): AndroidMembershipSnapshot? {
        val payload = try {
            prefs.getString("membership_snapshot_v2", null)
        } catch (_: ClassCastException) {
            null
        } ?: return null
        return runCatching { SnapshotJson.decode(payload) }.getOrNull()
    }
}

/**
 * The field names here must match decodeCatalog exactly, because the decoder requires every key to
 * be present.
 */
private fun BillingProductsV2Response.toJsonObject(): JsonObject = buildJsonObject {
    put("appAccountToken", appAccountToken)
    put("products", buildJsonArray { products.forEach { add(it.toJsonObject()) } })
}

/**
 * Every field is written, including a null skuCode, because requiredNullableString rejects a
 * missing key.
 */
private fun BillingCatalogV2Product.toJsonObject(): JsonObject = buildJsonObject {
    put("code", code)
    put("provider", provider)
    put("channel", channel)
    put("externalProductID", externalProductID)
    putNullableString("skuCode", skuCode)
    put("planCode", planCode)
    put("productKind", productKind)
    put("billingPeriod", billingPeriod)
    put("purchasable", purchasable)
    put("restorable", restorable)
    put("price", price.toJsonObject())
    put("allowance", allowance.toJsonObject())
}

private fun BillingCatalogV2Price.toJsonObject(): JsonObject = buildJsonObject {
    // A missing amount is written as JSON null
    put("amountMinor", amountMinor)
    // Written explicitly as null, because the decoder requires the key even when there is no
    // currency.
    putNullableString("currency", currency)
    put("source", source)
}

private fun BillingCatalogV2Allowance.toJsonObject(): JsonObject = buildJsonObject {
    put("units", units)
    put("cadence", cadence)
    put("periodCount", periodCount)
}

/**
 * An absent membership or daily allowance is written as JsonNull, not omitted, because
 * requiredNullableObject needs the key present.
 */
private fun CreditSummary.toJsonObject(): JsonObject = buildJsonObject {
    put("availableUnits", availableUnits)
    putNullableString("effectiveSubscriptionStatus", effectiveSubscriptionStatus)
    putNullableString("billingSyncStatus", billingSyncStatus)
    putNullableString("membershipLifecycle", membershipLifecycle)
    put("membership", membership?.toJsonObject() ?: kotlinx.serialization.json.JsonNull)
    put(
        "dailyFreeAllowance",
        dailyFreeAllowance?.let { allowance ->
            buildJsonObject {
                put("units", allowance.units)
                put("nextRefillAt", allowance.nextRefillAt)
            }
        } ?: kotlinx.serialization.json.JsonNull,
    )
}

private fun CreditMembership.toJsonObject(): JsonObject = buildJsonObject {
    put("accessState", accessState)
    put("lifetimeState", lifetimeState)
    put("hasAnyAutoRenewingSubscription", hasAnyAutoRenewingSubscription)
    put("subscriptions", buildJsonArray { subscriptions.forEach { add(it.toJsonObject()) } })
}

private fun CreditMembershipSubscription.toJsonObject(): JsonObject = buildJsonObject {
    put("productID", productID)
    put("billingPeriod", billingPeriod)
    put("state", state)
    putNullableString("currentPeriodEndAt", currentPeriodEndAt)
}

/**
 * Always writes the key, using JsonNull for null, which is one of the only two forms
 * requiredNullableString accepts.
 */
private fun JsonObjectBuilder.putNullableString(name: String, value: String?) {
    if (value == null) {
        put(name, JsonNull)
        return
    }
    put(name, value)
}

/**
 * A missing key throws IllegalArgumentException with "missing", while a key that is present but
 * holds JsonNull is returned for the caller to judge.
 */
private fun JsonObject.requiredElement(name: String): JsonElement =
    requireNotNull(this[name]) { "missing $name" }

internal fun JsonObject.requiredObject(name: String): JsonObject =
    requiredElement(name) as? JsonObject ?: throw IllegalArgumentException("invalid $name")

internal fun JsonObject.requiredArray(name: String): JsonArray =
    requiredElement(name) as? JsonArray ?: throw IllegalArgumentException("invalid $name")

/**
 * Accepts only quoted strings. For example, an unquoted 42 or a null throws, while "42" returns
 * the text 42.
 */
internal fun JsonObject.requiredString(name: String): String =
    (requiredElement(name) as? JsonPrimitive)?.takeIf { it.isString && it !is JsonNull }?.content
        ?: throw IllegalArgumentException("invalid $name")

/**
 * The key must exist. JsonNull maps to null, a quoted string to its content, and anything else
 * throws.
 */
internal fun JsonObject.requiredNullableString(name: String): String? {
    val value = requiredElement(name)
    if (value is JsonNull) return null
    return value.takeIf { it is JsonPrimitive && it.isString }?.jsonPrimitive?.content
        ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Rejects quoted forms, so only the literals true and false pass. For example, "true" in quotes
 * throws.
 */
internal fun JsonObject.requiredBoolean(name: String): Boolean {
    val value = requiredElement(name)
    if (value is JsonNull || (value as? JsonPrimitive)?.isString == true) {
        throw IllegalArgumentException("invalid $name")
    }
    return (value as? JsonPrimitive)?.booleanOrNull ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Accepts only unquoted whole numbers in Long range. For example, 1.5 gives a null longOrNull and
 * throws, and "5" in quotes throws before parsing.
 */
internal fun JsonObject.requiredLong(name: String): Long {
    val value = requiredElement(name)
    if (value is JsonNull || (value as? JsonPrimitive)?.isString == true) {
        throw IllegalArgumentException("invalid $name")
    }
    return (value as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Narrows with a range check instead of a wrapping conversion. For example, 3000000000 throws
 * instead of becoming a negative Int.
 */
internal fun JsonObject.requiredInt(name: String): Int =
    requiredLong(name).takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        ?: throw IllegalArgumentException("invalid $name")

/**
 * The key must still be present. Only JsonNull yields null, and a quoted number throws.
 */
internal fun JsonObject.optionalLong(name: String): Long? {
    val element = requiredElement(name)
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    require(!primitive.isString) { "invalid $name" }
    return primitive.longOrNull ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Same presence rule as optionalLong, but the value must be an object.
 */
private fun JsonObject.requiredNullableObject(name: String): JsonObject? {
    val value = requiredElement(name)
    if (value is JsonNull) return null
    return value as? JsonObject ?: throw IllegalArgumentException("invalid $name")
}

/**
 * The stored form of a snapshot: its authority scope, identity, revision, the raw catalog and
 * credits, and the refresh time. Products are not stored; decode rebuilds the snapshot through
 * AndroidMembershipSnapshot.create, so a stored value passes the same checks as a fresh one.
 */
private object SnapshotJson {
    /**
     * Writes exactly the fields the decode step reads back, with the authority scope nested and
     * the environment stored by its enum name.
     */
    fun encode(snapshot: AndroidMembershipSnapshot): String = buildJsonObject {
        put("authorityScope", buildJsonObject {
            put("backendEnvironment", snapshot.authorityScope.backendEnvironment.name)
            put("accountID", snapshot.authorityScope.accountID)
            put("authSessionScopeID", snapshot.authorityScope.authSessionScopeID)
        })
        put("displaySnapshotID", snapshot.displaySnapshotID)
        put("publicationRevision", snapshot.publicationRevision)
        put("catalog", snapshot.catalog.toJsonObject())
        put("credits", snapshot.credits.toJsonObject())
        put("refreshedAtEpochMillis", snapshot.refreshedAtEpochMillis)
    }.toString()

    /**
     * Any malformed field throws IllegalArgumentException. readSnapshotLocked turns that into a
     * missing snapshot.
     */
    fun decode(raw: String): AndroidMembershipSnapshot {
        val root = Json.parseToJsonElement(raw).jsonObject
        val scope = root.requiredObject("authorityScope")
        val environmentName = scope.requiredString("backendEnvironment")
        // Matches the stored name exactly against the current enum entries, so an unknown name
        // throws instead of falling back to a default.
        val environment = BackendEnvironment.entries.firstOrNull { it.name == environmentName }
            ?: throw IllegalArgumentException("invalid backendEnvironment")
        // A null from create means the decoded values failed its checks, and that is reported as
        // an invalid snapshot.
        return AndroidMembershipSnapshot.create(
            authorityScope = AndroidMembershipAuthorityScope(
                backendEnvironment = environment,
                accountID = scope.requiredString("accountID"),
                authSessionScopeID = scope.requiredString("authSessionScopeID"),
            ),
            displaySnapshotID = root.requiredString("displaySnapshotID"),
            publicationRevision = root.requiredLong("publicationRevision"),
            catalog = decodeCatalog(root.requiredObject("catalog")),
            credits = decodeCredits(root.requiredObject("credits")),
            refreshedAtEpochMillis = root.requiredLong("refreshedAtEpochMillis"),
        ) ?: throw IllegalArgumentException("invalid snapshot")
    }

    /**
     * Each products entry must be an object. price and allowance are read first and then mapped
     * field by field with the strict helpers.
     */
    private fun decodeCatalog(value: JsonObject) = BillingProductsV2Response(
        appAccountToken = value.requiredString("appAccountToken"),
        products = value.requiredArray("products").map { item ->
            val product = item as? JsonObject ?: throw IllegalArgumentException("invalid products")
            val price = product.requiredObject("price")
            val allowance = product.requiredObject("allowance")
            BillingCatalogV2Product(
                code = product.requiredString("code"),
                provider = product.requiredString("provider"),
                channel = product.requiredString("channel"),
                externalProductID = product.requiredString("externalProductID"),
                skuCode = product.requiredNullableString("skuCode"),
                planCode = product.requiredString("planCode"),
                productKind = product.requiredString("productKind"),
                billingPeriod = product.requiredString("billingPeriod"),
                purchasable = product.requiredBoolean("purchasable"),
                restorable = product.requiredBoolean("restorable"),
                price = BillingCatalogV2Price(
                    amountMinor = price.optionalLong("amountMinor"),
                    currency = price.requiredNullableString("currency"),
                    source = price.requiredString("source"),
                ),
                allowance = BillingCatalogV2Allowance(
                    units = allowance.requiredLong("units"),
                    cadence = allowance.requiredString("cadence"),
                    periodCount = allowance.requiredInt("periodCount"),
                ),
            )
        },
    )

    /**
     * availableUnits goes through requiredInt, so a stored value outside Int range fails the whole
     * decode.
     */
    private fun decodeCredits(value: JsonObject) = CreditSummary(
        availableUnits = value.requiredInt("availableUnits"),
        effectiveSubscriptionStatus = value.requiredNullableString("effectiveSubscriptionStatus"),
        billingSyncStatus = value.requiredNullableString("billingSyncStatus"),
        membershipLifecycle = value.requiredNullableString("membershipLifecycle"),
        membership = value.requiredNullableObject("membership")?.let { membership ->
            CreditMembership(
                accessState = membership.requiredString("accessState"),
                lifetimeState = membership.requiredString("lifetimeState"),
                hasAnyAutoRenewingSubscription = membership.requiredBoolean("hasAnyAutoRenewingSubscription"),
                subscriptions = membership.requiredArray("subscriptions").map { item ->
                    val subscription = item as? JsonObject ?: throw IllegalArgumentException("invalid subscriptions")
                    CreditMembershipSubscription(
                        productID = subscription.requiredString("productID"),
                        billingPeriod = subscription.requiredString("billingPeriod"),
                        state = subscription.requiredString("state"),
                        currentPeriodEndAt = subscription.requiredNullableString("currentPeriodEndAt"),
                    )
                },
            )
        },
        dailyFreeAllowance = value.requiredNullableObject("dailyFreeAllowance")?.let { allowance ->
            CreditDailyFreeAllowance(
                units = allowance.requiredLong("units"),
                nextRefillAt = allowance.requiredString("nextRefillAt"),
            )
        },
    )
}

/**
 * Blank means empty or whitespace only. A scope with either ID blank cannot reserve a publication.
 */
internal fun AndroidMembershipAuthorityScope.isValid(): Boolean =
    accountID.isNotBlank() && authSessionScopeID.isNotBlank()

// True only when the string survives a UUID parse/format round trip unchanged
fun String.isCanonicalUUID(): Boolean =
    try {
        // UUID.fromString throws IllegalArgumentException on unparseable text, which is turned
        // into false instead of propagating.
        UUID.fromString(this).toString() == this
    } catch (e: IllegalArgumentException) {
        false
    }

/**
 * Compares only these six fields, so two products that differ elsewhere still count as the same
 * fingerprint.
 */
internal fun AndroidMembershipProduct.hasSameCommerceFingerprint(other: AndroidMembershipProduct): Boolean =
    code == other.code &&
        planId == other.planId &&
        skuCode == other.skuCode &&
        amountCents == other.amountCents &&
        currency == other.currency &&
        catalogPurchasable == other.catalogPurchasable
