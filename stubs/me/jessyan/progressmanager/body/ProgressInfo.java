// Stand-in for ProgressManager's ProgressInfo: one progress report of a download.
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private final long currentBytes;
    private final long contentLength;
    private final long speed;

    /**
     * @param currentBytes  bytes received so far
     * @param contentLength total bytes, or -1 (or 0) when unknown
     * @param speed         bytes per second
     */
    public ProgressInfo(long currentBytes, long contentLength, long speed) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.speed = speed;
    }

    /** 0-100; 0 while the total length is unknown. */
    public int getPercent() {
        if (contentLength <= 0 || currentBytes <= 0) {
            return 0;
        }
        if (currentBytes >= contentLength) {
            return 100;
        }
        return (int) (currentBytes * 100 / contentLength);
    }

    /** Bytes per second. */
    public long getSpeed() {
        return speed;
    }

    /** True once all of a known length has been received. */
    public boolean isFinish() {
        return contentLength > 0 && currentBytes >= contentLength;
    }
}
