/*
 * Pairs each color choice's on-screen label with the matching Android print color-mode constant.
 */
package com.example.model

import android.print.PrintAttributes

enum class PrintColorOption(val label: String, val androidValue: Int) {
    COLOR("Berwarna (Color)", PrintAttributes.COLOR_MODE_COLOR),
    MONOCHROME("Hitam Putih (B&W)", PrintAttributes.COLOR_MODE_MONOCHROME)
}
