/*
 * Drives the account screen of MainActivity under Robolectric and checks each action by reading
 * the store it should change. The image picker is faked by answering the started intent with a
 * file URI: first one for a file that was never written, then a 600 by 400 PNG that must come back
 * as a 256 by 256 avatar. The test then renames the profile and picks a skill level, checking the
 * stored rating and that the level button is gone. Last, it forgets the known keys and copies the
 * fingerprint from its dialog.
 */
package com.example.chessapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.decodeChatImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the text as the activity resolves the resource, so lookups follow the current
     * locale.
     */
    private fun text(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    @Test
    fun pickAvatarSaveNameChooseLevelOnce() {
        text(R.string.account_title).performScrollTo().performClick()

        // A picture that can't be opened is ignored quietly; a wide one is stored as a square avatar.
        rule.onNodeWithText("Chọn ảnh").performClick()
        // No assertion follows this result; the step passes as long as handling the missing file
        // does not throw.
        val missing = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(missing.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rule.activity.cacheDir, "gone.png"))))
        val file = File(rule.activity.cacheDir, "pick.png")
        // A 3:2 source, so the square size asserted below cannot come from the original
        // dimensions.
        file.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithText("Chọn ảnh").performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Polled for up to 5000 ms because the store may be written after the click returns.
        rule.waitUntil(5_000) { ProfileStore.get().avatarBase64 != null }
        val avatar = decodeChatImage(ProfileStore.get().avatarBase64!!)!!
        assertEquals(listOf(256, 256), listOf(avatar.width, avatar.height))

        // onNode fails if more than one node matches, so this expects exactly one editable field
        // on the screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("Magnus")
        text(R.string.account_save).performClick()
        assertEquals("Magnus", ProfileStore.get().name)

        text(R.string.account_set_level).performScrollTo().performClick()
        text(R.string.skill_pro).performClick()
        // The pro level must store a rating of 1800, and the set-level entry must disappear, so a
        // level can be chosen only once.
        assertEquals(1800, ProfileStore.get().elo)
        text(R.string.account_set_level).assertDoesNotExist()

        // Forgetting drops the friends' keys; the fingerprint dialog copies the whole fingerprint.
        KnownPeers(rule.activity).remember("ann", "key")
        FriendsStore.upsert(FriendEntry("ann", "Ann", 1500, null))
        text(R.string.account_forget_keys).performScrollTo().performClick()
        // The forget action asks for confirmation first.
        rule.onNodeWithText("OK").performClick()
        // Checked through a new KnownPeers instance, separate from the one that stored the key.
        assertNull(KnownPeers(rule.activity).publicKeyOf("ann"))
        text(R.string.account_fingerprint).performScrollTo().performClick()
        rule.onNodeWithText("Copy").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Compared with the fingerprint DeviceKeys computes for this same context.
        assertEquals(DeviceKeys.publicKeyFingerprint(rule.activity), clip)
    }
}
