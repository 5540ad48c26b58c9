package io.selronix.capture

/**
 * Every comparison and merge takes a model of the same type.
 */
interface IOnlineModel<T> {
    fun isSameInstanceAs(model: T): Boolean
    fun isDiff(model: T): Boolean
    fun merge(model: T)
    fun copyModel(): T
}
