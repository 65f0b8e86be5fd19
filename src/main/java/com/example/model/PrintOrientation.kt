/*
 * Lists the two page orientations, each with a label shown to the user.
 */
package com.example.model

enum class PrintOrientation(val label: String) {
    PORTRAIT("Potret (Tegak)"),
    LANDSCAPE("Lanskap (Mendatar)")
}
