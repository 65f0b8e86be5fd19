/*
 * Lists the selectable paper sizes, each with display texts and a width and height in mils
 * (thousandths of an inch), and turns a choice into an Android print media size.
 */
package com.example.model

import android.print.PrintAttributes

enum class PaperSizeOption(
    val id: String,
    val label: String,
    val dimensionsText: String,
    val description: String,
    val widthMils: Int,
    val heightMils: Int
) {
    /**
     * Sizes are stored in mils: 210 mm / 25.4 × 1000 ≈ 8268, and 297 mm gives 11693.
     */
    ISO_A4("ISO_A4", "A4 Standar", "210 × 297 mm", "Dokumen, Faktur & Laporan", 8268, 11693),
    NA_LETTER("NA_LETTER", "US Letter", "216 × 279 mm", "Formulir & Surat Bisnis", 8500, 11000),
    POS_80MM("POS_80MM", "Thermal 80mm", "80 × 200 mm", "Struk Kasir POS Lebar", 3150, 7874),
    POS_58MM("POS_58MM", "Thermal 58mm", "58 × 160 mm", "Printer Bluetooth Mobile", 2283, 6299),
    LABEL_100X150("LABEL_100X150", "Label Resi A6", "100 × 150 mm", "Label Pengiriman E-Commerce", 3937, 5905);

    /**
     * Only the width and height fields reach the media size; dimensionsText is for display alone.
     */
    fun toMediaSize(): PrintAttributes.MediaSize {
        return when (this) {
            ISO_A4 -> PrintAttributes.MediaSize.ISO_A4
            NA_LETTER -> PrintAttributes.MediaSize.NA_LETTER
            else -> {
                // Sizes with no built-in Android constant get a custom media size keyed by id,
                // e.g. POS_58MM becomes 2283 × 6299 mils.
                PrintAttributes.MediaSize(id, label, widthMils, heightMils)
            }
        }
    }
}
