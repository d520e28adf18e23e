/*
 * Turns a membership overlay state into what the keyboard's upgrade panel shows. Callers move the
 * state with open, beginRefresh, finishRefresh and selectPlan, and each returns a new copy rather
 * than changing the one passed in. presentation then reads that state. When the publication passes
 * rendersPlanOptions and the chosen plan matches one of its products, the purchase controls come
 * from resolvedCommerce. Otherwise unresolvedCommerce builds skeleton controls from the load
 * state. The same renderability check decides both the load state and whether any products are
 * shown.
 */
package ai.prileno.keyboard.app

internal object KeyboardMembershipOverlayPlan {
    /**
     * Gives the only accepted product order, and also the order of skeleton titles. A publication
     * whose plan IDs differ from this list in content or order shows no products.
     */
    private val membershipPlanOrder = listOf(
        "lifetime",
        "yearly",
        "monthly",
        "weekly"
    )

    /**
     * Ends up Idle when the passed publication can render plans, and Loading otherwise, including
     * when it is null. The selected plan ID is normalized before it is stored.
     */
    fun open(
        current: KeyboardMembershipOverlayState,
        source: KeyboardMembershipSource,
        selectedPlanId: String?,
        publication: KeyboardMembershipPublication?
    ): KeyboardMembershipOverlayState {
        return current.copy(
            source = source,
            selectedPlanId = AndroidKeyboardSettingsIntentPlan.normalizedMembershipPlanId(selectedPlanId),
            publication = publication?.let {
                // Stores its own product list through toList, so the state does not share the
                // caller's list object.
                it.copy(authorityScope = it.authorityScope.copy(), products = it.products.toList())
            },
            loadState = if (rendersPlanOptions(publication)) KeyboardMembershipLoadState.Idle else KeyboardMembershipLoadState.Loading
        )
    }

    /**
     * Changes only the load state. The stored publication and selection stay as they were, so
     * presentation keeps showing the last renderable products during a refresh.
     */
    fun beginRefresh(current: KeyboardMembershipOverlayState): KeyboardMembershipOverlayState {
        return current.copy(loadState = KeyboardMembershipLoadState.Loading)
    }

    /**
     * The recaptured publication replaces the stored one, even when it is null. The load state has
     * three outcomes: null gives the caller's failure reason, a renderable publication gives Idle,
     * and anything else gives UnsupportedCatalog. For example, products listed weekly, monthly,
     * yearly, lifetime fail the order check and end as UnsupportedCatalog.
     */
    fun finishRefresh(
        current: KeyboardMembershipOverlayState,
        recapturedPublication: KeyboardMembershipPublication?,
        failureIfStillMissing: KeyboardMembershipLoadFailure
    ): KeyboardMembershipOverlayState {
        return current.copy(
            publication = recapturedPublication?.let {
                it.copy(authorityScope = it.authorityScope.copy(), products = it.products.toList())
            },
            loadState = when {
                recapturedPublication == null -> KeyboardMembershipLoadState.Failed(failureIfStillMissing)
                rendersPlanOptions(recapturedPublication) -> KeyboardMembershipLoadState.Idle
                else -> KeyboardMembershipLoadState.Failed(KeyboardMembershipLoadFailure.UnsupportedCatalog)
            }
        )
    }

    /**
     * Only the ID is stored, and presentation looks up the matching product each time it runs. An
     * ID with no matching product therefore gives the unresolved controls rather than an error.
     */
    fun selectPlan(
        current: KeyboardMembershipOverlayState,
        selectedPlanId: String
    ): KeyboardMembershipOverlayState {
        return current.copy(selectedPlanId = AndroidKeyboardSettingsIntentPlan.normalizedMembershipPlanId(selectedPlanId))
    }

