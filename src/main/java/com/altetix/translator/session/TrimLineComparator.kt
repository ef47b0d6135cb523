/*
 * Uses the same seq-ascending order as StopLineComparator, via compareValues on seq.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line

/**
 * TrimLineComparator：按 seq 升序比较行。
 */
class TrimLineComparator : Comparator<Line> {
    override fun compare(a: Line, b: Line): Int = compareValues(a.seq, b.seq)
}
