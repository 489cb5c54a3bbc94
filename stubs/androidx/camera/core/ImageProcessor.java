// Stand-in for CameraX's ImageProcessor: turns a request's input image into an output.
package androidx.camera.core;

public interface ImageProcessor {
    Object process(Request request) throws Exception;

    final class Request {
        public final Object input;

        public Request(Object input) { this.input = input; }
    }
}
