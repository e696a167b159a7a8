// Stand-in for WebRTC's FileVideoCapturer (the code was written against a patched WebRTC that no registry serves): checks
// that the video file can be opened; it delivers no frames.
package org.webrtc;

import java.io.FileInputStream;
import java.io.IOException;

public class FileVideoCapturer extends StandInCapturer {

    public FileVideoCapturer(String inputFile) throws IOException {
        super(inputFile);
        // Only tests that the file opens; WebRTC also reads Y4M frames from it.
        new FileInputStream(inputFile).close();
    }
}