    fun presentation(state: KeyboardMembershipOverlayState): KeyboardMembershipOverlayPresentation {
        val selectedPlanId = AndroidKeyboardSettingsIntentPlan.normalizedMembershipPlanId(state.selectedPlanId)
        // A stored publication that fails the check is treated as missing here. No options are
        // built, and the controls come from the load state.
        val canRenderPlans = rendersPlanOptions(state.publication)
        val publication = state.publication?.takeIf { canRenderPlans }
        // Keeps only romantic-plan presentations that have an original price, keyed by plan ID.
        // Products without an entry get a null original price and a null ribbon.
        val romanticByPlanId = publication?.products
            ?.let(AndroidMembershipProducts::romanticPlans)
            ?.map { it.presentation }
            ?.filter { it.originalPriceLabel != null }
            ?.associateBy { it.planId }
            .orEmpty()
        // keyboardPlanTitle throws for unknown IDs. It cannot throw here, because the
        // renderability check has already limited the IDs to the four known plans.
        val planOptions = publication?.products?.map { product ->
            val presentation = romanticByPlanId[product.planId]
            KeyboardMembershipPlanOption(
                id = product.planId,
                title = keyboardPlanTitle(product.planId),
                heroTitle = product.mainTitle,
                displayPrice = product.priceLabel,
                availabilityLabel = when (product.availability) {
                    AndroidMembershipProductAvailability.Available -> "可购买"
                    AndroidMembershipProductAvailability.Unavailable -> "暂不可购买"
                    AndroidMembershipProductAvailability.Owned -> "已拥有"
                },
                originalPriceLabel = presentation?.originalPriceLabel,
                savingsRibbon = presentation?.ribbon,
                product = product
            )
        }.orEmpty()
        // Only an unambiguous match selects a product.
        val selected = planOptions.singleOrNull { it.id == selectedPlanId }?.product
        // A product is resolved only when a renderable publication exists and the normalized
        // selected ID matches one option. A null or unmatched selection falls back to the controls
        // for the current load state, even while products are listed.
        val commerce = if (publication != null && selected != null) {
            resolvedCommerce(publication, selected)
        } else {
            unresolvedCommerce(state.loadState)
        }
        return KeyboardMembershipOverlayPresentation(
            title = "成为嘴替键盘 Plus 会员",
            subtitle = subtitle(state),
            benefitsLine = "实时帮回复 · 智能识图开场白 · 海量人设",
            selectedPlanId = selectedPlanId,
            options = planOptions,
            primaryActionTitle = commerce.primaryActionTitle,
            primaryActionEnabled = commerce.primaryActionEnabled,
            primaryAction = commerce.primaryAction,
            statusText = commerce.statusText,
            showsActivityIndicator = commerce.showsActivityIndicator,
            skeletonPlanTitles = commerce.skeletonPlanTitles,
            secondaryActionTitle = commerce.secondaryActionTitle
        )
    }

    /**
     * Holds the state-dependent part of the presentation. Its defaults mean no status text, no
     * spinner, no skeletons and no secondary action unless a branch sets them.
     */
    private data class MembershipCommerceSurface(
        val primaryActionTitle: String,
        val primaryActionEnabled: Boolean,
        val primaryAction: KeyboardMembershipPrimaryAction,
        val statusText: String? = null,
        val showsActivityIndicator: Boolean = false,
        val skeletonPlanTitles: List<String> = emptyList(),
        val secondaryActionTitle: String? = null
    )

    /**
     * The title is checked in order: an owned lifetime plan first, then any product that cannot be
     * bought, then the buy title. An owned lifetime plan is also not purchasable, so the action is
     * None. With priceLabel "X", a purchasable product gets the title "X 立即购买".
     */
    private fun resolvedCommerce(
        publication: KeyboardMembershipPublication,
        selected: AndroidMembershipProduct
    ): MembershipCommerceSurface {
        val isLifetimePurchase = selected.planId == "lifetime"
        val title = when {
            isLifetimePurchase && selected.availability == AndroidMembershipProductAvailability.Owned -> "已拥有永久会员"
            !selected.isPurchasable -> "暂不可购买"
            else -> "${selected.priceLabel} 立即购买"
        }
        return MembershipCommerceSurface(
            primaryActionTitle = title,
            primaryActionEnabled = selected.isPurchasable,
            primaryAction = if (selected.isPurchasable) {
                KeyboardMembershipPrimaryAction.Purchase
            } else {
                KeyboardMembershipPrimaryAction.None
            },
            statusText = if (isLifetimePurchase && selected.isPurchasable && publication.hasAnyAutoRenewingSubscription) {
                "购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。"
            } else {
                null
            }
        )
    }

