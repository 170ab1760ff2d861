/*
 * Reads whether the app holds each grant the onboarding step checks: runtime permissions, the SMS
 * and call screening roles, and the battery optimization exemption. It also builds the intents
 * that ask the system for the grants that are not runtime permissions. Each method branches on the
 * SDK level: from Android 10 roles go through RoleManager, while earlier the default SMS package
 * is compared by name and the change-default SMS intent is used. Nothing is cached, so every call
 * reads the system afresh, and callers must handle a null from the two nullable builders before
 * starting anything.
 */
package me.telnoro.mobile.domain.util

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import androidx.core.content.ContextCompat

/** Reads and requests the grants that the onboarding permissions step collects. */
object PermissionHelper {
    /**
     * Anything but PERMISSION_GRANTED reads as false, including a permission the manifest never
     * declares.
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun isDefaultSmsApp(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) roleManager(context).isRoleHeld(RoleManager.ROLE_SMS)
        else Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    /**
     * Unlike the battery check, an old platform counts as not held here, so below Android 10 this
     * is always false.
     */
    fun isCallScreeningRoleHeld(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            roleManager(context).isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

    // Before Android 6 there is no battery optimization to be exempted from.
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Never null: below Android 10 the change-default SMS action carries this app's package name
     * as the app to switch to.
     */
    fun createDefaultSmsRoleIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            roleManager(context).createRequestRoleIntent(RoleManager.ROLE_SMS)
        } else {
            Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
        }

    /** Null where the platform offers no call screening role. */
    fun createCallScreeningRoleIntent(context: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            roleManager(context).isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        ) {
            roleManager(context).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        } else {
            // Reached both below Android 10 and on devices without the role, so a null does not
            // tell those two cases apart.
            null
        }

    /** Null where the platform has no exemption screen (before Android 6). */
    fun createIgnoreBatteryOptimizationsIntent(context: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        } else {
            null
        }

    /**
     * RoleManager exists only from Android 10, and each caller above checks the SDK level before
     * reaching this.
     */
    private fun roleManager(context: Context): RoleManager =
        context.getSystemService(Context.ROLE_SERVICE) as RoleManager
}
