/*
 * Sends the given parameter string as a UTF-8, form-encoded POST body to a URL and reads the whole
 * reply back as UTF-8 text. Any status other than 200 becomes an IOException, and the connection
 * is disconnected whether the call returns or throws.
 */
package me.renvozo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the form text the screens build ("json=<JSON>") to a server URL and returns the response body.
 */
public class TezzUrlConnection {

    public String mEstablishUrlConnection(String url, String params) throws IOException {
        HttpURLConnection mConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream mOut = mConnection.getOutputStream();
            mOut.write(params.getBytes("UTF-8"));
            mOut.close();
            // The status is checked before any reading, so a 201 or 204 reply also counts as a
            // failure here.
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + mConnection.getResponseCode() + " from " + url);
            }
            InputStream mIn = mConnection.getInputStream();
            ByteArrayOutputStream mBody = new ByteArrayOutputStream();
            byte[] mBuffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream; a 10000-byte body takes 4096 + 4096 + 1808 bytes when each read fills
            // the buffer.
            for (int count; (count = mIn.read(mBuffer)) != -1; ) {
                mBody.write(mBuffer, 0, count);
            }
            mIn.close();
            return mBody.toString("UTF-8");
        } finally {
            mConnection.disconnect();
        }
    }
}
