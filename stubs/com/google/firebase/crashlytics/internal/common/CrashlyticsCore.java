// Stand-in for Crashlytics' CrashlyticsCore: keeps the non-fatal reports it is given.
package com.google.firebase.crashlytics.internal.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    public record NonFatal(Throwable throwable, Map<String, String> keys) { }

    public final List<NonFatal> nonFatals = new ArrayList<>();

    /** Records a non-fatal throwable with its custom keys; key values are kept as strings. */
    public static void logException(CrashlyticsCore core, Throwable throwable, Map<?, ?> keys) {
        Map<String, String> copy = new HashMap<>();
        keys.forEach((k, v) -> copy.put(String.valueOf(k), String.valueOf(v)));
        core.nonFatals.add(new NonFatal(throwable, copy));
    }
}
