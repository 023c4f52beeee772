package com.solbevan.wallet.screens.onboarding

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.delay

/**
 * Onboarding step that shows the seed phrase in a two-column grid.
 *
 * Key behaviors:
 *   - Words are shown by default; the reveal toggle hides and shows them.
 *   - "Copy to clipboard" works once; the clipboard is cleared ten
 *     seconds after copying, or on leaving the screen if that comes first.
 *   - Screenshots are blocked via [ScreenshotBlock], and a warning
 *     banner is shown.
 *
 * The seed is generated on first display if the onboarding session
 * doesn't have one yet.
 */
@Composable
fun SeedDisplayScreen(
    onBack: () -> Unit,
    onWritten: () -> Unit,
) {
    ScreenshotBlock()
    val ctx = LocalContext.current
    // remember has no keys, so this block runs once each time the screen enters composition, and
    // recompositions reuse the list. A seed is generated only when the session has none. If
    // seedWords is still null afterwards, the list is empty and every cell in the grid shows an
    // empty word.
    val words = remember {
        if (OnboardingSession.seedWords == null) OnboardingSession.generateSeed()
        OnboardingSession.seedWords ?: emptyList()
    }
    // Plain remember keeps this flag across recompositions but not across a configuration change,
    // which recreates it as true.
    var revealed by remember { mutableStateOf(true) }
    // Set only from false to true inside this composition. Leaving the screen and coming back
    // starts it at false again, so the copy button is enabled once more.
    var copied by remember { mutableStateOf(false) }

    // Keyed on copied, the effect restarts when the flag changes. The first run sees false and
    // does nothing. The run after the copy sees true and owns the ten-second timer until the
    // effect is cancelled.
    LaunchedEffect(copied) {
        if (copied) {
            // Clear the clipboard ten seconds after copying. Leaving the screen cancels the delay,
            // and the finally block then clears it at once.
            try { delay(10_000) } finally { clearClipboard(ctx) }
        }
    }

    // verticalScroll comes before padding, so the padding belongs to the scrolled content rather
    // than shrinking the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WalletAppBar(
            title = "Your seed phrase",
            subtitle = "Step 2 of 4",
            onBack = onBack,
        )

        Spacer(Modifier.height(WalletSpace.md))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip text is fixed and does not follow the size of words.
            Chip(text = "24 WORDS · BIP-39", tone = ChipTone.Accent)
            // Toggling only changes how WordGrid and WordCell draw the words. The list itself is
            // never touched.
            RevealToggle(revealed = revealed, onToggle = { revealed = !revealed })
        }

        Spacer(Modifier.height(WalletSpace.lg))

        WordGrid(words = words, revealed = revealed)

        Spacer(Modifier.height(WalletSpace.lg))
        WarningCallout()
        Spacer(Modifier.height(WalletSpace.md))

        // Two separate guards stop a second copy: enabled is false once copied is true, and the
        // onClick check ignores any click that still gets through.
        Btn(
            label = if (copied) "Copied · clears in 10s" else "Copy to clipboard (one-time)",
            onClick = {
                if (!copied) {
                    // Words are joined with single spaces, so ["alpha", "beta"] becomes "alpha
                    // beta". An empty list copies an empty string.
                    copyToClipboard(ctx, words.joinToString(" "))
                    copied = true
                }
            },
            variant = BtnVariant.Ghost,
            size = BtnSize.Md,
            enabled = !copied,
            fullWidth = true,
        )

        Spacer(Modifier.height(WalletSpace.xl))
        // onWritten is called without checking whether the words were revealed or copied.
        Btn(
            label = "I've written it down",
            onClick = onWritten,
            variant = BtnVariant.Primary,
            size = BtnSize.Lg,
            fullWidth = true,
        )
        Spacer(Modifier.height(WalletSpace.lg))
    }
}

