/*
 * Tracks template ids during a drag reorder. begin snapshots the order, and move shifts ids only
 * while a session is active. finish reports the new order, while cancel restores the snapshot.
 * replace is allowed only between sessions.
 */
package ai.prileno.keyboard.app

class TemplateGridReorderSession(initialIds: List<String>) {
    private var workingIds = initialIds.toMutableList()
    /**
     * Non-null exactly while a session is active. It holds the order taken at begin, for
     * comparison in finish or restore in cancel.
     */
    private var startingIds: List<String>? = null

    val ids: List<String> get() = workingIds.toList()
    val isActive: Boolean get() = startingIds != null

    fun replace(ids: List<String>) {
        check(!isActive)
        workingIds = ids.toMutableList()
    }

    fun begin() {
        if (isActive) return
        startingIds = workingIds.toList()
    }

    fun move(fromPosition: Int, toPosition: Int): Boolean {
        if (!isActive ||
            fromPosition !in workingIds.indices ||
            toPosition !in workingIds.indices ||
            fromPosition == toPosition
        ) return false

        val id = workingIds.removeAt(fromPosition)
        workingIds.add(toPosition, id)
        return true
    }

    fun finish(): List<String>? {
        val starting = startingIds ?: return null
        startingIds = null
        // Gives null when the moves net back to the starting order, for example 0→2 then 2→0, so
        // an unchanged order is not reported.
        return workingIds.toList().takeIf { it != starting }
    }

    fun cancel(): List<String> {
        startingIds?.let { workingIds = it.toMutableList() }
        startingIds = null
        return workingIds.toList()
    }
}
