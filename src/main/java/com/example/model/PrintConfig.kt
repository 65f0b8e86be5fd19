/*
 * Groups the print settings; defaults are A4, portrait, color, no confirm popup, and automatic
 * printing for window.open popups.
 */
package com.example.model

data class PrintConfig(
    val paperSize: PaperSizeOption = PaperSizeOption.ISO_A4,
    val orientation: PrintOrientation = PrintOrientation.PORTRAIT,
    val colorMode: PrintColorOption = PrintColorOption.COLOR,
    val showConfirmPopupBeforeSystemPrint: Boolean = false,
    val autoPrintOnWindowOpenPopup: Boolean = true
)
