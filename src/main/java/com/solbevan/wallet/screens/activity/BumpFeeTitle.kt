/*
 * Holds the "Bump fee" heading as one shared composable lambda with a fixed key, so every caller
 * reuses the same instance. The unchecked cast exposes it as a plain Function2 of Composer and
 * Int.
 */
package com.solbevan.wallet.screens.activity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

// "Bump fee" title text, held as a singleton composable lambda.
@Suppress("UNCHECKED_CAST")
internal val bumpFeeTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1884763772,
    tracked = false,
    block = @Composable {
        // The title uses the theme's text colour and the geist font, at 18 sp semibold.
        Text(
            text = "Bump fee",
            color = WalletColors.text,
            fontSize = 18.sp,
            fontFamily = geist,
            fontWeight = FontWeight.SemiBold,
        )
    },
) as Function2<Composer, Int, Unit>
