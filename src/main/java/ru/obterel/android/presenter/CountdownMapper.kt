package ru.obterel.android.presenter

/**
 * Maps tick to retrySeconds - 1 - tick. For example, 5 gives 4,3,2,1,0.
 */
class CountdownMapper(private val retrySeconds: Long) : (Long) -> Long {

    override fun invoke(tick: Long): Long {
        return retrySeconds - 1 - tick
    }

}
