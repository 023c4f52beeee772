/*
 * Names each app icon and builds its vector once, when the enum loads; Settings is a four-point
 * diamond polygon.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.ui.graphics.vector.ImageVector

import com.solbevan.wallet.ui.icons.polygon
import com.solbevan.wallet.ui.icons.solidIcon

/** Named app icons for [Icon]. The art is a placeholder: one solid shape. */
enum class AppIcon(internal val vector: ImageVector) {
    Settings(solidIcon("settings") { polygon(12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f) }),
}
