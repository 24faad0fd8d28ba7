/*
 * Checks that three comparators per segment record type order the same three entries alike on both
 * types.
 */
package com.example.arisefinance

import org.junit.Assert.assertEquals
import org.junit.Test

class OcrComparatorTest {
    @Test
    fun segmentsSortTopToBottomAndLeftToRightForBothRecordTypes() {
        val segments = listOf(OcrSegment(2, 5, 6, 1, "b"), OcrSegment(1, 9, 9, 1, "a"), OcrSegment(3, 1, 2, 1, "c"))
        // Each OcrSeg copies the fields of one OcrSegment, so both types sort the same data.
        val segs = segments.map { OcrSeg(it.centerY, it.leftX, it.rightX, it.heightPx, it.text) }
        fun order(c: Comparator<OcrSegment>) = segments.sortedWith(c).joinToString("") { it.text }
        fun order2(c: Comparator<OcrSeg>) = segs.sortedWith(c).joinToString("") { it.txt }
        // For these entries, the center-Y comparator must give a, b, c and both left-X variants c,
        // b, a.
        assertEquals("abc cba cba", listOf(OcrSegmentCenterYComparator(), OcrSegmentLeftXComparator(), OcrSegmentLeftXComparator2()).joinToString(" ", transform = ::order))
        assertEquals("abc cba cba", listOf(OcrSegCenterYComparator(), OcrSegLeftXComparator(), OcrSegLeftXComparator2()).joinToString(" ", transform = ::order2))
    }
}
