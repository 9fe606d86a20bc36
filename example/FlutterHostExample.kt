// Plays the Flutter engine under Robolectric, with the device and server stand-ins, and
// sends each call of a calls file (setting "calls", default example/calls.txt) through the channel.
// Run: mvn -B test -Dtest=FlutterHostExample -Dcalls=example/calls.txt
import androidx.fragment.app.FragmentActivity
import device.DeviceSetup
import device.FingerprintSensor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.BioShareServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FingerprintSensor::class])
class FlutterHostExample {

    @Test
    fun run() {
        // Before the activity is built, so permissions, sensor and key store are in place for the
        // plug-in.
        DeviceSetup.install(RuntimeEnvironment.getApplication())
        val server = BioShareServerStandIn().start()
        val host = FlutterHost(Robolectric.buildActivity(FragmentActivity::class.java).setup().get()).attach()
        val calls = File(System.getProperty("calls") ?: "example/calls.txt")
        println("server stand-in at ${server.url}")
        // Blank lines and lines starting with # are skipped; each other line is "method json".
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            // A line without a space gives "" here, which is sent as null arguments.
            val json = line.substringAfter(' ', "").replace("\$SERVER", server.url)
            // A finger line only sets the sensor's answer for the next prompt and sends nothing;
            // valueOf throws on a name other than ok, cancel or lockout.
            if (method == "finger") {
                FingerprintSensor.next = FingerprintSensor.Answer.valueOf(json.uppercase())
                println("~ finger $json")
                continue
            }
            println("> $method $json")
            val arguments = if (json.isEmpty()) null else toMap(JSONObject(json))
            println("< " + (host.call(method, arguments) ?: "no reply"))
        }
        host.detach()
        server.stop()
    }

    /**
     * Only the top level is converted: arrays become lists of raw elements, JSON null becomes
     * null, nested objects stay JSONObject.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is JSONArray -> (0 until value.length()).map { value.get(it) }
                JSONObject.NULL -> null
                else -> value
            }
        }
}
