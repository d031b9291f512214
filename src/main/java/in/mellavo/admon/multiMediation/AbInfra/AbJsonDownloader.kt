package `in`.mellavo.admon.multiMediation.AbInfra

import `in`.mellavo.admon.AdmonMediation
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Downloads the A/B ad-unit config of this game and build: a JSON object from ad unit name to
 * {"defaultAdUnit": id, "ceilAdUnits": {"<ceil cpm>": id, …}}.
 */
class AbJsonDownloader {
    private val client: HttpClient by lazy { HttpClient(OkHttp) }

    fun getAdUnitsUrl(buildNo: String): String =
        System.getProperty("crossy.server", "https://config.example") +
            "/ps_core_web/ab_ad_units/${AdmonMediation.instance.admonConfig.gid}/$buildNo.json"

    /**
     * Null when the download or the parse fails, so the caller falls back to the built-in units.
     */
    suspend fun getAdUnits(buildNo: String): MutableMap<String, AdUnitPlacementData>? {
        return try {
            val body = client.get(getAdUnitsUrl(buildNo)).bodyAsText()
            val adUnits = mutableMapOf<String, AdUnitPlacementData>()
            for ((name, placement) in Json.parseToJsonElement(body).jsonObject) {
                val ceilAdUnits = placement.jsonObject["ceilAdUnits"]?.jsonObject
                    ?.entries?.associate { it.key.toDouble() to it.value.jsonPrimitive.content } ?: mapOf()
                adUnits[name] = AdUnitPlacementData(placement.jsonObject["defaultAdUnit"]!!.jsonPrimitive.content, ceilAdUnits)
            }
            println("mediation log: adsSdk: multiMediation: abInfra: downloaded ${adUnits.size} ad units")
            adUnits
        } catch (e: Exception) {
            println("mediation log: adsSdk: multiMediation: abInfra: ad unit download failed: $e")
            null
        }
    }
}
