package com.solbevan.wallet.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.solbevan.wallet.R

/** Text face. Medium resolves to the regular file and SemiBold to the bold one. */
val geist = FontFamily(
    Font(R.font.geist, FontWeight.Normal),
    Font(R.font.geist_bold, FontWeight.Bold),
)

/** Monospaced face for amounts, addresses and labels. */
val geistMono = FontFamily(
    Font(R.font.geist_mono, FontWeight.Normal),
)
