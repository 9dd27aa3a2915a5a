package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

/**
 * Sorts programs ascending by start time.
 */
private class StartTimestampComparator : Comparator<EpgProgram> {
    /**
     * compareValues orders a null startTimestamp before any non-null one.
     */
    override fun compare(o1: EpgProgram, o2: EpgProgram): Int =
        compareValues(o1.startTimestamp, o2.startTimestamp)
}
