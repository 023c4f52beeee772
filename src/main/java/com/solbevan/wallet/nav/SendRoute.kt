/*
 * Wires SendScreen's exits to navigation: Back and Cancel end the flow by clearing SendDraft and
 * unwinding to home, while scan, review and network switching push new routes and keep the draft
 * alive.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.screens.send.SendScreen

/**
 * Route body for the send screen. Every exit leaves on a route string, and a draft is only
 * discarded on the way back to home.
 */
@Composable
internal fun SendRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                // Back and Home share this lambda, so both drop the
                                                // draft before returning to home. Home stays on the
                                                // stack because inclusive is false.
                                                val clearAndHome: () -> Unit = {
                            SendDraft.clear()
                            navController.popBackStack("home", inclusive = false)
                        }
                        // navigate is called with no launchSingleTop option, so two quick taps
                        // push two scan-qr entries.
                        val openScanQr = { navController.navigate("scan-qr") }
                        // Pushed with no popUpTo, so Back from review returns here, while review's
                        // send and cancel exits jump straight past this entry to home.
                        val openSendReview = { navController.navigate("send-review") }
                        // The same settings/network route that SettingsRoute opens; pushing it
                        // from here leaves the draft untouched, and Back returns to this send
                        // screen.
                        val openNetworkSettings = {
                            navController.navigate("settings/network")
                        }
                                                // Scan and review push on top of this entry, so the
                                                // draft survives while those screens are open.
                                                SendScreen(
                                                                onBack = clearAndHome,
                                                                onCancel = clearAndHome,
                                                                onScanQr = openScanQr,
                                                                onReview = openSendReview,
                                                                onSwitchNetwork = openNetworkSettings,
                                                )
}
