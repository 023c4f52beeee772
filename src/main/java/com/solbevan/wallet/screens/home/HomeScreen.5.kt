package com.solbevan.wallet.screens.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import org.pelrador.TransactionDetails

// Part of the home screen's file: the click handler for a transaction row,
// and the bottom sheet that welcomes the user to mainnet with three habits.

private fun activityListItemClick(onOpenTransactionDetail: (String) -> Unit, details: TransactionDetails) =
    onOpenTransactionDetail(details.txid)

/**
 * Welcome sheet for mainnet users. Pushes three habits:
 * test-send small, move the seed phrase to a steel plate, verify APK sha256.
 * Each habit opens its guide in the browser; failures to launch are ignored.
 */
@Composable
private fun MainnetWelcomeSheet(onDismiss: () -> Unit) {
    // Read once during composition and captured by the click lambdas, which run later outside
    // composition where LocalContext cannot be read.
    val context = LocalContext.current
    // Swiping the sheet down, tapping outside it and pressing the button all call onDismiss, so
    // the caller sees one exit path. Skipping the partially expanded state opens the sheet at full
    // height, so all three habits and the button show at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = WalletColors.surface,
    ) {
        // The two padding calls stack: lg on both sides plus xl at the bottom, with no top
        // padding.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = WalletSpace.lg)
                .padding(bottom = WalletSpace.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Welcome to mainnet",
                color = WalletColors.text,
                fontFamily = geist,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                "You're now on Bitcoin mainnet. Real money. Three habits to start:",
                color = WalletColors.textMid,
                fontFamily = geist,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )

            // Spacing steps up from sm under the title to lg before the habits, md between habits
            // and xl before the button.
            Spacer(Modifier.height(WalletSpace.lg))
            MainnetHabitRow(
                title = "Send 0.0001 BTC to yourself first",
                body = "Get used to the flow before doing a real one.",
                cta = "Show me how",
                onClick = {
                    runCatching {
                        // startActivity throws if no app can open the link; runCatching swallows
                        // any such exception, so the tap does nothing instead of crashing the
                        // sheet. The same holds for the other two habit rows.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://walletsite.example/docs/wallet/test-send"))
                        )
                    }
                },
            )
            Spacer(Modifier.height(WalletSpace.md))
            MainnetHabitRow(
                title = "Move your seed phrase to a steel plate",
                body = "Do this before you hold more than £100. Paper rots, fades, burns.",
                cta = "Read the guide",
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://walletsite.example/blog/security/seed-storage"))
                        )
                    }
                },
            )
            Spacer(Modifier.height(WalletSpace.md))
            MainnetHabitRow(
                title = "Verify your downloads",
                body = "Check the APK sha256 matches the one published on the wallets page.",
                cta = "How to verify",
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://walletsite.example/wallets#verify"),
                            )
                        )
                    }
                },
            )

            Spacer(Modifier.height(WalletSpace.xl))
            // Dismisses exactly like a swipe; no separate acknowledgement is reported.
            Btn(
                label = "Got it · let's go",
                onClick = onDismiss,
                variant = BtnVariant.Primary,
                size = BtnSize.Md,
                fullWidth = true,
            )
        }
    }
}
