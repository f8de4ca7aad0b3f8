/*
 * Shows the account screen. It loads a profile snapshot from ProfileStore into local Compose
 * state, then draws a header with the background and avatar, a name editor, a rating card, a key
 * fingerprint card and an action that forgets stored peer keys. Each edit (picking an image,
 * saving the name, resetting images, choosing a level) writes through ProfileStore first and then
 * replaces profileState with a fresh ProfileStore.get(), so the screen shows what the store
 * returns rather than a locally patched copy. Picked images are decoded and compressed on
 * Dispatchers.IO and stored as base64 strings, which decodeChatImage turns back into bitmaps for
 * display. Three boolean states control the dialogs, which are drawn after the scaffold content.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.AppBackgroundImage
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.PanelBorder
import com.example.chessapp.ui.theme.UiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Max length for the player's display name.
private const val MAX_NAME_LENGTH = 20

/**
 * Pairs a string resource label with the Elo value shown in the level picker and passed to
 * ProfileStore.setStartingElo when that row is chosen.
 */
private data class SkillLevel(
    @param:StringRes val labelRes: Int,
    val elo: Int,
)

/**
 * List order is the row order in LevelPickerDialog, rising from 800 to 2200 across the four
 * entries.
 */
private val SKILL_LEVELS = listOf(
    SkillLevel(R.string.skill_novice, 800),
    SkillLevel(R.string.skill_amateur, 1200),
    SkillLevel(R.string.skill_pro, 1800),
    SkillLevel(R.string.skill_master, 2200),
)

