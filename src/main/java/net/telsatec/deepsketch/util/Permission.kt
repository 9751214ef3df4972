/*
 * Checks Android runtime permissions for an activity and asks for them when needed.
 */
package net.telsatec.deepsketch.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

object Permission {
    fun checkAndRequestPermission(activity: Activity, permList: Array<String>) {
        // Below API 23, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }

        var needRequest = false

        for (perm in permList) {
            if (activity.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                needRequest = true
                break
            }
        }

        if (needRequest) {
            // If any permission is denied, the whole list is requested again, including those
            // already granted, with request code 0. The answer arrives later in the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permList, 0)
        }
    }

    fun havePermission(activity: Activity, permission: String): Boolean {
        return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
