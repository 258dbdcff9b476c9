/*
 * Keeps a set of integer IDs that round-trips through a comma-separated string: the constructor
 * parses it, and toString writes it back without a trailing comma. Null stands for the empty set
 * in both directions. Duplicates collapse, and the output order follows the HashSet, not the
 * insertion order.
 */
package de.prinomex.ultimateDayDream.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Helper class to store a list of integer IDs inside a String (CSV).
 *
 */
public class IdSet {

    private HashSet<Integer> ids;

    public IdSet(final String csvList, final int empty_default_capacity) {
        if (csvList == null) {
            ids = new HashSet<Integer>(empty_default_capacity);
        } else {
            String[] array = csvList.split(",");
            ids = new HashSet<Integer>(array.length);
            for (String k : array) {
                // An entry that is not a plain integer, such as " 3" with a space, throws
                // NumberFormatException out of the constructor.
                ids.add(Integer.parseInt(k));
            }
        }
    }

    public void add(final String id) {
        ids.add(Integer.parseInt(id));
    }

    public boolean contains(final String id) {
        return ids.contains(Integer.parseInt(id));
    }

    public void remove(final String id) {
        ids.remove(Integer.parseInt(id));
    }

    public String toString() {
        StringBuilder list = new StringBuilder();
        if (ids.isEmpty()) {
            return null;
        } else {
            Iterator<Integer> iterator = ids.iterator();
            while (iterator.hasNext()) {
                list.append(iterator.next().toString() + ",");
            }
            // For example, {3, 7} first builds "3,7," and then the last comma is removed.
            return list.deleteCharAt(list.length() - 1).toString();
        }
    }
}
