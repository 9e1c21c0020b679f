/*
 * Answers a GET with a small JSON object that tells a client how to connect, based on the token
 * query parameter. init builds one shared configuration holder and one shared token-reuse tracker.
 * doGet checks the configuration and checks the token against the tracker. It then turns the token
 * claims into an ordered list of lookup scopes, merges the settings found for them, and rates the
 * token's time window. Every branch ends by printing "status" last, which is why each earlier
 * field line ends with a comma.
 */
package com.zalravio.guacafras;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GuacafrasInfoServlet extends HttpServlet
{
	/// Handles the validation and configuration of connection requests.
	private GuacafrasSetup setup = null;
	/**
	 * Shared by all requests; remembers which client first presented each token.
	 */
	private GuacafrasOnce oncer = null;


	/// Implements the servlet init method to create the connection
	/// validation and configuration object.
	@Override
	public void init() throws ServletException
	{
		setup = new GuacafrasSetup();
		oncer = new GuacafrasOnce();
	}


	/// Implements the servlet doGet method to validate and configure
	/// all connection requests.
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		response.setContentType("application/json");
    	PrintWriter out = response.getWriter();
		GuacafrasJWT jwt = null;
		GuacafrasJWT.ClaimSet claims = null;
		List<String> scopes = null;
		long status = 0;

		out.println("{");

		if (setup == null) {
			// Catastrophic failure
			status = -5;
			out.println(" \"error\":\"The remote connection broker is not configured.\",");
		} else if (!setup.valid()) {
			// Setup error
			status = -4;
			out.println(" \"error\":\"The remote connection broker is not configured: "
				+ setup.getError() + "\",");
		} else {
			String token = request.getParameter("token");
			jwt = new GuacafrasJWT(token);
			claims = jwt.getClaims();
			String addr = request.getRemoteAddr();
			String agent = request.getHeader("User-Agent");

			if (addr == null) {
				addr = "";
			}
			if (agent == null) {
				agent = "";
			}

			// Keyed on address plus user agent, so the same client may fetch again with one token
			// while another client gets status -3; a missing token skips the check.
			if (!oncer.available(token, addr + "|" + agent)) {
				// Token reuse
				status = -3;
				out.println(" \"error\":\"The connection token has already been used. Return to the Availability Map to request another connection.\",");
			} else {
				if (claims != null) {
					String proto = null;
					scopes = new ArrayList<String>();

					if (claims.sub != null) {
						String[] uriparts = claims.sub.split("://");

						if (uriparts.length == 2) {
							proto = uriparts[0] + "://";
						}

						if (claims.cid != null) {
							if (proto != null) {
								scopes.add(proto + claims.cid);
							}
							scopes.add(claims.cid);
						}

						if (claims.name != null) {
							if (proto != null) {
								scopes.add(proto + claims.name);
							}
							scopes.add(claims.name);
						}

						scopes.add(claims.sub);

						if (proto != null) {
							scopes.add(uriparts[1]);

							if (claims.map != null) {
								scopes.add(proto + "@" + claims.map);
							}
						}
					}

					if (claims.map != null) {
						scopes.add("@" + claims.map);
					}

					if (proto != null) {
						scopes.add(proto);
					}
				}
			
				// With no claims, scopes stays null and only the global defaults apply.
				GuacafrasSetup.CustomConfig cfg = setup.getConfig(scopes);
				if (cfg.resize != null) {
					out.println(" \"resize\":\"" + cfg.resize + "\",");
				}
				if (cfg.density != null) {
					out.println(" \"density\":\"" + cfg.density + "\",");
				}
				if ((cfg.password != null) || ((claims != null) && (claims.pass != null))) {
					out.println(" \"direct\":true,");
				}

				if (haveWebSockets() && setup.useWebSockets()) {
					out.println(" \"websockets\":true,");
				}

				if (claims == null) {
					// Bad token
					status = 0;
				} else {
					long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

					// The issue time may lie up to 60 seconds ahead of the clock; a missing exp
					// reads as 0, which is already past, giving -2.
					if ( ((claims.iat) - 60 > now) || (claims.exp < now) ) {
						// Token is either too early or too late
						status = -2;
					} else if ( (claims.nbf != 0) && (claims.nbf > now) ) {
						// Token is too early
						status = -1;
					} else {
						status = 1;
					}
				}
			}

			if ((claims != null) && (claims.mid != null)) {
				// The map id comes from the unverified token, so escape it for the JSON string
				String mid = claims.mid.replace("\\", "\\\\").replace("\"", "\\\"");
				out.println(" \"uri\":\"" + setup.getUri() + "/maps/" + mid + "\",");
			}
		}

		out.println(" \"status\":" + status);
		out.println("}");
	}



	/// Tests to see if the Servlet engine supports websockets
	public boolean haveWebSockets()
	{
		try {
			// Only the presence of the WebSocket API class is tested; a linkage error counts as
			// absent.
			Class.forName("javax.websocket.Endpoint");

			return true;
		} catch (ClassNotFoundException | NoClassDefFoundError e1) {
			return false;
		}
	}
}
