/*
 * Runs one LogUploader upload-and-cleanup and writes any exception to Logger.
 */
package logging;

public class LogUploadTask implements Runnable {

    public final LogUploader owner;

    public LogUploadTask(LogUploader logUploader) {
        this.owner = logUploader;
    }

    @Override
    public void run() {
        try {
            LogUploader.runUpload(owner);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
