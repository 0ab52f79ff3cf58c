/*
 * Opens one HttpURLConnection per request to the configured host URL, with the API key as a bearer
 * token and 15-second connect and read timeouts. post sends a UTF-8 JSON body and get reads the
 * whole response body. Each reports a non-2xx status or an I/O error by logging and returning
 * false or null instead of throwing. setApiKey and setHostUrl must be called before the first
 * request.
 */
package io.split.android.rum.http;

import io.split.android.rum.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HttpClient over HttpURLConnection; the API key goes in the Authorization header as a bearer token.
 */
public class HttpClientImpl implements HttpClient {
    private static final int TIMEOUT_MS = 15000;

    /**
     * volatile, so values set on the constructing thread are seen by requests made on another
     * thread, such as SplitClientImpl's executor.
     */
    private volatile String mApiKey;
    private volatile String mHostUrl;

    @Override
    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    @Override
    public void setHostUrl(String hostUrl) {
        mHostUrl = hostUrl;
    }

    @Override
    public boolean post(String json) {
        HttpURLConnection connection = null;
        try {
            connection = open("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Completes the request if needed and waits for the server's status.
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
            // gives 3 and 500 gives 5, and both fail.
            if (status / 100 != 2) {
                Logger.e("Events were not accepted by " + mHostUrl + ": HTTP " + status);
                return false;
            }
            return true;
        } catch (IOException e) {
            Logger.e("Could not post to " + mHostUrl + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                // Released in every outcome, including failures.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the host URL.
     *
     * @return the body of a 2xx answer, or null on any other answer or an I/O error
     */
    public String get() {
        HttpURLConnection connection = null;
        try {
            connection = open("GET");
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Logger.e("Could not read " + mHostUrl + ": HTTP " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                // All bytes are decoded at once, so a multi-byte UTF-8 character split across two
                // chunks still decodes correctly.
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            Logger.e("Could not read " + mHostUrl + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mHostUrl).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // For API key "api-key" the header is "Bearer api-key".
        connection.setRequestProperty("Authorization", "Bearer " + mApiKey);
        return connection;
    }
}
