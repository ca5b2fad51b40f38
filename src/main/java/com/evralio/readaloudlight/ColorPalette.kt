/*
 * Turns a row index into a color int by cycling through a fixed list of twelve hex strings and
 * parsing the chosen one.
 */
package com.evralio.readaloudlight

import android.graphics.Color

object ColorPalette {
    private val colorPalette = arrayOf(
            "#e9cf1b",
            "#eead1b",
            "#db7f31",
            "#dc545b",
            "#ce3974",
            "#a05094",
            "#3b5da1",
            "#008cca",
            "#00b0dd",
            "#199f92",
            "#00ad6e",
            "#a2bf46"
    )

    // Wraps the index around the palette size.
    fun getColor(x: Int): Int {
        var x = x
        while (true) {
            if (colorPalette.size > x) {
                return Color.parseColor(colorPalette[x])
            } else {
                // Example: index 14 minus 12 gives 2, so row 14 reuses the third color.
                x -= colorPalette.size
            }
        }
    }
}
