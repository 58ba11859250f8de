/*
 * Room database over the VpnNode table that exposes its DAOs, with a companion that hands a
 * builder lambda to SingletonHolder.
 */
package `fun`.norvotor.norvotor4android.storage

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import `fun`.norvotor.norvotor4android.common.SingletonHolder

@Database(
    entities = [VpnNode::class],
    version = 1,
    exportSchema = false
)
abstract class ProxyLogDatabase : RoomDatabase() {
    abstract fun vpnNodeDao(): VpnNodeDao
    abstract fun proxyLogDao(): ProxyLogDao

    companion object : SingletonHolder<ProxyLogDatabase, Context>({
        /**
         * Any change to the schema version drops and rebuilds the tables, so stored rows are lost.
         */
        Room.databaseBuilder(
            it.applicationContext,
            ProxyLogDatabase::class.java,
            "proxy_log.sqlite3"
        )
            .fallbackToDestructiveMigration()
            .enableMultiInstanceInvalidation()
            .build()
    })
}
