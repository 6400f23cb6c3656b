package app.core;

import com.nexusromania.nexusapp.NexusApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
      return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   /**
    * Sends the app file fileName as the body; type "form" is application/x-www-form-urlencoded.
    */
   public String post(String fileName, String type) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
      try {
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "form".equals(type) ? "application/x-www-form-urlencoded" : type);
         try (InputStream in = NexusApp.getAppContext().openFileInput(fileName);
              OutputStream out = connection.getOutputStream()) {
            in.transferTo(out);
         }

         ByteArrayOutputStream answer = new ByteArrayOutputStream();
         try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
         }

         return answer.toString(StandardCharsets.UTF_8.name()).trim();
      } finally {
         connection.disconnect();
      }
   }
}
