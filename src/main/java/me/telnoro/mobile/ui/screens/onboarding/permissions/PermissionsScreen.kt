/*
 * Drives an onboarding step that checks and requests SMS and phone runtime permissions, the
 * default SMS and call screening roles, and exemption from battery optimization, showing a
 * checklist above a single action button. On first composition a one-shot effect shows a loading
 * modal, fills a remembered state map with the current status of every key, then hides the modal;
 * nothing is drawn until that finishes. The button works through the gaps in a fixed order:
 * default SMS role, call screening role, missing runtime permissions, then battery exemption,
 * launching one system screen per tap. Each activity-result callback re-reads the real status from
 * PermissionHelper into the map rather than trusting the result code. A second effect watches the
 * map and calls onAllGranted once both roles and all requestable permissions hold, while refusing
 * the SMS role or permanently denying a core SMS permission calls onCancel.
 */
package me.telnoro.mobile.ui.screens.onboarding.permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import me.telnoro.mobile.R
import me.telnoro.mobile.domain.util.PermissionHelper
import me.telnoro.mobile.ui.components.reactiveStringResource
import me.telnoro.mobile.ui.components.VideoTutorialButton
import me.telnoro.mobile.ui.modals.ModalManager
import me.telnoro.mobile.ui.modals.types.ModalType
import me.telnoro.mobile.ui.theme.TelnoRoTheme
import me.telnoro.mobile.ui.theme.TextGray
import me.telnoro.mobile.ui.theme.BlueMain

/**
 * onAllGranted can be reached two ways: from the watching effect below, or from the button once
 * the battery exemption is also held. onCancel defaults to a no-op, so a caller that omits it
 * leaves the user on this screen after a refusal.
 */
