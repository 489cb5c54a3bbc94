// Stand-in for CameraX's SurfaceProcessorNode: feeds one input edge to output edges keyed by config.
package androidx.camera.core.processing;

import java.util.HashMap;
import java.util.Map;

public class SurfaceProcessorNode {
    public final Map<Object, SurfaceEdge> outputs = new HashMap<>();

    // Feeds the entry's output edge from `in` and records it under the entry's config.
    public static void connectOutput(SurfaceProcessorNode n, SurfaceEdge in, Map.Entry<?, ?> e) {
        SurfaceEdge out = (SurfaceEdge) e.getValue();
        out.input = in;
        n.outputs.put(e.getKey(), out);
    }
}
