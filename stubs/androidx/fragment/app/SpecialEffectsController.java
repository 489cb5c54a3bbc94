// Stand-in for androidx.fragment's SpecialEffectsController: only its operation, a fragment's
// change, done once no effect is pending.
package androidx.fragment.app;

import java.util.HashSet;
import java.util.Set;

public class SpecialEffectsController {
    public static class Operation {
        public final Fragment fragment;
        public final Set<DefaultSpecialEffectsController.AnimationEffect> effects = new HashSet<>();

        public Operation(Fragment fragment) { this.fragment = fragment; }

        public void completeEffect(DefaultSpecialEffectsController.AnimationEffect effect) { effects.remove(effect); }
    }
}
