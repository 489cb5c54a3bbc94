// Stand-in for androidx.fragment's DefaultSpecialEffectsController: an animation effect, pending
// on its info's operation from creation on, and a transition effect that knows whether it is a pop.
package androidx.fragment.app;

public class DefaultSpecialEffectsController {
    public static class AnimationInfo {
        public final SpecialEffectsController.Operation operation;

        public AnimationInfo(SpecialEffectsController.Operation operation) { this.operation = operation; }
    }

    public static class AnimationEffect {
        public final AnimationInfo animationInfo;

        public AnimationEffect(AnimationInfo animationInfo) {
            this.animationInfo = animationInfo;
            animationInfo.operation.effects.add(this);
        }
    }

    public static class TransitionEffect {
        public final boolean isPop;

        public TransitionEffect(boolean isPop) { this.isPop = isPop; }
    }
}
