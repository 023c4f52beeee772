package com.solbevan.wallet.screens.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

// Excerpt: this file shows part of the HomeScreen.kt top-level declarations.
// This part builds the "About GCC" card and its pool and whitepaper buttons.
// Members used here that other parts declare:
//   @Composable private fun GccFact(label: String, value: String)
@Composable
private fun AboutGccCard() {
    // LocalContext can only be read during composition, so the context is captured here for the
    // click lambdas to use later.
    val context = LocalContext.current
    // Background and border use the same shape so the fill and outline corners line up, and the
    // padding comes last so the content sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .background(WalletColors.gold.copy(alpha = 0.06f), RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.gold.copy(alpha = 0.4f), RoundedCornerShape(WalletRadius.lg))
            .padding(WalletSpace.lg)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "\u2605",
                color = WalletColors.gold,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = geist
            )
            // Letter spacing in em scales with font size, so 0.14em at 11sp is about 1.54sp.
            Text(
                "ABOUT GET CRYPTO COIN",
                color = WalletColors.gold,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = geistMono,
                letterSpacing = 0.14.em
            )
        }
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "A small, honest coin for everyday people.",
            color = WalletColors.textMid,
            fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = geist
        )
        Spacer(Modifier.height(WalletSpace.md))
        // These facts are fixed strings and are not read from chain state, so a change to any
        // value has to be made here.
        GccFact("Block time", "60 seconds")
        GccFact("Block reward", "50 GCC (halves every 4 years)")
        GccFact("Total supply", "100 million GCC (capped)")
        GccFact("Premine", "0")
        GccFact("Operator", "Jordan \u00b7 UK")
        GccFact("Status", "Pre-mainnet \u2014 visual preview running on Bitcoin regtest")
        Spacer(Modifier.height(WalletSpace.md))
        // Both buttons use weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            // Failures to open the browser are ignored
            Btn(
                "Whitepaper",
                {
                    runCatching {
                        // startActivity throws ActivityNotFoundException when no app can handle a
                        // VIEW intent, and runCatching turns that into a tap that does nothing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://gcc-wallet.example/gcc")))
                    }
                },
                Modifier.weight(1f),
                BtnVariant.Outline,
                BtnSize.Sm
            )
            Btn(
                "Pool stats",
                {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://gcc-wallet.example/pool")))
                    }
                },
                Modifier.weight(1f),
                BtnVariant.Outline,
                BtnSize.Sm
            )
        }
    }
}
