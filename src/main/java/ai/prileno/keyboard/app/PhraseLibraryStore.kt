/*
 * Keeps a phrase library of items, tags, tag groups and item-to-tag links in a local SQLite
 * database, and offers whole-library reads and single-entity edits. Every edit takes the same
 * path: it loads the full data with includeDeleted = true, asks PhraseLibraryMutationPlan for the
 * next state, and then rewrites all four tables through replaceAll. Rows carry a nullable
 * deleted_at column. loadViewData passes its result through activeOnly, while edits hand rows with
 * deleted_at set to the plan as well. Order comes from a text sort_rank compared bytewise, with id
 * breaking ties.
 */
package ai.prileno.keyboard.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class PhraseLibraryStore(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * The tables are created before the indexes that refer to them, and every statement uses IF
     * NOT EXISTS, so running the list again has no effect.
     */
    override fun onCreate(db: SQLiteDatabase) {
        CREATE_STATEMENTS.forEach(db::execSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 lack deleted_at on the three entity tables.
        // addColumnIfMissing checks each table first, so the step does not fail where the column
        // already exists. The link table has no deleted_at column.
        if (oldVersion < 2) {
            addColumnIfMissing(db, "phrase_items", "deleted_at", "TEXT")
            addColumnIfMissing(db, "phrase_tags", "deleted_at", "TEXT")
            addColumnIfMissing(db, "phrase_tag_groups", "deleted_at", "TEXT")
        }
    }

    /**
     * Replaces the stored library with data: it clears every row and inserts the given lists.
     * Because all of this runs in one transaction, a failure part-way leaves the previous
     * contents. Each edit pays the cost of rewriting the whole library.
     */
    fun replaceAll(data: PhraseLibraryViewData) {
        val db = writableDatabase
        db.transaction {
            delete("phrase_item_tags", null, null)
            delete("phrase_items", null, null)
            delete("phrase_tags", null, null)
            delete("phrase_tag_groups", null, null)

            // A blank sortRank is filled from list position, so unranked entries keep their given
            // order on reload. For example, the third group (index 2) gets (2 + 1) * 1024 = 3072,
            // stored as "003072".
            data.tagGroups.forEachIndexed { index, group ->
                insert(
                    "phrase_tag_groups",
                    null,
                    ContentValues().apply {
                        put("id", group.id)
                        put("display_name", group.displayName)
                        put("sort_rank", group.sortRank.ifBlank { sortableRank(index) })
                        put("deleted_at", group.deletedAt)
                    },
                )
            }

            data.tags.forEachIndexed { index, tag ->
                insert(
                    "phrase_tags",
                    null,
                    ContentValues().apply {
                        // If two tags share an id, SQLiteDatabase.insert returns -1 instead of
                        // throwing, so only the first row with that id is stored.
                        put("id", tag.id)
                        put("display_name", tag.displayName)
                        put("group_id", tag.groupId)
                        put("sort_rank", tag.sortRank.ifBlank { sortableRank(index) })
                        put("deleted_at", tag.deletedAt)
                    },
                )
            }

            data.items.forEachIndexed { index, item ->
                insert(
                    "phrase_items",
                    null,
                    ContentValues().apply {
                        put("id", item.id)
                        put("text", item.text)
                        put("sort_rank", item.sortRank.ifBlank { sortableRank(index) })
                        put("deleted_at", item.deletedAt)
                    },
                )
                // Each tag id becomes one link row. The (item_id, tag_id) primary key means a tag
                // id repeated in the list is stored once. Tag ids are not checked against
                // phrase_tags.
                item.tagIds.forEach { tagId ->
                    insert(
                        "phrase_item_tags",
                        null,
                        ContentValues().apply {
                            put("item_id", item.id)
                            put("tag_id", tagId)
                        },
                    )
                }
            }
        }
    }

    fun loadViewData(): PhraseLibraryViewData =
        loadAllViewData(includeDeleted = false)

    /**
     * Reads each table with its own query, outside any transaction. Entities are sorted by
     * sort_rank under bytewise comparison and then by id, which keeps zero-padded ranks in numeric
     * order: "002048" sorts before "010240".
     */
    fun loadAllViewData(includeDeleted: Boolean): PhraseLibraryViewData {
        val db = readableDatabase
        val tagGroups = db.queryAll(
            table = "phrase_tag_groups",
            columns = arrayOf("id", "display_name", "sort_rank", "deleted_at"),
            orderBy = "sort_rank COLLATE BINARY, id",
        ) { cursor ->
            PhraseLibraryTagGroup(
                id = cursor.getString(0),
                displayName = cursor.getString(1),
                sortRank = cursor.getString(2),
                deletedAt = cursor.getStringOrNull(3),
            )
        }
        val tags = db.queryAll(
            table = "phrase_tags",
            columns = arrayOf("id", "display_name", "group_id", "sort_rank", "deleted_at"),
            orderBy = "sort_rank COLLATE BINARY, id",
        ) { cursor ->
            PhraseLibraryTag(
                id = cursor.getString(0),
                displayName = cursor.getString(1),
                groupId = cursor.getStringOrNull(2),
                sortRank = cursor.getString(3),
                deletedAt = cursor.getStringOrNull(4),
            )
        }
        // Links are read before items and grouped into a map from item id to its tag ids, in
        // tag_id order. Each item row can then find its tags without another query. An item with
        // no link rows gets an empty list.
        val itemTagRows = db.queryAll(
            table = "phrase_item_tags",
            columns = arrayOf("item_id", "tag_id"),
            orderBy = "item_id, tag_id",
        ) { cursor -> cursor.getString(0) to cursor.getString(1) }
        val tagIdsByItem = itemTagRows.groupBy({ it.first }, { it.second })

        val items = db.queryAll(
            table = "phrase_items",
            columns = arrayOf("id", "text", "sort_rank", "deleted_at"),
            orderBy = "sort_rank COLLATE BINARY, id",
        ) { cursor ->
            val itemId = cursor.getString(0)
            PhraseLibraryItem(
                id = itemId,
                text = cursor.getString(1),
                tagIds = tagIdsByItem[itemId].orEmpty(),
                sortRank = cursor.getString(2),
                deletedAt = cursor.getStringOrNull(3),
            )
        }
        val viewData = PhraseLibraryViewData(items = items, tags = tags, tagGroups = tagGroups)
        // With includeDeleted set to true, rows whose deleted_at is set come back unchanged.
        // Otherwise the result goes through activeOnly.
        return if (includeDeleted) viewData else viewData.activeOnly()
    }

    /**
     * The new id is a random UUID string made here. The plan returns both the next library state
     * and the created item; the state is saved before the item is returned.
     */
    fun createItem(text: String, tagIds: List<String>): PhraseLibraryItem {
        val nextData = PhraseLibraryMutationPlan.createItem(
            data = loadAllViewData(includeDeleted = true),
            text = text,
            tagIds = tagIds,
            id = UUID.randomUUID().toString(),
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    fun updateItem(id: String, text: String, tagIds: List<String>): PhraseLibraryItem {
        val nextData = PhraseLibraryMutationPlan.updateItem(
            data = loadAllViewData(includeDeleted = true),
            id = id,
            text = text,
            tagIds = tagIds,
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    /**
     * Delete, move and reorder get a bare data result from the plan and return nothing.
     */
    fun deleteItem(id: String) {
        replaceAll(
            PhraseLibraryMutationPlan.deleteItem(
                data = loadAllViewData(includeDeleted = true),
                id = id,
            ),
        )
    }

    fun moveItem(id: String, direction: PhraseLibraryMoveDirection) {
        replaceAll(
            PhraseLibraryMutationPlan.moveItem(
                data = loadAllViewData(includeDeleted = true),
                id = id,
                direction = direction,
            ),
        )
    }

    fun reorderItem(id: String, targetIndex: Int) {
        replaceAll(
            PhraseLibraryMutationPlan.reorderItem(
                data = loadAllViewData(includeDeleted = true),
                id = id,
                targetIndex = targetIndex,
            ),
        )
    }

    fun createTag(displayName: String, groupId: String?): PhraseLibraryTag {
        val nextData = PhraseLibraryMutationPlan.createTag(
            data = loadAllViewData(includeDeleted = true),
            displayName = displayName,
            groupId = groupId,
            id = UUID.randomUUID().toString(),
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    fun updateTag(id: String, displayName: String, groupId: String?): PhraseLibraryTag {
        val nextData = PhraseLibraryMutationPlan.updateTag(
            data = loadAllViewData(includeDeleted = true),
            id = id,
            displayName = displayName,
            groupId = groupId,
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    fun deleteTag(id: String) {
        replaceAll(
            PhraseLibraryMutationPlan.deleteTag(
                data = loadAllViewData(includeDeleted = true),
                id = id,
            ),
        )
    }

    fun createTagGroup(displayName: String): PhraseLibraryTagGroup {
        val nextData = PhraseLibraryMutationPlan.createTagGroup(
            data = loadAllViewData(includeDeleted = true),
            displayName = displayName,
            id = UUID.randomUUID().toString(),
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    fun updateTagGroup(id: String, displayName: String): PhraseLibraryTagGroup {
        val nextData = PhraseLibraryMutationPlan.updateTagGroup(
            data = loadAllViewData(includeDeleted = true),
            id = id,
            displayName = displayName,
        )
        replaceAll(nextData.data)
        return nextData.value
    }

    fun deleteTagGroup(id: String) {
        replaceAll(
            PhraseLibraryMutationPlan.deleteTagGroup(
                data = loadAllViewData(includeDeleted = true),
                id = id,
            ),
        )
    }

    // Fallback rank for rows without one: zero-padded, spaced by 1024 per position.
    private fun sortableRank(index: Int): String = ((index + 1) * 1024).toString().padStart(6, '0')

    /**
     * setTransactionSuccessful runs only if block returns. An exception skips it, so
     * endTransaction rolls the changes back and the exception still propagates.
     */
    private fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        try {
            val result = block()
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    }

    /**
     * Reads every row of the table, with no selection, in the order given by orderBy. transform
     * reads columns by their position in the columns array. use closes the cursor even if
     * transform throws.
     */
    private fun <T> SQLiteDatabase.queryAll(
        table: String,
        columns: Array<String>,
        orderBy: String,
        transform: (Cursor) -> T,
    ): List<T> =
        query(table, columns, null, null, null, null, orderBy).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(transform(cursor))
                }
            }
        }

    /**
     * Checks isNull first, so a NULL column maps to Kotlin null instead of relying on how
     * getString treats NULL.
     */
    private fun Cursor.getStringOrNull(index: Int): String? =
        if (isNull(index)) null else getString(index)

    private fun addColumnIfMissing(
        db: SQLiteDatabase,
        tableName: String,
        columnName: String,
        columnType: String,
    ) {
        val exists = db.rawQuery("PRAGMA table_info($tableName)", emptyArray()).use { cursor ->
            var found = false
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == columnName) {
                    found = true
                    break
                }
            }
            found
        }
        if (!exists) {
            db.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName $columnType")
        }
    }

    companion object {
        private const val DATABASE_NAME = "phrase_library.db"
        /**
         * Raising this number makes existing databases go through onUpgrade. A fresh database goes
         * through onCreate only, whose tables already include deleted_at.
         */
        private const val DATABASE_VERSION = 2

        /**
         * The sort indexes match the "sort_rank COLLATE BINARY, id" ordering used by
         * loadAllViewData. sort_rank is NOT NULL, which is why replaceAll fills blank ranks rather
         * than storing null.
         */
        private val CREATE_STATEMENTS = listOf(
            """
            CREATE TABLE IF NOT EXISTS phrase_items (
              id TEXT PRIMARY KEY,
              text TEXT NOT NULL,
              sort_rank TEXT NOT NULL,
              deleted_at TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS phrase_tag_groups (
              id TEXT PRIMARY KEY,
              display_name TEXT NOT NULL,
              sort_rank TEXT NOT NULL,
              deleted_at TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS phrase_tags (
              id TEXT PRIMARY KEY,
              display_name TEXT NOT NULL,
              group_id TEXT,
              sort_rank TEXT NOT NULL,
              deleted_at TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS phrase_item_tags (
              item_id TEXT NOT NULL,
              tag_id TEXT NOT NULL,
              PRIMARY KEY (item_id, tag_id)
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_phrase_items_sort ON phrase_items(sort_rank COLLATE BINARY, id)",
            "CREATE INDEX IF NOT EXISTS idx_phrase_tags_sort ON phrase_tags(sort_rank COLLATE BINARY, id)",
            "CREATE INDEX IF NOT EXISTS idx_phrase_tag_groups_sort ON phrase_tag_groups(sort_rank COLLATE BINARY, id)",
            "CREATE INDEX IF NOT EXISTS idx_phrase_item_tags_item ON phrase_item_tags(item_id, tag_id)",
        )
    }
}
