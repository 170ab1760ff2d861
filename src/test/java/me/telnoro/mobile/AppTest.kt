/*
 * Drives the onboarding permissions step and the app's shared pieces under Robolectric. Tests set
 * shadow state for roles, permissions, resolvable intents and the battery exemption, then launch
 * MainActivity or a bare ComponentActivity and tap by string resource. They answer started
 * activities and permission requests as the system would, then read the screen. Row state is read
 * from drawn pixels, by the color of the icon beside each label, rather than from semantics.
 * ModalManager outlives each test, so closeAndHideModal clears it along with the scenario.
 */
package me.telnoro.mobile

import android.Manifest.permission.*
import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import me.telnoro.mobile.domain.util.PermissionHelper
import me.telnoro.mobile.ui.components.reactiveStringResource
import me.telnoro.mobile.ui.modals.ModalHost
import me.telnoro.mobile.ui.modals.ModalManager
import me.telnoro.mobile.ui.modals.types.ModalType
import me.telnoro.mobile.ui.screens.onboarding.permissions.PermissionsScreen
import me.telnoro.mobile.ui.screens.onboarding.permissions.PreviewPermissionsScreen
import me.telnoro.mobile.ui.theme.TelnoRoTheme
import me.telnoro.mobile.ui.withdrawal.screens.`ComposableSingletons$BeneficiaryFormScreenKt`
import me.telnoro.mobile.ui.withdrawal.screens.`ComposableSingletons$WithdrawalConfirmationScreenKt`
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Each job of the app, run from MainActivity as the app starts it, or in a plain composition where the
 * job needs a host that stays open; Robolectric plays the system's side.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * An empty rule owns no activity; it attaches to whatever start or show puts up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Twelve runtime rows, listed and requested in this order; SEND_RESPOND_VIA_MESSAGE is a
     * separate row that holding the SMS role marks granted.
     */
    private val runtime = listOf(
        SEND_SMS, RECEIVE_SMS, READ_SMS, RECEIVE_MMS, RECEIVE_WAP_PUSH, READ_PHONE_STATE, READ_PHONE_NUMBERS,
        RECEIVE_BOOT_COMPLETED, INTERNET, FOREGROUND_SERVICE, WAKE_LOCK, READ_CONTACTS
    )
    /**
     * Set by start to the launched MainActivity or by show to a bare ComponentActivity, and every
     * helper below reads the current one.
     */
    private lateinit var activity: ComponentActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Without hide, a modal from one test would still be current in the next, since ModalManager
     * is a process-wide object.
     */
    @After fun closeAndHideModal() {
        scenario?.close()
        ModalManager.hide()
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * Each role is made available and held, so both isRoleAvailable and isRoleHeld answer true for
     * it.
     */
    private fun hold(vararg roles: String) {
        val shadow = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.forEach { shadow.addAvailableRole(it); shadow.addHeldRole(it) }
    }

    private fun grant(permissions: List<String>) = shadowOf(app).grantPermissions(*permissions.toTypedArray())

    /**
     * Registers a resolving activity so the screen's launch of this intent succeeds; without it
     * the launch fails and the screen shows its unable error, as the unresolvable cases below
     * check.
     */
    private fun resolve(intent: Intent?) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "host"; name = "host.Screen" } })

    /**
     * Closing first lets one test launch MainActivity twice and see a fresh screen, as the
     * refused-then-unresolvable test does.
     */
    private fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    /**
     * The host stays open whatever the content's callbacks do, and ModalHost follows the content
     * so modals still show.
     */
    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            content()
            ModalHost()
        }
        compose.waitForIdle()
    }

    /**
     * onNodeWithText needs exactly one match, so a tap fails if the text is absent or appears
     * twice.
     */
    private fun tap(id: Int) {
        compose.onNodeWithText(text(id)).performClick()
        compose.waitForIdle()
    }

    /** Applies what a host callback wrote, as the app's own snapshot manager would, then waits for the screen. */
    private fun settle() {
        Snapshot.sendApplyNotifications()
        compose.waitForIdle()
    }

    /**
     * Answers the screen's launch with RESULT_OK whatever the test set up; the screen decides by
     * re-reading system state, so a refusal is simulated by not granting anything before this
     * call.
     */
    private fun returnFromStarted() {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
    }

    private fun answerPermissions(granted: List<String>): List<String> {
        val request = shadowOf(activity).lastRequestedPermission
        grant(granted)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, given per requested name in
        // request order; the return value is the list the screen asked for.
        val results = request.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        settle()
        return request.requestedPermissions.toList()
    }

    /** Whether the row's icon is the check (primary blue) rather than the close (error red). */
    private fun granted(label: String): Boolean {
        // Samples a strip from 84 to 24 px left of the label, over the label's height. A pixel
        // counts only when one channel leads the other by more than 60. For example, BlueMain (red
        // 30, blue 214) counts as blue, while TextGray (red 107, blue 128) counts as neither.
        val bounds = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        // The NATIVE graphics mode set on the class makes this draw produce real pixels.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(image))
        var blue = 0
        var red = 0
        for (x in (bounds.left - 84).toInt() until (bounds.left - 24).toInt()) {
            for (y in bounds.top.toInt() until bounds.bottom.toInt()) {
                val pixel = image.getPixel(x, y)
                val r = pixel shr 16 and 0xFF
                val b = pixel and 0xFF
                if (b > r + 60) blue++ else if (r > b + 60) red++
            }
        }
        // A strip with no colored pixels fails here, so a missing icon cannot pass as a denied
        // row.
        assertTrue("no icon beside $label", blue + red > 0)
        // A tie counts as not granted.
        return blue > red
    }

    /**
     * resultCode is the last value given to setResult, or RESULT_CANCELED if the activity only
     * called finish.
     */
    private fun assertFinished(resultCode: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(resultCode, shadowOf(activity).resultCode)
    }

    /**
     * With nothing granted, all sixteen rows show as denied: the twelve runtime ones, the
     * respond-via-message one and three labeled ones. The action offered is setting the default
     * SMS app.
     */
    @Test
    fun startWithoutGrantsListsEveryRowAsMissing() {
        start()
        compose.onNodeWithContentDescription(text(R.string.permissions_logo_desc)).assertExists()
        listOf(R.string.permissions_required, R.string.permissions_explainer, R.string.permissions_contacts_explainer,
            R.string.permissions_set_default_sms, R.string.video_tutorial)
            .forEach { compose.onNodeWithText(text(it)).assertExists() }
        val rows = runtime + "android.permission.SEND_RESPOND_VIA_MESSAGE" + listOf(
            R.string.permissions_display_default_sms, R.string.permissions_display_call_screening,
            R.string.permissions_display_battery_optimization).map(::text)
        rows.forEach { assertFalse(it, granted(it)) }
        compose.onNodeWithText(text(R.string.permissions_set_default_button)).assertExists()
    }

    /**
     * Holding only the SMS role marks its own row and the respond-via-message row, and the screen
     * offers the call screening action.
     */
    @Test
    fun startWithSomeGrantsMarksThemAndTheSmsRoleGrantsRespondViaMessage() {
        hold(RoleManager.ROLE_SMS)
        grant(listOf(SEND_SMS))
        start()
        assertTrue(granted(SEND_SMS))
        assertFalse(granted(READ_SMS))
        assertTrue(granted("android.permission.SEND_RESPOND_VIA_MESSAGE"))
        assertTrue(granted(text(R.string.permissions_display_default_sms)))
        compose.onNodeWithText(text(R.string.permissions_enable_call_screening)).assertExists()
    }

    /**
     * No battery exemption is set here, so it is not a condition for finishing with OK.
     */
    @Test
    fun everyGrantHeldAtStartFinishesWithOk() {
        hold(RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING)
        grant(runtime)
        start()
        assertFinished(Activity.RESULT_OK)
    }

    @Test
    fun smsRoleGrantedOnReturnMarksItsRows() {
        // The resolver goes in before start, and the role is held only after the tap, as if the
        // user accepted in the system dialog.
        resolve(PermissionHelper.createDefaultSmsRoleIntent(app))
        start()
        tap(R.string.permissions_set_default_button)
        hold(RoleManager.ROLE_SMS)
        returnFromStarted()
        assertTrue(granted(text(R.string.permissions_display_default_sms)))
        assertTrue(granted("android.permission.SEND_RESPOND_VIA_MESSAGE"))
        // One role alone does not finish the step.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun smsRoleRefusedOrUnresolvableCancels() {
        resolve(PermissionHelper.createDefaultSmsRoleIntent(app))
        start()
        tap(R.string.permissions_set_default_button)
        // Back with the role still not held, the screen cancels even though the result code was
        // OK.
        returnFromStarted()
        assertFinished(Activity.RESULT_CANCELED)

        // With the resolver removed, the same tap cannot launch, so the screen shows the unable
        // error and still cancels.
        shadowOf(app.packageManager).removeResolveInfosForIntent(PermissionHelper.createDefaultSmsRoleIntent(app), "host")
        start()
        tap(R.string.permissions_set_default_button)
        compose.onNodeWithText(text(R.string.permissions_error_default_sms_unable)).assertExists()
        assertFinished(Activity.RESULT_CANCELED)
    }

    @Test
    fun callScreeningGrantedOnReturnMarksItsRow() {
        hold(RoleManager.ROLE_SMS)
        // Call screening must be available as well as resolvable for the tap to launch.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        resolve(PermissionHelper.createCallScreeningRoleIntent(app))
        start()
        tap(R.string.permissions_enable_call_screening)
        hold(RoleManager.ROLE_CALL_SCREENING)
        returnFromStarted()
        assertTrue(granted(text(R.string.permissions_display_call_screening)))
        // With both roles held, the next action offered is the runtime grant button.
        compose.onNodeWithText(text(R.string.permissions_grant_button)).assertExists()
    }

    @Test
    fun callScreeningRefusedOrUnresolvableShowsAnErrorAndUnavailableDoesNothing() {
        hold(RoleManager.ROLE_SMS)
        // The role is not available yet, so the builder returns null and the tap starts nothing
        // and shows no modal.
        start()
        tap(R.string.permissions_enable_call_screening)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(ModalManager.current)

        // Available but unresolvable: an unable error shows, and its OK clears it.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        tap(R.string.permissions_enable_call_screening)
        compose.onNodeWithText(text(R.string.permissions_error_call_screening_unable)).assertExists()
        tap(R.string.permissions_error_ok)
        assertNull(ModalManager.current)

        // Launched and returned without the role: unlike the SMS case this shows an error and
        // keeps the step open, and the row stays denied.
        resolve(PermissionHelper.createCallScreeningRoleIntent(app))
        tap(R.string.permissions_enable_call_screening)
        returnFromStarted()
        compose.onNodeWithText(text(R.string.permissions_error_call_screening_message)).assertExists()
        tap(R.string.permissions_error_ok)
        compose.onNodeWithText(text(R.string.permissions_error_call_screening_message)).assertDoesNotExist()
        assertFalse(granted(text(R.string.permissions_display_call_screening)))
    }

    @Test
    fun runtimeRequestAsksOnlyForMissingOnesAndUpdatesTheirRows() {
        // INTERNET and WAKE_LOCK are granted up front, so the request must cover the other ten, in
        // list order.
        hold(RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING)
        grant(listOf(INTERNET, WAKE_LOCK))
        start()
        tap(R.string.permissions_grant_button)
        // The rationale flags are set before answering. With SEND_SMS and RECEIVE_SMS flagged and
        // denied, the step stays open, and the OK button opens this app's details settings.
        listOf(SEND_SMS, RECEIVE_SMS).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        assertEquals(runtime - INTERNET - WAKE_LOCK, answerPermissions(listOf(READ_SMS, READ_CONTACTS)))
        assertTrue(granted(READ_SMS))
        assertTrue(granted(READ_CONTACTS))
        assertFalse(granted(SEND_SMS))
        assertFalse(activity.isFinishing)
        tap(R.string.permissions_error_ok)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)

        // With SEND_SMS unflagged and nothing granted, a fresh launch cancels instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(SEND_SMS, false)
        start()
        tap(R.string.permissions_grant_button)
        answerPermissions(emptyList())
        assertFinished(Activity.RESULT_CANCELED)
    }

    @Test
    fun lastRuntimeGrantFinishesWithOk() {
        hold(RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING)
        // Eleven of twelve are held, so granting READ_CONTACTS in the reply completes the set.
        grant(runtime - READ_CONTACTS)
        start()
        tap(R.string.permissions_grant_button)
        answerPermissions(listOf(READ_CONTACTS))
        assertFinished(Activity.RESULT_OK)
    }

    @Test
    fun videoTutorialOpensTheStepThreeVideo() {
        start()
        tap(R.string.video_tutorial)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The tutorial points at a web URI rather than a packaged file, and any video type is
        // accepted.
        assertEquals(Uri.parse("https://app.example/assets/img/step-3.mp4"), intent.data)
        assertTrue(intent.type!!.startsWith("video/"))
    }

    @Test
    fun batteryExemptionGrantedOnReturnTurnsTheLabelToContinue() {
        // Hosted with show so onAllGranted only counts calls. It fires at least once at start with
        // roles and runtime grants held, yet the battery action is still offered.
        var allGranted = 0
        hold(RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING)
        grant(runtime)
        resolve(PermissionHelper.createIgnoreBatteryOptimizationsIntent(app))
        show { TelnoRoTheme { PermissionsScreen(onAllGranted = { allGranted++ }) } }
        assertTrue(allGranted > 0)
        tap(R.string.permissions_battery_opt_action)
        // peek leaves the launch queued for returnFromStarted to answer.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)
        // The exemption is set before the return so the screen's re-check finds it and offers
        // Continue, which calls onAllGranted once more.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        returnFromStarted()
        assertTrue(granted(text(R.string.permissions_display_battery_optimization)))
        val before = allGranted
        tap(R.string.permissions_continue)
        assertEquals(before + 1, allGranted)
    }

    @Test
    fun batteryExemptionUnresolvableOrRefusedShowsAnError() {
        hold(RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING)
        grant(runtime)
        // No resolver for the settings intent yet, so the tap shows the unable error.
        show { TelnoRoTheme { PermissionsScreen(onAllGranted = {}) } }
        tap(R.string.permissions_battery_opt_action)
        compose.onNodeWithText(text(R.string.permissions_error_battery_opt_unable)).assertExists()
        tap(R.string.permissions_error_ok)

        resolve(PermissionHelper.createIgnoreBatteryOptimizationsIntent(app))
        tap(R.string.permissions_battery_opt_action)
        // Returned without the exemption: an error shows and the action stays offered for another
        // try.
        returnFromStarted()
        compose.onNodeWithText(text(R.string.permissions_error_battery_opt_message)).assertExists()
        compose.onNodeWithText(text(R.string.permissions_battery_opt_action)).assertExists()
    }

    @Test
    fun previewRendersTheScreen() {
        show { PreviewPermissionsScreen() }
        compose.onNodeWithText(text(R.string.permissions_required)).assertExists()
    }

    @Test
    fun modalsShowRunTheirConfirmAndHide() {
        var confirmed = 0
        show {}
        compose.mainClock.autoAdvance = false // the progress indicator never stops
        ModalManager.show(ModalType.Loading("Loading rows"))
        // show ran outside composition, so its write is applied here by hand.
        Snapshot.sendApplyNotifications()
        // A fixed step of the paused clock lets the dialog compose and lay out its text.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Loading rows").assertExists()
        compose.mainClock.autoAdvance = true
        // A second show replaces the loading modal rather than stacking on it.
        ModalManager.show(ModalType.Error("Oops", "It failed", "Fine", onConfirm = { confirmed++ }))
        settle()
        compose.onNodeWithText("It failed").assertExists()
        // The click runs onConfirm once but leaves the modal current, so only hide clears it.
        compose.onNodeWithText("Fine").performClick()
        assertEquals(1, confirmed)
        ModalManager.hide()
        settle()
        compose.onNodeWithText("Oops").assertDoesNotExist()
    }

    @Test
    fun reactiveStringResourceGivesTheAppsString() {
        show { Text(reactiveStringResource(R.string.permissions_required)) }
        // The literal English text ties this check to the default-language strings.
        compose.onNodeWithText("Required permissions").assertExists()
    }

    @Test
    fun withdrawalLambdasRenderTheirIcons() {
        show {
            Column {
                // Invoked directly with the current Composer and 0; the calls inside each Button
                // also pass its RowScope as this.
                `ComposableSingletons$BeneficiaryFormScreenKt`.lambda_1.invoke(currentComposer, 0)
                `ComposableSingletons$WithdrawalConfirmationScreenKt`.lambda_1.invoke(currentComposer, 0)
                Button(onClick = {}) {
                    `ComposableSingletons$BeneficiaryFormScreenKt`.lambda_2.invoke(this, currentComposer, 0)
                    `ComposableSingletons$BeneficiaryFormScreenKt`.lambda_3.invoke(this, currentComposer, 0)
                }
                Button(onClick = {}) {
                    `ComposableSingletons$WithdrawalConfirmationScreenKt`.lambda_2.invoke(this, currentComposer, 0)
                    `ComposableSingletons$WithdrawalConfirmationScreenKt`.lambda_3.invoke(this, currentComposer, 0)
                }
            }
        }
        // Two of each description are expected, one from each screen's set.
        listOf("Back", "Confirm", "Cancel").forEach { compose.onAllNodesWithContentDescription(it).assertCountEquals(2) }
    }
}
