/*
 * Translates one text between languages by posting it as JSON to an HTTP endpoint, keeping each
 * non-empty translation in the default MMKV store so that a repeat request is answered locally. A
 * caller fills a Builder, calls build, then execute; execute checks the cache under a key made
 * from source, target and text, and only on a miss runs connect, which writes the request body,
 * reads the reply and parses it into a Result.
 */
package com.cylerex.camera.translate.trans

import android.text.TextUtils
import androidx.annotation.Keep
import com.google.android.gms.common.util.Base64Utils
import com.tencent.mmkv.MMKV
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

@Keep
class HiTranslator private constructor(
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String,
    private val key: String,
) {

    companion object {
        const val BASE_URL = "https://api.translasion.com/v1/translate"
        const val REQUEST_METHOD = "POST"
        const val CONTENT_TYPE = "application/json"
        /**
         * HttpURLConnection reads both timeouts in milliseconds, so each network phase may wait up
         * to 6 seconds.
         */
        const val CONNECT_TIME_OUT = 6000
        const val READ_TIME_OUT = 6000
        const val PREFER_TRANSLATOR = "prefer_translator_data"
    }

    /**
     * Lazy, so the Base64 key is built at most once per instance and shared by the cache read and
     * the cache write.
     */
    private val preferKey by lazy { generateKey(sourceLanguage, targetLanguage, text) }

    /**
     * Errors from connect or from JSON parsing are not caught here and reach the caller. Nothing
     * is cached for them.
     */
    fun execute(): Result {
        val translation = readTranslation(preferKey)
        // An empty cached string counts as a miss, so the network is asked again.
        if (!TextUtils.isEmpty(translation)) {
            return Result(
                sourceLanguage, targetLanguage, text, translation, 1000, null, true
            )
        }
        val returnValue = connect()
        // Only non-empty translations are stored, so error replies never enter the cache.
        if (!TextUtils.isEmpty(returnValue.translation)) {
            storeTranslation(preferKey, returnValue.translation!!)
        }
        return returnValue
    }

    private fun connect(): Result {
        // The system property translation.server.url, when set, replaces BASE_URL as the endpoint.
        val url = URL(System.getProperty("translation.server.url", BASE_URL))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = REQUEST_METHOD
        connection.setRequestProperty("content-type", CONTENT_TYPE)
        connection.connectTimeout = CONNECT_TIME_OUT
        connection.readTimeout = READ_TIME_OUT
        connection.defaultUseCaches = true
        connection.doOutput = true
        try {
            val outputStream = connection.outputStream
            writeOutputStream(outputStream)
            outputStream.close()
            // HttpURLConnection throws an IOException here for an error HTTP status, so parseJson
            // only sees successful bodies.
            val inputStream = connection.inputStream
            val result = readInputStream(inputStream)
            inputStream.close()
            return result
        } finally {
            connection.disconnect()
        }
    }

    private fun writeOutputStream(outputStream: OutputStream) {
        val jsonObj = JSONObject()
        jsonObj.put("to", targetLanguage)
        jsonObj.put("text", text)
        jsonObj.put("k", key)
        // The from field is left out when no source language was set.
        if (sourceLanguage != null) jsonObj.put("from", sourceLanguage)
        val jsonString = jsonObj.toString()
        outputStream.write(jsonString.toByteArray())
        outputStream.flush()
    }

    private fun readInputStream(inputStream: InputStream): Result {
        val readBytes = inputStream.readBytes()
        return parseJson(String(readBytes))
    }

    private fun parseJson(json: String): Result {
        val jsonObj = JSONObject(json)
        var valueCode = 0
        var valueMessage: String? = null
        var translation: String? = null
        // A missing code stays 0, and a missing message or result stays null.
        if (jsonObj.has("code")) valueCode = jsonObj.getInt("code")
        if (jsonObj.has("message")) valueMessage = jsonObj.getString("message")
        if (jsonObj.has("result")) {
            val valueResultObj = jsonObj.getJSONObject("result")
            // If result is present but has no text field, getString throws a JSONException.
            translation = valueResultObj.getString("text")
        }
        return Result(sourceLanguage, targetLanguage, text, translation, valueCode, valueMessage)
    }

    private fun generateKey(sourceLanguage: String?, targetLanguage: String, text: String): String {
        // A null source is written as the text null. For example, target fr and text hi give
        // null-fr-hi before Base64 encoding.
        val source = "$sourceLanguage-$targetLanguage-$text"
        return Base64Utils.encode(source.toByteArray())
    }

    private fun storeTranslation(preferKey: String, translation: String) {
        MMKV.defaultMMKV().encode(preferKey, translation)

    }

    private fun readTranslation(preferKey: String): String? {
        return MMKV.defaultMMKV().decodeString(preferKey, null)
    }

    @Keep
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false
    )

    @Keep
    class Builder {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var text: String? = null
        private var key: String? = null

        fun setSourceLanguage(sourceLanguage: String): Builder {
            this.sourceLanguage = sourceLanguage
            return this
        }

        fun setTargetLanguage(targetLanguage: String): Builder {
            this.targetLanguage = targetLanguage
            return this
        }

        fun setText(text: String): Builder {
            this.text = text
            return this
        }

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        fun build(): HiTranslator {
            // Required fields are checked in the order target, text, key, so the error names the
            // first one still unset. The source language may stay null.
            val targetLanguage = targetLanguage ?: throw NullPointerException("targetLanguage can`t null.")
            val text = text  ?: throw NullPointerException("text can`t null.")
            val key = key ?: throw NullPointerException("key can`t null.")
            return HiTranslator(sourceLanguage, targetLanguage, text, key)
        }
    }
}
