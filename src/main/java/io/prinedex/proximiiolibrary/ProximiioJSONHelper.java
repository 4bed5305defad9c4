/*
 * Prepends one JSON array's items to another in place: it empties the second, appends the first,
 * then appends the saved items.
 */
package io.prinedex.proximiiolibrary;

import org.json.JSONArray;

import java.util.ArrayList;

class ProximiioJSONHelper {
    /**
     * Puts the items of first in front of the items of second, in second itself; first is left as
     * it was.
     */
    static void concatJSONArrays(JSONArray first, JSONArray second) {
        ArrayList<Object> rest = new ArrayList<>();
        // For first [a, b] and second [c], second ends as [a, b, c].
        while (second.length() > 0) {
            rest.add(second.remove(0));
        }
        for (int i = 0; i < first.length(); i++) {
            second.put(first.opt(i));
        }
        for (Object item : rest) {
            second.put(item);
        }
    }
}
