// Stand-in for Firebase (push service, not rebuilt): keeps the apps initialised in this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context c) { return new ArrayList<>(APPS); }

    /**
     * Repeat calls add apps, unlike Firebase, which throws once the default exists.
     */
    public static synchronized FirebaseApp initializeApp(Context c, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        APPS.add(app);
        return app;
    }

    public FirebaseOptions getOptions() { return options; }
}
