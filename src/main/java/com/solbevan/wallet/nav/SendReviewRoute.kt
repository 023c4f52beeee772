/*
 * Wires the send review screen's three exits: Back steps one entry down, while send and cancel
 * both clear SendDraft and unwind the stack to home.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.screens.send.SendReviewScreen

/**
 * Route body for send review. Plain Back returns to the previous entry and keeps SendDraft
 * untouched.
 */
@Composable
internal fun SendReviewRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                // Back makes no draft change, so the entry below
                                                // finds the draft exactly as it was when review
                                                // opened.
                                                val onBack: () -> Unit = { navController.popBackStack() }
                                                // Sending and cancelling both finish the flow. The
                                                // draft is cleared and the stack unwinds to home,
                                                // keeping home.
                                                val onSent: () -> Unit = {
                                                                SendDraft.clear()
                                                                navController.popBackStack("home", inclusive = false)
                                                }
                                                // A separate copy of onSent's body; the two must be
                                                // edited together to keep send and cancel finishing
                                                // the same way.
                                                val onCancel: () -> Unit = {
                                                                SendDraft.clear()
                                                                navController.popBackStack("home", inclusive = false)
                                                }
                                                // The screen's onDone slot receives onSent, so a
                                                // completed send is reported through onDone.
                                                SendReviewScreen(onBack = onBack, onDone = onSent, onCancel = onCancel)
}
