/*
 * Moshi adapter that turns an ApiLoginRequest into a JSON object with the keys client_email and
 * client_password, and back. fromJson walks the object's names, matches each against the prebuilt
 * options table, and builds the request only after the object closes. toJson writes both keys in a
 * fixed order. Both fields go through one shared String adapter obtained from the Moshi instance.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class ApiLoginRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ApiLoginRequest>() {
    /**
     * The position in this list is what selectName returns: 0 for client_email, 1 for
     * client_password and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("client_email", "client_password")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "clientEmail")

    /**
     * The capacity of 37 is the exact result length: 21 characters of prefix, 15 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ApiLoginRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiLoginRequest {
        var clientEmail: String? = null
        var clientPassword: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected here, while a key that is absent is caught
                    // after the loop by missingProperty.
                    clientEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientEmail", "client_email", reader)
                }
                1 -> {
                    clientPassword = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientPassword", "client_password", reader)
                }
            }
        }
        reader.endObject()
        return ApiLoginRequest(
            clientEmail = clientEmail ?: throw Util.missingProperty("clientEmail", "client_email", reader),
            clientPassword = clientPassword ?: throw Util.missingProperty("clientPassword", "client_password", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiLoginRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("client_email")
        stringAdapter.toJson(writer, value_.clientEmail)
        writer.name("client_password")
        stringAdapter.toJson(writer, value_.clientPassword)
        writer.endObject()
    }
}
