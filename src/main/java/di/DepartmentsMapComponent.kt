/*
 * Member injection for the restaurants flow fragment and its map and list children, all resolved
 * by AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.activity.DepartmentsInfoFlowFragment
import ru.obterel.android.view.fragment.DepartmentsListFragment
import ru.obterel.android.view.fragment.DepartmentsMapFragment

/** The restaurants screen's component: the flow and its map and list. */
interface DepartmentsMapComponent {
    fun inject(fragment: DepartmentsInfoFlowFragment)
    fun inject(fragment: DepartmentsMapFragment)
    fun inject(fragment: DepartmentsListFragment)
}