@Composable
private fun RevealToggle(revealed: Boolean, onToggle: () -> Unit) {
    // clickable comes before padding, so the padded area around the icon and label is also part of
    // the touch target.
    Row(
        modifier = Modifier
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its description name the action a tap will take: eyeOff with "Hide seed"
        // while words are visible, eye with "Reveal seed" while they are masked.
        Icon(
            if (revealed) WalletIcons.eyeOff else WalletIcons.eye,
            if (revealed) "Hide seed" else "Reveal seed",
            modifier = Modifier.size(18.dp),
            tint = WalletColors.textMute,
        )
        Text(
            if (revealed) "Hide" else "Reveal",
            color = WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = geist,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun WordGrid(words: List<String>, revealed: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Two-column grid (24 words / 12 rows).
        (0 until 12).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Numbering runs down columns, not across rows. Row 0 pairs word 1 (words[0]) with
                // word 13 (words[12]), and row 11 pairs word 12 with word 24. getOrNull turns a
                // short list into blank cells, and any words past 24 are never drawn.
                WordCell(index = row + 1, word = words.getOrNull(row) ?: "", revealed = revealed, modifier = Modifier.weight(1f))
                WordCell(index = row + 13, word = words.getOrNull(row + 12) ?: "", revealed = revealed, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun WordCell(
    index: Int, word: String, revealed: Boolean,
    modifier: Modifier = Modifier,
) {
    // The cell's border switches to borderHi while words are masked, so hidden cells look
    // different from revealed ones.
    Row(
        modifier = modifier
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
            .border(
                1.dp,
                if (revealed) WalletColors.border else WalletColors.borderHi,
                RoundedCornerShape(WalletRadius.md),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // padStart gives every index two digits, for example 1 becomes "01" and 13 stays "13".
        Text(
            text = index.toString().padStart(2, '0'),
            color = WalletColors.textFaint,
            fontSize = 10.sp,
            fontFamily = geistMono,
            letterSpacing = 0.04.em,
        )
        // The mask is always the same six dots, whatever the length of the hidden word.
        Text(
            text = if (revealed) word else "······",
            color = if (revealed) WalletColors.text else WalletColors.textFaint,
            fontSize = 13.sp,
            fontFamily = geistMono,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun WarningCallout() {
    // The callout uses the warn colour at 7% alpha for its fill and 25% for its border, and full
    // strength only on the icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                WalletColors.warn.copy(alpha = 0.07f),
                RoundedCornerShape(WalletRadius.md),
            )
            .border(
                1.dp,
                WalletColors.warn.copy(alpha = 0.25f),
                RoundedCornerShape(WalletRadius.md),
            )
            .padding(WalletSpace.md),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The content description is null because the text next to the icon already gives the
        // message to accessibility services.
        Icon(
            WalletIcons.warning,
            null,
            modifier = Modifier.size(18.dp).padding(top = 1.dp),
            tint = WalletColors.warn,
        )
        // weight(1f) lets the text take the width left after the icon, so long lines wrap instead
        // of pushing the icon off the row.
        Text(
            text = "Screenshots are blocked on this screen. " +
                    "We can't actually stop you — but if a hostile app were to grab the screen, this warning's there for a reason.",
            color = WalletColors.textMute,
            fontSize = 12.sp,
            fontFamily = geist,
            lineHeight = 16.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

private fun copyToClipboard(ctx: Context, text: String) {
    // The cast assumes the clipboard service exists on this Context, and it throws if that returns
    // null.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("seed phrase", text)
    // Mark the clip as sensitive.
    clip.description.extras = PersistableBundle().also {
        // This key is the string value of ClipDescription.EXTRA_IS_SENSITIVE. Android 13 and later
        // use it to hide the clip's text in the copy preview, and older releases ignore it.
        it.putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    cm.setPrimaryClip(clip)
}

private fun clearClipboard(ctx: Context) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // This does not check what the clipboard holds. Whatever clip is primary when the timer ends,
    // or when the screen is left, is replaced with an empty plain-text clip.
    cm.setPrimaryClip(ClipData.newPlainText("", ""))
}
