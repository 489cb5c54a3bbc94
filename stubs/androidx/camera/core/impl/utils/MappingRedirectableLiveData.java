// Stand-in for CameraX's MappingRedirectableLiveData: mirrors a swappable source through a mapping.
package androidx.camera.core.impl.utils;

import androidx.lifecycle.LiveData;
import java.util.function.Consumer;
import java.util.function.Function;

public class MappingRedirectableLiveData<T> extends LiveData {
    final Consumer<Object> forward;

    public MappingRedirectableLiveData(Function<Object, T> mapping) { forward = v -> setValue(mapping.apply(v)); }

    // Stops mirroring `from` and mirrors `to`, taking its current value at once when it has one.
    public static void redirect(LiveData from, MappingRedirectableLiveData<?> live, LiveData to) {
        from.observers.remove(live.forward);
        to.observers.add(live.forward);
        if (to.getValue() != null) live.forward.accept(to.getValue());
    }
}
