// Stand-in for the operator's licence (MRC) server: it refuses every licence check with "invalid".
// Run with: java stubs/LicenceServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenceServer {
   public static void main(String[] args) throws IOException {
      if (args.length != 1) {
         System.err.println("usage: java stubs/LicenceServer.java PORT");
         System.exit(2);
      }
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
      server.createContext("/", LicenceServer::handle);
      server.start();
   }

   private static void handle(HttpExchange exchange) throws IOException {
      byte[] body = "invalid".getBytes("US-ASCII");
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }
}
