/*
 * Stand-in for the log server that RemoteLogger posts to (meta-data log_url); the real one is
 * outside this project. Run: java stubs/LogServer.java <port> <file>
 * It takes the form POST "log=...&app=...&token=...", appends the decoded log text to <file> and
 * answers "OK"; a body without a token field is answered "NO TOKEN", so the app keeps it queued.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class LogServer {
   public static void main(String[] args) throws IOException {
      Path file = Path.of(args[1]);
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         Map<String, String> fields = new HashMap<>();
         for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
         }

         String answer = "NO TOKEN";
         if (fields.containsKey("token")) {
            String entry = "[app=" + fields.getOrDefault("app", "") + " token=" + fields.get("token") + "]\n"
                  + fields.getOrDefault("log", "");
            synchronized (LogServer.class) {
               Files.writeString(file, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer = "OK";
         }

         byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, reply.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
         }
      });
      server.start();
      System.out.println("Log server on http://localhost:" + args[0] + "/ writing " + file);
   }
}
