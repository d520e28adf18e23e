package ai.prileno.keyboard.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object MembershipRefreshExecutorFactory : () -> ExecutorService {
    /**
     * A single worker thread runs refreshes one at a time, in submission order.
     */
    override fun invoke(): ExecutorService =
        Executors.newSingleThreadExecutor { task -> Thread(task, "membership-refresh") }
}