@Composable
fun PermissionsScreen(
    onAllGranted: () -> Unit,
    onCancel: () -> Unit = {}
) {
    // All texts are resolved up front in composable scope so that the non-composable launcher
    // callbacks and modal lambdas below can capture them as plain strings.
    val loadingText = reactiveStringResource(R.string.permissions_loading)
    val errorDefaultSmsTitle = reactiveStringResource(R.string.permissions_error_default_sms_title)
    val errorDefaultSmsMsg = reactiveStringResource(R.string.permissions_error_default_sms_message)
    val errorOk = reactiveStringResource(R.string.permissions_error_ok)
    val errorCallScreenTitle = reactiveStringResource(R.string.permissions_error_call_screening_title)
    val errorCallScreenMsg = reactiveStringResource(R.string.permissions_error_call_screening_message)
    val errorDefaultSmsUnable = reactiveStringResource(R.string.permissions_error_default_sms_unable)
    val errorCallScreenUnable = reactiveStringResource(R.string.permissions_error_call_screening_unable)
    val errorDeniedSettingsMsg = reactiveStringResource(R.string.permissions_error_denied_settings)
    val logoDesc = reactiveStringResource(R.string.permissions_logo_desc)
    val requiredPermsTxt = reactiveStringResource(R.string.permissions_required)
    val explainerTxt = reactiveStringResource(R.string.permissions_explainer)
    val displayDefaultSms = reactiveStringResource(R.string.permissions_display_default_sms)
    val displayCallScreening = reactiveStringResource(R.string.permissions_display_call_screening)
    val setDefaultSmsTxt = reactiveStringResource(R.string.permissions_set_default_sms)
    val contactsExplainerTxt = reactiveStringResource(R.string.permissions_contacts_explainer)
    val grantButtonTxt = reactiveStringResource(R.string.permissions_grant_button)
    val setDefaultButtonTxt = reactiveStringResource(R.string.permissions_set_default_button)
    val enableCallScreeningTxt = reactiveStringResource(R.string.permissions_enable_call_screening)
    val continueTxt = reactiveStringResource(R.string.permissions_continue)

    val context = LocalContext.current
    // Null when the context is not an Activity; every permanent-denial test below requires a
    // non-null activity, so in that case no denial is ever treated as permanent.
    val activity = context as? Activity
    // Gates both drawing and auto-navigation until the initial status check has written every key
    // into the map.
    var isInitializing by remember { mutableStateOf(true) }

    // Rebuilt on each recomposition; its order is the order of the runtime rows in the checklist.
    val requiredPermissions = listOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.RECEIVE_BOOT_COMPLETED,
        Manifest.permission.INTERNET,
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.SEND_RESPOND_VIA_MESSAGE
    )

    // SEND_RESPOND_VIA_MESSAGE is left out of the request, out of missingPermissions and out of
    // the auto-navigation check; its status is derived from the default SMS role instead. That
    // leaves twelve names to request.
    val requestablePermissions = requiredPermissions.filter {
        it != Manifest.permission.SEND_RESPOND_VIA_MESSAGE
    }

    val displayBatteryOptimization = reactiveStringResource(R.string.permissions_display_battery_optimization)
    val batteryOptActionTxt = reactiveStringResource(R.string.permissions_battery_opt_action)
    val errorBatteryOptTitle = reactiveStringResource(R.string.permissions_error_battery_opt_title)
    val errorBatteryOptMsg = reactiveStringResource(R.string.permissions_error_battery_opt_message)
    val errorBatteryOptUnable = reactiveStringResource(R.string.permissions_error_battery_opt_unable)

    // Runtime permissions followed by the pseudo-permission keys for roles and battery settings
    val allPermissionsToDisplay = requiredPermissions + listOf(
        "DEFAULT_SMS_ROLE",
        "CALL_SCREENING_ROLE",
        "IGNORE_BATTERY_OPTIMIZATIONS"
    )

    // Keys are permission names plus the three pseudo keys. Every reader compares with == true, so
    // a missing key counts as not granted, which is the state before initialization finishes.
    val permissionsState = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        ModalManager.show(type = ModalType.Loading(loadingText))

        requestablePermissions.forEach { permission ->
            permissionsState[permission] = PermissionHelper.isPermissionGranted(context, permission)
        }

        // Holding the default SMS role is enough to mark this permission as granted even when the
        // permission check itself fails.
        permissionsState[Manifest.permission.SEND_RESPOND_VIA_MESSAGE] =
            PermissionHelper.isPermissionGranted(context, Manifest.permission.SEND_RESPOND_VIA_MESSAGE) ||
            PermissionHelper.isDefaultSmsApp(context)
        permissionsState["DEFAULT_SMS_ROLE"] = PermissionHelper.isDefaultSmsApp(context)
        permissionsState["CALL_SCREENING_ROLE"] = PermissionHelper.isCallScreeningRoleHeld(context)
        permissionsState["IGNORE_BATTERY_OPTIMIZATIONS"] =
            PermissionHelper.isIgnoringBatteryOptimizations(context)

        ModalManager.hide()
        isInitializing = false
    }

    // The result code is ignored; the role is queried again afterwards. The derived
    // SEND_RESPOND_VIA_MESSAGE entry is updated alongside it, and declining the role ends the
    // whole flow through onCancel.
    val defaultSmsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val isDefault = PermissionHelper.isDefaultSmsApp(context)
        permissionsState["DEFAULT_SMS_ROLE"] = isDefault
        permissionsState[Manifest.permission.SEND_RESPOND_VIA_MESSAGE] = isDefault
        if (!isDefault) {
            onCancel()
        }
    }

    // Unlike the SMS role, declining here only shows an error; the button keeps offering call
    // screening, so the user can try again.
    val callScreeningLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val granted = PermissionHelper.isCallScreeningRoleHeld(context)
        permissionsState["CALL_SCREENING_ROLE"] = granted
        if (!granted) {
            ModalManager.show(
                type = ModalType.Error(
                    title = errorCallScreenTitle,
                    message = errorCallScreenMsg,
                    confirmText = errorOk,
                    onConfirm = { ModalManager.hide() }
                )
            )
        }
    }

    // Only names present in requiredPermissions are written back, so any unexpected key in the
    // result map is ignored.
    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        results.forEach { (perm, granted) ->
            if (requiredPermissions.contains(perm)) {
                permissionsState[perm] = granted
            }
        }

        // A permission counts as permanently denied when it is still not granted and the system no
        // longer wants a rationale. For example, if READ_SMS comes back false with "don't ask
        // again" ticked, all four conditions hold, criticalDenied is that entry and the flow is
        // cancelled instead of showing the settings prompt.
        val criticalSmsPermissions = setOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
        )
        // A critical SMS permission denied permanently ("don't ask again")
        val criticalDenied = results.entries.firstOrNull { (perm, granted) ->
            !granted && perm in criticalSmsPermissions &&
            activity != null &&
            ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
        }
        // The cancel check runs first, so the settings modal appears only when no core SMS
        // permission was refused for good. The second test does not re-check the grant state with
        // checkSelfPermission.
        if (criticalDenied != null) {
            onCancel()
        } else if (results.any { (perm, granted) ->
                !granted && activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
            }
        ) {
            // Any other permission denied for good is no longer asked by the system, so it can only be
            // allowed from the app's settings page.
            ModalManager.show(
                type = ModalType.Error(
                    title = requiredPermsTxt,
                    message = errorDeniedSettingsMsg,
                    confirmText = errorOk,
                    onConfirm = {
                        ModalManager.hide()
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                    }
                )
            )
        }
    }

    // Mirrors the call screening callback: the exemption is re-read, and a refusal shows an error
    // without leaving the screen.
    val batteryOptLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val granted = PermissionHelper.isIgnoringBatteryOptimizations(context)
        permissionsState["IGNORE_BATTERY_OPTIMIZATIONS"] = granted
        if (!granted) {
            ModalManager.show(
                type = ModalType.Error(
                    title = errorBatteryOptTitle,
                    message = errorBatteryOptMsg,
                    confirmText = errorOk,
                    onConfirm = { ModalManager.hide() }
                )
            )
        }
    }

    // Recomputed on every recomposition from the map; it feeds the button label, the request
    // launched on tap and nothing else.
    val missingPermissions = requestablePermissions.filter { permissionsState[it] != true }

    // Auto-navigate once both roles and all runtime permissions are granted
    LaunchedEffect(permissionsState.values.toList()) {
        // The isInitializing guard stops navigation on the partial map during the first check. The
        // battery key is not part of the condition, so this can navigate before the battery step
        // is ever offered.
        if (!isInitializing &&
            permissionsState["DEFAULT_SMS_ROLE"] == true &&
            permissionsState["CALL_SCREENING_ROLE"] == true &&
            requestablePermissions.all { permissionsState[it] == true }
        ) {
            onAllGranted()
        }
    }

    // While initializing, nothing is drawn beneath the loading modal; the launchers and effects
    // above are still registered because they come before this return.
    if (isInitializing) return

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(id = R.drawable.telnoro_logo_horizontal_1),
                contentDescription = logoDesc,
                modifier = Modifier.size(200.dp, 80.dp)
            )
            VideoTutorialButton(
                assetPath = "https://app.example/assets/img/step-3.mp4"
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = requiredPermsTxt,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = explainerTxt,
                color = TextGray,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Every row comes from allPermissionsToDisplay: runtime permission names first, then
            // the three pseudo keys.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each row reads its status straight from the map, so a callback writing a key
                // updates the matching icon.
                items(allPermissionsToDisplay) { permission ->
                    val isActualRequestTarget = permission in requiredPermissions
                    val isGranted = permissionsState[permission] == true

                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isGranted) Icons.Filled.Check else Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (isGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isActualRequestTarget) {
                                // Runtime permissions are listed by their raw manifest constant,
                                // not by a translated label.
                                permission
                            } else {
                                when (permission) {
                                    "DEFAULT_SMS_ROLE" -> displayDefaultSms
                                    "CALL_SCREENING_ROLE" -> displayCallScreening
                                    "IGNORE_BATTERY_OPTIMIZATIONS" -> displayBatteryOptimization
                                    else -> permission
                                }
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    // The 28dp start padding equals the 20dp icon plus the 8dp spacer, so the
                    // explainer lines up under the row's label.
                    if (isActualRequestTarget && permission == Manifest.permission.READ_CONTACTS) {
                        Text(
                            text = contactsExplainerTxt,
                            color = TextGray,
                            modifier = Modifier.padding(start = 28.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    if (!isActualRequestTarget && permission == "DEFAULT_SMS_ROLE") {
                        Text(
                            text = setDefaultSmsTxt,
                            color = TextGray,
                            modifier = Modifier.padding(start = 28.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // Must follow the same branch order as the onClick below; otherwise the label would
            // name a different action from the one the tap performs.
            val buttonText = when {
                permissionsState["DEFAULT_SMS_ROLE"] != true -> setDefaultButtonTxt
                permissionsState["CALL_SCREENING_ROLE"] != true -> enableCallScreeningTxt
                // For example, with both roles held and every requestable permission granted but
                // no battery exemption, this yields the battery action text; with the exemption
                // also held it yields the continue text.
                missingPermissions.isEmpty() ->
                    if (permissionsState["IGNORE_BATTERY_OPTIMIZATIONS"] != true) batteryOptActionTxt else continueTxt
                else -> grantButtonTxt
            }

            Button(
                onClick = {
                    when {
                        permissionsState["DEFAULT_SMS_ROLE"] != true -> {
                            val intent = PermissionHelper.createDefaultSmsRoleIntent(context)
                            // A null resolveActivity means no installed activity handles the role
                            // request; the user is told and the flow is cancelled, the same
                            // outcome as declining.
                            if (intent.resolveActivity(context.packageManager) != null) {
                                defaultSmsLauncher.launch(intent)
                            } else {
                                ModalManager.show(
                                    type = ModalType.Error(
                                        title = errorDefaultSmsTitle,
                                        message = errorDefaultSmsUnable,
                                        confirmText = errorOk,
                                        onConfirm = { ModalManager.hide() }
                                    )
                                )
                                onCancel()
                            }
                        }
                        permissionsState["CALL_SCREENING_ROLE"] != true -> {
                            // When no call screening intent can be built, the tap simply returns
                            // and the label stays on the call screening action.
                            val intent = PermissionHelper.createCallScreeningRoleIntent(context) ?: return@Button
                            if (intent.resolveActivity(context.packageManager) != null) {
                                callScreeningLauncher.launch(intent)
                            } else {
                                ModalManager.show(
                                    type = ModalType.Error(
                                        title = errorCallScreenTitle,
                                        message = errorCallScreenUnable,
                                        confirmText = errorOk,
                                        onConfirm = { ModalManager.hide() }
                                    )
                                )
                            }
                        }
                        else -> {
                            if (missingPermissions.isNotEmpty()) {
                                // Only the permissions not yet granted are requested, so a second
                                // tap after a partial grant asks for the remainder.
                                permissionsLauncher.launch(missingPermissions.toTypedArray())
                            } else {
                                val isIgnoringBatteryOpt = permissionsState["IGNORE_BATTERY_OPTIMIZATIONS"] == true
                                if (!isIgnoringBatteryOpt) {
                                    val batteryOptIntent =
                                        PermissionHelper.createIgnoreBatteryOptimizationsIntent(context)
                                    if (batteryOptIntent != null) {
                                        if (batteryOptIntent.resolveActivity(context.packageManager) != null) {
                                            batteryOptLauncher.launch(batteryOptIntent)
                                        } else {
                                            ModalManager.show(
                                                type = ModalType.Error(
                                                    title = errorBatteryOptTitle,
                                                    message = errorBatteryOptUnable,
                                                    confirmText = errorOk,
                                                    onConfirm = { ModalManager.hide() }
                                                )
                                            )
                                        }
                                    } else {
                                        // With no intent available the exemption is marked as
                                        // held, which switches the label to continue on the next
                                        // recomposition.
                                        permissionsState["IGNORE_BATTERY_OPTIMIZATIONS"] = true
                                    }
                                } else {
                                    // This path needs the battery exemption as well, unlike the
                                    // watching effect, which only needs both roles and the runtime
                                    // permissions.
                                    onAllGranted()
                                }
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlueMain,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text(
                    text = buttonText,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * Renders the screen inside the app theme; the status checks run against the preview's context,
 * and the cast to Activity may yield null there.
 */
@Preview(showBackground = true)
@Composable
fun PreviewPermissionsScreen() {
    TelnoRoTheme {
        // onCancel keeps its no-op default here.
        PermissionsScreen(onAllGranted = {})
    }
}
