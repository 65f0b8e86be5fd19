/*
 * Works out whether the installed app version differs from a version published in a sheet read as
 * CSV, falling back to a bundled asset and then to a fixed value. checkVersion runs on the IO
 * dispatcher. It normalizes the sheet link, fetches it over HTTP and hands the text to
 * parseVersionFromSheetData, which tries four strategies in order and relies on
 * extractVersionNumber for each cell. The result compares trimmed strings rather than ordering
 * versions. The object keeps no mutable state, and openDownloadPage is independent of the check.
 */
package com.example.version

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppVersionManager {
    private const val TAG = "AppVersionManager"

    /**
     * Mengambil versi saat ini (Versi Aplikasi / Versi Android)
     */
    fun getCurrentVersion(context: Context): String {
        // The override takes precedence over package info; an override containing only whitespace
        // counts as unset.
        if (AppVersionConfig.MANUAL_OVERRIDE_VERSION.isNotBlank()) {
            return AppVersionConfig.MANUAL_OVERRIDE_VERSION.trim()
        }
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null or blank versionName, or any exception from the lookup, yields "1.0".
            pInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    fun normalizeGoogleSheetUrl(inputUrl: String): String {
        val trimmed = inputUrl.trim()
        if (trimmed.isBlank()) return trimmed
        // Captures an id of at least 25 letters, digits, underscores or hyphens after
        // /spreadsheets/d/ (optionally after e/). Anything following the id, including a gid, is
        // dropped, so ".../d/<id>/edit#gid=0" becomes ".../d/<id>/export?format=csv".
        val sheetId = Regex("/spreadsheets/d/(?:e/)?([a-zA-Z0-9_-]{25,})").find(trimmed)?.groupValues?.get(1)
        return if (sheetId != null) {
            "https://docs.google.com/spreadsheets/d/$sheetId/export?format=csv"
        } else {
            // A link that does not match is returned trimmed but otherwise unchanged.
            trimmed
        }
    }

    /**
     * Memeriksa versi dengan prioritas:
     * 1) Data Versi dari Google Sheet URL (CSV)
     * 2) Data bundle bawaan app baru
     * 3) Fallback terakhir jika keduanya gagal
     */
    suspend fun checkVersion(
        context: Context,
        googleSheetUrl: String = AppVersionConfig.GOOGLE_SHEET_SHARE_URL.ifBlank { AppVersionConfig.DEFAULT_GOOGLE_SHEET_VERSION_URL },
        downloadUrl: String = AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL
    ): VersionCheckResult = withContext(Dispatchers.IO) {
        val currentVer = getCurrentVersion(context)
        var fetchedVersion: String? = null
        var sourceDesc = "Google Sheet Online"
        val effectiveUrl = normalizeGoogleSheetUrl(googleSheetUrl)

            // Only http and https links are fetched; any other value goes straight to the asset
            // fallback without logging.
            if (effectiveUrl.isNotBlank() && (effectiveUrl.startsWith("http://") || effectiveUrl.startsWith("https://"))) {
                try {
                    val url = URL(effectiveUrl)
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        // Connect and read each time out after 4 seconds; the exception is caught
                        // below and the asset is tried next.
                        connectTimeout = 4000
                        readTimeout = 4000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile) PortalExample/1.0")
                        setRequestProperty("Accept", "text/csv, text/plain, */*")
                    }
                    try {
                        val responseCode = conn.responseCode
                        // A non-2xx response leaves fetchedVersion null and logs nothing.
                        if (responseCode in 200..299) {
                            val rawBody = conn.inputStream.bufferedReader().use(BufferedReader::readText)
                            // ifBlank turns an empty parse result into null so the asset fallback
                            // still runs.
                            fetchedVersion = parseVersionFromSheetData(rawBody)?.ifBlank { null }
                            if (fetchedVersion != null) {
                                sourceDesc = "Google Sheet Live (${url.host})"
                            }
                        }
                    } finally {
                        // The finally block disconnects even when reading the body throws.
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Gagal mengakses Google Sheet online: ${e.message}")
                }
            }

        // 2. Jika Google Sheet gagal diakses/error/kosong, coba baca bundle bawaan app.
        if (fetchedVersion.isNullOrBlank()) {
            // A missing asset throws, is logged, and leaves the fixed fallback value.
            try {
                context.assets.open(AppVersionConfig.BUNDLED_VERSION_ASSET_NAME).use { stream ->
                    val bundledText = BufferedReader(InputStreamReader(stream)).readText()
                    fetchedVersion = parseVersionFromSheetData(bundledText)?.ifBlank { null }
                    if (fetchedVersion != null) {
                        sourceDesc = "Data Sheet Versi (assets/${AppVersionConfig.BUNDLED_VERSION_ASSET_NAME})"
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Gagal membaca asset versi: ${e.message}")
            }
        }

        // 3. Jika sheet online dan bundle sama-sama tidak menghasilkan versi, pakai "10.1".
        val finalLatestVersion: String = fetchedVersion ?: "10.1"

        val cleanCurrent = cleanVersionString(currentVer)
        val cleanLatest = cleanVersionString(finalLatestVersion)
        // This is plain string inequality after trimming, so "1.0" against "1.0.0" counts as
        // different and an older remote version also flags true.
        val isDifferent = cleanCurrent != cleanLatest

        // isSuccess is set to true on every path, including when the fixed fallback is used.
        VersionCheckResult(
            isSuccess = true,
            currentVersion = currentVer,
            latestVersion = finalLatestVersion,
            isDifferent = isDifferent,
            sourceDescription = sourceDesc,
            downloadUrl = downloadUrl
        )
    }

    /**
     * Mengekstrak secara pintar versi dari teks CSV mentah
     */
    fun parseVersionFromSheetData(rawText: String): String? {
        if (rawText.isBlank()) return null
        // Lines are trimmed and blank ones removed, so in step 1 "the next line" means the next
        // non-blank line.
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return null

        // 1. Cari baris yang berisi keyword "VERSI"
        for ((idx, line) in lines.withIndex()) {
            // Jika line adalah "VERSI", ambil baris data berikutnya
            if (line.equals("VERSI", ignoreCase = true) && idx + 1 < lines.size) {
                // For example, "VERSI\n\n26.0" gives lines ["VERSI", "26.0"] and returns "26.0".
                // If that line has no leading number, the scan continues.
                val nextLine = lines[idx + 1]
                val extracted = extractVersionNumber(nextLine)
                if (extracted != null) return extracted
            }
        }

        // 2. Coba parsing sebagai CSV row
        for (line in lines) {
            val delimiterRegex = Regex(",")
            if (delimiterRegex.containsMatchIn(line)) {
                // "Versi, 27.4.1" splits into ["Versi", "27.4.1"] and returns "27.4.1". Only the
                // first two columns are inspected, and a quoted value such as "\"27.4\"" fails the
                // anchored match.
                val parts = delimiterRegex.split(line).map { it.trim() }
                if (parts.size >= 2) {
                    // Jika kolom 1 mengandung keyword versi/version, kembalikan kolom 2
                    if (parts[0].contains("versi", ignoreCase = true) || parts[0].contains("version", ignoreCase = true)) {
                        val extracted = extractVersionNumber(parts[1])
                        if (extracted != null) return extracted
                    }
                }
            }
        }

        // 3. Cari pola versi struktural (Seperti 26.0, 27.4.1 menggunakan Regex)
        // Regex: Mencari versi dengan format angka dipisahkan titik (minimal 2 segmen)
        val pattern = Regex("""(?i)(?:versi|version)?\s*[:=]?\s*([0-9]+(?:\.[0-9]+)+)""")
        // This searches the whole raw text, so the first dotted number anywhere wins, e.g. "abc
        // 3.2" gives "3.2". A bare "17" needs at least one dot and is not matched here.
        val match = pattern.find(rawText)
        if (match != null) {
            return match.groupValues[1]
        }

        // 4. Jika di sel baris terdapat angka desimal asal
        for (line in lines) {
            // This last step accepts a plain integer at the start of a line, e.g. "17" returns
            // "17".
            val extracted = extractVersionNumber(line)
            if (extracted != null && !line.equals("VERSI", ignoreCase = true)) {
                return extracted
            }
        }

        // A null result makes checkVersion move to its next source.
        return null
    }

    /**
     * Membersihkan kandidat dan mengekstrak pola angka versi
     */
    private fun extractVersionNumber(candidate: String): String? {
        val clean = candidate.trim()
        
        // Cek apakah format angka titik (contoh 26.0, 27.4, 17)
        val regex = Regex("""^[0-9]+(?:\.[0-9]+)*""")
        // The match is anchored at the start: "26.0 beta" gives "26.0", while "v26" gives null.
        val match = regex.find(clean)
        return match?.value
    }

    /**
     * Membersihkan format string versi sebelum dibandingkan
     */
    internal fun cleanVersionString(version: String): String {
        // Only surrounding whitespace is removed; prefixes or letters stay and still affect the
        // comparison.
        return version.trim()
    }

    /**
     * Membuka link unduhan APK langsung di browser atau via intent
     */
    fun openDownloadPage(context: Context, downloadUrl: String = AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Toast.makeText(context, "Membuka link unduhan APK...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception, for example when no app can handle the URI, shows a long toast
            // containing the URL.
            Toast.makeText(context, "Tidak dapat membuka link: $downloadUrl", Toast.LENGTH_LONG).show()
        }
    }
}
