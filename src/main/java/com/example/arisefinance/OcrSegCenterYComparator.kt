/*
 * Orders OcrSeg values by ascending cY; equal cY values compare as zero.
 */
package com.example.arisefinance

class OcrSegCenterYComparator : Comparator<OcrSeg> {
    override fun compare(a: OcrSeg, b: OcrSeg): Int {
        return a.cY.compareTo(b.cY)
    }
}
