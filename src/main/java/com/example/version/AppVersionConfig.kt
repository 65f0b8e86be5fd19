package com.example.version

/**
 * Versi online dibaca dari Google Sheet yang dipublikasikan sebagai CSV.
 *
 * Bundle bawaan:
 * 1. GOOGLE_SHEET_SHARE_URL: isi dengan link Google Sheet yang sudah
 *    File → Bagikan → Publikasikan ke web → CSV, atau link edit/share biasa.
 * 2. BUNDLED_VERSION_ASSET_NAME: hanya fallback lokal/offline.
 */
object AppVersionConfig {

    /** Link Google Sheet. Contoh format CSV hasil publish:
     * https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/pub?gid=0&single=true&output=csv
     * Link edit/share biasa juga didukung, tetapi akan dikonversi ke export CSV. */
    const val GOOGLE_SHEET_SHARE_URL = ""
    const val DEFAULT_GOOGLE_SHEET_VERSION_URL = ""

    /** Harus sama persis dengan nama file di folder src/main/assets/ */
    const val BUNDLED_VERSION_ASSET_NAME = "versi_app.txt"

    const val FALLBACK_SERVER_VERSION = ""

    /** Jika diisi, dipakai sebagai versi saat ini menggantikan versionName aplikasi. */
    const val MANUAL_OVERRIDE_VERSION = ""

    /** Link tujuan ketika tombol unduh APK diklik */
    const val DEFAULT_DOWNLOAD_APK_URL = "https://downloads.example/apk/home"
}
