package com.dratavo.juniperkitchendriver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The server side of the service tests: records each request and answers with status and body. */
final class Replies {
  final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
  volatile int status = 200;
  volatile String body = "{}";
  final String origin;
  private final HttpServer server;

  Replies() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        requests.add(new JSONObject(
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      } catch (Exception malformed) {
        requests.add(new JSONObject());
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    origin = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Runs the main looper until the services send their next request. */
  JSONObject next() throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      JSONObject request = requests.poll(10, TimeUnit.MILLISECONDS);
      if (request != null) {
        return request;
      }
    }
    throw new AssertionError("no request reached the server");
  }

  /** Runs the main looper until the reply has been handled as the condition shows. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  void stop() {
    server.stop(0);
  }
}
