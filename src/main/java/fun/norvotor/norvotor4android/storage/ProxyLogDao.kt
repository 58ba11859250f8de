package `fun`.norvotor.norvotor4android.storage

import androidx.room.Dao

@Dao
interface ProxyLogDao
