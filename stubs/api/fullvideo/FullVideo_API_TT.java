package api.fullvideo;

/**
 * Stand-in: the listener shape of the full-screen video ad.
 */
public class FullVideo_API_TT {
    public interface TTFullVideoListener {
        void onObShow();

        void onObVideoBarClick();

        void onObClose();

        void onVideoComplete();

        void onFullScreenVideoCachedReady();

        void onSkippedVideo();

        void onError(int code, String message);
    }
}
