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

public class QueryRow {
    private final Database database;
    private final String documentId;
    private final JsonNode key;
    private final Object value;

    QueryRow(Database database, String documentId, JsonNode key, Object value) {
        this.database = database;
        this.documentId = documentId;
        this.key = key;
        this.value = value;
    }

    JsonNode getKeyNode() {
        return key;
    }

    /** The emitted key as JSON values: arrays come back as lists. */
    public Object getKey() {
        return Database.JSON.convertValue(key, Object.class);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Gives the emitting document's id even when the emitted value names another "_id", unlike
     * 1.x, which then returns that linked document's id.
     */
    public String getDocumentId() {
        return documentId;
    }

    public String getSourceDocumentId() {
        return documentId;
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }
}
