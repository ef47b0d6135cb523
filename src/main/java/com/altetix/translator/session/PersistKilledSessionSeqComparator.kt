package com.altetix.translator.session

import com.altetix.translator.data.Line

/**
 * Orders lines by seq when persisting a killed session.
 */
class PersistKilledSessionSeqComparator : Comparator<Line> {
    override fun compare(o1: Line?, o2: Line?): Int {
        // Null lines are rejected with a NullPointerException; lines are ordered by seq, smallest
        // first.
        return compareValues(o1!!.seq, o2!!.seq)
    }
}
