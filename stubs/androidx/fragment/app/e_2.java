// Stand-in for androidx.fragment's effect: pending on its info's operation from creation on.
package androidx.fragment.app;

public class e_2 {
    public final n_2 c;

    public e_2(n_2 c) {
        this.c = c;
        c.a.effects.add(this);
    }
}
