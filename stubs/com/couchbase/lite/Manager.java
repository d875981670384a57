/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Opens the databases kept in the app files dir, one folder per database name. */
public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();

    /**
     * The options argument is ignored in this stub, unlike 1.x, where it sets manager-wide
     * settings such as read-only mode.
     */
    public Manager(AndroidContext context, ManagerOptions options) {
        directory = new File(context.getFilesDir(), "couchbase-lite");
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized Database openDatabase(String name, DatabaseOptions options) {
        Database db = databases.get(name);
        if (db != null) {
            return db;
        }
        File dir = new File(directory, name + ".cblite2");
        if (!dir.isDirectory() && (options == null || !options.isCreate())) {
            throw new CouchbaseLiteRuntimeException("database " + name + " not found", 404);
        }
        db = new Database(this, name, dir);
        databases.put(name, db);
        return db;
    }

    /** Opens the database, creating it when absent. */
    public Database getDatabase(String name) {
        DatabaseOptions options = new DatabaseOptions();
        options.setCreate(true);
        return openDatabase(name, options);
    }
}
