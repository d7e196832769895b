// Stand-in for Play services' Task: a finished result whose listeners run at once.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    /**
     * This stub calls the listener at once on the calling thread, while Play services posts it to
     * the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { if (error == null) listener(result as T) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply { error?.let(listener) }

    fun addOnCanceledListener(listener: () -> Unit): Task<T> = this

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = apply { listener(this) }

    /** The result; a failure of [type] is thrown as it is, any other wrapped in a RuntimeException. */
    fun <X : Throwable> getResult(type: Class<X>): T? {
        val error = error ?: return result
        throw if (type.isInstance(error)) error else RuntimeException(error)
    }

    companion object {
        fun <T> failed(error: Exception): Task<T> = Task(null, error)

        fun <T> forResult(result: T): Task<T> = Task(result, null)
    }
}
