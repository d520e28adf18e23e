/*
 * Builds a membership data source for a given backend environment.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

fun interface AndroidMembershipDataSourceFactory {
    fun create(backendEnvironment: BackendEnvironment): AndroidMembershipDataSource
}
