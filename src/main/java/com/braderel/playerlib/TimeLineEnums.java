/*
 * Chooses, for a visible timeline span, a pair of tick sizes (finer, coarser) and a spacing in
 * seconds that is stored for the drawing code. getTickTypeToDisplay sorts the span into buckets of
 * 30-second units, with bucket bounds taken from the tick labels. It then sets tickTypeDrawValue
 * from the coarser tick, stepping up with getNextTick when that tick would give more than five
 * marks.
 */
package com.braderel.playerlib;

import java.util.ArrayList;

public class TimeLineEnums {

    public enum TickType {
        sec(1),
        tenSec(10),
        twentySec(20),
        min(60),
        tenMin(60*10),
        twentyMin(60*20),
        hr(60*60);

        /**
         * Tick length in seconds, also used as bucket bounds in getTickTypeToDisplay.
         */
        public final int label;

        private TickType(int label) {
            this.label = label;
        }
    }

    /**
     * Spacing in seconds for the drawn ticks; 0 until a call produces a pair, and unchanged by
     * calls that produce none.
     */
    private int tickTypeDrawValue;

    public int getTickTypeDrawValue() {
        return tickTypeDrawValue;
    }

    public TimeLineEnums() {
    }

    /**
     * totalTime_ms is the visible span, in ms, and is grouped in 30 s marks. For 95,000 ms: 95 s,
     * mark 3, so the pair is tenSec and twentySec. Marks of 3600 or more, that is 30 h and above,
     * return an empty list and leave tickTypeDrawValue unchanged.
     */
    public ArrayList<TickType> getTickTypeToDisplay(long totalTime_ms) {
        ArrayList<TickType> tickTypes = new ArrayList<>();

        long totalTimeInSeconds = totalTime_ms / 1000;

        int halfMinuteCount = (int)(totalTimeInSeconds / 30);

        // Buckets are inclusive: 0 to 1, 2 to 9, 10 to 19, 20 to 59, 60 to 599, 600 to 1199 and
        // 1200 to 3599 half-minutes, and the last two share the twentyMin and hr pair. A negative
        // span falls in no bucket.
        if (isBetween(halfMinuteCount, 0, 1)) {
            tickTypes.add(TickType.sec);   tickTypes.add(TickType.tenSec);
        } else if (isBetween(halfMinuteCount, 2, TickType.tenSec.label - 1)) {
            tickTypes.add(TickType.tenSec);   tickTypes.add(TickType.twentySec);
        } else if (isBetween(halfMinuteCount, TickType.tenSec.label, TickType.twentySec.label - 1)) {
            tickTypes.add(TickType.twentySec);   tickTypes.add(TickType.min);
        } else if (isBetween(halfMinuteCount, TickType.twentySec.label, TickType.min.label - 1)) {
            tickTypes.add(TickType.min);   tickTypes.add(TickType.tenMin);
        } else if (isBetween(halfMinuteCount, TickType.min.label, TickType.tenMin.label - 1)) {
            tickTypes.add(TickType.tenMin);   tickTypes.add(TickType.twentyMin);
        } else if (isBetween(halfMinuteCount, TickType.tenMin.label, TickType.twentyMin.label - 1)) {
            tickTypes.add(TickType.twentyMin);   tickTypes.add(TickType.hr);
        } else if (isBetween(halfMinuteCount, TickType.twentyMin.label, TickType.hr.label - 1)) {
            tickTypes.add(TickType.twentyMin);   tickTypes.add(TickType.hr);
        }
        if (tickTypes.size() > 1) {
            int secondTypeTimelineMark = (int)(totalTimeInSeconds / tickTypes.get(1).label);

            // More than five coarse marks steps up one tick size, or for hr scales the hour
            // instead. At 10,000 s the pair is tenMin and twentyMin, 10000/1200 gives 8 marks, so
            // the value is 3600. At 40,000 s, 40000/3600 gives 11 marks, so the value is 3600 × 6
            // = 21,600.
            if ( secondTypeTimelineMark > 5) {
                TickType nextTickType = getNextTick(tickTypes.get(1));
                if (tickTypes.get(1) == TickType.hr) {
                    this.tickTypeDrawValue = tickTypes.get(1).label * (secondTypeTimelineMark - 5);
                }else {
                    this.tickTypeDrawValue = nextTickType.label;
                }
            } else {
                this.tickTypeDrawValue = tickTypes.get(1).label;
            }
        }
        return tickTypes;
    }

    public TickType getNextTick(TickType type) {
        switch (type) {
            case sec:          return TickType.tenSec;
            case tenSec:       return TickType.twentySec;
            case twentySec:    return TickType.min;
            case min:          return TickType.tenMin;
            case tenMin:       return TickType.twentyMin;
            case twentyMin:    return TickType.hr;
            // hr is the largest tick, so it maps to itself.
            case hr: default:  return TickType.hr;
        }
    }

    public static boolean isBetween(int x, int lower, int upper) {
        return lower<=x && x<=upper;
    }
}
