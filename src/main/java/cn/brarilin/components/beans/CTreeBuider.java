/*
 * Builds a tree of names from text lines, each line giving one path from the root with names split
 * by ';', ':' or '|'. parse merges each path into items, reusing a node with the same name at each
 * level, and keeps in cascade_level the largest number of names on any line. Repeated parse calls
 * add to the same tree and level.
 */
package cn.brarilin.components.beans;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CTreeBuider {
    public static class 	CTreeItem {
        /**
         * parse never changes code, so every node keeps 1.
         */
        public int 	 		code = 1;
        public String 		name;
        public ArrayList<CTreeItem> children = new ArrayList<>();

        /**
         * A node A with children B and C prints as "A, [B, C]".
         */
        public String       toString() {
            String          s = name;
            if (children.size() > 0)
                s += ", " + children;
            return s;
        }
    }

    public ArrayList<CTreeItem> items = new ArrayList<>();
    public int cascade_level = 0;

    public static StringTokenizer getTokenizer(final String s) {
        final String dot = ";:|";
        return new StringTokenizer(s, dot);
    }
    /**
     * Returns the first sibling with an equal name, or null; name itself must not be null.
     */
    public CTreeItem find(ArrayList<CTreeItem> items, String name) {
        for (CTreeItem item : items) {
            if (name.equals(item.name))
                return item;
        }
        return null;
    }
    /**
     * Appends a new childless node when no sibling has the name, so siblings keep first-seen
     * order.
     */
    public CTreeItem find_create(ArrayList<CTreeItem> items, String name) {
        for (CTreeItem item : items) {
            if (name.equals(item.name))
                return item;
        }
        CTreeItem item = new CTreeItem();
        item.name = name;
        items.add(item);
        return item;
    }
    public ArrayList<CTreeItem>     parse(ArrayList<String> lines) {
        for (String line : lines) {
            ArrayList<CTreeItem> array = items;
            line = line.trim();
            if (line.isEmpty())
                continue;
            int depth = 0;
            StringTokenizer st = getTokenizer(line);
            // "A; B||C" yields A, B, C: StringTokenizer drops empty tokens between adjacent
            // delimiters, giving path A→B→C and depth 3; whitespace-only tokens are skipped and do
            // not count.
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                name = name.trim();
                if (name.isEmpty())
                    continue;
                CTreeItem ct = find_create(array, name);
                array = ct.children;
                ++depth;
            }
            // cascade_level only grows; blank lines leave it unchanged.
            cascade_level = Math.max(cascade_level, depth);
        }
        return items;
    }}
