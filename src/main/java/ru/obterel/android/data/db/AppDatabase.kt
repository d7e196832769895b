/*
 * Room database with one entity table, CacheEntry, at schema version 1; Room generates the
 * subclass that implements both DAO accessors.
 */
package ru.obterel.android.data.db

import cache.CacheDao
import entity.EntityDao

import androidx.room.Database
import androidx.room.RoomDatabase
import cache.CacheEntry

@Database(entities = [CacheEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun cacheDao(): CacheDao
    abstract fun entityDao(): EntityDao

    companion object
}
