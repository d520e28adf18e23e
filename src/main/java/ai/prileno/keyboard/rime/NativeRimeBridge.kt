/*
 * Applies keyboard preferences to the Rime runtime by trying patch candidates in order: the target
 * built from preferences, then the previous patch if it differs, then base. Each candidate is
 * written to user data and the native runtime is deployed. The first deploy that passes every
 * check leaves an authority receipt, and engine creation only opens sessions while that receipt is
 * present. configurationLock makes convergence runs one at a time. authorityLock guards the
 * receipt, which convergence and engine creation share. A Bootstrap must come before any
 * PreferencesChanged, since the latter reuses the state the bootstrap stored.
 */
package ai.prileno.keyboard.rime

internal class NativeRimeBridge(
    private val libraryName: String = "rime_jni",
    private val runtimeApi: NativeRimeRuntimeApi = JniNativeRimeRuntimeApi(),
    private val patchStore: RimePatchStore = ExactRimePatchStore(),
    private val loadLibrary: (String) -> Unit = System::loadLibrary,
    private val createSession: (String) -> NativeRimeSessionCreateResult = { runtimeIdentity ->
        NativeRimeSessionClient.create(
            runtimeIdentity = runtimeIdentity,
            libraryName = libraryName,
            loadLibrary = loadLibrary,
        )
    },
) : RimeNativeBridgePort {
    // Held for a whole convergence run; maintenanceState is only read or written under it.
    private val configurationLock = Any()
    // Guards sessionAuthority; convergence holds it only briefly, but engine creation holds it
    // while a session is created and assembled.
    private val authorityLock = Any()
    // Null until the first Bootstrap, so a PreferencesChanged before then yields Unavailable.
    private var maintenanceState: MaintenanceState? = null
    // Null means no engine can be created; it is cleared at the start of every convergence and set
    // again only on success.
    private var sessionAuthority: SessionAuthority? = null

    override fun convergeConfiguration(
        command: RimeConfigurationCommand,
    ): RimeConfigurationOutcome = synchronized(configurationLock) {
        convergeConfigurationLocked(command)
    }

    private fun convergeConfigurationLocked(
        command: RimeConfigurationCommand,
    ): RimeConfigurationOutcome {
        // One transaction object is shared by every candidate attempt in this run, and the final
        // receipt must prove this same object.
        val bootstrapOperation = RimeConfigurationTransactionCapability()
        // Clearing the authority first keeps it null on every failure return, and engine creation
        // returns null while convergence runs.
        val previousAuthority = synchronized(authorityLock) {
            sessionAuthority.also { sessionAuthority = null }
        }
        // Bootstrap stores its state before any deploy, so the state stays replaced even if every
        // candidate then fails.
        val state = when (command) {
            is RimeConfigurationCommand.Bootstrap -> MaintenanceState(
                preparedRuntime = command.preparedRuntime,
                distributionVersion = command.distributionVersion,
            ).also { maintenanceState = it }
            is RimeConfigurationCommand.PreferencesChanged -> maintenanceState
                ?: return RimeConfigurationOutcome.Unavailable(
                    listOf(RimeConfigurationFailureEvidence.MaintenanceUnavailable),
                )
        }
        // Refuses when the receipt being replaced was issued for a runtime identity other than the
        // one the stored state now derives.
        if (command is RimeConfigurationCommand.PreferencesChanged) {
            val authority = previousAuthority?.receipt
            if (authority != null &&
                authority.nativeReceipt.runtimeIdentity != state.nativeOptions.runtimeIdentity
            ) {
                return RimeConfigurationOutcome.Unavailable(
                    listOf(RimeConfigurationFailureEvidence.MaintenanceUnavailable),
                )
            }
        }
        val preferences = when (command) {
            is RimeConfigurationCommand.Bootstrap -> command.preferences
            is RimeConfigurationCommand.PreferencesChanged -> command.preferences
        }
        val evidence = mutableListOf<RimeConfigurationFailureEvidence>()
        // An unreadable previous patch is recorded as evidence and left out of the candidates, not
        // treated as fatal.
        val previousPatch = try {
            patchStore.capturePreviousPatch(state.preparedRuntime.paths.userData)
        } catch (error: RimePreviousPatchReadException) {
            evidence += RimeConfigurationFailureEvidence.PreviousPatchReadFailed
            null
        }
        val target = RimePatchCandidate.target(
            RimeUserConfigWriter.customConfigBytes(preferences),
        )
        // Example: if the previous patch bytes equal the target bytes, the list is target then
        // base; with no previous patch it is the same.
        val candidates = buildList {
            add(target)
            // The previous patch is only retried when it differs from the target.
            previousPatch?.let { RimePatchCandidate.previous(it) }
                ?.takeUnless { target.hasSameContent(it) }
                ?.let { add(it) }
            add(RimePatchCandidate.base())
        }
        // Only a PreferencesChanged that replaces an existing receipt pins the method to
        // MAINTAINED_REDEPLOY up front; Bootstrap starts unpinned.
        val managedReceipt = previousAuthority?.receipt?.takeIf {
            command is RimeConfigurationCommand.PreferencesChanged
        }
        var pinnedMethod = managedReceipt?.let { NativeRimeDeployMethod.MAINTAINED_REDEPLOY }

        for (candidate in candidates) {
            // Each candidate gets a fresh disk capability, so a disk receipt from one attempt
            // cannot prove another.
            val diskOperation = RimeDiskAttemptCapability()
            val configurationAttempt = RimeConfigurationAttemptCapability(
                transaction = bootstrapOperation,
                diskAttempt = diskOperation,
                candidate = candidate,
                expectedMethod = pinnedMethod,
            )
            val diskReceipt = try {
                patchStore.prepareForDeploy(
                    userDataDirectory = state.preparedRuntime.paths.userData,
                    attempt = diskOperation,
                    candidate = candidate,
                )
            } catch (failure: RimePatchPreparationException) {
                evidence += RimeConfigurationFailureEvidence.PatchPreparationFailed(
                    candidate = candidate.role,
                    stage = failure.stage,
                )
                // A preparation failure only skips this candidate; the next one is tried.
                continue
            }
            // A disk receipt that does not prove this attempt and candidate ends the whole run
            // rather than moving on.
            if (!diskReceipt.proves(diskOperation, candidate)) {
                evidence += RimeConfigurationFailureEvidence.DiskReceiptMismatch(
                    candidate = candidate.role,
                )
                return RimeConfigurationOutcome.Unavailable(evidence.toList())
            }

            // Deploy receives only the prepared runtime and distribution version, not the
            // candidate; a new runtime object is built for each attempt.
            val nativeResult = NativeRimeRuntime(
                libraryName = libraryName,
                api = runtimeApi,
                loadLibrary = loadLibrary,
            ).deploy(
                preparedRuntime = state.preparedRuntime,
                distributionVersion = state.distributionVersion,
            )
            when (nativeResult) {
                is RimeNativeDeployResult.Failed -> {
                    evidence += RimeConfigurationFailureEvidence.NativeDeployFailed(
                        candidate = candidate.role,
                        failure = nativeResult.failure,
                    )
                    // Only an OperationFailed lets the loop go on to the next candidate; any other
                    // failure ends the run.
                    val operationFailure = nativeResult.failure as? RimeNativeDeployFailure.OperationFailed
                        ?: return RimeConfigurationOutcome.Unavailable(evidence.toList())
                    // Once a method is known, every later attempt must report it. Example: the
                    // target fails with method X, so X is pinned; if the previous patch then
                    // succeeds with Y, the run ends Unavailable.
                    val enforcedMethod = pinnedMethod
                    if (enforcedMethod != null && operationFailure.attemptedMethod != enforcedMethod) {
                        evidence += RimeConfigurationFailureEvidence.NativeMethodMismatch(
                            candidate = candidate.role,
                            expected = enforcedMethod,
                            observed = operationFailure.attemptedMethod,
                        )
                        return RimeConfigurationOutcome.Unavailable(evidence.toList())
                    }
                    pinnedMethod = operationFailure.attemptedMethod
                }
                is RimeNativeDeployResult.Succeeded -> {
                    val enforcedMethod = pinnedMethod
                    if (enforcedMethod != null && nativeResult.receipt.method != enforcedMethod) {
                        evidence += RimeConfigurationFailureEvidence.NativeMethodMismatch(
                            candidate = candidate.role,
                            expected = enforcedMethod,
                            observed = nativeResult.receipt.method,
                        )
                        return RimeConfigurationOutcome.Unavailable(evidence.toList())
                    }

                    // The receipt binds this run's transaction, attempt, disk receipt, candidate
                    // and native receipt, and proves checks each of them plus the runtime identity
                    // of the current state.
                    val authority = ConfigurationAuthorityReceipt(
                        transaction = bootstrapOperation,
                        attempt = configurationAttempt,
                        diskReceipt = diskReceipt,
                        candidateIdentity = candidate.identity,
                        nativeReceipt = nativeResult.receipt,
                    )
                    if (!authority.proves(
                            expectedTransaction = bootstrapOperation,
                            expectedAttempt = configurationAttempt,
                            expectedCandidate = candidate,
                            expectedRuntimeIdentity = state.nativeOptions.runtimeIdentity,
                        )
                    ) {
                        evidence += RimeConfigurationFailureEvidence.AuthorityReceiptMismatch(
                            candidate = candidate.role,
                        )
                        return RimeConfigurationOutcome.Unavailable(evidence.toList())
                    }
                    // This is the only place the authority is published, after every check has
                    // passed.
                    synchronized(authorityLock) {
                        sessionAuthority = SessionAuthority(authority)
                    }
                    // Evidence from earlier failed candidates is kept. For example, BaseActive
                    // lists the failures of the target and previous patch.
                    return candidate.activeOutcome(
                        evidence = evidence.toList(),
                        attemptedMethod = nativeResult.receipt.method,
                    )
                }
            }
        }

        // Reached when every candidate failed in preparation or with an OperationFailed deploy.
        return RimeConfigurationOutcome.Unavailable(evidence.toList())
    }

    // Defaults to a writable, personalized session.
    override fun createChineseInputEngine(): ChineseInputEngineLease? =
        createChineseInputEngine(
            requirement = ChineseInputEngineRequirement(
                persistenceProfile = ChineseInputPersistenceProfile.WritablePersonalized,
            ),
        )

    override fun createChineseInputEngine(
        requirement: ChineseInputEngineRequirement,
    ): ChineseInputEngineLease? =
        synchronized(authorityLock) {
            // Null when no convergence has succeeded or one is in progress.
            val authority = sessionAuthority ?: return@synchronized null
            // Writable sessions go through the injectable createSession factory, and static ones
            // go straight to NativeRimeSessionClient with the profile.
            val createResult = when (requirement.persistenceProfile) {
                ChineseInputPersistenceProfile.WritablePersonalized -> createSession(
                    authority.receipt.nativeReceipt.runtimeIdentity,
                )
                ChineseInputPersistenceProfile.StaticNonPersonalized ->
                    NativeRimeSessionClient.create(
                        runtimeIdentity = authority.receipt.nativeReceipt.runtimeIdentity,
                        persistenceProfile = requirement.persistenceProfile,
                        libraryName = libraryName,
                        loadLibrary = loadLibrary,
                    )
            }
            // No client means no lease. If assembly throws, the client is closed and null is
            // returned. If close also throws, the close failure is rethrown with the assembly
            // failure suppressed in it.
            createResult.client?.let { client ->
                try {
                    assembleChineseInputEngine(client, requirement)
                } catch (failure: RuntimeException) {
                    try {
                        client.close()
                    } catch (closeFailure: RuntimeException) {
                        closeFailure.addSuppressed(failure)
                        throw closeFailure
                    }
                    // A session that cannot be assembled is closed and yields no engine.
                    null
                }
            }
        }

    // Derived again on each access from the stored runtime and version, which yields the runtime
    // identity that receipts are checked against.
    private val MaintenanceState.nativeOptions: NativeRimeRuntimeOptions
        get() = NativeRimeRuntimeOptions.from(
            preparedRuntime = preparedRuntime,
            distributionVersion = distributionVersion,
        )

    // Maps the winning candidate's identity to the matching Active outcome and carries the deploy
    // method and earlier evidence.
    private fun RimePatchCandidate.activeOutcome(
        evidence: List<RimeConfigurationFailureEvidence>,
        attemptedMethod: NativeRimeDeployMethod,
    ): RimeConfigurationOutcome.Active = when (identity) {
        RimePatchCandidateIdentity.Base -> RimeConfigurationOutcome.BaseActive(
            deployMethod = attemptedMethod,
            evidence = evidence,
        )
        is RimePatchCandidateIdentity.Previous -> RimeConfigurationOutcome.PreviousPatchActive(
            deployMethod = attemptedMethod,
            evidence = evidence,
        )
        is RimePatchCandidateIdentity.Target -> RimeConfigurationOutcome.TargetActive(
            deployMethod = attemptedMethod,
            evidence = evidence,
        )
    }

    // What a Bootstrap stores for later PreferencesChanged runs.
    private data class MaintenanceState(
        val preparedRuntime: RimePreparedRuntime,
        val distributionVersion: String,
    )

    private data class SessionAuthority(
        val receipt: ConfigurationAuthorityReceipt,
    )
}
