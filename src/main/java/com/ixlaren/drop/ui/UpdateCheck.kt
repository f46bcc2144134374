package com.ixlaren.drop.ui

import android.content.Context
import android.util.Log
import com.ixlaren.drop.update.UpdateChecker
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Look up the release manifest and report the Android build if its version
// is newer than the one we're running. The system property `drop.update.url` points it at
// another manifest.
fun checkForUpdate(context: Context): UpdateChecker.UpdateInfo? = try {
    val conn = URL(System.getProperty("drop.update.url") ?: "https://updates.example/manifest.json")
        .openConnection() as HttpURLConnection
    conn.connectTimeout = 10000
    conn.readTimeout = 10000

    val json = conn.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
    conn.disconnect()

    val builds = json.getJSONArray("builds")
    // With no android entry, no update is reported whatever the version.
    val androidBuild = (0 until builds.length())
        .map { builds.getJSONObject(it) }
        .firstOrNull { it.optString("platform") == "android" }
        ?: return null

    val remoteVersion = json.getString("version")
    val localVersion = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .versionName ?: return null

    // Compare part by part; missing parts count as 0.
    val remoteParts = versionParts(remoteVersion)
    val localParts = versionParts(localVersion)
    var newer = false
    for (i in 0 until maxOf(remoteParts.size, localParts.size)) {
        // For example, remote 1.2 against local 1.2.1 compares 0 with 1 at the third part, so it
        // is not newer.
        val remote = remoteParts.getOrElse(i) { 0 }
        val local = localParts.getOrElse(i) { 0 }
        // The first differing part decides; if every part matches, newer stays false and null is
        // returned.
        if (remote != local) {
            newer = remote > local
            break
        }
    }

    if (newer) {
        UpdateChecker.UpdateInfo(remoteVersion, androidBuild.getString("url"))
    } else {
        null
    }
} catch (e: Exception) {
    // Network, JSON and package lookup failures all end here and return null.
    Log.w("UpdateChecker", "update check failed: $e")
    null
}

// Splits a dotted version string into its numeric parts.
private fun versionParts(version: String): List<Int> =
    version.split(".").map { it.toIntOrNull() ?: 0 }
