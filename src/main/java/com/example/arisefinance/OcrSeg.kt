/*
 * Immutable value holding four integers and a text string, compared by value.
 */
package com.example.arisefinance

data class OcrSeg(val cY: Int, val lX: Int, val rX: Int, val hPx: Int, val txt: String)
