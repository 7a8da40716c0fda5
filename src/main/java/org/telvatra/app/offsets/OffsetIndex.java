/*
 * Maps positions in one flattened list back to the map section they came from, with sections
 * numbered in the map's key iteration order.
 */
package org.telvatra.app.offsets;

import android.util.SparseIntArray;

import java.util.List;
import java.util.Map;

public class OffsetIndex {
    public SparseIntArray offsets;

    public <T> OffsetIndex(Map<String, List<T>> data) {
        this.offsets = buildOffsets(data);
    }

    /**
     * Returns the first section whose next start lies beyond listIndex. With {0:0, 1:3, 2:5},
     * index 4 stops at i=1 because 5 > 4. Index 7 finds no larger start, because the absent key 3
     * reads as 0, and falls back to the last section, 2. An empty index returns 0.
     */
    public int findIndex(SparseIntArray offsets, int listIndex) {
        int matchingIndex = 0;
        for (int i = 0, size = offsets.size(); i < size; i++) {
            if (offsets.get(i + 1) > listIndex) {
                return i;
            }
            matchingIndex = i;
        }
        return matchingIndex;
    }

    /**
     * Stores at each section number the count of items before it; lists of sizes 3, 2 and 4 give
     * {0:0, 1:3, 2:5}. A key mapped to a null list throws.
     */
    public <T> SparseIntArray buildOffsets(Map<String, List<T>> data) {
        SparseIntArray offsets = new SparseIntArray(data.keySet().size());
        int offset = 0;
        int index = 0;
        for (String key : data.keySet()) {
            offsets.put(index, offset);
            offset += data.get(key).size();
            index++;
        }
        return offsets;
    }

    public int indexOf(int listIndex) {
        return this.findIndex(this.offsets, listIndex);
    }

    public int startOf(int index) {
        return this.offsets.get(index);
    }
}
