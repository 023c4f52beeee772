/*
 * Unwraps an AppIcon to its vector and forwards the rest to material3 Icon; tint has no default,
 * so callers must pass one.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Draws an [AppIcon] through the material3 Icon. */
@Composable
fun Icon(
    icon: AppIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color,
) {
    androidx.compose.material3.Icon(icon.vector, contentDescription, modifier, tint)
}
