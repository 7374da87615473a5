// Stand-in for the maker's translation engine com.cylerex.tengine (not served here):
// translateByOFSCTranslator hands on to the project's own HiTranslator with the server app key.
package com.cylerex.tengine

import android.content.Context
import com.cylerex.camera.translate.trans.HiTranslator
import io.reactivex.Observable

class Trans(val from: String, val to: String, val text: String)

class TranslatorBuilder {
    var appKey: String? = null
    var appSecret: String? = null
    var google: String? = null
    var microsoft: String? = null
    var downloadModel = false
    var offline = false

    fun setServerAppKey(key: String?) = apply { appKey = key }
    fun setServerAppSecret(secret: String?) = apply { appSecret = secret }
    fun setGoogleKey(key: String?) = apply { google = key }
    fun setMicrosoftKey(key: String?) = apply { microsoft = key }
    fun isDownloadModelIfNeeded(download: Boolean) = apply { downloadModel = download }
    fun isEnabledOfflineTranslate(enabled: Boolean) = apply { offline = enabled }
}

class TranslatorResult(val translation: String?, val code: Int, val errorMessage: String?)

class TranslationResponse(val result: TranslatorResult?)

fun translateByOFSCTranslator(
    context: Context,
    trans: Trans,
    configure: (TranslatorBuilder) -> Unit
): Observable<TranslationResponse> = Observable.fromCallable {
    val builder = TranslatorBuilder().also(configure)
    val result = HiTranslator.Builder()
        .setSourceLanguage(trans.from)
        .setTargetLanguage(trans.to)
        .setText(trans.text)
        .apply { builder.appKey?.let { setKey(it) } }
        .build()
        .execute()
    TranslationResponse(TranslatorResult(result.translation, result.valueCode, result.valueMessage))
}