/**
 * onBack is used only by GlassScaffold; every other action on this screen is handled in place.
 */
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * The profile is read once when the screen first composes. After that it is read again only
     * right after one of this screen's own writes, and each such read triggers recomposition.
     */
    val profileState = remember { mutableStateOf(ProfileStore.get()) }
    /**
     * The draft name is kept apart from the stored one, so typing persists nothing until Save; it
     * is seeded from the profile only on first composition.
     */
    val nameState = remember { mutableStateOf(profileState.value.name) }
    val showLevelPicker = remember { mutableStateOf(false) }
    val showForgetDialog = remember { mutableStateOf(false) }
    val showFingerprintDialog = remember { mutableStateOf(false) }
    /**
     * Computed once and remembered; a null result hides the fingerprint card and keeps the
     * fingerprint dialog from opening.
     */
    val fingerprint = remember { DeviceKeys.publicKeyFingerprint(context) }

    /**
     * GetContent hands back null when the user cancels the picker, and nothing is launched in that
     * case.
     */
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // runCatching turns a throwing openInputStream into null, so an unreadable uri skips
            // the update; use closes the stream when the block ends.
            runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { stream ->
                val bmp = BitmapFactory.decodeStream(stream) ?: return@launch
                // The avatar is stored as a square crop from the centre, not at the picked image's
                // own aspect ratio.
                val square = centerCropSquare(bmp)
                // No size arguments here, so the avatar goes through compressForStorage's
                // defaults, unlike the background below.
                val base64 = AvatarCodec.compressForStorage(square)
                ProfileStore.setAvatar(base64)
                // Reading the store back after the write updates profileState, which redraws the
                // header with the new avatar.
                profileState.value = ProfileStore.get()
                // Frees the cropped bitmap's pixel memory once its base64 form has been stored.
                square.recycle()
            }
        }
    }

    /**
     * Follows the avatar flow, but the full decoded image is compressed with no square crop and
     * with its own limits.
     */
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { stream ->
                    val bmp = BitmapFactory.decodeStream(stream) ?: return@launch
                    // Passes maxSide 1280 and maxBytes 512_000 in place of the defaults the avatar
                    // path uses.
                    val backgroundBase64 = AvatarCodec.compressForStorage(
                        bmp,
                        maxSide = 1280,
                        maxBytes = 512_000,
                    )
                    ProfileStore.setBackground(backgroundBase64)
                    profileState.value = ProfileStore.get()
                    bmp.recycle()
                }
            }
        }
    }

    GlassScaffold(stringResource(R.string.account_title), onBack) {
        val p = profileState.value
        // Keyed on the base64 string, so decoding runs again only when the stored background
        // changes, not on every recomposition.
        val accountBackgroundBitmap = remember(p.backgroundBase64) {
            p.backgroundBase64?.let { decodeChatImage(it) }
        }

        val heroShape = RoundedCornerShape(20.dp)
        // Tapping anywhere in the header opens the background picker; the avatar and the button
        // inside set their own click handlers for the avatar picker.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(168.dp)
                .clip(heroShape)
                .clickable { backgroundLauncher.launch("image/*") },
            contentAlignment = Alignment.TopStart,
        ) {
            // Falls back to the app background when no custom background is stored or when
            // decodeChatImage yields null.
            if (accountBackgroundBitmap != null) {
                Image(
                    accountBackgroundBitmap.asImageBitmap(),
                    null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(168.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                AppBackgroundImage(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(168.dp),
                )
            }
            // The overlay darkens from alpha 0.30 at the top to 0.72 at the bottom, under the
            // white name and rating drawn at BottomStart.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp)
                    .background(
                        Brush.verticalGradient(
                            0.0f to Color.Black.copy(alpha = 0.30f),
                            0.55f to Color.Black.copy(alpha = 0.45f),
                            1.0f to Color.Black.copy(alpha = 0.72f),
                        ),
                    ),
            )
            // Aligned to the bottom of the 168.dp header and drawn over both the image and the
            // gradient.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 16.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 88.dp avatar also opens the avatar picker when tapped.
                    AvatarCircle(
                        p.avatarBase64,
                        88.dp,
                        modifier = Modifier.clickable { avatarLauncher.launch("image/*") },
                    )
                    Column {
                        // Kept to one line with an ellipsis so a long name cannot push the layout
                        // taller.
                        Text(
                            p.name,
                            color = Color.White,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // Shows the rating through a formatted string resource with p.elo as its
                        // argument.
                        Text(
                            text = stringResource(R.string.account_elo_inline, p.elo),
                            color = Color.White.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A second way into the same avatar picker as tapping the circle.
                GlassOutlinedButton(
                    onClick = { avatarLauncher.launch("image/*") },
                ) { Text("Chọn ảnh") }
            }
        }
        // Shown only while at least one custom image is stored; one tap clears both the avatar and
        // the background.
        if (p.avatarBase64 != null || p.backgroundBase64 != null) {
            Text(
                text = stringResource(R.string.account_reset_avatar),
                modifier = Modifier.clickable {
                    // Both writes happen before the single read-back, so the new state reflects
                    // both resets at once.
                    ProfileStore.resetAvatarToDefault()
                    ProfileStore.setBackground(null)
                    profileState.value = ProfileStore.get()
                },
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionTitle(stringResource(R.string.account_section_profile))
        GlassCard(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.account_name),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An edit that would exceed MAX_NAME_LENGTH is dropped whole, not truncated. For
                // example, pasting 25 characters into an empty field leaves it empty.
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { v -> if (v.length <= MAX_NAME_LENGTH) nameState.value = v },
                    modifier = Modifier.weight(1.0f),
                    singleLine = true,
                    colors = whiteOutlinedTextFieldColors(),
                )
                // Save shows only for a non-blank draft that differs from the stored name. A draft
                // of "   " keeps it hidden, and after saving, p.name equals the draft, so the
                // button disappears.
                if (nameState.value.isNotBlank() && nameState.value != p.name) {
                    GlassOutlinedButton(
                        onClick = {
                            ProfileStore.setName(nameState.value)
                            profileState.value = ProfileStore.get()
                        },
                    ) { Text(stringResource(R.string.account_save)) }
                }
            }
            // Live counter of the draft length, for example "7 / 20".
            Text(
                text = "${nameState.value.length} / $MAX_NAME_LENGTH",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.45f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End,
            )
        }

        // Rating card: two equal-weight columns split by a 1.dp divider, with the Elo on the left
        // and explanatory text on the right.
        SectionTitle(stringResource(R.string.account_section_rating))
        GlassCard(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1.0f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("♞", color = ChessGreen, fontSize = 26.sp)
                    Text(
                        p.elo.toString(),
                        color = Color.White,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.account_rating_caption),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // fillMaxHeight takes the height of the row, so the divider stretches as tall as
                // the taller column.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(PanelBorder),
                )
                Column(
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(start = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.account_rating_elo_label),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.account_rating_scope),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.account_rating_hint),
                        color = Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The level button shows only while levelChosen is false. Whether it goes away after a
            // choice depends on what ProfileStore.get() returns after setStartingElo.
            if (!p.levelChosen) {
                Spacer(Modifier.height(10.dp))
                GlassOutlinedButton(
                    onClick = { showLevelPicker.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.account_set_level)) }
            }
        }

        SectionTitle(stringResource(R.string.account_section_security))
        // With no fingerprint, only the section title is drawn and the card is left out.
        if (fingerprint != null) {
            // Tapping the card opens FingerprintDialog with the full value.
            GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showFingerprintDialog.value = true },
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1.0f)) {
                        Text(
                            stringResource(R.string.account_fingerprint),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Only a shortened preview fits here; see fingerprintPreview.
                        Text(
                            fingerprintPreview(fingerprint),
                            color = Color.White.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("›", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.titleLarge)
                }
            }
        }

        // This card only explains; the action itself is the separate red text below it.
        SectionTitle(stringResource(R.string.account_section_other_players))
        GlassCard(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.account_forget_keys_body),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Opens a confirmation instead of forgetting keys right away.
        Text(
            stringResource(R.string.account_forget_keys),
            modifier = Modifier
                .clickable { showForgetDialog.value = true }
                .padding(vertical = 4.dp),
            color = Color(0xFFFF9B9B),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Drawn outside the scaffold content. The null check is repeated so a non-null fingerprint can
     * be passed in.
     */
    if (showFingerprintDialog.value && fingerprint != null) {
        FingerprintDialog(fingerprint = fingerprint, onDismiss = { showFingerprintDialog.value = false })
    }
    if (showForgetDialog.value) {
        // On confirm, each friend returned by FriendsStore.list() is forgotten by userId through a
        // new KnownPeers(context). Peers not in that list are not touched by this loop, and the
        // dialog closes only after the loop finishes.
        ConfirmDialog(
            title = stringResource(R.string.account_forget_keys),
            text = stringResource(R.string.account_forget_keys_confirm),
            onConfirm = {
                FriendsStore.list().forEach { KnownPeers(context).forget(it.userId) }
                showForgetDialog.value = false
            },
            onDismiss = { showForgetDialog.value = false },
        )
    }
    if (showLevelPicker.value) {
        // A choice writes the starting Elo, reads the profile back and hides the picker;
        // dismissing only hides it.
        LevelPickerDialog(
            onChoose = { elo ->
                ProfileStore.setStartingElo(elo)
                profileState.value = ProfileStore.get()
                showLevelPicker.value = false
            },
            onDismiss = { showLevelPicker.value = false },
        )
    }
}

