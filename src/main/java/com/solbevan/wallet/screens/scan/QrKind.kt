package com.solbevan.wallet.screens.scan

/**
 * Declaration order fixes ordinals; Unknown is last, at 5.
 */
private enum class QrKind { BitcoinAddress, BitcoinUri, Lightning, SeedPhrase, Url, Unknown }
