package io.selronix.capture.database

interface IOnlineModelDao<T> {
    fun fetchAll():List<T>
    /**
     * Declared non-null, so a missing id cannot be returned as null.
     */
    fun fetchWithId(id:String):T
    fun insert(item:T):Long
    fun insertList(items:List<T>)
    fun update(item:T)
    fun updateList(items:List<T>)
    fun delete(item:T)
    fun deleteList(items:List<T>)
}
