// Stand-in for androidx.fragment's platform transition implementation, shared as `a`.
package androidx.fragment.app;

public class v0_2 {
    public static final v0_2 a = new v0_2();
}
