package com.dorvovo.bustime;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one HTTP call and reports the outcome to the caller's handler: "Details Saved" on success,
 * otherwise a short reason. The reply body is returned, or "" when none came.
 */
public class ServiceHandler {

    public final static int GET = 1;

    public String makeServiceCall(Handler handler, String url, int method) {
        Message message = handler.obtainMessage();
        String response = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            byte[] body = readAll(connection.getInputStream());
            connection.disconnect();
            response = new String(body, "UTF-8");
            message.obj = "Details Saved";
        } catch (IOException e) {
            message.obj = "Unable to reach the server, please try again";
        }
        handler.sendMessage(message);
        return response;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
