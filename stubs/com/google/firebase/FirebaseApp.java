// Stand-in for Firebase's FirebaseApp: apps registered by name, the default one named "[DEFAULT]".
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();
    private final String name;

    private FirebaseApp(String name) { this.name = name; }

    public static synchronized FirebaseApp initializeApp(String name) {
        // A name already registered returns its app here; Firebase's initializeApp throws instead.
        return apps.computeIfAbsent(name, FirebaseApp::new);
    }

    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = apps.get("[DEFAULT]");
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return app;
    }

    public String getName() { return name; }
}
