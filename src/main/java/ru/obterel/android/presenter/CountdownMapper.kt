package ru.obterel.android.presenter

/**
 * Maps tick t to retrySeconds - 1 - t. For example, 5 gives 4,3,2,1,0.
 */
class CountdownMapper(private val retrySeconds: Long) : (Long) -> Long {

    override fun invoke(t: Long): Long {
        return retrySeconds - 1 - t
    }

}
