package com.solbevan.wallet.data

// Result of pre-checking a receiving address.
enum class AddressCheck {
    // Usable on the selected network.
    Valid,
    // A valid address, but for a different network.
    WrongNetwork,
    // Not a valid address.
    Malformed
}
