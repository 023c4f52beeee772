/*
 * Renders a settings screen that shows the wallet's recovery words from the shared onboarding
 * session. SeedRevealScreen reads the word list once per composition and passes it to SeedGrid.
 * SeedGrid lays the words out as twelve rows of paired WordCell entries. The only outward signal
 * is the onBack callback, which both the app bar and the Done button call.
 */
package com.solbevan.wallet.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock

/**
 * Read-only view of the seed words held in [OnboardingSession.seedWords],
 * shown as a numbered two-column grid. [ScreenshotBlock] is applied while
 * the screen is composed. If no seed is loaded, a hint to re-unlock the
 * wallet is shown instead of the grid.
 */
@Composable
fun SeedRevealScreen(onBack: () -> Unit) {
    // Called first, so it is part of the composition before any word text is emitted.
    ScreenshotBlock()

    // A null session value becomes an empty list, so the chip reads "0 WORDS" and the branch below
    // shows the re-unlock hint instead of the grid.
    val words = OnboardingSession.seedWords ?: emptyList()

    // verticalScroll comes before padding in the chain, so the horizontal and bottom padding sit
    // inside the scrolling content and move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(top = 0.dp, bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(
            title = "Your seed phrase",
            onBack = onBack,
        )

        Spacer(Modifier.height(WalletSpace.md))
        // The count comes from the list actually loaded, so a 12-word list shows "12 WORDS" even
        // though the fixed text below speaks of 24.
        Chip(text = "${words.size} WORDS · KEEP PRIVATE", tone = ChipTone.Warn)

        Spacer(Modifier.height(WalletSpace.md))
        Text(
            "These 24 words ARE the wallet. Anyone who sees them can spend your coins on any device. Don't photograph, don't paste into a messaging app, don't save to a cloud note. Write on paper, store somewhere safe.",
            color = WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = geist,
            lineHeight = 19.sp,
        )

        Spacer(Modifier.height(WalletSpace.lg))

        if (words.isEmpty()) {
            Text(
                "(Seed not loaded — re-unlock the wallet.)",
                color = WalletColors.neg,
                fontSize = 14.sp,
                fontFamily = geist,
            )
        } else {
            SeedGrid(words)
        }

        Spacer(Modifier.height(WalletSpace.xl))
        Btn(
            label = "Done",
            onClick = onBack,
            variant = BtnVariant.Primary,
            size = BtnSize.Md,
            fullWidth = true,
        )
    }
}

/** Twelve rows: words 1–12 in the left column, 13–24 in the right; missing words render empty. */
@Composable
private fun SeedGrid(words: List<String>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // rowStart runs 0 to 11. Row 0 pairs list index 0 (labelled 1) with index 12 (labelled
        // 13). With a 12-word list, every right cell gets "" but still shows its label. Indices
        // from 24 upward are never read.
        for (rowStart in 0 until 12) {
            val left = words.getOrNull(rowStart) ?: ""
            val right = words.getOrNull(rowStart + 12) ?: ""
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight must be built here, inside the Row's scope, which is why WordCell takes a
                // Modifier rather than creating its own. Equal weights give the two cells equal
                // widths.
                WordCell(rowStart + 1, left, Modifier.weight(1f))
                WordCell(rowStart + 13, right, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Draws one bordered cell: a two-digit index followed by the word, for example 3 becomes "03" and
 * 13 stays "13".
 */
@Composable
private fun WordCell(idx: Int, word: String, modifier: Modifier) {
    // The background and border share one shape. Padding comes last in the chain, so the text is
    // inset inside the border.
    Row(
        modifier = modifier
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.md))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            idx.toString().padStart(2, '0'),
            color = WalletColors.textFaint,
            fontSize = 10.sp,
            fontFamily = geistMono,
            letterSpacing = 0.04.em,
        )
        // When the word is "", only the index label is visible in the cell.
        Text(
            word,
            color = WalletColors.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
        )
    }
}
