/*
 * Immutable record of one text piece: vertical center, horizontal extent, height, text.
 */
package com.example.arisefinance

data class OcrSegment(
    val centerY: Int,
    val leftX: Int,
    val rightX: Int,
    val heightPx: Int,
    val text: String
)
