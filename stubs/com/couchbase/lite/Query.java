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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over a view (or over all documents). With descending order the start key is the high
 * end of the range; both ends are inclusive unless inclusiveStart/inclusiveEnd say otherwise.
 */
public class Query {
    private final Database database;
    private final View view;
    private Object startKey;
    private Object endKey;
    private boolean descending;
    private int limit = Integer.MAX_VALUE;
    private int skip;
    private boolean inclusiveStart = true;
    private boolean inclusiveEnd = true;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public Database getDatabase() {
        return database;
    }

    public Object getStartKey() {
        return startKey;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public Object getEndKey() {
        return endKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    public boolean isDescending() {
        return descending;
    }

    /** Same as isDescending(), so Kotlin can write both query.descending and query.isDescending. */
    public boolean getDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean isInclusiveStart() {
        return inclusiveStart;
    }

    public void setInclusiveStart(boolean inclusiveStart) {
        this.inclusiveStart = inclusiveStart;
    }

    public boolean isInclusiveEnd() {
        return inclusiveEnd;
    }

    public void setInclusiveEnd(boolean inclusiveEnd) {
        this.inclusiveEnd = inclusiveEnd;
    }

    public QueryEnumerator run() {
        List<QueryRow> all;
        if (view != null) {
            all = new ArrayList<>(view.rows());
        } else {
            all = new ArrayList<>();
            for (Database.Stored doc : database.getAllStored(false)) {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("rev", doc.revId);
                all.add(new QueryRow(database, doc.docId, Database.JSON.valueToTree(doc.docId), value));
            }
            Collections.sort(all, (a, b) -> JsonCollator.INSTANCE.compare(a.getKeyNode(), b.getKeyNode()));
        }
        if (descending) {
            Collections.reverse(all);
        }
        JsonNode start = startKey == null ? null : Database.JSON.valueToTree(startKey);
        JsonNode end = endKey == null ? null : Database.JSON.valueToTree(endKey);
        int sign = descending ? -1 : 1;
        List<QueryRow> result = new ArrayList<>();
        int skipped = 0;
        for (QueryRow row : all) {
            if (start != null) {
                int c = sign * JsonCollator.INSTANCE.compare(row.getKeyNode(), start);
                if (c < 0 || (c == 0 && !inclusiveStart)) continue;
            }
            if (end != null) {
                int c = sign * JsonCollator.INSTANCE.compare(row.getKeyNode(), end);
                if (c > 0 || (c == 0 && !inclusiveEnd)) break;
            }
            if (skipped < skip) {
                skipped++;
                continue;
            }
            if (result.size() >= limit) break;
            result.add(row);
        }
        return new QueryEnumerator(result);
    }
}
