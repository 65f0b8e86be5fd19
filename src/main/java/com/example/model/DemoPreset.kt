/*
 * Holds one sample page: its display texts, a suggested paper size and the HTML to print.
 */
package com.example.model

data class DemoPreset(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val recommendedPaper: PaperSizeOption,
    val htmlContent: String
)
