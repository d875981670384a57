/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * View key order of 1.x: null &lt; false &lt; true &lt; numbers &lt; strings &lt; arrays &lt; objects.
 * Strings compare case-insensitively first, then lowercase before uppercase; arrays and objects
 * compare element by element, the shorter first when one is a prefix of the other.
 */
final class JsonCollator implements Comparator<JsonNode> {
    static final JsonCollator INSTANCE = new JsonCollator();

    private static int rank(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) return 0;
        if (n.isBoolean()) return n.booleanValue() ? 2 : 1;
        if (n.isNumber()) return 3;
        if (n.isTextual() || n.isBinary()) return 4;
        if (n.isArray()) return 5;
        return 6;
    }

    @Override
    public int compare(JsonNode a, JsonNode b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 3:
                return a.decimalValue().compareTo(b.decimalValue());
            case 4:
                return compareStrings(a.asText(), b.asText());
            case 5: {
                int n = Math.min(a.size(), b.size());
                for (int i = 0; i < n; i++) {
                    int c = compare(a.get(i), b.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(a.size(), b.size());
            }
            case 6: {
                Iterator<Map.Entry<String, JsonNode>> ia = a.fields(), ib = b.fields();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<String, JsonNode> ea = ia.next(), eb = ib.next();
                    int c = compareStrings(ea.getKey(), eb.getKey());
                    if (c == 0) c = compare(ea.getValue(), eb.getValue());
                    if (c != 0) return c;
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
            default:
                return 0;
        }
    }

    static int compareStrings(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int tertiary = 0;
        for (int i = 0; i < n; i++) {
            char ca = a.charAt(i), cb = b.charAt(i);
            if (ca == cb) continue;
            char la = Character.toLowerCase(ca), lb = Character.toLowerCase(cb);
            if (la != lb) return Character.compare(la, lb);
            if (tertiary == 0) tertiary = Character.isLowerCase(ca) ? -1 : 1;
        }
        if (a.length() != b.length()) return Integer.compare(a.length(), b.length());
        return tertiary;
    }
}
