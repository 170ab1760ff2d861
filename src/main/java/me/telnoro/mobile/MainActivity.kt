/*
 * Entry activity that shows the onboarding permissions step in the app theme and reports its
 * outcome as the activity result. The result is OK once every grant is held, and canceled when the
 * step gives up.
 */
package me.telnoro.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import me.telnoro.mobile.ui.modals.ModalHost
import me.telnoro.mobile.ui.screens.onboarding.permissions.PermissionsScreen
import me.telnoro.mobile.ui.theme.TelnoRoTheme

/** The start: the onboarding permissions step, with the modal host drawn over it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TelnoRoTheme {
                // onCancel only finishes, so the caller receives the default RESULT_CANCELED.
                PermissionsScreen(
                    onAllGranted = {
                        setResult(RESULT_OK)
                        finish()
                    },
                    onCancel = { finish() }
                )
                // Placed after the screen so loading and error modals set through ModalManager
                // draw over it.
                ModalHost()
            }
        }
    }
}
