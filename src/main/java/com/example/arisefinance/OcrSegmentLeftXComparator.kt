/*
 * Orders OcrSegment values by ascending leftX; equal values compare as zero.
 */
package com.example.arisefinance

class OcrSegmentLeftXComparator : Comparator<OcrSegment> {
    override fun compare(a: OcrSegment, b: OcrSegment): Int {
        return a.leftX.compareTo(b.leftX)
    }
}
