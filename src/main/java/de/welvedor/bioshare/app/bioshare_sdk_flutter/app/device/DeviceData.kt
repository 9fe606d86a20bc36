package de.welvedor.bioshare.app.bioshare_sdk_flutter.app.device

/**
 * What the server requests carry about this device: the server base URL, the app id, the push
 * (FCM) token, the app version, the communication and bio public keys and the OS name.
 */
interface DeviceData {
    val baseUrl: String
    val appId: String
    val fcm: String
    val appVersion: String
    /**
     * In BioShareClient each read of cpk or bpk makes a new key.
     */
    val cpk: String
    val bpk: String
    val os: String
}
