// Stand-in for WebRTC's YuvConverter, which texture frames carry for I420 conversion; nothing here converts, so it holds no GL state.
package org.webrtc;

public class YuvConverter {
    public void release() { }
}
