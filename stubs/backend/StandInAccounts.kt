// Stand-in for the app's backend, which cannot be had here (see BackendStandIn.kt). Not the product's server.
// Accounts: phone-code sign-in, sessions and refresh, credits and membership, billing products, orders and
// Alipay app payments. A payment is never confirmed, so nobody becomes plus.
package standin.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StandInUser(val id: String, val phoneE164: String) {
    val appAccountToken: String = UUID.randomUUID().toString()
    var spentDay: LocalDate? = null
    var spentUnits = 0
}

internal class StandInAccounts(private val dailyFreeUnits: Int) {
    private class PhoneCode(val code: String, val expiresAt: Instant)
    private class Token(val user: StandInUser, val expiresAt: Instant)
    private class Product(
        val code: String, val sku: String, val period: String, val amountCents: Long,
        val units: Long, val cadence: String, val periodCount: Int,
    )
    private class Order(val id: String, val user: StandInUser, val key: String, val product: Product, val json: JsonObject) {
        val status get() = json.str("status")
    }
    private class Payment(val id: String, val user: StandInUser, val key: String, val json: JsonObject)

    private val zone = ZoneId.of("Asia/Shanghai")
    private val codes = HashMap<String, PhoneCode>()
    private val usersByPhone = HashMap<String, StandInUser>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val orders = LinkedHashMap<String, Order>()
    private val payments = LinkedHashMap<String, Payment>()
    private val clientResults = HashSet<String>()

    // The catalog the app's AndroidMembershipProducts accepts: one Alipay one-time pass per plan.
    private val products = listOf(
        Product("plus_lifetime", "plus_lifetime_pass", "lifetime", 12_800, 10_000, "monthly", 120),
        Product("plus_yearly", "plus_yearly_pass", "yearly", 9_800, 10_000, "monthly", 12),
        Product("plus_monthly", "plus_monthly_pass", "monthly", 4_800, 10_000, "monthly", 1),
        Product("plus_weekly", "plus_weekly_pass", "weekly", 990, 2_500, "oneProviderPeriod", 1),
    )

    fun requestCode(body: JsonObject): JsonObject {
        val phone = phoneE164(body)
        val issued = PhoneCode(randomDigits(6), Instant.now().plus(CODE_TTL))
        codes[phone] = issued
        return buildJsonObject {
            put("countryCode", body.need("countryCode"))
            put("phoneNumber", body.need("phoneNumber"))
            put("phoneE164", phone)
            put("expiresAt", iso(issued.expiresAt))
            put("resendAfterSeconds", 60)
            // No SMS can be sent from here: the code travels back as debugCode.
            put("debugCode", issued.code)
        }
    }

    fun verifyCode(body: JsonObject): JsonObject {
        val phone = phoneE164(body)
        val issued = codes[phone] ?: fail(400, "PHONE_CODE_NOT_REQUESTED", "请先获取验证码。")
        if (Instant.now() >= issued.expiresAt) fail(400, "PHONE_CODE_EXPIRED", "验证码已过期。")
        if (body.need("code") != issued.code) fail(400, "PHONE_CODE_MISMATCH", "验证码不正确。")
        codes.remove(phone)
        return newSession(usersByPhone.getOrPut(phone) { StandInUser(newId("usr_"), phone) })
    }

    fun refresh(body: JsonObject): JsonObject {
        val token = refreshTokens.remove(body.need("refreshToken"))
        if (token == null || Instant.now() >= token.expiresAt) fail(401, "AUTHENTICATION_REQUIRED", "登录已过期，请重新登录。")
        return newSession(token.user)
    }

    /** The user of a `<type> <accessToken>` header; 401 when it is missing, unknown or expired. */
    fun authorize(header: String?): StandInUser {
        val token = header?.substringAfter(' ', "")?.let(accessTokens::get)
        if (token == null || Instant.now() >= token.expiresAt) fail(401, "AUTHENTICATION_REQUIRED", "登录已过期，请重新登录。")
        return token.user
    }

