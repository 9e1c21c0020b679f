/*
 * Serves Guacamole tunnels over a WebSocket at /wstunnel by turning the session's query string
 * into a map of decoded parameters and passing it to a factory that builds the tunnel.
 */
package com.zalravio.guacafras;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.websocket.GuacamoleWebSocketTunnelEndpoint;

@ServerEndpoint(
    value = "/wstunnel",
    subprotocols = {"guacamole"}
)
public class GuacafrasTunnelEndpoint extends GuacamoleWebSocketTunnelEndpoint
{
	private final GuacafrasTunnelFactory factory = new GuacafrasTunnelFactory();

	@Override
	protected GuacamoleTunnel createTunnel(Session session, EndpointConfig epconfig)
				throws GuacamoleException
	{
		String query = session.getQueryString();
		// Avoids splitting null; an empty query yields no arguments.
		if (query == null)
			query = "";
		String[] array = query.split("&");
		HashMap<String, String> args = new HashMap<String, String>();

		for (int i = 0;i < array.length; ++i) {
			String param = array[i];
			// Only name=value pairs survive: "a=b=c" and a bare "a" are dropped, keys stay
			// undecoded, and a repeated name keeps its last value.
			String[] parts = param.split("=");

			if (parts.length == 2) {
				try {
					args.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8.toString()));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		return factory.create(args, null);
	}
}
