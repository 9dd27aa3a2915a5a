/*
 * Derives device identifiers. readDeviceIdentity picks the first usable hardware address from
 * interfaces that are up and are neither loopback nor virtual. It also hashes the package name
 * with the Android ID into a short device key. readActivationDeviceId rehashes that key under a
 * fixed namespace, so the activation id depends on the package name and Android ID, never on the
 * hardware address.
 */
@file:JvmName("DeviceIdentityKt")

package app.zaldebex.player.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

fun readDeviceIdentity(context: Context): DeviceIdentity {
    @SuppressLint("HardwareIds")
    val physicalAddress = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .mapNotNull { networkInterface ->
                val bytes = networkInterface.hardwareAddress
                // Rejects interfaces with no address, an address that is not six bytes long, or an
                // all-zero address.
                if (bytes == null || bytes.size != 6 || bytes.all { it == 0.toByte() }) {
                    null
                } else {
                    bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                }
            }
            .firstOrNull { it != "02:00:00:00:00:00" }
    }.getOrNull()

    @SuppressLint("HardwareIds")
    val androidId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ).orEmpty()
    val hardwareKey = "${context.packageName}|$androidId"
    val digest = MessageDigest
        .getInstance("SHA-256")
        .digest(hardwareKey.toByteArray(Charsets.UTF_8))
    // Keeps the first 6 of the 32 digest bytes, giving a 12-character uppercase hex key.
    val deviceKey = digest
        .take(6)
        .joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }

    return DeviceIdentity(
        hardwareAddress = physicalAddress ?: "Non disponible (protégé par Android)",
        deviceKey = deviceKey,
        isPhysicalAddressAvailable = physicalAddress != null
    )
}

fun readActivationDeviceId(context: Context): String {
    val deviceKey = readDeviceIdentity(context).deviceKey
    val stableInput = "$ACTIVATION_DEVICE_NAMESPACE|key:$deviceKey"
    val digest = MessageDigest.getInstance("SHA-256").digest(stableInput.toByteArray(Charsets.UTF_8))
    // Formats all 32 digest bytes as two lowercase hex characters each, giving 64 characters.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

private const val ACTIVATION_DEVICE_NAMESPACE = "app.zaldebex.player"
