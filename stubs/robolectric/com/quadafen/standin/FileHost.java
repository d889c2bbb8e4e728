/*
 * Stand-in for the file and update host https://game-server.example/crystal/android/. Jetty's
 * ResourceHandler serves stubs/host (after the overlay folder named by filehost.overlay, where a
 * run may put its own files) over HTTPS on loopback, with 206 answers to Range requests. The app
 * reaches it by JVM settings alone: https.proxyHost/https.proxyPort point at a small CONNECT
 * tunnel here, and javax.net.ssl.trustStore holds the host's certificate. Setting
 * filehost.ranges=false makes it ignore Range and answer 200 with the whole file.
 */
package com.quadafen.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class FileHost {
  private FileHost() {}

  /** Starts the host once per JVM; it ends with the JVM. */
  public static synchronized void start() throws Exception {
    // Start treats an existing https.proxyPort as a sign that the host already runs, so a JVM
    // launched with that property set never starts the host or the tunnel.
    if (System.getProperty("https.proxyPort") != null) return;
    Path stubs = Path.of(System.getProperty("stubs.dir", "stubs"));
    Path overlay = Path.of(System.getProperty("filehost.overlay",
        Files.createTempDirectory("filehost").toString()));
    Files.createDirectories(overlay);
    System.setProperty("filehost.overlay", overlay.toString());

    Server server = new Server();
    SslContextFactory.Server tls = new SslContextFactory.Server();
    tls.setKeyStorePath(stubs.resolve("keys/host.p12").toString());
    tls.setKeyStoreType("PKCS12");
    tls.setKeyStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
    HttpConfiguration https = new HttpConfiguration();
    https.addCustomizer(new SecureRequestCustomizer());
    ServerConnector connector = new ServerConnector(server,
        new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory(https));
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    // No content cache: a file that a run rewrites is served anew at once.
    ResourceHandler files = new ResourceHandler() {
      @Override protected HttpContent.Factory newHttpContentFactory() {
        return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes());
      }
    };
    ResourceFactory resources = ResourceFactory.of(files);
    files.setBaseResource(ResourceFactory.combine(List.of(
        resources.newResource(overlay), resources.newResource(stubs.resolve("host")))));
    files.setDirAllowed(false);
    files.setEtags(false);
    Handler.Wrapper ranges = new Handler.Wrapper(files) {
      @Override public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if (!Boolean.parseBoolean(System.getProperty("filehost.ranges", "true"))) {
          HttpFields headers = HttpFields.build(request.getHeaders()).remove(HttpHeader.RANGE).asImmutable();
          request = new Request.Wrapper(request) {
            @Override public HttpFields getHeaders() { return headers; }
          };
        }
        return super.handle(request, response, callback);
      }
    };
    server.setHandler(new ContextHandler(ranges, "/crystal/android"));
    server.start();

    ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket client = tunnel.accept();
        daemon(() -> connect(client, connector.getLocalPort()));
      }
    });
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
  }

  /** Answers one CONNECT to game-server.example:443 by joining the client to the HTTPS server. */
  private static void connect(Socket client, int port) throws IOException {
    try (client) {
      InputStream in = client.getInputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
        int next = in.read();
        if (next < 0) return;
        head.write(next);
      }
      OutputStream out = client.getOutputStream();
      // Only an exact CONNECT to game-server.example:443 is tunnelled; any other target gets 403,
      // so through this proxy the app can reach no host but the file host.
      if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT game-server.example:443 ")) {
        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Thread back = daemon(() -> { server.getInputStream().transferTo(out); client.shutdownOutput(); });
        in.transferTo(server.getOutputStream());
        server.shutdownOutput();
        back.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  interface Work { void run() throws Exception; }

  private static Thread daemon(Work work) {
    Thread thread = new Thread(() -> {
      try { work.run(); } catch (Exception ignored) { }
    }, "file-host");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }
}
