/*
 * HTTP helper for the SDK. postJson sends a JSON body by POST and returns the response text,
 * turning I/O failures and any non-200 status into a LogicException. readStreamAsString drains the
 * response stream into one string.
 */
package com.obbelix.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    public static class LogicException extends Exception {
        /**
         * Each construction also logs the message, so every throw leaves an error log entry.
         */
        public LogicException(String message) {
            super( message );
            Log.e( "com.obbelix.sdk", "Exception:" + message );
        }
    }

    private static String readStreamAsString( InputStream in )
            throws IOException {
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                // Reads in 1024-byte chunks until read returns -1 at the end of the stream. All
                // bytes are decoded together at the end, so a multibyte character split across
                // chunks stays intact.
                int readNum = in.read( buffer );
                if (readNum == -1) {
                    break;
                }
                outStream.write( buffer, 0, readNum );
            }
            return new String( outStream.toByteArray() );
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public static String postJson( String urlStr, String jsonBody, int timeoutMillis )
            throws LogicException {
        try {
            byte[] bodyBytes = jsonBody.getBytes();

            URL url = new URL( urlStr );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn == null)
                throw new LogicException( "http connect failed." );

            // All settings must be made before getOutputStream, which opens the connection.
            conn.setConnectTimeout( timeoutMillis );
            conn.setReadTimeout( timeoutMillis );
            conn.setDoInput( true );
            conn.setDoOutput( true );
            conn.setRequestMethod( "POST" );
            conn.setUseCaches( false );
            conn.setRequestProperty( "Content-Type", "application/json" );
            // The length is the encoded byte count, which differs from the character count for
            // non-ASCII text.
            conn.setRequestProperty( "Content-Length", String.valueOf( bodyBytes.length ) );
            OutputStream out = conn.getOutputStream();
            out.write( bodyBytes );

            // getResponseCode completes the request; any status other than 200, including the
            // other 2xx codes, is rejected.
            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK)
                throw new LogicException( "http status code error." );

            InputStream in = conn.getInputStream();
            String message = readStreamAsString( in );
            return message;
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new LogicException( "encoding is not supported." );
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw new LogicException( "http connect failed." );
        }
    }
}
