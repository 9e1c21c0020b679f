package com.zalravio.guacafras;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.Session;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Broker;
import stubs.Guacd;

/** Runs the tunnel jobs against the broker and guacd stand-ins of stubs/. */
public class GuacafrasTunnelTest {

  private static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
  private static Broker broker;
  private static Guacd guacd;
  private static Path home;

  @BeforeClass
  public static void start() throws Exception {
    broker = Broker.start(0);
    guacd = Guacd.start(0, new PrintStream(seen, true, StandardCharsets.UTF_8));
    home = Files.createTempDirectory("guacafras-tunnel");
    writeSettings(home);
    System.setProperty("guacamole.home", home.toString());
  }

  @AfterClass
  public static void stop() throws Exception {
    System.clearProperty("guacamole.home");
    broker.stop();
    guacd.stop();
  }

  private static void writeSettings(Path dir) throws Exception {
    Files.writeString(dir.resolve("zalravio.json"), "{\"server\": \"http://localhost:" + broker.port()
      + "\", \"guacdport\": " + guacd.port() + ", \"configs\": ["
      + "{\"scope\": \"vnc://c7\", \"password\": \"cidpass\", \"options\": {\"ignore-cert\": \"false\"}},"
      + "{\"scope\": \"@lab\", \"username\": \"labuser\", \"password\": \"labpass\","
      + " \"userformat\": \"LAB\\\\{user}\", \"options\": {\"ignore-cert\": \"true\", \"hostname\": \"desk9\"}}]}");
  }

  private static String token(String query) throws Exception {
    try (InputStream in = new URL("http://localhost:" + broker.port() + "/hold/token?" + query).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static HttpServletRequest request(String token, String agent, String... params) {
    HttpServletRequest req = mock(HttpServletRequest.class);
    when(req.getParameter("token")).thenReturn(token);
    when(req.getRemoteAddr()).thenReturn("127.0.0.1");
    when(req.getHeader("User-Agent")).thenReturn(agent);
    for (int i = 0; i < params.length; i += 2) {
      when(req.getParameter(params[i])).thenReturn(params[i + 1]);
    }
    return req;
  }

  /** Connects, closes the tunnel again and answers what the guacd stand-in was asked for. */
  private static String connect(Callable<GuacamoleTunnel> job) throws Exception {
    seen.reset();
    GuacamoleTunnel tunnel = job.call();
    assertTrue(tunnel.isOpen());
    tunnel.close();
    return seen.toString(StandardCharsets.UTF_8);
  }

  private static String connect(GuacafrasTunnelServlet servlet, HttpServletRequest req) throws Exception {
    return connect(() -> servlet.doConnect(req));
  }

  private static String refused(GuacafrasTunnelServlet servlet, String token, String agent) {
    return assertThrows(GuacamoleException.class,
      () -> servlet.doConnect(request(token, agent))).getMessage();
  }

  private static void assertHas(String text, String... parts) {
    for (String part : parts) {
      assertTrue(part + " in:\n" + text, text.contains(part));
    }
  }

  @Test
  public void servletConnectsThroughGuacd() throws Exception {
    String saw = connect(new GuacafrasTunnelServlet(), request(token("sub=vnc://desk1&user=alice&pass=secret"),
      "curl", "width", "1024", "height", "768", "dpi", "96", "audio", "audio/L16"));

    assertHas(saw, "connect vnc\n", "size 1024x768 dpi 96", "audio [audio/L16]", "hostname=desk1\n",
      "port=5900\n", "username=alice\n", "password=secret\n");
  }

  @Test
  public void endpointConnectsFromQueryString() throws Exception {
    Session session = mock(Session.class);
    when(session.getQueryString()).thenReturn("token=" + token("sub=vnc://desk2&user=bob&pass=pw")
      + "&width=800&height=600&dpi=120&audio=audio%2FL8%3B%3Baudio%2FL16");

    assertHas(connect(() -> new GuacafrasTunnelEndpoint().createTunnel(session, null)), "connect vnc\n", "size 800x600 dpi 120",
      "audio [audio/L8, audio/L16]", "hostname=desk2\n", "username=bob\n", "password=pw\n");
  }

  @Test
  public void tokenRules() throws Exception {
    GuacafrasTunnelServlet servlet = new GuacafrasTunnelServlet();
    long now = System.currentTimeMillis() / 1000;

    String used = token("sub=vnc://desk1&user=alice");
    connect(servlet, request(used, "curl"));
    connect(servlet, request(used, "curl"));
    assertHas(refused(servlet, used, "wget"), "already been used");

    String[] parts = token("sub=vnc://desk1&user=alice").split("\\.");
    String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
    String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
      claims.replace("alice", "mallory").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
    assertHas(refused(servlet, forged, "curl"), "not authentic");

    assertHas(refused(servlet, token("sub=vnc://d&exp=" + (now - 1)), "curl"), "has expired");
    assertHas(refused(servlet, token("sub=vnc://d&nbf=" + (now + 60)), "curl"), "not yet available");
    assertHas(refused(servlet, token("sub=desk1"), "curl"), "token is invalid");
    assertHas(refused(servlet, "not.a.token", "curl"), "token is invalid");

    // A broker with a new key: its tokens force one reload, those of the old key stay unknown.
    String old = token("sub=vnc://desk1");
    int port = broker.port();
    broker.stop();
    broker = Broker.start(port);
    assertHas(connect(servlet, request(token("sub=vnc://desk3"), "curl")), "hostname=desk3\n");
    assertHas(refused(servlet, old, "curl"), "cannot be validated");
  }

  @Test
  public void scopesMergeOverProtocolDefaults() throws Exception {
    GuacafrasTunnelServlet servlet = new GuacafrasTunnelServlet();

    // cid scope over @map scope over the vnc defaults; options replace parameters
    assertHas(connect(servlet, request(token("sub=vnc://desk1&cid=c7&map=lab&user=alice"), "curl")),
      "hostname=desk9\n", "port=5900\n", "username=LAB\\labuser\n", "password=cidpass\n",
      "ignore-cert=false\n");

    assertHas(connect(servlet, request(token("sub=rdp://desk2&user=bob"), "curl")),
      "connect rdp\n", "hostname=desk2\n", "port=\n", "username=bob\n", "resize-method=display-update\n",
      "ignore-cert=true\n");
  }

  @Test
  public void settingsArePickedUpOnceWritten() throws Exception {
    Path dir = Files.createTempDirectory("guacafras-late");
    Files.writeString(dir.resolve("zalravio.json"), "{\"server\":");
    System.setProperty("guacamole.home", dir.toString());
    try {
      GuacafrasTunnelServlet servlet = new GuacafrasTunnelServlet();
      assertHas(refused(servlet, token("sub=vnc://desk1"), "curl"), "not configured");

      writeSettings(dir);
      assertHas(connect(servlet, request(token("sub=vnc://desk4"), "curl")), "hostname=desk4\n");
    } finally {
      System.setProperty("guacamole.home", home.toString());
    }
  }
}
