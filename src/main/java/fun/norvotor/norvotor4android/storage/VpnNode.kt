/*
 * Room table of saved nodes: config has a unique index, so an insert that repeats a stored config
 * fails. Name and type are indexed without uniqueness.
 */
package `fun`.norvotor.norvotor4android.storage

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "VpnNode",
    indices = [Index(value = ["name"], unique = false), Index(
        value = ["config"], unique = true
    ), Index(value = ["type"], unique = false)],
)
/**
 * The default id of 0 lets Room assign the key on insert.
 */
data class VpnNode(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    @NonNull var name: String,
    @NonNull var config: String,
    @NonNull var type: String = "VMESS",
    @NonNull var isSelected: Boolean = false,
    @NonNull var lastUsed: Long = 0,
    @NonNull var displayType: String = "",
    @NonNull var protocolAlias: String = "",
)
