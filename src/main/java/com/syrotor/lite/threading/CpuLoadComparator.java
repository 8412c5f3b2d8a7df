/*
 * Orders ThreadLoad samples by averageJiffies, highest first, so sorting puts the most loaded
 * threads at the head.
 */
package com.syrotor.lite.threading;

import com.syrotor.lite.report.cpu.ThreadLoad;

import java.util.Comparator;

/**
 * comparator class for thread jiffy
 */
final class CpuLoadComparator implements Comparator {
    @Override
    public int compare(final Object o1, final Object o2) {
        ThreadLoad d1 = (ThreadLoad) o1;
        ThreadLoad d2 = (ThreadLoad) o2;

        // Example: averages 9 and 5 give -1 for (9, 5) and 1 for (5, 9), so 9 sorts before 5.
        if (d2.averageJiffies < d1.averageJiffies) {
            return -1;
        } else if (d2.averageJiffies == d1.averageJiffies) {
            return 0;
        } else {
            return 1;
        }
    }
}
