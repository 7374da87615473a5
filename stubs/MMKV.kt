// Stand-in for com.tencent.mmkv.MMKV, whose native library does not load on the JVM: the same
// key-value calls over SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = preferences.edit().putString(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            // Unlike MMKV, no native library loads and no directory is made; only the context is
            // kept.
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = checkNotNull(context) { "Call MMKV.initialize() first" }
            return MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
