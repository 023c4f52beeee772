package com.solbevan.wallet.screens.settings

/**
 * Private at top level, so visible only within this file.
 */
private enum class Phase { EnterPin, RunPrompt, Failed }
