/*
 * Stand-in for Couchbase Lite 1.x replication (com.couchbase.lite.replicator). The real one talks
 * to a Sync Gateway, which cannot be had here, so this stand-in also plays the server: the
 * replication URL maps to a folder on this machine, under the directory named by the system
 * property "couchbase.lite.sync.dir" (default: "sync-server" in the manager's folder, inside the
 * app files dir), one subfolder per URL host and path. A push copies the documents that pass the
 * push filter there, with their attachment bodies; a pull copies back the documents in the
 * replication's channels (a document's channels are its "channels" property, or else its
 * "cblChannel" property, as a gateway sync function would route them). The revision with the
 * higher generation wins on both sides. Two databases with the same URL and setting sync through
 * it. Work runs on the calling thread; a continuous replication then stays IDLE and runs again
 * when its database (push) or the server folder (pull, from pushes in this process) changes.
 */
package com.couchbase.lite.replicator;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.auth.Authenticator;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Replication {
    public static final String SYNC_DIR_PROPERTY = "couchbase.lite.sync.dir";

    public enum ReplicationStatus { REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;
        private final ReplicationStatus status;
        private final int changeCount;
        private final int completedChangeCount;
        private final Throwable error;

        ChangeEvent(Replication source) {
            this.source = source;
            this.status = source.status;
            this.changeCount = source.changesCount;
            this.completedChangeCount = source.completedChangesCount;
            this.error = source.lastError;
        }

        public Replication getSource() {
            return source;
        }

        public ReplicationStatus getStatus() {
            return status;
        }

        public int getChangeCount() {
            return changeCount;
        }

        public int getCompletedChangeCount() {
            return completedChangeCount;
        }

        public Throwable getError() {
            return error;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Continuous pulls waiting on each server folder in this process. */
    private static final Map<File, List<Replication>> WAITING_PULLS = new HashMap<>();

    private final Database db;
    private final URL remoteUrl;
    private final boolean pull;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean continuous;
    private List<String> channels = new ArrayList<>();
    /**
     * Only stored and returned, never used for access, unlike 1.x, which presents these
     * credentials to the server.
     */
    private Authenticator authenticator;
    private String filter;
    private volatile ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private Throwable lastError;
    private int changesCount;
    private int completedChangesCount;
    private boolean running;
    private boolean busy;
    private final Database.ChangeListener dbListener = database -> runOnce();

    public Replication(Database db, URL remote, boolean pull) {
        this.db = db;
        this.remoteUrl = remote;
        this.pull = pull;
    }

    public Database getLocalDatabase() {
        return db;
    }

    public URL getRemoteUrl() {
        return remoteUrl;
    }

    public boolean isPull() {
        return pull;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels == null ? new ArrayList<>() : new ArrayList<>(channels);
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filterName) {
        this.filter = filterName;
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public int getChangesCount() {
        return changesCount;
    }

    public int getCompletedChangesCount() {
        return completedChangesCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Replicates once; a one-shot replication then stops, a continuous one goes idle. */
    public void start() {
        // Returns only after the pass and every listener event it causes, unlike 1.x, whose
        // start() returns at once while background threads replicate.
        if (running) {
            return;
        }
        running = true;
        lastError = null;
        changesCount = 0;
        completedChangesCount = 0;
        if (!runOnce()) {
            return;
        }
        if (continuous) {
            if (pull) {
                synchronized (WAITING_PULLS) {
                    WAITING_PULLS.computeIfAbsent(serverDir(), k -> new ArrayList<>()).add(this);
                }
            } else {
                db.addChangeListener(dbListener);
            }
        } else {
            running = false;
            setStatus(ReplicationStatus.REPLICATION_STOPPED);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        detach();
        setStatus(ReplicationStatus.REPLICATION_STOPPED);
    }

    /** Stops without a STOPPED event and starts again. */
    public void restart() {
        detach();
        start();
    }

    private void detach() {
        running = false;
        db.removeChangeListener(dbListener);
        synchronized (WAITING_PULLS) {
            List<Replication> waiting = WAITING_PULLS.get(serverDir());
            if (waiting != null) waiting.remove(this);
        }
    }

    private void setStatus(ReplicationStatus newStatus) {
        status = newStatus;
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.changed(event);
        }
    }

    /** One pass; false when the server folder could not be used. */
    private synchronized boolean runOnce() {
        if (busy || !running) {
            return true;
        }
        busy = true;
        try {
            List<Runnable> work = pull ? pullChanges() : pushChanges();
            if (!work.isEmpty() || status != ReplicationStatus.REPLICATION_IDLE) {
                changesCount += work.size();
                setStatus(ReplicationStatus.REPLICATION_ACTIVE);
                for (Runnable r : work) {
                    r.run();
                    completedChangesCount++;
                }
                if (continuous) setStatus(ReplicationStatus.REPLICATION_IDLE);
            }
            if (!pull && !work.isEmpty()) {
                List<Replication> waiting;
                synchronized (WAITING_PULLS) {
                    waiting = new ArrayList<>(WAITING_PULLS.getOrDefault(serverDir(), Collections.emptyList()));
                }
                for (Replication r : waiting) r.runOnce();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            lastError = e;
            if (continuous) {
                setStatus(ReplicationStatus.REPLICATION_OFFLINE);
            } else {
                running = false;
                setStatus(ReplicationStatus.REPLICATION_STOPPED);
            }
            return false;
        } finally {
            busy = false;
        }
    }

    // ---- the stand-in server: <dir>/docs/<id>.json and <dir>/blobs/<digest>.blob ----

    private File serverDir() {
        String base = System.getProperty(SYNC_DIR_PROPERTY);
        File root = base != null ? new File(base) : new File(db.getManager().getDirectory(), "sync-server");
        String name = (remoteUrl.getHost() + remoteUrl.getPath()).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(root, name);
    }

    private File docFile(File dir, String docId) throws IOException {
        return new File(new File(dir, "docs"), URLEncoder.encode(docId, "UTF-8") + ".json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readServerDoc(File f) throws IOException {
        return f.exists() ? JSON.readValue(f, LinkedHashMap.class) : null;
    }

    /** True when revision a should replace revision b: higher generation, then higher id. */
    private static boolean wins(String a, String b) {
        // The losing revision is overwritten rather than kept, unlike 1.x replication, which
        // stores both revisions as a conflict and picks a winner among them.
        if (b == null) return true;
        int ga = gen(a), gb = gen(b);
        return ga != gb ? ga > gb : a.compareTo(b) > 0;
    }

    private static int gen(String revId) {
        int dash = revId.indexOf('-');
        return dash > 0 ? Integer.parseInt(revId.substring(0, dash)) : 0;
    }

    private static List<String> channelsOf(Map<String, Object> body) {
        Object ch = body.containsKey("channels") ? body.get("channels") : body.get("cblChannel");
        List<String> list = new ArrayList<>();
        if (ch instanceof Collection) for (Object c : (Collection<?>) ch) list.add(String.valueOf(c));
        else if (ch != null) list.add(String.valueOf(ch));
        return list;
    }

    private List<Runnable> pushChanges() throws IOException {
        final File dir = serverDir();
        new File(dir, "docs").mkdirs();
        new File(dir, "blobs").mkdirs();
        ReplicationFilter pushFilter = filter == null ? null : db.getFilter(filter);
        List<Runnable> work = new ArrayList<>();
        for (final Database.Stored doc : db.getAllStored(true)) {
            final File f = docFile(dir, doc.docId);
            Map<String, Object> remote = readServerDoc(f);
            if (remote != null && !wins(doc.revId, (String) remote.get("_rev"))) continue;
            if (pushFilter != null) {
                Document d = db.getDocument(doc.docId);
                SavedRevision rev = doc.deleted ? null : d.getCurrentRevision();
                if (rev == null || !pushFilter.filter(rev, Collections.emptyMap())) continue;
            }
            work.add(() -> {
                try {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("_id", doc.docId);
                    out.put("_rev", doc.revId);
                    out.put("_deleted", doc.deleted);
                    out.put("channels", channelsOf(doc.body));
                    out.put("body", doc.body);
                    for (String digest : digests(doc.body)) {
                        File blob = new File(new File(dir, "blobs"), db.getAttachmentFile(digest).getName());
                        if (!blob.exists()) Files.copy(db.getAttachmentFile(digest).toPath(), blob.toPath());
                    }
                    File tmp = new File(f.getPath() + ".tmp");
                    JSON.writeValue(tmp, out);
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return work;
    }

    @SuppressWarnings("unchecked")
    private List<Runnable> pullChanges() throws IOException {
        final File dir = serverDir();
        File[] files = new File(dir, "docs").listFiles((d, n) -> n.endsWith(".json"));
        List<Runnable> work = new ArrayList<>();
        if (files == null) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot reach " + dir);
            return work;
        }
        for (File f : files) {
            final Map<String, Object> remote = readServerDoc(f);
            final String docId = URLDecoder.decode(f.getName().substring(0, f.getName().length() - 5), "UTF-8");
            final String revId = (String) remote.get("_rev");
            List<String> docChannels = (List<String>) remote.get("channels");
            if (!channels.isEmpty() && Collections.disjoint(channels, docChannels)) continue;
            Database.Stored local = db.getStored(docId);
            if (local != null && !wins(revId, local.revId)) continue;
            work.add(() -> {
                Map<String, Object> body = (Map<String, Object>) remote.get("body");
                try {
                    for (String digest : digests(body)) {
                        File target = db.getAttachmentFile(digest);
                        if (!target.exists()) Files.copy(new File(new File(dir, "blobs"), target.getName()).toPath(), target.toPath());
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                db.putStored(docId, revId, Boolean.TRUE.equals(remote.get("_deleted")), body);
            });
        }
        return work;
    }

    private static List<String> digests(Map<String, Object> body) {
        List<String> list = new ArrayList<>();
        Object atts = body.get("_attachments");
        if (atts instanceof Map) {
            for (Object meta : ((Map<?, ?>) atts).values()) {
                if (meta instanceof Map && ((Map<?, ?>) meta).get("digest") != null) {
                    list.add(String.valueOf(((Map<?, ?>) meta).get("digest")));
                }
            }
        }
        return list;
    }
}
