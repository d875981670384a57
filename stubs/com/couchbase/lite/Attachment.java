/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/** A saved attachment; its body is a file in the database folder. */
public class Attachment {
    private final Database database;
    private final String name;
    private final Map<?, ?> metadata;

    Attachment(Database database, String name, Map<?, ?> metadata) {
        this.database = database;
        this.name = name;
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return (String) metadata.get("content_type");
    }

    public long getLength() {
        Object len = metadata.get("length");
        return len instanceof Number ? ((Number) len).longValue() : 0;
    }

    public InputStream getContent() {
        try {
            // A failure comes as CouchbaseLiteRuntimeException, where Couchbase Lite 1.x declares
            // the checked CouchbaseLiteException on getContent.
            return new FileInputStream(database.getAttachmentFile((String) metadata.get("digest")));
        } catch (IOException e) {
            throw new CouchbaseLiteRuntimeException(e);
        }
    }

    /** file: URL of the stored body. */
    public URL getContentURL() {
        try {
            return database.getAttachmentFile((String) metadata.get("digest")).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
