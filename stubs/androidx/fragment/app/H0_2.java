// Stand-in for androidx.fragment's operation: a fragment's change, done once no effect is pending.
package androidx.fragment.app;

import java.util.HashSet;
import java.util.Set;

public class H0_2 {
    public final Fragment c;
    public final Set<e_2> effects = new HashSet<>();

    public H0_2(Fragment c) { this.c = c; }

    public void c(e_2 effect) { effects.remove(effect); }
}
