package com.example.version

/**
 * Menyimpan hasil pengecekan pembaruan versi.
 *
 * @property isSuccess Sukses terhubung atau menggunakan data lokal cadangan.
 * @property currentVersion Versi yang saat ini terinstal di device.
 * @property latestVersion Versi terbaru yang ditemukan.
 * @property isDifferent Versi Server != Versi Lokal.
 * @property sourceDescription Metode pengambilan data.
 * @property downloadUrl Tautan unduh APK jika ada pembaruan baru.
 */
data class VersionCheckResult(
    val isSuccess: Boolean,
    val currentVersion: String,
    val latestVersion: String,
    val isDifferent: Boolean,
    val sourceDescription: String,
    val downloadUrl: String = AppVersionConfig.DEFAULT_DOWNLOAD_APK_URL
)
