package io.split.android.rum.http;

/**
 * Sends requests to one host URL with an API key.
 */
public interface HttpClient {
    void setApiKey(String apiKey);

    void setHostUrl(String hostUrl);

    /**
     * Posts the JSON body to the host URL.
     *
     * @return true when the server answered with a 2xx status
     */
    boolean post(String json);
}
