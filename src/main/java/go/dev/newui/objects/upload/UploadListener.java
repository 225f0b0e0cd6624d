/*
 * Callback that reports an upload's outcome, either an error message or success.
 */
package go.dev.newui.objects.upload;

public interface UploadListener {
    void error(String errorMsg);
    void success();
}
