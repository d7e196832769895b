/*
 * Wraps AndroidX's RequestMultiplePermissions contract and delegates both the intent and the
 * parsing to it, so the answer maps each requested permission name to whether it was granted.
 */
package contracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** Asks for several permissions at once; answers which of them were granted. */
class PermissionRequestContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    private val contract = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Array<String>): Intent = contract.createIntent(context, input)

    /**
     * When the request is cancelled the map comes back empty.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> = contract.parseResult(resultCode, intent)
}
