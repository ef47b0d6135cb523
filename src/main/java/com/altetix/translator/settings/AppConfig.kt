package com.altetix.translator.settings

import android.content.Context
import java.util.Properties

/**
 * The app's own backend configuration: the server address and its access token, read from
 * assets/app_config.properties (keys serverBaseUrl and token, shipped empty). A JVM system
 * property `fanyi.serverBaseUrl` / `fanyi.token`, when set, overrides each key.
 */
class AppConfig(val serverBaseUrl: String, val token: String) {
    companion object {
        private const val ASSET = "app_config.properties"

        fun load(context: Context): AppConfig {
            val props = Properties()
            runCatching {
                context.applicationContext.assets.open(ASSET).reader(Charsets.UTF_8).use { props.load(it) }
            }
            fun value(key: String): String =
                (System.getProperty("fanyi.$key") ?: props.getProperty(key) ?: "").trim()
            return AppConfig(value("serverBaseUrl"), value("token"))
        }
    }
}
