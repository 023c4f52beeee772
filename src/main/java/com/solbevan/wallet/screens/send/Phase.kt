package com.solbevan.wallet.screens.send

/** The phases of the send flow: confirm, broadcasting, success or error. */
internal enum class Phase { Confirm, Broadcasting, Success, Error }
