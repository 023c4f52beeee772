package com.solbevan.wallet.data

/**
 * Fee tiers and their default sat/vB values.
 */
enum class FeeTier(val label: String, val satPerVb: Float, val etaLabel: String) {
    Priority("Priority", satPerVb = 5f,   etaLabel = "~10 min"),
    Normal  ("Normal",   satPerVb = 2f,   etaLabel = "~30 min"),
    Economy ("Economy",  satPerVb = 1f,   etaLabel = "~hour+"),
}
