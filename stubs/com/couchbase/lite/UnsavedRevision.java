/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** A new revision being built on top of its parent; nothing is stored until save(). */
public class UnsavedRevision extends Revision {
    private final String parentRevId;
    private Map<String, Object> properties;
    /** name to {contentType, bytes}; a null value removes the attachment. */
    private final Map<String, Object[]> attachmentChanges = new LinkedHashMap<>();

    UnsavedRevision(Document document, SavedRevision parent) {
        super(document);
        parentRevId = parent == null ? null : parent.getId();
        properties = new LinkedHashMap<>();
        if (parent != null) {
            properties.putAll(parent.getProperties());
        } else {
            properties.put("_id", document.getId());
        }
    }

    @Override
    public String getId() {
        return null;
    }

    public String getParentId() {
        return parentRevId;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new LinkedHashMap<>(properties);
    }

    public void setIsDeletion(boolean isDeletion) {
        if (isDeletion) properties.put("_deleted", true);
        else properties.remove("_deleted");
    }

    /** Reads the stream now; the body is stored when the revision is saved. */
    public void setAttachment(String name, String contentType, InputStream contentStream) {
        if (contentStream == null) {
            throw new CouchbaseLiteRuntimeException("attachment " + name + " has no content", 400);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = contentStream.read(buf)) > 0; ) out.write(buf, 0, n);
            contentStream.close();
            attachmentChanges.put(name, new Object[]{contentType, out.toByteArray()});
        } catch (IOException e) {
            throw new CouchbaseLiteRuntimeException(e);
        }
    }

    public void removeAttachment(String name) {
        attachmentChanges.put(name, null);
    }

    public SavedRevision save() {
        return save(false);
    }

    /** allowConflict saves even when the parent is no longer the current revision. */
    public SavedRevision save(boolean allowConflict) {
        return document.getDatabase().saveRevision(document, parentRevId, properties, attachmentChanges, allowConflict);
    }
}
