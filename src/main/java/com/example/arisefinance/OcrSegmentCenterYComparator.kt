/*
 * Orders OcrSegment values by ascending centerY; equal values compare as zero.
 */
package com.example.arisefinance

class OcrSegmentCenterYComparator : Comparator<OcrSegment> {
    override fun compare(a: OcrSegment, b: OcrSegment): Int {
        return a.centerY.compareTo(b.centerY)
    }
}
