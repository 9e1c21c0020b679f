package com.zalravio.guacafras;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GuacafrasInfoServletTest {

  private GuacafrasInfoServlet servlet;

  @Before
  public void settings() throws Exception {
    Path home = Files.createTempDirectory("guacafras-info");
    Files.writeString(home.resolve("zalravio.json"),
      "{\"server\": \"http://broker.test\", \"websockets\": true}");
    System.setProperty("guacamole.home", home.toString());
    servlet = new GuacafrasInfoServlet();
    servlet.init();
  }

  @After
  public void clear() {
    System.clearProperty("guacamole.home");
  }

  /** This servlet reads the claims without checking the signature. */
  private static String token(String claims) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
      + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
  }

  private static String claims(String extra) {
    long now = System.currentTimeMillis() / 1000;
    return "{\"sub\":\"vnc://desk1\",\"mid\":\"m7\",\"iat\":" + now + ",\"exp\":" + (now + 300)
      + extra + "}";
  }

  private JsonObject info(String token, String addr, String agent) throws Exception {
    HttpServletRequest req = mock(HttpServletRequest.class);
    HttpServletResponse resp = mock(HttpServletResponse.class);
    StringWriter body = new StringWriter();
    when(req.getParameter("token")).thenReturn(token);
    when(req.getRemoteAddr()).thenReturn(addr);
    when(req.getHeader("User-Agent")).thenReturn(agent);
    when(resp.getWriter()).thenReturn(new PrintWriter(body));
    servlet.doGet(req, resp);
    return JsonParser.parseString(body.toString()).getAsJsonObject();
  }

  private long status(String token, String addr, String agent) throws Exception {
    return info(token, addr, agent).get("status").getAsLong();
  }

  @Test
  public void currentTokenIsDescribed() throws Exception {
    JsonObject json = info(token(claims("")), "127.0.0.1", "curl");

    assertEquals(1, json.get("status").getAsLong());
    assertEquals("scale", json.get("resize").getAsString());
    assertEquals("auto", json.get("density").getAsString());
    assertEquals(true, json.get("websockets").getAsBoolean());
    assertEquals("http://broker.test/maps/m7", json.get("uri").getAsString());
  }

  @Test
  public void tokenRules() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String used = token(claims(",\"user\":\"a\""));

    assertEquals(1, status(used, "127.0.0.1", "curl"));
    assertEquals(1, status(used, "127.0.0.1", "curl"));
    assertEquals(-3, status(used, "127.0.0.2", "curl"));
    assertEquals(-3, status(used, "127.0.0.1", "wget"));
    assertEquals(-2, status(token("{\"sub\":\"vnc://d\",\"exp\":" + (now - 1) + "}"), "", ""));
    assertEquals(-1, status(token(claims(",\"nbf\":" + (now + 60))), "", ""));
    assertEquals(0, status("not.a.token", "", ""));
  }

  @Test
  public void missingSettingsAreReported() throws Exception {
    Path home = Files.createTempDirectory("guacafras-bad");
    Files.writeString(home.resolve("zalravio.json"), "{\"server\":");
    System.setProperty("guacamole.home", home.toString());
    servlet.init();

    assertEquals(-4, status(token(claims("")), "127.0.0.1", "curl"));
  }
}