    private fun unresolvedCommerce(loadState: KeyboardMembershipLoadState): MembershipCommerceSurface {
        // Each branch includes these titles in the fixed plan order, so placeholders keep the same
        // layout whatever the reason products are missing.
        val skeletonTitles = membershipPlanOrder.map(::keyboardPlanTitle)
        return when (loadState) {
            KeyboardMembershipLoadState.Loading -> MembershipCommerceSurface(
                primaryActionTitle = "获取到价格后可购买",
                primaryActionEnabled = false,
                primaryAction = KeyboardMembershipPrimaryAction.None,
                statusText = "正在获取会员价格…",
                showsActivityIndicator = true,
                skeletonPlanTitles = skeletonTitles
            )
            is KeyboardMembershipLoadState.Failed -> when (loadState.reason) {
                KeyboardMembershipLoadFailure.SignedOut -> MembershipCommerceSurface(
                    primaryActionTitle = "去 App 登录后购买",
                    primaryActionEnabled = true,
                    primaryAction = KeyboardMembershipPrimaryAction.OpenApp,
                    statusText = "登录状态已失效",
                    skeletonPlanTitles = skeletonTitles
                )
                KeyboardMembershipLoadFailure.AuthorityChanged -> MembershipCommerceSurface(
                    primaryActionTitle = "去 App 开通会员",
                    primaryActionEnabled = true,
                    primaryAction = KeyboardMembershipPrimaryAction.OpenApp,
                    statusText = "会员账号已变更",
                    skeletonPlanTitles = skeletonTitles
                )
                KeyboardMembershipLoadFailure.UnsupportedCatalog -> MembershipCommerceSurface(
                    primaryActionTitle = "去 App 更新",
                    primaryActionEnabled = true,
                    primaryAction = KeyboardMembershipPrimaryAction.OpenAppUpdate,
                    statusText = "当前版本暂不支持该会员方案",
                    skeletonPlanTitles = skeletonTitles
                )
                // This is the only failure that offers a retry and a secondary title. SignedOut,
                // AuthorityChanged and UnsupportedCatalog send the user to the app instead.
                KeyboardMembershipLoadFailure.Unavailable -> MembershipCommerceSurface(
                    primaryActionTitle = "重新获取会员价格",
                    primaryActionEnabled = true,
                    primaryAction = KeyboardMembershipPrimaryAction.RetryRefresh,
                    statusText = "暂时没能获取会员价格",
                    skeletonPlanTitles = skeletonTitles,
                    secondaryActionTitle = "仍然失败？去 App 购买"
                )
            }
            // An Idle state reaches here when nothing is selected or the selection has no match.
            // It offers the app rather than a purchase.
            KeyboardMembershipLoadState.Idle -> MembershipCommerceSurface(
                primaryActionTitle = "去 App 开通会员",
                primaryActionEnabled = true,
                primaryAction = KeyboardMembershipPrimaryAction.OpenApp,
                skeletonPlanTitles = skeletonTitles
            )
        }
    }

    /**
     * Reads the stored publication directly, without the renderability check. The allowance flag
     * can therefore change the subtitle even when no products are shown.
     */
    private fun subtitle(state: KeyboardMembershipOverlayState): String {
        return when (state.source) {
            // The two insufficient-credit sources show the daily refill hint only when the flag is
            // exactly true. A false flag or a missing publication gives their own unlock line.
            KeyboardMembershipSource.HelpReplyInsufficientCredits -> when {
                state.publication?.dailyFreeAllowanceAvailable == true -> "今日额度已用完，明天会刷新"
                else -> "解锁更多帮回能力"
            }
            KeyboardMembershipSource.OpeningInsufficientCredits -> when {
                state.publication?.dailyFreeAllowanceAvailable == true -> "今日额度已用完，明天会刷新"
                else -> "解锁更多开场白能力"
            }
            else -> "解锁更多帮回能力"
        }
    }

    // Plans are shown only for a scoped publication whose products follow the expected plan order.
    private fun rendersPlanOptions(publication: KeyboardMembershipPublication?): Boolean {
        // The account ID and the auth session scope ID must both be non-blank, and
        // displaySnapshotID must pass isCanonicalUUID. Otherwise no products are rendered.
        if (publication == null ||
            publication.authorityScope.accountID.isBlank() ||
            publication.authorityScope.authSessionScopeID.isBlank() ||
            !publication.displaySnapshotID.isCanonicalUUID()
        ) {
            return false
        }
        val planIds = publication.products.map { it.planId }
        // List equality checks both content and order. A missing, extra or duplicated plan fails,
        // so at most one option can match the selected ID.
        return planIds == membershipPlanOrder
    }

    private fun keyboardPlanTitle(planId: String): String = when (planId) {
        "weekly" -> "周卡"
        "monthly" -> "月卡"
        "yearly" -> "年卡"
        "lifetime" -> "永久"
        else -> error("Unsupported keyboard membership plan: $planId")
    }

    const val DAILY_FREE_ALLOWANCE_REFILL_HINT = "今日额度已用完，明天会刷新"
}
