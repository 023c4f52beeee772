package com.solbevan.wallet.screens.onboarding

/**
 * Declaration order fixes ordinals: Enter is 0, Confirm is 1.
 */
private enum class PinStep { Enter, Confirm }
