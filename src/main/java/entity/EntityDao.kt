/*
 * Annotated as a Room DAO; it declares no query methods.
 */
package entity

import androidx.room.Dao

@Dao
interface EntityDao
