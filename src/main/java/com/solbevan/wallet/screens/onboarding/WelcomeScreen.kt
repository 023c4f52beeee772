/*
 * Renders the first onboarding screen and hands the user's choice back through two lambda
 * callbacks, keeping no state of its own. WelcomeScreen layers a full-screen Box that paints an
 * accent glow under a Column split into a top brand row, a centered hero and a bottom action
 * stack. The private composables BrandHeaderRow and LegalRow fill the top and bottom slots, and
 * the buttons just forward onCreateNew and onRestore as click handlers. Colors, spacing and fonts
 * all come from the shared theme values, so restyling happens there.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.chrome.BrandCoin
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/**
 * First-launch entry with two actions: "Create a new wallet" (primary) or
 * "I have a seed phrase" (outline). This composable only fires the callbacks.
 *
 * Layout: header brand row + hero coin mark + display headline + subline +
 * action stack + small legal textline. The background draws a wash of the
 * accent color behind the hero (`drawBehind`).
 */
@Composable
fun WelcomeScreen(
    onCreateNew: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gradient is drawn in drawBehind after background fills the Box with WalletColors.bg, so
    // the glow sits over the base color but under every child. Its center keeps the horizontal
    // midpoint and moves to 22% of the height: on a 400 by 800 pixel area that is (200, 176), with
    // radius 0.55 × 400 = 220, fading from 18% accent to transparent.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .drawBehind {
                // subtle accent vignette behind the hero — accent wash near the top, fading out
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            WalletColors.accent.copy(alpha = 0.18f),
                            Color.Transparent,
                        ),
                        center = center.copy(y = size.height * 0.22f),
                        radius = size.minDimension * 0.55f,
                    ),
                )
            },
    ) {
        // SpaceBetween with three children pins the brand row to the top and the actions to the
        // bottom, and leaves the hero in the middle with the leftover height split evenly between
        // the two gaps.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = WalletSpace.xl, vertical = WalletSpace.xxl),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Header brand row (small, top) ──────────────────────────
            BrandHeaderRow()

            // ── Hero block (centered, vertical stack) ──────────────────
            Column(
                verticalArrangement = Arrangement.spacedBy(WalletSpace.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed diameter goes to BrandCoin, and the coin is centered by this hero
                // column's CenterHorizontally alignment.
                BrandCoin(diameter = 220.dp)

                // fillMaxWidth makes this column span the content width, and its own alignment
                // stays at the default start, so the three headline lines are left-aligned even
                // though the coin above is centered.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Your keys.",
                        color = WalletColors.text,
                        fontFamily = geist,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 38.sp,
                        letterSpacing = (-0.03).em,
                    )
                    Text(
                        text = "Your coins.",
                        color = WalletColors.text,
                        fontFamily = geist,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 38.sp,
                        letterSpacing = (-0.03).em,
                    )
                    // Same style as the two lines above except the muted color, so only this third
                    // line reads dimmer.
                    Text(
                        text = "Your phone.",
                        color = WalletColors.textMute,
                        fontFamily = geist,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 38.sp,
                        letterSpacing = (-0.03).em,
                    )
                }

                // No textAlign is set, so this paragraph also starts at the left edge; a 20 sp
                // line height over 14 sp text adds the extra line spacing.
                Text(
                    text = "A self-custodial wallet from PineLedgerWorks. No accounts, no logins, no recovery email. The 24 words are everything.",
                    color = WalletColors.textMute,
                    fontFamily = geist,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }

            // ── Action stack ──────────────────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(WalletSpace.md),
            ) {
                // Each button only receives the callback reference, so tapping it runs onCreateNew
                // or onRestore directly.
                Btn(
                    label = "Create a new wallet",
                    onClick = onCreateNew,
                    variant = BtnVariant.Primary,
                    size = BtnSize.Lg,
                    fullWidth = true,
                    trailing = WelcomeScreenTrailing.arrow,
                )
                Btn(
                    label = "I have a seed phrase",
                    onClick = onRestore,
                    variant = BtnVariant.Outline,
                    size = BtnSize.Lg,
                    fullWidth = true,
                )
                // With spacedBy(md) on both sides and LegalRow's top padding, the gap above the
                // legal line is md + sm + md + sm, wider than the md gap between the two buttons.
                Spacer(Modifier.height(WalletSpace.sm))
                LegalRow()
            }
        }
    }
}

/**
 * Draws a 20 dp accent mark followed by the three-part wordmark, all in one full-width row with sm
 * spacing.
 */
@Composable
private fun BrandHeaderRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring's radius is 45% of the box's smaller side and the dot's is 10%. At a density of
        // 2 the box is 40 px, which gives an 18 px ring and a 4 px dot. The stroke width 1.5f is
        // in pixels, not dp, so the ring's line thickness stays the same at every density.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .drawBehind {
                    // mini coin: ring + dot
                    drawCircle(
                        color = WalletColors.accent,
                        radius = size.minDimension * 0.45f,
                        style = Stroke(width = 1.5f),
                    )
                    // This circle has no style, so it is filled, which gives the solid center dot.
                    drawCircle(
                        color = WalletColors.accent,
                        radius = size.minDimension * 0.1f,
                    )
                },
        )
        // The inner Row has no spacing, so the three Text pieces sit flush and read as one word,
        // with the middle piece set apart by a brighter color and a heavier weight.
        Row {
            Text(
                "pine",
                color = WalletColors.textMute,
                fontFamily = geist,
                fontWeight = FontWeight.Medium,
                fontSize = 15.sp,
            )
            Text(
                "ledger",
                color = WalletColors.text,
                fontFamily = geist,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            Text(
                "works",
                color = WalletColors.textMute,
                fontFamily = geist,
                fontWeight = FontWeight.Medium,
                fontSize = 15.sp,
            )
        }
    }
}

@Composable
private fun LegalRow() {
    // spacedBy with CenterHorizontally both spaces the items by md and centers the whole group
    // within the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = WalletSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.md, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A separator is emitted before every item except the first, so three labels yield two
        // dots, and each label added to the list adds one more dot.
        listOf("Terms", "Privacy", "v0.1.0-beta").forEachIndexed { i, s ->
            if (i > 0) {
                // Uses the same color, font and size as the labels but no letter spacing.
                Text(
                    "·",
                    color = WalletColors.textFaint,
                    fontFamily = geistMono,
                    fontSize = 10.5.sp,
                )
            }
            Text(
                text = s,
                color = WalletColors.textFaint,
                fontFamily = geistMono,
                fontSize = 10.5.sp,
                letterSpacing = 0.04.em,
            )
        }
    }
}
