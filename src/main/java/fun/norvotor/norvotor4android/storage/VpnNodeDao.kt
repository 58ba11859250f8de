package `fun`.norvotor.norvotor4android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class VpnNodeDao {
    /**
     * Sorts with SQLite's default binary collation, so uppercase names come before lowercase.
     */
    @Query("SELECT * FROM VpnNode ORDER BY name")
    abstract fun getAll(): List<VpnNode>

    @Query("SELECT * FROM VpnNode WHERE isSelected = 1 LIMIT 1")
    abstract fun getSelectedNode(): VpnNode?

    @Transaction
    open fun selectNode(nodeId: Int) {
        // Clearing first keeps at most one row selected. Reversing the two calls would clear the
        // new selection as well. One transaction holds both, so no reader sees neither.
        unselectAll()
        setSelected(nodeId = nodeId)
    }

    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract fun update(node: VpnNode)

    @Query("UPDATE VpnNode SET isSelected = 0")
    abstract fun unselectAll()

    /**
     * strftime('%s') gives whole seconds, not milliseconds. An unknown id changes nothing.
     */
    @Query("UPDATE VpnNode SET isSelected = 1, lastUsed = CAST(strftime('%s','now') AS INT) WHERE id = :nodeId")
    abstract fun setSelected(nodeId: Int)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insert(node: VpnNode)

    @Delete
    abstract fun delete(node: VpnNode)

    @Query("DELETE FROM VpnNode")
    abstract fun deleteAll()
}
