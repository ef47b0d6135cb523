/*
 * Compares seq with compareValues. Lines with equal seq compare as 0, leaving their order to the
 * sort that uses this comparator.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line

/**
 * StopLineComparator：按 seq 升序比较行。
 */
class StopLineComparator : Comparator<Line> {
    override fun compare(a: Line, b: Line): Int = compareValues(a.seq, b.seq)
}
