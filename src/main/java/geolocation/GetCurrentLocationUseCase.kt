/*
 * Reads the device's last known position when subscribed to, and answers it as a DomainLocation.
 */
package geolocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import io.reactivex.Single
import javax.inject.Inject
import location.DomainLocation
import usecase.UseCase

/** The device's last known location; an error without the location permission or a fix. */
class GetCurrentLocationUseCase @Inject constructor(
    private val context: Context
) : UseCase<DomainLocation, Unit>() {
    /**
     * The work runs inside fromCallable, so the thrown SecurityException or IllegalStateException
     * reaches the subscriber as an error.
     */
    override fun build(params: Unit?): Single<DomainLocation> = Single.fromCallable {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) throw SecurityException("No location permission")
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getLastKnownLocation starts no new fix, so a device with no cached passive position
        // returns null here.
        val location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            ?: throw IllegalStateException("No location fix")
        DomainLocation(location.latitude, location.longitude)
    }
}
