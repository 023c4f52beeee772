/*
 * Gates the move to the seed-phrase display behind an explicit acknowledgement. PreSeedScreen
 * holds one remembered boolean and passes it down to AcknowledgementCard, which flips it on tap
 * and shows it through the private Checkbox. The final button reads the same flag for its enabled
 * state and again inside its click handler before calling onShowSeed. RulesCard renders a fixed
 * list of three title/body pairs through RuleRow, numbering each row and drawing dividers between
 * them. onBack is handed straight to the app bar, and nothing here touches the phrase itself.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/**
 * Intro screen before showing the seed phrase. Warms the user up to
 * handling secret material and shows three short rules they have to
 * acknowledge before being shown the phrase.
 */
@Composable
fun PreSeedScreen(
    onBack: () -> Unit,
    onShowSeed: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the flag starts false on each new
    // composition of this screen, including after an activity recreation such as rotation, and the
    // user must tick again.
    var acknowledged by remember { mutableStateOf(false) }

    // verticalScroll comes before the padding modifiers, so the padding sits inside the scrolling
    // content; the background is applied first and therefore covers the padded area too.
    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Before you continue", onBack = onBack)

        Spacer(Modifier.height(WalletSpace.xl))

        // Fill and outline share CircleShape, so the 0.10-alpha gold disc and the 0.45-alpha gold
        // ring line up exactly around the centred icon.
        Box(
            modifier = Modifier
                .size(72.dp)
                .align(Alignment.CenterHorizontally)
                .background(WalletColors.gold.copy(alpha = 0.10f), CircleShape)
                .border(1.dp, WalletColors.gold.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks the shield as decorative for accessibility
            // services.
            Icon(
                WalletIcons.shield,
                null,
                tint = WalletColors.gold,
                modifier = Modifier.size(36.dp),
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))

        // Because the text also fills the full width, the horizontal align changes nothing, and
        // lines start from the leading edge under the default text alignment.
        Text(
            "The next screen shows your seed phrase.",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(),
            color = WalletColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
            lineHeight = 28.sp,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "24 words. Anyone with them controls your coins.",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(),
            color = WalletColors.textMute,
            fontSize = 14.5.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(WalletSpace.xl))

        RulesCard()

        Spacer(Modifier.height(WalletSpace.lg))

        // The handler negates the current value, so a second tap clears the acknowledgement and
        // disables the button again.
        AcknowledgementCard(
            checked = acknowledged,
            onClick = { acknowledged = !acknowledged },
        )

        Spacer(Modifier.height(WalletSpace.xl))

        // The click handler rechecks the flag rather than relying only on enabled, so onShowSeed
        // runs only while acknowledged is true, however Btn treats a disabled press.
        Btn(
            label = "Show my seed phrase",
            onClick = { if (acknowledged) onShowSeed() },
            variant = BtnVariant.Primary,
            size = BtnSize.Lg,
            enabled = acknowledged,
            fullWidth = true,
        )

        Spacer(Modifier.height(WalletSpace.lg))
    }
}

@Composable
private fun RulesCard() {
    // In each pair the first string becomes the bold title and the second the muted body, and list
    // order fixes the numbering.
    val items = listOf(
        "Write them on paper." to "Pen, archival paper. Not a phone, not a photo, not a cloud doc.",
        "Store them offline, somewhere only you can reach." to "A safe, a hidden spot, a steel plate. Not iCloud.",
        "Never share them with anyone." to "No \"support\" team in crypto needs your seed. None.",
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
            .padding(vertical = WalletSpace.sm),
    ) {
        // The number is the one-based index padded to two digits: index 0 gives "1", which becomes
        // "01". From index 9 onward, "10" already has two digits and is left unchanged.
        items.forEachIndexed { i, (title, body) ->
            RuleRow(number = (i + 1).toString().padStart(2, '0'), title = title, body = body)
            // Dividers go only between rows: with three items lastIndex is 2, so lines follow
            // indexes 0 and 1, which makes two in all.
            if (i < items.lastIndex) {
                // The horizontal padding is applied before background, so the 1dp line is inset by
                // lg on each side while the Box still spans the full width.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .padding(horizontal = WalletSpace.lg)
                        .background(WalletColors.border),
                )
            }
        }
    }
}

@Composable
private fun RuleRow(number: String, title: String, body: String) {
    // Top alignment together with the numeral's 2dp top padding nudges the smaller 13sp number
    // down toward the first line of the 14.5sp title.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = WalletSpace.lg, vertical = WalletSpace.md),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            number,
            color = WalletColors.accent,
            fontSize = 13.sp,
            fontFamily = geistMono,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 2.dp),
        )
        // weight(1f) gives this column all width left after the number and spacing, so long bodies
        // wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = WalletColors.text,
                fontSize = 14.5.sp,
                fontFamily = geist,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                color = WalletColors.textMute,
                fontSize = 13.sp,
                fontFamily = geist,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun AcknowledgementCard(checked: Boolean, onClick: () -> Unit) {
    // clickable sits before padding, so the whole card, padding included, is the tap target. When
    // checked, the border switches from the plain border colour to accent at 0.45 alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
            .border(
                1.dp,
                if (checked) WalletColors.accent.copy(alpha = 0.45f) else WalletColors.border,
                RoundedCornerShape(WalletRadius.lg),
            )
            .clickable { onClick() }
            .padding(WalletSpace.lg),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        // This is the private Checkbox below, not a material3 one; it only draws state and has no
        // click handling, so toggling comes entirely from the row's clickable.
        Checkbox(checked)
        Text(
            "I understand that if I lose this phrase, I lose access to my coins. No-one can recover it for me.",
            modifier = Modifier.weight(1f),
            color = WalletColors.textMid,
            fontSize = 13.sp,
            fontFamily = geist,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun Checkbox(checked: Boolean) {
    // Checked gives a solid accent fill with a 0dp border. Unchecked gives the background fill
    // with a 1.5dp borderHi outline. The check icon is composed only when checked, tinted
    // accentInk over the accent fill.
    Box(
        Modifier
            .size(20.dp)
            .background(
                if (checked) WalletColors.accent else WalletColors.bg,
                RoundedCornerShape(4.dp),
            )
            .border(
                if (checked) 0.dp else 1.5.dp,
                if (checked) WalletColors.accent else WalletColors.borderHi,
                RoundedCornerShape(4.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                WalletIcons.check,
                null,
                tint = WalletColors.accentInk,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
