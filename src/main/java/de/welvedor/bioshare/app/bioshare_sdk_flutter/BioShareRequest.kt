/*
 * Builds request objects from server JSON or from push message data, and treats two requests as
 * equal when their ids match. fromJson needs every string field and parses both dates with one
 * fixed pattern. It takes the result code from ResultCode, or else derives it from Status.
 * fromPushData fills only id, title and description, so its dates stay null and its result stays
 * NONE.
 */
package de.welvedor.bioshare.app.bioshare_sdk_flutter

import androidx.annotation.Keep
import app.auth.ResultCode
import app.auth.BioLogger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * BioShareRequest
 * Class to transfer request data with additional JSON and push message parser methods
 *
 */
class BioShareRequest(
        val id: String,
        val title: String = "",
        val description: String = "",
        val createDate: Date? = null,
        val processedDate: Date? = null,
        val bioShareResult: ResultCode = ResultCode.NONE
) {
    companion object {
        /**
         * Returns null for null or empty text and for text the pattern cannot read, so a bad date
         * never fails the whole parse.
         */
        private fun parseDate(format: SimpleDateFormat, str: String?): Date? {
            return if (str.isNullOrEmpty())
                null
            else
                try {
                    format.parse(str)
                } catch (e: ParseException) {
                    null
                }
        }

        fun fromJson(json: String): BioShareRequest {
            val jobj = JSONObject(json)
            // The pattern has no zone, so the device's default time zone applies; for example,
            // 2021-03-04T10:15:00 is read as local time.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
            // A missing ResultCode falls back to Status: "Completed" maps to INCONCLUSIVE,
            // anything else or no Status gives NONE.
            val resultCode = try {
                jobj.getInt("ResultCode")
            } catch (e: JSONException) {
                try {
                    if (jobj.getString("Status") == "Completed")
                        ResultCode.INCONCLUSIVE.code
                    else
                        ResultCode.NONE.code
                } catch (e: JSONException) {
                    ResultCode.NONE.code
                }
            }

            // getString throws JSONException if RequestId, Title, Description, CreateDate or
            // ProcessedDate is absent, and that exception reaches the caller.
            return BioShareRequest(
                    id = jobj.getString("RequestId"),
                    title = jobj.getString("Title"),
                    description = jobj.getString("Description"),
                    createDate = parseDate(df, jobj.getString("CreateDate")),
                    processedDate = parseDate(df, jobj.getString("ProcessedDate")),
                    bioShareResult = ResultCode.from(resultCode)
            )
        }

        /**
         * @suppress
         */
        @Keep
        fun fromPushData(data: Map<String, String>): BioShareRequest? {
            return try {
                val title = data["title"]
                val description = data["body"]
                // getValue throws when "id" is absent, and the catch below turns that into a
                // logged null; a missing title or body gives null without a log entry.
                val id = data.getValue("id")
                if (title == null || description == null)
                    null
                else
                    BioShareRequest(id, title, description)
            } catch ( e: Exception) {
                BioLogger.error("Push-Message-Error: ${e.localizedMessage}")
                null
            }
        }
    }

    /**
     * Equality and hashCode use only id, so two requests with the same id are one request in a set
     * or as a map key.
     */
    override fun equals(other: Any?): Boolean {
        return other is BioShareRequest
                && this.id == other.id
    }

    override fun hashCode(): Int {
        var result = 17
        // Only id goes into the hash, which keeps it consistent with equals above.
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return StringBuilder()
            .append("BioShareRequest{")
            .append("id: ").append(id)
            .append(", ").append("title: ").append(title)
            .append(", ").append("desc: ").append(description)
            .append(", ").append("createDate: ").append(createDate)
            .append(", ").append("processedDate: ").append(processedDate)
            .append(", ").append("bioShareResult: ").append(bioShareResult)
            .append("}")
            .toString()
    }
}
