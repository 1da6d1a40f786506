/*
 * Sends a form-encoded POST or a plain GET over HttpURLConnection and returns the reply body
 * decoded as UTF-8. Both paths go through read, which drains the stream with
 * ServiceHandler.readAll and then disconnects. Any IOException, including an error status that
 * surfaces from getInputStream, is returned as its toString text instead of being thrown.
 */
package com.dorvovo.bustime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form or gets a page and returns the reply body, or the error's text when none came;
 * never null.
 */
public class RequestHandler {

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream, which opens the request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(getPostDataString(postDataParams).getBytes("UTF-8"));
            out.close();
            return read(connection);
        } catch (IOException e) {
            // A failure text and a reply body are both plain strings, so the return type alone
            // does not tell callers which one they got.
            return e.toString();
        }
    }

    public String sendGetRequest(String requestURL) {
        try {
            return read((HttpURLConnection) new URL(requestURL).openConnection());
        } catch (IOException e) {
            return e.toString();
        }
    }

    private String read(HttpURLConnection connection) throws IOException {
        String body = new String(ServiceHandler.readAll(connection.getInputStream()), "UTF-8");
        connection.disconnect();
        return body;
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // '&' goes only between pairs, so {a=1, b=2} becomes a=1&b=2, in the map's iteration
            // order.
            if (result.length() > 0) {
                result.append('&');
            }
            // Keys and values are both URL-encoded as UTF-8, so "Old Town" is sent as Old+Town.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
