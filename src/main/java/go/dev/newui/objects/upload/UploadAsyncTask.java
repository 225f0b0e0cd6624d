/*
 * doInBackground checks the URL and file, then writes the multipart body by hand: opening boundary
 * and part headers, the raw file bytes, and the closing boundary. It then checks the status, reads
 * the body and parses it as JSON. Any exception becomes its toString as the error message. The
 * connection is disconnected in finally on every path once opened. onPostExecute routes the result
 * to success or error.
 */
package go.dev.newui.objects.upload;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts the file of an Upload to its URL as a multipart/form-data request with one image part.
 * The result is null on success, else the error message, and reaches the listener on the UI
 * thread. A reply counts as success when it is HTTP 2xx with JSON whose errorcode is missing,
 * empty or "null", the same rule ServiceOperator uses.
 */
public class UploadAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Multipart syntax requires CRLF line endings.
     */
    private static final String LINE_END = "\r\n";

    private Upload upload;
    private UploadListener listener;

    public UploadAsyncTask(Upload upload, UploadListener listener) {
        this.upload = upload;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (upload.getUploadUrl() == null)
            return "Upload url is empty";
        // isFile also fails for directories; a null path appears as "null" in the message.
        if (upload.getFilePath() == null || !new File(upload.getFilePath()).isFile())
            return "Upload file not found: " + upload.getFilePath();

        File file = new File(upload.getFilePath());
        // The same boundary must appear in the Content-Type header and in both delimiters of the
        // body.
        String boundary = "----UploadBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) upload.getUploadUrl().openConnection();
            // Without setDoOutput the connection would not allow writing a request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            // Two LINE_ENDs in a row end the part headers; the part is always labelled image/jpeg
            // and named after the local file.
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: image/jpeg" + LINE_END + LINE_END).getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The closing delimiter is the boundary followed by "--".
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // Integer division accepts 200..299, e.g. 201 / 100 = 2 while 404 / 100 = 4.
            if (code / 100 != 2)
                return "Upload failed with HTTP " + code;

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, which does not affect JSON parsing.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            // A body that is not JSON throws here and is reported through the catch.
            JSONObject result = new JSONObject(body.toString());
            // optString gives "" for a missing key and "null" for a JSON null, which is why both
            // count as no error.
            String errorCode = result.optString("errorcode");
            if (errorCode.isEmpty() || errorCode.equalsIgnoreCase("null"))
                return null;
            // Falls back to the error code itself when no errormsg is present.
            return result.optString("errormsg", errorCode);
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        // Without a listener the result is dropped.
        if (listener == null)
            return;
        if (errorMessage == null)
            listener.success();
        else
            listener.error(errorMessage);
    }
}
