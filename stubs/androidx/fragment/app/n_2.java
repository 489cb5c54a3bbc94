// Stand-in for androidx.fragment's transition info: an operation and whether it is a pop.
package androidx.fragment.app;

public class n_2 {
    public final H0_2 a;
    public final boolean o;

    public n_2(H0_2 a, boolean o) {
        this.a = a;
        this.o = o;
    }
}
