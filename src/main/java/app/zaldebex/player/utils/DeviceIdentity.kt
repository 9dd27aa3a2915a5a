package app.zaldebex.player.utils

/**
 * Holds a hardware address or fallback text, a hashed device key, and whether the address was
 * read.
 */
data class DeviceIdentity(
    val hardwareAddress: String,
    val deviceKey: String,
    val isPhysicalAddressAvailable: Boolean
)