/**
 * Keeps the first 16 characters and adds an ellipsis. A 20-character fingerprint becomes 16
 * characters plus "…", while one of 16 characters or fewer comes back unchanged.
 */
private fun fingerprintPreview(fp: String): String =
    if (fp.length > 16) fp.take(16) + "…" else fp

/**
 * Kotlin's uppercase() is locale-invariant, so titles capitalise the same way under every device
 * locale.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 10.dp),
        color = Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shows the whole fingerprint with its explanation and a Copy button; the dialog is closed only
 * through onDismiss.
 */
@Composable
private fun FingerprintDialog(fingerprint: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(UiCornerRadius)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, PanelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.account_fingerprint), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(fingerprint, color = Color.White, style = MaterialTheme.typography.bodyLarge)
            Text(
                stringResource(R.string.account_fingerprint_explain),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Puts the fingerprint on the clipboard as plain text labelled "fingerprint"; the
            // dialog stays open afterwards.
            GlassButton(
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("fingerprint", fingerprint))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Copy") }
        }
    }
}

/**
 * OK calls only onConfirm, so the caller must hide the dialog itself, as the forget-keys handler
 * does. Back or an outside tap calls onDismiss.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val shape = RoundedCornerShape(UiCornerRadius)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, PanelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(text, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            GlassButton(onConfirm, modifier = Modifier.fillMaxWidth()) { Text("OK") }
            GlassOutlinedButton(onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}

/**
 * Each row reports its level's Elo through onChoose. The dialog never closes itself; the caller
 * hides it by clearing showLevelPicker.
 */
@Composable
private fun LevelPickerDialog(onChoose: (Int) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(UiCornerRadius)
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .glass(shape)
                .border(1.dp, PanelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.account_level_dialog_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // One clickable row per SKILL_LEVELS entry, in list order.
            for (level in SKILL_LEVELS) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .glass(RoundedCornerShape(UiCornerRadius))
                        .clickable { onChoose(level.elo) }
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(level.labelRes), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // Shows the value as an approximation, for example "~1200".
                    Text(
                        text = "~" + level.elo,
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * Draws a circular avatar from a base64 image, or a default icon when there is none. The icon is
 * sized at 55% of the circle, so an 88.dp avatar gets a 48.4.dp icon tinted white.
 */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Decoding is keyed on the string; a null string and one that decodeChatImage cannot turn into
    // a bitmap both lead to the default icon.
    val bmp = remember(base64) { base64?.let { decodeChatImage(it) } }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(ChessGreen.copy(alpha = 0.60f))
            .border(2.dp, PanelBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the whole circle whatever the stored image's aspect ratio.
        if (bmp != null) {
            Image(
                bmp.asImageBitmap(),
                null,
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painterResource(R.drawable.ic_default_avatar),
                null,
                modifier = Modifier.size(size * 0.55f),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    }
}
