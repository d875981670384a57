/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SavedRevision extends Revision {
    private final String revId;
    private final Map<String, Object> properties;

    SavedRevision(Document document, String revId, boolean deleted, Map<String, Object> body) {
        super(document);
        this.revId = revId;
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("_id", document.getId());
        props.put("_rev", revId);
        if (deleted) props.put("_deleted", true);
        props.putAll(body);
        this.properties = Collections.unmodifiableMap(props);
    }

    @Override
    public String getId() {
        return revId;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(document, this);
    }
}
