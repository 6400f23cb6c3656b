/*
 * Uploads a stored app file as the body of an HTTP POST to the URL fixed at construction and
 * returns the server's reply as trimmed UTF-8 text. post opens a new connection on each call. It
 * streams the file into the request through copy, then drains the response through copy into
 * memory. The finally block disconnects even when a stream throws.
 */
package app.core;

import com.nexusromania.nexusapp.NexusApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts RemoteLogger's buffer files, which are already form-encoded ("log=...&app=X&token=abc"),
 * to the log server and returns its answer.
 */
public class LogUploader {
   private final String url;

   public LogUploader(String url) {
      this.url = url;
   }

   /**
    * Form-encodes a value for the post body; null gives "".
    */
   public static String sanitize(String value) {
      try {
         return value == null ? "" : URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-8, so this branch is not reached in practice; it
         // turns the checked exception into an unchecked one.
         throw new IllegalStateException(e);
      }
   }

   private static void copy(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[8192];
      int length;
      // read returns -1 at the end of the stream, which ends the loop; the data moves 8 KB at a
      // time.
      while ((length = in.read(buffer)) > 0) {
         out.write(buffer, 0, length);
      }
   }

   /**
    * Sends the app file fileName as the body; type "form" is application/x-www-form-urlencoded.
    */
   public String post(String fileName, String type) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
      try {
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         // Any other type string goes out verbatim as the Content-Type, for example "text/plain".
         connection.setRequestProperty("Content-Type", "form".equals(type) ? "application/x-www-form-urlencoded" : type);
         try (InputStream in = NexusApp.getAppContext().openFileInput(fileName);
              OutputStream out = connection.getOutputStream()) {
            copy(in, out);
         }

         ByteArrayOutputStream answer = new ByteArrayOutputStream();
         // Reading the input stream waits for the reply; an HTTP error status makes getInputStream
         // throw IOException, which reaches the caller after disconnect.
         try (InputStream in = connection.getInputStream()) {
            copy(in, answer);
         }

         return answer.toString("UTF-8").trim();
      } finally {
         connection.disconnect();
      }
   }
}
