package ru.obterel.android.data.db

import cache.CacheDao
import entity.EntityDao

import androidx.room.RoomDatabase

/**
 * Room generates the subclass, and each abstract getter returns its generated DAO.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun cacheDao(): CacheDao
    abstract fun entityDao(): EntityDao

    companion object
}
