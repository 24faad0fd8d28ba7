/*
 * Orders OcrSeg values by ascending lX, using plain Int comparison.
 */
package com.example.arisefinance

class OcrSegLeftXComparator2 : Comparator<OcrSeg> {
    override fun compare(a: OcrSeg, b: OcrSeg): Int {
        return a.lX.compareTo(b.lX)
    }
}
