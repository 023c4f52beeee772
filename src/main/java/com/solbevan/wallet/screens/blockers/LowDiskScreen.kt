/*
 * A full-screen Compose blocker that reads the free-space figure from DiskGuard, shows it under a
 * warning message, and offers two buttons. One button tries to open Android's storage settings.
 * The other hands control back through the caller's onRetry. The screen never re-checks free space
 * itself, so whatever decides whether startup may continue lives with the caller.
 */
package com.solbevan.wallet.screens.blockers

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.DiskGuard
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/**
 * Shown when the device is low on free space. Blocks startup until the user
 * frees some space and retries; there is no way to proceed past it.
 */
@Composable
fun LowDiskScreen(onRetry: () -> Unit) {
    val ctx = LocalContext.current
    // Computed directly during composition rather than remembered, so the figure is re-read only
    // when this function recomposes. It does not refresh on its own while the screen stays
    // visible.
    val mb = DiskGuard.availableMb(ctx)

    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .padding(WalletSpace.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 96 dp badge holds a 56 dp icon, both tinted with the negative colour: a 10% alpha fill
        // and a 45% alpha border.
        Box(
            Modifier
                .size(96.dp)
                .background(WalletColors.neg.copy(alpha = 0.10f), RoundedCornerShape(WalletRadius.xl))
                .border(1.dp, WalletColors.neg.copy(alpha = 0.45f), RoundedCornerShape(WalletRadius.xl)),
            contentAlignment = Alignment.Center,
        ) {
            // No content description, since the heading below already states the problem for
            // accessibility services.
            Icon(
                WalletIcons.warning, contentDescription = null,
                modifier = Modifier.size(56.dp), tint = WalletColors.neg,
            )
        }
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            "Your phone is out of space",
            color = WalletColors.text,
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        // The 50 MB figure is literal text and is not read from DiskGuard, so it must be kept in
        // step with whatever threshold causes this screen to be shown.
        Text(
            "The wallet needs at least 50 MB free to safely store new transactions and seed data. " +
                "Refusing to start until you free some.",
            color = WalletColors.textMid, fontSize = 14.sp, fontFamily = geist, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(WalletSpace.md))
        Text(
            "$mb MB available right now",
            color = WalletColors.textMute, fontSize = 12.sp, fontFamily = geistMono,
        )
        Spacer(Modifier.height(WalletSpace.xl))
        // Falls back to the general settings screen if storage settings can't be opened
        val openSettings = remember(ctx) {
            {
                // The lambda is remembered with ctx as its key, so the same instance is reused
                // across recompositions until the context changes. Catching Throwable also covers
                // ActivityNotFoundException when no app handles the storage intent.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                } catch (_: Throwable) {
                    // If the general settings screen also fails to open, the error is swallowed
                    // and the button does nothing.
                    try { ctx.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Throwable) {}
                }
            }
        }
        Btn(label = "Open storage settings", onClick = openSettings, variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true)
        Spacer(Modifier.height(WalletSpace.sm))
        // onRetry is passed through untouched, and the caller decides whether to check space again
        // and dismiss this screen.
        Btn(label = "I've freed space — retry", onClick = onRetry, variant = BtnVariant.Ghost, size = BtnSize.Md, fullWidth = true)
    }
}
