/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A database: one SQLite table holding the current revision of every document as JSON (deleted
 * documents keep a tombstone row), and attachment bodies as files named by their SHA-1.
 */
public class Database {
    static final ObjectMapper JSON = new ObjectMapper();

    /** Told after every committed change; replications use it to run continuously. */
    public interface ChangeListener {
        /**
         * Receives the database itself, where Couchbase Lite 1.x's ChangeListener.changed takes a
         * ChangeEvent that describes the changes.
         */
        void changed(Database database);
    }

    /** The stored current revision of one document. */
    public static final class Stored {
        public final String docId;
        public final String revId;
        public final boolean deleted;
        public final Map<String, Object> body;

        Stored(String docId, String revId, boolean deleted, Map<String, Object> body) {
            this.docId = docId;
            this.revId = revId;
            this.deleted = deleted;
            this.body = body;
        }
    }

    private final Manager manager;
    private final String name;
    private final File directory;
    private final SQLiteDatabase db;
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, ReplicationFilter> filters = new HashMap<>();
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private boolean changedInTransaction;

    Database(Manager manager, String name, File directory) {
        this.manager = manager;
        this.name = name;
        this.directory = directory;
        new File(directory, "attachments").mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(directory, "db.sqlite3"), null);
        // Only the current revision of each document is kept, one row per id, with no revision
        // history or conflicting branches, unlike Couchbase Lite 1.x, which keeps a revision tree;
        // a save with allowConflict overwrites the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS docs (doc_id TEXT PRIMARY KEY, rev_id TEXT NOT NULL,"
                + " deleted INTEGER NOT NULL, sequence INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    public String getName() {
        return name;
    }

    public Manager getManager() {
        return manager;
    }

    /** Returns the document with this id; a new, unsaved one when none is stored. */
    public Document getDocument(String documentId) {
        if (documentId == null || documentId.isEmpty()) {
            return null;
        }
        // A new handle on every call, where Couchbase Lite 1.x returns its cached Document
        // instance for the id, so two calls here give distinct objects.
        return new Document(this, documentId);
    }

    public Document createDocument() {
        return new Document(this, UUID.randomUUID().toString().replace("-", ""));
    }

    /** Rows of every live document, keyed by document id. */
    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public synchronized View getView(String viewName) {
        View view = views.get(viewName);
        if (view == null) {
            view = new View(this, viewName);
            views.put(viewName, view);
        }
        return view;
    }

    public boolean runInTransaction(TransactionalTask task) {
        boolean committed = false;
        synchronized (this) {
            db.beginTransaction();
            try {
                committed = task.run();
                if (committed) {
                    db.setTransactionSuccessful();
                }
            } catch (RuntimeException e) {
                throw e;
            } finally {
                db.endTransaction();
                if (!committed) {
                    // Indexes built inside the rolled-back transaction may hold its rows.
                    for (View view : views.values()) view.invalidate();
                }
            }
        }
        if (!db.inTransaction() && changedInTransaction) {
            changedInTransaction = false;
            notifyChanged();
        }
        return committed;
    }

    public synchronized void setFilter(String filterName, ReplicationFilter filter) {
        filters.put(filterName, filter);
    }

    public synchronized ReplicationFilter getFilter(String filterName) {
        return filters.get(filterName);
    }

    public Replication createPushReplication(URL remote) {
        return new Replication(this, remote, false);
    }

    public Replication createPullReplication(URL remote) {
        return new Replication(this, remote, true);
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    // ---- storage ----

    public synchronized long getLastSequenceNumber() {
        Cursor c = db.rawQuery("SELECT MAX(sequence) FROM docs", null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized Stored getStored(String docId) {
        Cursor c = db.rawQuery("SELECT doc_id, rev_id, deleted, json FROM docs WHERE doc_id = ?",
                new String[]{docId});
        try {
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }

    /** Every stored document in document id order, tombstones too when asked. */
    public synchronized List<Stored> getAllStored(boolean withDeleted) {
        List<Stored> all = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT doc_id, rev_id, deleted, json FROM docs"
                + (withDeleted ? "" : " WHERE deleted = 0") + " ORDER BY doc_id", null);
        try {
            while (c.moveToNext()) {
                all.add(read(c));
            }
        } finally {
            c.close();
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    private static Stored read(Cursor c) {
        try {
            Map<String, Object> body = JSON.readValue(c.getString(3), LinkedHashMap.class);
            return new Stored(c.getString(0), c.getString(1), c.getInt(2) != 0, body);
        } catch (IOException e) {
            throw new CouchbaseLiteRuntimeException(e);
        }
    }

    /** Writes a revision as the current one of its document (used by saves and by pulls). */
    public void putStored(String docId, String revId, boolean deleted, Map<String, Object> body) {
        if (writeStored(docId, revId, deleted, body)) {
            notifyChanged();
        }
    }

    /** Writes the row; true when listeners are to be told now (not inside a transaction). */
    private boolean writeStored(String docId, String revId, boolean deleted, Map<String, Object> body) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("doc_id", docId);
            values.put("rev_id", revId);
            values.put("deleted", deleted ? 1 : 0);
            values.put("sequence", getLastSequenceNumber() + 1);
            try {
                values.put("json", JSON.writeValueAsString(body));
            } catch (IOException e) {
                throw new CouchbaseLiteRuntimeException(e);
            }
            db.insertWithOnConflict("docs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (db.inTransaction()) {
                changedInTransaction = true;
                return false;
            }
            return true;
        }
    }

    private void notifyChanged() {
        for (ChangeListener l : changeListeners) {
            l.changed(this);
        }
    }

    public File getAttachmentFile(String digest) {
        String hex = digest;
        if (digest.startsWith("sha1-")) {
            StringBuilder sb = new StringBuilder();
            for (byte b : Base64.getDecoder().decode(digest.substring(5))) sb.append(String.format("%02x", b));
            hex = sb.toString();
        }
        return new File(new File(directory, "attachments"), hex + ".blob");
    }

    /** Stores an attachment body and returns its digest ("sha1-" + base64). */
    String storeAttachment(byte[] data) {
        try {
            String digest = "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
            File f = getAttachmentFile(digest);
            if (!f.exists()) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(data);
                }
            }
            return digest;
        } catch (Exception e) {
            throw new CouchbaseLiteRuntimeException(e);
        }
    }

    static int generation(String revId) {
        if (revId == null) return 0;
        int dash = revId.indexOf('-');
        return dash > 0 ? Integer.parseInt(revId.substring(0, dash)) : 0;
    }

    /** Saves a new revision of a document; a stale parent is a conflict unless allowed. */
    SavedRevision saveRevision(Document document, String parentRevId, Map<String, Object> properties,
                               Map<String, Object[]> newAttachments, boolean allowConflict) {
        String newRevId;
        Map<String, Object> body = new LinkedHashMap<>();
        boolean deletion;
        boolean notify;
        synchronized (this) {
            Stored current = getStored(document.getId());
            if (!allowConflict) {
                boolean ok = current == null ? parentRevId == null
                        : Objects.equals(parentRevId, current.revId) || (current.deleted && parentRevId == null);
                if (!ok) {
                    throw new CouchbaseLiteRuntimeException("conflict saving " + document.getId(), 409);
                }
            }
            deletion = properties != null && Boolean.TRUE.equals(properties.get("_deleted"));
            if (properties != null && !deletion) {
                for (Map.Entry<String, Object> e : properties.entrySet()) {
                    String k = e.getKey();
                    if (!k.equals("_id") && !k.equals("_rev") && !k.equals("_deleted")) body.put(k, e.getValue());
                }
            }
            Map<String, Object> atts = new LinkedHashMap<>();
            Object old = body.get("_attachments");
            if (old instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) old).entrySet()) atts.put(String.valueOf(e.getKey()), e.getValue());
            }
            if (!deletion && newAttachments != null) {
                for (Map.Entry<String, Object[]> e : newAttachments.entrySet()) {
                    if (e.getValue() == null) {
                        atts.remove(e.getKey());
                        continue;
                    }
                    byte[] data = (byte[]) e.getValue()[1];
                    Map<String, Object> meta = new LinkedHashMap<>();
                    meta.put("content_type", e.getValue()[0]);
                    meta.put("digest", storeAttachment(data));
                    meta.put("length", data.length);
                    meta.put("stub", true);
                    atts.put(e.getKey(), meta);
                }
            }
            if (atts.isEmpty()) body.remove("_attachments");
            else body.put("_attachments", atts);
            int gen = Math.max(generation(parentRevId), current == null ? 0 : generation(current.revId)) + 1;
            // The suffix is a random UUID, so saving the same content twice gives different ids,
            // where Couchbase Lite 1.x derives it from an MD5 digest of the revision.
            newRevId = gen + "-" + UUID.randomUUID().toString().replace("-", "");
            notify = writeStored(document.getId(), newRevId, deletion, body);
        }
        if (notify) {
            notifyChanged();
        }
        return new SavedRevision(document, newRevId, deletion, reparse(body));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> reparse(Map<String, Object> body) {
        try {
            return JSON.readValue(JSON.writeValueAsString(body), LinkedHashMap.class);
        } catch (IOException e) {
            throw new CouchbaseLiteRuntimeException(e);
        }
    }
}
