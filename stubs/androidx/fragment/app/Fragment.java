// Stand-in for androidx.fragment's Fragment: only the shared-element callback for entering.
package androidx.fragment.app;

import android.app.SharedElementCallback;

public class Fragment {
    private final SharedElementCallback enter;

    public Fragment(SharedElementCallback enter) { this.enter = enter; }

    public SharedElementCallback getEnterTransitionCallback() { return enter; }
}
