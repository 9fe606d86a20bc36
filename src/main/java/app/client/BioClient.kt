package app.client

import de.welvedor.bioshare.app.bioshare_sdk_flutter.app.device.DeviceData

/**
 * The device data plus the stored registration: host, push token and app id.
 */
interface BioClient : DeviceData {
    /** The stored app id, or null when the device is not registered. */
    fun getRegistrationId(): String?

    fun setHost(host: String)

    /**
     * Kept as the value later read back through fcm.
     */
    fun setToken(token: String)

    /** Drops the registration; host and push token stay. */
    fun clear()
}
