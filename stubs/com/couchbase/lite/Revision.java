/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Properties of one revision, with "_id" and "_rev" as 1.x shows them. */
public abstract class Revision {
    protected final Document document;

    Revision(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public abstract String getId();

    public abstract Map<String, Object> getProperties();

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public boolean isDeletion() {
        Map<String, Object> props = getProperties();
        return props != null && Boolean.TRUE.equals(props.get("_deleted"));
    }

    public Attachment getAttachment(String name) {
        Map<String, Object> props = getProperties();
        Object atts = props == null ? null : props.get("_attachments");
        if (!(atts instanceof Map)) {
            return null;
        }
        Object meta = ((Map<?, ?>) atts).get(name);
        return meta instanceof Map ? new Attachment(document.getDatabase(), name, (Map<?, ?>) meta) : null;
    }

    public List<String> getAttachmentNames() {
        Map<String, Object> props = getProperties();
        Object atts = props == null ? null : props.get("_attachments");
        if (!(atts instanceof Map)) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (Object k : ((Map<?, ?>) atts).keySet()) names.add(String.valueOf(k));
        return names;
    }
}
