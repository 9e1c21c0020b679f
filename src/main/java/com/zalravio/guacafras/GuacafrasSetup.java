package com.zalravio.guacafras;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuacafrasSetup
{
	public class CustomConfig
	{
		/// Specifies the override URI for a given connection.
		public String scope;

		/// Specifies the account username for a given connection.
		public String username;

		/// Specifies the account password for a given connection.
		public String password;

		/// Specifies a scaling method for a connection.
		public String resize;

		/// Specifies a DPI rating for a connection.
		public String density;

		/// Specifies a set of custom options for a connection
		public Map<String, String> options;

		/// Specifies a connection port number.
		public int port;

		/// Specifies a custom username format.
		public String userformat;
	}


	/**
	* Extracts the basic connection configuration for the remote connection
	* broker. This value must be set as it identifies the location that the
	* remote desktop host will be redirected to once it has been launched.
	*/
	class SetupObject
	{
		/// The URL of the server performing connection configuration.
		public String server;

		/// Specifies a method of selecting URI path segment for a connection.
		public String uri;

		/// Identifies the hostname or IP of the guacd service.
		public String guacdhost;

		/// Identifies the port of the guacd service.
		public int guacdport;

		/// Identifies a username that will be passed as part of the RDP or VNC authentication process.
		public String username;

		/// Specifies a password for the RDP or VNC authentication process.
		public String password;

		/// Specifies a scaling method for a connection.
		public String resize;

		/// Specifies a DPI rating for a connection.
		public String density;

		/// Specifies a set of custom options for a connection
		public Map<String, String> options;

		/// Specifies a default connection port number.
		public int port;

		/// Specifies a default username format.
		public String userformat;

		/// Specifies the permission status for websockets
		public boolean websockets;

		/// Specifies the permission state for following redirects.
		public boolean redirects;

		/// Identifies the name of value of a site specific configuration profile.
		public CustomConfig[] configs;
	}


	/// Handles the basic configuration settings for Zalravio.
	SetupObject setup = null;

	/// Stashes a list of valid custom configuration objects.
	private HashMap<String, CustomConfig> configs = null;

	/// Holds the error raised while loading the setup, if any.
	String error = null;



	/**
	* Creates an initializes a new connection validator and configurator
	*/
	public GuacafrasSetup()
	{
		try {
			this.setup = GuacafrasJSON.load("zalravio.json", SetupObject.class);
			this.configs = new HashMap<String, CustomConfig>();
			if (this.setup.configs != null) {
				for (int i = 0; i < this.setup.configs.length; ++i) {
					CustomConfig cfg = this.setup.configs[i];

					if (cfg.scope != null) {
						this.configs.put(cfg.scope, cfg);
					}
				}
			}

			// Shims to backstop connection protocol defaults. Any of these may be
			// overridden by settings set in 'zalravio.json'.

			CustomConfig backstop = this.configs.get("rdp://");
			if (backstop == null) {
				backstop = new CustomConfig();
				this.configs.put("rdp://", backstop);
			}
			if (backstop.resize == null) {
				backstop.resize = "auto";
			}
			if (backstop.density == null) {
				backstop.density = "auto";
			}
			if (backstop.options == null) {
				backstop.options = new HashMap<String, String>();
				backstop.options.put("ignore-cert", "true");
			}

			backstop = this.configs.get("vnc://");
			if (backstop == null) {
				backstop = new CustomConfig();
				this.configs.put("vnc://", backstop);
			}
			if (backstop.port == 0) {
				backstop.port = 5900;
			}
			if (backstop.resize == null) {
				backstop.resize = "scale";
			}
			if (backstop.density == null) {
				backstop.density = "auto";
			}

			// Overrides that are part of the global configuration
			if (this.setup.uri == null) {
				this.setup.uri = this.setup.server;
			}


		} catch (JsonSyntaxException e) {
			// This particular class will not be loaded, but we don't know which one
			this.error = e.toString();
		} catch (IOException e) {
			// This particular class will not be loaded, but we don't know which one
			this.error = e.toString();
		}
	}


	/**
	* Indicates that the setup was successful and it's time for green
	* Captain. So drive the Guac around and have some fun.
	*
	* @return	true of the setup phase completed at least to an extent that
	*			the would be considered to have no configuration issues.
	*/
	public boolean valid()
	{
		return (this.setup != null);
	}


	/**
	* Gets the primary server URI to use when redirecting requests.
	*
	* @return	A string containing the URI of the server for redirections.
	*/
	public String getServer()
	{
		return this.setup.server;
	}


	/**
	* Gets the URI segment defining how to identify this Guac.
	*
	* @return	A string containing the URI segment for this Guac.
	*/
	public String getUri()
	{
		return this.setup.uri;
	}


	/**
	* Indicates if security policy allows for use of WebSockets.
	*
	* @return	true if the server can use WebSockets.
	*/
	public boolean useWebSockets()
	{
		return this.setup.websockets;
	}


	/**
	* Extracts the custome configuration settings for a request based
	* on the set of scope fields provided.
	*
	* @param	a string list of scopes to consider.
	*
	* @return	A context silack with all inherited default setttings applies.
	*/
	public CustomConfig getConfig(List<String> scopes)
	{
		CustomConfig combi = new CustomConfig();

		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if (cfg != null) {
					if (combi.username == null) {
						combi.username = cfg.username;
					}
					if (combi.password == null) {
						combi.password = cfg.password;
					}
					if (combi.resize == null) {
						combi.resize = cfg.resize;
					}
					if (combi.density == null) {
						combi.density = cfg.density;
					}
					if (combi.port == 0) {
						combi.port = cfg.port;
					}
					if (combi.userformat == null) {
						combi.userformat = cfg.userformat;
					}

					if (cfg.options != null) {
						if (combi.options == null) {
							combi.options = new HashMap<String, String>();
						}

						for (Map.Entry<String, String> opt : cfg.options.entrySet()) {
							if (!combi.options.containsKey(opt.getKey())) {
								combi.options.put(opt.getKey(), opt.getValue());
							}
						}
					}
				}
			}
		}

		// Fill out the custom configuration using the defaults 
		if (combi.username == null) {
			combi.username = this.setup.username;
		}
		if (combi.password == null) {
			combi.password = this.setup.password;
		}
		if (combi.resize == null) {
			combi.resize = this.setup.resize;
		}
		if (combi.density == null) {
			combi.density = this.setup.density;
		}
		if (combi.port == 0) {
			combi.port = this.setup.port;
		}
		if (combi.userformat == null) {
			combi.userformat = this.setup.userformat;
		}
		if (this.setup.options != null) {
			if (combi.options == null) {
				combi.options = new HashMap<String, String>();
			}

			for (Map.Entry<String, String> opt : this.setup.options.entrySet()) {
				if (!combi.options.containsKey(opt.getKey())) {
					combi.options.put(opt.getKey(), opt.getValue());
				}
			}
		}

		return combi;
	}


	/**
	* Extracts the default host username.
	*
	* @return	A string containing the host username, or null if not set.
	*/
	public String getUsername(List<String> scopes)
	{
		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if ((cfg != null) && (cfg.username != null)) {
					return cfg.username;
				}
			}
		}

		return this.setup.username;
	}


	/**
	* Extracts the default host password.
	*
	* @return	A string containing the host password, or null if not set.
	*/
	public String getPassword(List<String> scopes)
	{
		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if ((cfg != null) && (cfg.password != null)) {
					return cfg.password;
				}
			}
		}

		return this.setup.password;
	}


	/**
	* Extracts the default resize setting.
	*
	* @return	A string containing the resize setting, or null if not set.
	*/
	public String getResize(List<String> scopes)
	{
		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if ((cfg != null) && (cfg.resize != null)) {
					return cfg.resize;
				}
			}
		}

		return this.setup.resize;
	}


	/**
	* Extracts the default DPI density setting.
	*
	* @return	A string containing the DPI density setting, or null if not set.
	*/
	public String getDensity(List<String> scopes)
	{
		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if ((cfg != null) && (cfg.density != null)) {
					return cfg.density;
				}
			}
		}

		return this.setup.density;
	}


	/**
	* Extracts the default network port for a given connection.
	*
	* @return	An int containing the port setting, or zero 
	*			(0) if not set.
	*/
	public int getPort(List<String> scopes)
	{
		if ((scopes != null) && (this.configs != null)) {
			for (String scope : scopes) {
				CustomConfig cfg = this.configs.get(scope);

				if ((cfg != null) && (cfg.port != 0)) {
					return cfg.port;
				}
			}
		}

		return this.setup.port;
	}


	/**
	* Extracts the Guacd hostname or IP address.
	*
	* @return	A string containing hostname or IP of the Guacd server.
	*			Defaults to "localhost" when not set.
	*/
	public String getGuacdHost()
	{
		if (this.setup.guacdhost != null) {
			return this.setup.guacdhost;
		}

		return "localhost";
	}


	/**
	* Extracts the Guacd port number.
	*
	* @return	An integer containing the port number of the Guacd server.
	*			Defaults to 4822 when not set.
	*/
	public int getGuacdPort()
	{
		if (this.setup.guacdport != 0) {
			return this.setup.guacdport;
		}

		return 4822;
	}


	/**
	* Extracts the redirects flag, indicating if the server should use HTTP redirects.
	* If HTTP redirects are not used, the server will use direct links.
	*
	* @return	The state of the redirects flag. false if not set.
	*/
	public boolean followRedirects()
	{
		return this.setup.redirects;
	}


	/**
	* Returns the JSON parse error string if applicable.
	*
	* @return	A string containing containing the JSON parse error.
	*			Null if the object parsed fine.
	*/
	public String getError()
	{
		return this.error;
	}

}
