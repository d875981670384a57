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
 * A map view. Its index is built by running the map function over every live document, and
 * rebuilt when the database has changed or the map version changes.
 */
public class View {
    private final Database database;
    private final String name;
    private Mapper mapper;
    private String version;
    private List<QueryRow> index;
    private long indexedSequence = -1;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Database getDatabase() {
        return database;
    }

    public Mapper getMap() {
        return mapper;
    }

    /** Returns true when the map version changed, which drops the old index. */
    public synchronized boolean setMap(Mapper mapBlock, String version) {
        boolean changed = this.version == null || !this.version.equals(version);
        this.mapper = mapBlock;
        this.version = version;
        if (changed) {
            index = null;
        }
        return changed;
    }

    synchronized void invalidate() {
        index = null;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    /** Emitted rows sorted by key (1.x collation), then by document id. */
    synchronized List<QueryRow> rows() {
        // The index lives only in memory and is rebuilt from every document whenever the last
        // sequence number moves, unlike 1.x, which stores its view index and updates it only from
        // documents changed since the last indexing.
        long seq = database.getLastSequenceNumber();
        if (index != null && seq == indexedSequence) {
            return index;
        }
        final List<QueryRow> rows = new ArrayList<>();
        if (mapper != null) {
            for (Database.Stored doc : database.getAllStored(false)) {
                final String docId = doc.docId;
                Map<String, Object> props = new LinkedHashMap<>();
                props.put("_id", docId);
                props.put("_rev", doc.revId);
                props.putAll(doc.body);
                try {
                    mapper.map(Collections.unmodifiableMap(props), new Emitter() {
                        @Override
                        public void emit(Object key, Object value) {
                            JsonNode keyNode = Database.JSON.valueToTree(key);
                            Object rowValue = Database.JSON.convertValue(Database.JSON.valueToTree(value), Object.class);
                            rows.add(new QueryRow(database, docId, keyNode, rowValue));
                        }
                    });
                } catch (RuntimeException e) {
                    // As in 1.x, a map function failing on one document only skips that document.
                    android.util.Log.w("CBLite", "View " + name + ": map failed on " + docId + ": " + e);
                }
            }
        }
        Collections.sort(rows, (a, b) -> {
            int c = JsonCollator.INSTANCE.compare(a.getKeyNode(), b.getKeyNode());
            return c != 0 ? c : a.getDocumentId().compareTo(b.getDocumentId());
        });
        index = rows;
        indexedSequence = seq;
        return rows;
    }
}
