// Stand-in for CameraX's SurfaceEdge: a link between processing nodes, fed by its input edge.
package androidx.camera.core.processing;

public class SurfaceEdge {
    public SurfaceEdge input;
}
