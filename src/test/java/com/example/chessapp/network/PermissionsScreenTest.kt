/*
 * Walks from the About tab into the permissions card. A line and a disconnect reason put into
 * NetworkLog beforehand must show up as the last reason and in the copied report. After the
 * explanation dialog, the grant button must request exactly AppPermissions.nearby, and a grant
 * made through the shadow must make the button vanish.
 */
package com.example.chessapp.network

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    @Test
    fun permissionsScreenAsksShowsTheLastReasonAndCopiesTheReport() {
        // NetworkLog is global, so these entries are set before the screen opens and are read back
        // from it.
        NetworkLog.log("TEST", "link dropped")
        NetworkLog.setReason(DisconnectReason.CONNECTION_LOST)
        rule.onNodeWithText(text(R.string.nav_about)).performClick()
        rule.onNodeWithText(text(R.string.permissions_card_title)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.diag_last_reason, DisconnectReason.CONNECTION_LOST.userText)).assertExists()
        // Not granted yet: the button asks, after the app's explanation.
        rule.onNodeWithText(text(R.string.grant_button)).performClick()
        rule.onNodeWithText(text(R.string.permission_allow)).performClick()
        assertArrayEquals(AppPermissions.nearby, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        // Granted outside the screen: the next status poll drops the button.
        shadowOf(rule.activity.application).grantPermissions(*AppPermissions.nearby)
        // The compose test clock only moves by hand; 2.5 s lets the screen's status poll run.
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText(text(R.string.grant_button)).assertDoesNotExist()
        // The report is read back from the system clipboard and must hold both the messages-sent
        // line and the logged entry.
        rule.onNodeWithText("Скопировать отчёт").performScrollTo().performClick()
        val report = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue("messages sent" in report && "link dropped" in report)
    }
}
