/*
 * Orders OcrSeg values by ascending lX; equal lX values compare as zero.
 */
package com.example.arisefinance

class OcrSegLeftXComparator : Comparator<OcrSeg> {
    override fun compare(a: OcrSeg, b: OcrSeg): Int {
        return a.lX.compareTo(b.lX)
    }
}
