// Stand-in for the Juniper Kitchen dispatch backend, which can't be had here: a small working
// replacement that keeps real state in memory, for running the app on this machine.
// Run: java stubs/DispatchServer.java PORT   (listens on 127.0.0.1 only)
// Point the app at it with -Djuniper.kitchen=http://127.0.0.1:PORT and
// -Djuniper.driverApi=http://127.0.0.1:PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {
  // The warehouse that nearWarehouse is measured from, and its pickup radius.
  static final double WAREHOUSE_LAT = 52.5200;
  static final double WAREHOUSE_LNG = 13.4050;
  static final double RADIUS_KM = 2.0;

  static final class Driver {
    final String name;
    boolean online;
    Double lat;
    Double lng;
    String pushToken;
    final List<String> notified = new ArrayList<>();

    Driver(String name) {
      this.name = name;
    }
  }

  static final class Offer {
    final String code;
    final String km;
    final Instant expiresAt;

    Offer(String code, String km, Instant expiresAt) {
      this.code = code;
      this.km = km;
      this.expiresAt = expiresAt;
    }
  }

  static final SecureRandom random = new SecureRandom();
  static final Map<String, Driver> sessions = new HashMap<>();
  static final List<Offer> offers = new ArrayList<>();
  static final Map<String, String> trips = new HashMap<>();
  static final Map<String, String> lastPing = new HashMap<>();
  static boolean paused;

  public static void main(String[] args) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", DispatchServer::handle);
    server.start();
    System.out.println("dispatch stand-in on http://127.0.0.1:" + args[0]);
  }

  // One lock for all state keeps the handlers simple; requests are few and small.
  static synchronized void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> in = parse(body);
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String reply;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      reply = "{}";
    } else if (path.equals("/login") && in.containsKey("driver")) {
      String session = token();
      sessions.put(session, new Driver(in.get("driver")));
      exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
      reply = "{\"driver\":" + quote(in.get("driver")) + "}";
    } else if (path.equals("/api/driver/offers")) {
      Driver driver = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
      if (driver == null) {
        status = 401;
        reply = "{}";
      } else {
        String action = in.getOrDefault("action", "");
        if (action.equals("online")) {
          driver.online = true;
          driver.lat = number(in.get("lat"));
          driver.lng = number(in.get("lng"));
          driver.pushToken = in.getOrDefault("pushToken", driver.pushToken);
        } else if (action.equals("notified")) {
          driver.notified.add(in.get("code") + " " + in.get("expires") + " " + in.get("transport"));
        } else if (action.equals("offline")) {
          driver.online = false;
        } else if (!action.equals("list")) {
          status = 400;
        }
        reply = inbox(driver);
      }
    } else if (path.equals("/dispatch/offer") && in.containsKey("code")) {
      Double seconds = number(in.get("seconds"));
      Instant expires = Instant.now().plusSeconds(seconds == null ? 60 : seconds.longValue());
      offers.add(new Offer(in.get("code"), in.getOrDefault("km", ""), expires));
      reply = "{\"code\":" + quote(in.get("code")) + ",\"expires_at\":\"" + expires + "\"}";
    } else if (path.equals("/dispatch/pause") && in.containsKey("paused")) {
      paused = Boolean.parseBoolean(in.get("paused"));
      reply = "{\"paused\":" + paused + "}";
    } else if (path.equals("/dispatch/trip")) {
      String ticket = token();
      String verifier = token();
      trips.put(ticket, verifier);
      reply = "{\"ticket\":\"" + ticket + "\",\"verifier\":\"" + verifier + "\"}";
    } else if (path.equals("/api/driver/android-location")) {
      String verifier = trips.get(in.get("ticket"));
      if (verifier == null) {
        status = 401;
      } else if (!verifier.equals(in.get("verifier"))) {
        status = 403;
      } else if (!in.getOrDefault("action", "").equals("position")) {
        lastPing.put(in.get("ticket"), "status");
      } else {
        lastPing.put(in.get("ticket"), "position " + in.get("lat") + "," + in.get("lng"));
      }
      reply = "{}";
    } else {
      status = 404;
      reply = "{}";
    }
    System.out.println(exchange.getRequestMethod() + " " + path + " " + body.trim()
        + " -> " + status + " " + reply);
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static String inbox(Driver driver) {
    StringBuilder open = new StringBuilder();
    Instant now = Instant.now();
    for (Offer offer : offers) {
      if (offer.expiresAt.isAfter(now)) {
        open.append(open.length() == 0 ? "" : ",")
            .append("{\"code\":").append(quote(offer.code))
            .append(",\"km\":").append(quote(offer.km))
            .append(",\"expires_at\":\"").append(offer.expiresAt).append("\"}");
      }
    }
    String near = driver.lat == null || driver.lng == null
        ? ""
        : ",\"nearWarehouse\":" + (kmFromWarehouse(driver.lat, driver.lng) <= RADIUS_KM);
    return "{\"online\":" + driver.online + near + ",\"offers\":[" + open
        + "],\"dispatchPaused\":" + paused + "}";
  }

  // Great-circle distance on a sphere of the Earth's mean radius.
  static double kmFromWarehouse(double lat, double lng) {
    double dLat = Math.toRadians(lat - WAREHOUSE_LAT);
    double dLng = Math.toRadians(lng - WAREHOUSE_LNG);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(WAREHOUSE_LAT))
        * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
    return 6371.0 * 2 * Math.asin(Math.sqrt(a));
  }

  // Requests are flat JSON objects, so each "key": value pair is read on its own; string values
  // come back unquoted, others as written.
  static final Pattern PAIR = Pattern.compile(
      "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

  static Map<String, String> parse(String body) {
    Map<String, String> values = new HashMap<>();
    Matcher pair = PAIR.matcher(body);
    while (pair.find()) {
      values.put(pair.group(1), pair.group(3) != null ? unescape(pair.group(3)) : pair.group(2));
    }
    return values;
  }

  static String unescape(String text) {
    return text.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
  }

  static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static Double number(String text) {
    try {
      return text == null ? null : Double.valueOf(text);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  static String cookie(String header) {
    for (String part : header == null ? new String[0] : header.split(";")) {
      String pair = part.trim();
      if (pair.startsWith("session=")) {
        return pair.substring("session=".length());
      }
    }
    return null;
  }

  static String token() {
    byte[] bytes = new byte[12];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
