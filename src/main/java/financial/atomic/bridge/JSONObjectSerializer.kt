/*
 * Lets kotlinx.serialization read and write org.json JSONObject values by round-tripping them
 * through JSON text, so they work only with the Json format's encoder and decoder.
 */
package financial.atomic.bridge

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Serializer for `JSONObject` values, encoded as JSON elements.
 */
object JSONObjectSerializer : KSerializer<JSONObject> {

    /**
     * Reuses the JsonObject descriptor's structure under its own serial name.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor(
        "JSONObject",
        JsonObject.serializer().descriptor
    )

    override fun deserialize(decoder: Decoder): JSONObject {
        // The cast throws ClassCastException for any decoder that is not a JSON one.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return JSONObject(element.toString())
    }

    override fun serialize(encoder: Encoder, value: JSONObject) {
        val element = Json.parseToJsonElement(value.toString())
        (encoder as JsonEncoder).encodeJsonElement(element)
    }
}
