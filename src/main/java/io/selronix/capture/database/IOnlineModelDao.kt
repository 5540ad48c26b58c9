/*
 * Declares a generic Room DAO contract for a model type T: reads of all rows or of one id, plus
 * insert, update and delete for a single item or a list.
 */
package io.selronix.capture.database

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface IOnlineModelDao<T> {
    fun fetchAll():List<T>
    /**
     * Null when no row has the id.
     */
    fun fetchWithId(id:String):T?
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(item:T):Long
    /**
     * Items whose key already exists are skipped, not overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertList(items:List<T>)
    @Update
    fun update(item:T)
    @Update
    fun updateList(items:List<T>)
    @Delete
    fun delete(item:T)
    @Delete
    fun deleteList(items:List<T>)
}
