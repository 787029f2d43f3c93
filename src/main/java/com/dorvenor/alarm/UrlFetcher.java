/*
 * Downloads a URL's body as text, line by line.
 */
package com.dorvenor.alarm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher {

    /**
     * Returns the body with each line followed by "\n", including the last one, or null if
     * anything fails.
     */
    public static String downloadText(String url) {
        BufferedReader reader = null;
        String content = "";

        try {
            URL oracle = new URL(url);
            HttpURLConnection c = (HttpURLConnection) oracle.openConnection();

            StringBuilder builder = new StringBuilder();
            // Decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(c.getInputStream()));

            String line;
            while( (line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            content = builder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            content = null;
        }
        finally {
            // If opening failed, reader is still null, so close throws and the inner catch only
            // prints that.
            try {
                reader.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return content;
    }
}