    private fun newSession(user: StandInUser): JsonObject {
        val now = Instant.now()
        val access = newId("at_", 24)
        val refresh = newId("rt_", 24)
        accessTokens[access] = Token(user, now.plus(ACCESS_TTL))
        refreshTokens[refresh] = Token(user, now.plus(REFRESH_TTL))
        return buildJsonObject {
            put("accessToken", access)
            put("tokenType", "Bearer")
            put("accessExpiresAt", iso(now.plus(ACCESS_TTL)))
            put("refreshToken", refresh)
            put("refreshExpiresAt", iso(now.plus(REFRESH_TTL)))
            putJsonObject("user") {
                put("id", user.id)
                put("phoneE164", user.phoneE164)
                put("displayIdentity", user.phoneE164.dropLast(8) + "****" + user.phoneE164.takeLast(4))
            }
        }
    }

    private fun phoneE164(body: JsonObject): String {
        val country = body.need("countryCode")
        val number = body.need("phoneNumber")
        if (!Regex("\\+\\d{1,3}").matches(country) || !Regex("\\d{5,14}").matches(number)) {
            fail(400, "INVALID_PHONE_NUMBER", "手机号格式不正确。")
        }
        return country + number
    }

    // Plus comes only from a paid order, and no order is ever paid here.
    private fun isPlus(user: StandInUser) = orders.values.any { it.user == user && it.status == "paid" }

    private fun freeUnitsLeft(user: StandInUser): Int {
        val today = LocalDate.now(zone)
        if (user.spentDay != today) {
            user.spentDay = today
            user.spentUnits = 0
        }
        return (dailyFreeUnits - user.spentUnits).coerceAtLeast(0)
    }

    /** Spends one unit for a generation; false when the user has no plus and nothing left today. */
    fun spendUnit(user: StandInUser): Boolean {
        if (isPlus(user)) return true
        if (freeUnitsLeft(user) == 0) return false
        user.spentUnits++
        return true
    }

    fun credits(user: StandInUser): JsonObject {
        val plus = isPlus(user)
        return buildJsonObject {
            put("availableUnits", freeUnitsLeft(user))
            put("effectiveSubscriptionStatus", if (plus) "active" else "none")
            put("billingSyncStatus", "synced")
            put("membershipLifecycle", if (plus) "activeNonRenewing" else "inactiveExpired")
            putJsonObject("membership") {
                put("accessState", if (plus) "plus" else "free")
                put("lifetimeState", "none")
                put("hasAnyAutoRenewingSubscription", false)
                put("subscriptions", JsonArray(emptyList()))
            }
            putJsonObject("dailyFreeAllowance") {
                put("units", dailyFreeUnits)
                put("nextRefillAt", iso(LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant()))
            }
        }
    }

    fun products(user: StandInUser, schemaVersion: String?): JsonObject = buildJsonObject {
        put("appAccountToken", user.appAccountToken)
        putJsonArray("products") {
            products.forEach { product ->
                add(buildJsonObject {
                    if (schemaVersion == "2") {
                        put("code", product.code)
                        put("provider", "alipay")
                        put("channel", "direct")
                        put("externalProductID", product.sku)
                        put("skuCode", product.sku)
                        put("planCode", "plus")
                        put("productKind", "oneTimePass")
                        put("billingPeriod", product.period)
                        put("purchasable", true)
                        put("restorable", false)
                        putJsonObject("price") {
                            put("amountMinor", product.amountCents)
                            put("currency", "CNY")
                            put("source", "backendCatalog")
                        }
                        putJsonObject("allowance") {
                            put("units", product.units)
                            put("cadence", product.cadence)
                            put("periodCount", product.periodCount)
                        }
                    } else {
                        put("productId", product.sku)
                        put("planCode", "plus")
                        put("billingPeriod", product.period)
                        put("monthlyAllowanceUnits", if (product.cadence == "monthly") product.units else 0)
                    }
                })
            }
        }
    }

