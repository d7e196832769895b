/*
 * Places department placemarks on a map and shows a department's name as a short toast.
 */
package mapobjects

import android.content.Context
import android.widget.Toast
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObjectTapListener
import models.AddressState.DepartmentState

/** Puts department markers on the map and names a department. */
class MapObjectsHelper(private val context: Context) {
    /**
     * Uses the context passed in, not the one the helper holds.
     */
    fun showTooltip(context: Context, name: String) {
        Toast.makeText(context, name, Toast.LENGTH_SHORT).show()
    }

    fun showMarkers(map: Map, departments: List<DepartmentState>, tapListener: MapObjectTapListener) {
        for (department in departments) {
            val location = department.location()
            map.mapObjects.addPlacemark(Point(location.latitude, location.longitude)).apply {
                // Each placemark keeps its DepartmentState as userData, so the one shared tap
                // listener can tell which department was tapped.
                userData = department
                addTapListener(tapListener)
            }
        }
    }
}
