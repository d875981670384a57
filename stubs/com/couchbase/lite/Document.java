/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.util.Map;

/** A document handle; its current revision is read from the store on every access. */
public class Document {
    private final Database database;
    private final String documentId;

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public Database getDatabase() {
        return database;
    }

    public String getId() {
        return documentId;
    }

    /** The current revision, or null when the document was never saved or is deleted. */
    public SavedRevision getCurrentRevision() {
        Database.Stored stored = database.getStored(documentId);
        if (stored == null || stored.deleted) {
            return null;
        }
        return new SavedRevision(this, stored.revId, false, stored.body);
    }

    public String getCurrentRevisionId() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getId();
    }

    public Map<String, Object> getProperties() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getProperties();
    }

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public boolean isDeleted() {
        Database.Stored stored = database.getStored(documentId);
        return stored != null && stored.deleted;
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(this, getCurrentRevision());
    }

    /** Saves the properties as a new revision; their "_rev" must name the current one. */
    public SavedRevision putProperties(Map<String, Object> properties) {
        Object prevRevId = properties.get("_rev");
        // A stale "_rev" surfaces as CouchbaseLiteRuntimeException with status 409, where
        // Couchbase Lite 1.x declares the checked CouchbaseLiteException on putProperties.
        return database.saveRevision(this, prevRevId == null ? null : prevRevId.toString(), properties, null, false);
    }

    /** Runs the updater on a fresh revision and saves it, again after a conflict. */
    public SavedRevision update(DocumentUpdater updater) {
        while (true) {
            UnsavedRevision newRevision = createRevision();
            if (!updater.update(newRevision)) {
                return null;
            }
            try {
                return newRevision.save();
            } catch (CouchbaseLiteRuntimeException e) {
                if (e.getStatus() != 409) {
                    throw e;
                }
            }
        }
    }

    /** Replaces the current revision by a deletion; the document leaves every view and query. */
    public boolean delete() {
        SavedRevision current = getCurrentRevision();
        if (current == null) {
            throw new CouchbaseLiteRuntimeException("document " + documentId + " not found", 404);
        }
        UnsavedRevision tombstone = current.createRevision();
        tombstone.setIsDeletion(true);
        tombstone.save();
        return true;
    }
}
