/*
 * Lets Dagger inject, as a BaseActivity, the activity the module was built with.
 */
package module

import dagger.Module
import dagger.Provides
import ru.obterel.android.view.base.BaseActivity

@Module
class ActivityModule(private val activity: BaseActivity) {
    @Provides
    fun activity(): BaseActivity = activity
}
