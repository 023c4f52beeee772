package com.solbevan.wallet.screens.activity

/**
 * Activity list filters; private, so visible only in this file.
 */
private enum class Filter { All, Sent, Received, Pending }
