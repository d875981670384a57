// Stand-in for Firebase's FirebaseApp: the default app stands for this process's Application, looked
// up on each use, as Firebase's auto-initialisation would find it.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {}

    /**
     * Never throws, unlike Firebase, whose getInstance throws when no default app exists; here
     * getApplicationContext throws instead.
     */
    public static FirebaseApp getInstance() { return INSTANCE; }

    public Context getApplicationContext() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            return app.getApplicationContext();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process", e);
        }
    }
}
