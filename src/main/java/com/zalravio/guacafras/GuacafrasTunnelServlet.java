/*
 * Serves as the HTTP tunnel entry point: each connect request copies a fixed set of query
 * parameters into a map and passes it, with a fingerprint built from the remote address and
 * User-Agent, to a single factory that validates the token and opens the tunnel.
 */
package com.zalravio.guacafras;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.servlet.GuacamoleHTTPTunnelServlet;

/**
 * A tunnel servlet for token-based guacafras connections.
 */
public class GuacafrasTunnelServlet extends GuacamoleHTTPTunnelServlet {

  /**
   * One factory per servlet instance, so its cached keys and GuacafrasOnce state persist across
   * connections.
   */
  private final GuacafrasTunnelFactory factory;

  public GuacafrasTunnelServlet() {
    super();
    this.factory = new GuacafrasTunnelFactory();
  }

  @Override
  protected GuacamoleTunnel doConnect(HttpServletRequest request)
  throws GuacamoleException {

    // Absent parameters are stored as null values, which the factory treats as missing.
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("token", request.getParameter("token"));
    args.put("username", request.getParameter("username"));
    args.put("password", request.getParameter("password"));
    args.put("dpi", request.getParameter("dpi"));
    args.put("height", request.getParameter("height"));
    args.put("width", request.getParameter("width"));
    args.put("audio", request.getParameter("audio"));

    // Nulls become empty strings so the fingerprint never contains "null"; with neither present it
    // is just "|".
    String addr = request.getRemoteAddr();
    String agent = request.getHeader("User-Agent");
    if (addr == null) addr = "";
    if (agent == null) agent = "";

    return this.factory.create(args, addr + "|" + agent);
  }
}