    fun createOrder(user: StandInUser, body: JsonObject): JsonObject {
        val sku = body.need("skuCode")
        val key = body.need("idempotencyKey")
        orders.values.firstOrNull { it.user == user && it.key == key }?.let { existing ->
            if (existing.product.sku != sku) fail(409, "IDEMPOTENCY_KEY_REUSED", "同一请求键对应了不同商品。")
            return buildJsonObject { put("order", existing.json); put("alreadyRecorded", true) }
        }
        val product = products.firstOrNull { it.sku == sku } ?: fail(400, "UNKNOWN_SKU", "商品不存在。")
        val now = iso(Instant.now())
        val id = newId("ord_")
        val json = buildJsonObject {
            put("id", id)
            put("orderNo", "AK" + now.filter(Char::isDigit) + randomDigits(6))
            put("orderKind", "membership_pass")
            put("skuCode", sku)
            put("status", "open")
            put("amountCents", product.amountCents)
            put("currency", "CNY")
            put("createdAt", now)
            put("updatedAt", now)
        }
        orders[id] = Order(id, user, key, product, json)
        return buildJsonObject { put("order", json); put("alreadyRecorded", false) }
    }

    fun createPayment(user: StandInUser, orderId: String, body: JsonObject): JsonObject {
        val order = orders[orderId]?.takeIf { it.user == user } ?: fail(404, "ORDER_NOT_FOUND", "订单不存在。")
        if (order.status != "open") fail(409, "ORDER_NOT_OPEN", "订单已关闭。")
        val environment = body.need("environment")
        val key = body.need("idempotencyKey")
        val payment = payments.values.firstOrNull { it.user == user && it.key == key }
            ?: createPayment(user, order, environment, key).also { payments[it.id] = it }
        val orderNo = order.json.need("orderNo")
        return buildJsonObject {
            put("payment", payment.json)
            putJsonObject("clientAction") {
                // Real Alipay app-payment order strings are signed by the merchant server and
                // carry sign and sign_type parameters, with app_id set to an Alipay-issued
                // application id. This payload has neither signature parameter, and its app_id is
                // the fixed word standin.
                put("type", "order_string")
                // What PayTask would be handed; the stand-in of PayTask never completes it.
                put(
                    "payload",
                    "app_id=standin&method=alipay.trade.app.pay&out_trade_no=$orderNo" +
                        "&total_amount=${"%.2f".format(order.product.amountCents / 100.0)}&subject=${order.product.sku}" +
                        "&payment_no=${payment.json.need("paymentNo")}",
                )
            }
        }
    }

    private fun createPayment(user: StandInUser, order: Order, environment: String, key: String): Payment {
        val now = Instant.now()
        val id = newId("pay_")
        return Payment(id, user, key, buildJsonObject {
            put("id", id)
            put("paymentNo", "AP" + iso(now).filter(Char::isDigit) + randomDigits(6))
            put("orderId", order.id)
            put("provider", "alipay")
            put("environment", environment)
            put("providerMethod", "alipay_trade_app_pay")
            put("status", "pending")
            put("amountCents", order.product.amountCents)
            put("currency", "CNY")
            put("expiresAt", iso(now.plus(Duration.ofMinutes(30))))
            put("createdAt", iso(now))
            put("updatedAt", iso(now))
        })
    }

    // The client's own report of the SDK result is recorded; it confirms nothing, so the payment stays pending.
    fun recordClientResult(user: StandInUser, paymentId: String, body: JsonObject): JsonObject {
        payments[paymentId]?.takeIf { it.user == user } ?: fail(404, "PAYMENT_NOT_FOUND", "支付单不存在。")
        val eventId = body.need("eventId")
        if (!Regex("(\\d{4})?").matches(body.str("resultStatus").orEmpty())) fail(400, "INVALID_REQUEST", "resultStatus is invalid.")
        val first = clientResults.add("$paymentId/$eventId")
        return buildJsonObject { put("eventId", eventId); put("alreadyRecorded", !first) }
    }

    private companion object {
        val CODE_TTL: Duration = Duration.ofMinutes(5)
        val ACCESS_TTL: Duration = Duration.ofHours(1)
        val REFRESH_TTL: Duration = Duration.ofDays(30)
    }
}
