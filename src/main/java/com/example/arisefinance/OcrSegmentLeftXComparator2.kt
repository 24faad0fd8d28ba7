/*
 * Orders OcrSegment values by ascending leftX, using plain Int comparison.
 */
package com.example.arisefinance

class OcrSegmentLeftXComparator2 : Comparator<OcrSegment> {
    override fun compare(a: OcrSegment, b: OcrSegment): Int {
        return a.leftX.compareTo(b.leftX)
    }
}
