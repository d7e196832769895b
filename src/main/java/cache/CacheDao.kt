/*
 * Stores cached strings by a unique key in the Room table "cache"; the value may be null.
 */
package cache

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached value by its key. */
@Entity(tableName = "cache")
data class CacheEntry(@PrimaryKey val key: String, val value: String?)

@Dao
interface CacheDao
