/*
 * Copies the camera, notification and battery-optimization states into Compose state holders, so
 * the UI recomposes when they change.
 */
package nl.evsator.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Refreshes the camera, notification and battery-optimization permission states. */
internal fun initCamLiveState(pm: PowerManager?, ctx: Context, hasCam: MutableState<Boolean>, hasNotif: MutableState<Boolean>, batteryOk: MutableState<Boolean>) {
    hasCam.value = granted(ctx, Manifest.permission.CAMERA)
    // Below API 33, notifications need no runtime permission, so they count as allowed.
    hasNotif.value = Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
    // A missing PowerManager counts as a passing battery check.
    batteryOk.value = pm == null || pm.isIgnoringBatteryOptimizations(ctx.packageName)
}

/** Of de app [permission] heeft. */
internal fun granted(ctx: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
