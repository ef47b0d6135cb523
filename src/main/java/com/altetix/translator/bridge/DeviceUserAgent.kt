/*
 * Builds the user agent string from the app version, SDK level and device name, keeping only
 * printable ASCII in the text parts.
 */
package com.altetix.translator.bridge

/**
 * 生成设备 UA 字符串：`YiyiApp/<版本> (Android <SDK>; <设备>)`，
 * 仅保留可打印 ASCII 字符，空白时回退为 "Android"。
 */
object DeviceUserAgent {

    fun format(versionName: String?, sdkInt: Int, manufacturerModel: String?): String {
        // A null or blank version becomes "Android", giving for example "YiyiApp/Android (Android
        // 34; Android)".
        val ver = (versionName ?: "").filter { it.code in 0x20..0x7e }.trim().ifBlank { "Android" }
        val device = sanitize(manufacturerModel)
        return "YiyiApp/$ver (Android $sdkInt; $device)"
    }

    fun sanitize(raw: String?): String {
        var s = ""
        for (c in raw.orEmpty()) {
            if (c.code in 0x20..0x7e) s += c
        }
        s = s.trim()
        return s.ifBlank { "Android" }
    }
}
