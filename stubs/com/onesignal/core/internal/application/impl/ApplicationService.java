// Stand-in for OneSignal's ApplicationService: runs work once the app is in the foreground.
package com.onesignal.core.internal.application.impl;

import java.util.ArrayList;
import java.util.List;

public class ApplicationService {
    public boolean isInForeground;
    public final List<Runnable> waiting = new ArrayList<>();

    // Runs r now when s is in the foreground, else leaves it waiting on q.
    public static void runWhenInForeground(ApplicationService s, Runnable r, ApplicationService q) {
        if (s.isInForeground) r.run(); else q.waiting.add(r);
    }
}
