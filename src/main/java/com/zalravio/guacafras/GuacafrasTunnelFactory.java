/*
 * Turns a signed connection token into a Guacamole tunnel to guacd. create reloads settings, makes
 * sure a key set fetched from the configured server is loaded, rejects a token that GuacafrasOnce
 * reports unavailable, then parses it and checks its time claims and its SHA256withRSA signature
 * against the key named by kid. It then splits the subject into protocol and host, looks up
 * per-target settings through an ordered scope list, and builds the configuration and client
 * information that drive the guacd handshake. The key map and its refresh deadline are state
 * shared by every call; updatePublicKeys refetches hourly, one minute after a failed fetch, or at
 * once when a kid is unknown.
 */
package com.zalravio.guacafras;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleResourceClosedException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.GuacamoleSocket;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.InetGuacamoleSocket;
import org.apache.guacamole.net.SimpleGuacamoleTunnel;
import org.apache.guacamole.protocol.ConfiguredGuacamoleSocket;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuacafrasTunnelFactory {

  private GuacafrasSetup    setup = null;
  /**
   * Maps key id to public key. The whole map is replaced on each successful fetch, and it stays
   * null until one succeeds, which create treats as not ready.
   */
  private HashMap<String, PublicKey> keys = null;
  /**
   * Epoch milliseconds after which the next fetch is due; the initial 0 makes the first check
   * fetch.
   */
  private long loadtime = 0;
  private GuacafrasOnce     oncer = null;

  private final Logger logger = LoggerFactory
    .getLogger(GuacafrasTunnelEndpoint.class);

  public GuacafrasTunnelFactory() {
    this.setup = new GuacafrasSetup();
    this.oncer = new GuacafrasOnce();
    // Loads keys up front so the first connection usually finds them cached. A failed load here
    // only schedules a retry one minute later. Without settings nothing is loaded yet.
    if (this.setup.valid())
      updatePublicKeys(false);
  }

  /**
   * Values in args may be null when the request lacked them; agent is the caller fingerprint
   * handed to GuacafrasOnce with the token.
   */
  public GuacamoleTunnel create(HashMap<String, String> args, String agent)
  throws GuacamoleException {

    this.setup = new GuacafrasSetup();

    if (this.setup == null) {
      logger.error("setup: not initialized");
      throw new GuacamoleException("The remote connection broker is not configured.");
    }
    if (!this.setup.valid()) {
      logger.error("setup: " + this.setup.getError());
      throw new GuacamoleException("The remote connection broker is not configured: " + this.setup.getError());
    }

    // A fetch that throws leaves the previous map in place, so this fails only while no key set
    // has loaded yet.
    if (!updatePublicKeys(false)) {
      logger.error("no public keys");
      throw new GuacamoleException("The remote connection broker is not yet authorized to make connections.");
    }

    String token = args.get("token");
    if (!this.oncer.available(token, agent)) {
      logger.error("token already used");
      throw new GuacamoleSecurityException("The connection token has already been used. Return to the Availability Map to request another connection.");
    }

    GuacafrasJWT jwt = new GuacafrasJWT(token);
    if (!jwt.valid()) {
      logger.error("no token");
      throw new GuacamoleSecurityException("The connection token is invalid. Return to the Availability Map to request another connection.");
    }
    GuacafrasJWT.ClaimSet claims = jwt.getClaims();
    if (claims.sub == null) {
      logger.error("no target");
      throw new GuacamoleSecurityException("The connection token is invalid. Return to the Availability Map to request another connection.");
    }

    // Claims are in epoch seconds, so the clock is converted to match.
    long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    // iat may lie up to 60 seconds ahead to allow for clock skew: with now=1000, iat=1050 passes
    // (990 <= 1000) but iat=1061 fails; exp equal to now still passes.
    if ((claims.iat - 60) > now || claims.exp < now) {
      logger.error("token out of valid time range");
      throw new GuacamoleResourceClosedException("Your hold on the remote computer has expired. Return to the Availability Map to request another connection.");
    }
    // An nbf of 0 is taken as absent.
    if (claims.nbf != 0 && claims.nbf > now) {
      logger.error("token out of valid time range");
      throw new GuacamoleResourceClosedException("Your hold on the remote computer is not yet available.");
    }

    // An unknown kid forces one refetch that ignores the hourly timer, picking up newly published
    // keys; a null kid skips the refetch.
    PublicKey key = this.keys.get(claims.kid);
    if (key == null) {
      if (claims.kid != null) {
        updatePublicKeys(true);
        key = this.keys.get(claims.kid);
      }
      if (key == null) {
        logger.error("no public key");
        throw new GuacamoleSecurityException("The connection token cannot be validated. Return to the Availability Map to request another connection.");
      }
    }

    try {
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(key);
      sig.update(jwt.getPayload());
      if (!sig.verify(jwt.getSignature())) {
        logger.error("invalid token signature");
        throw new GuacamoleSecurityException("The connection token is not authentic. Return to the Availability Map to request another connection.");
      }
    } catch (SignatureException e) {
      logger.error("jwk import error: " + e.toString());
      throw new GuacamoleSecurityException("The connection token is not authentic. Return to the Availability Map to request another connection.");
    } catch (InvalidKeyException e) {
      logger.error("jwk import error: " + e.toString());
      throw new GuacamoleSecurityException("The connection token cannot be validated. Return to the Availability Map to request another connection.");
    } catch (NoSuchAlgorithmException e) {
      logger.error("jwk algorithm error: " + e.toString());
      throw new GuacamoleSecurityException("The connection token cannot be validated. Return to the Availability Map to request another connection.");
    }

    String[] uriparts = claims.sub.split("://");
    if (uriparts.length != 2) {
      logger.error("invalid target");
      throw new GuacamoleSecurityException("The connection token is invalid. Return to the Availability Map to request another connection.");
    }

    // Credentials from the request win over those in the token; settings found below override
    // both.
    String user = args.get("username");
    String pass = args.get("password");
    if (user == null)
      user = claims.user;
    if (pass == null)
      pass = claims.pass;

    String        proto = uriparts[0] + "://";
    List<String>  scopes = new ArrayList<String>();

    if (claims.cid != null) {
      scopes.add(proto + claims.cid);
      scopes.add(claims.cid);
    }
    if (claims.name != null) {
      scopes.add(proto + claims.name);
      scopes.add(claims.name);
    }
    scopes.add(claims.sub);
    scopes.add(uriparts[1]);

    if (claims.map != null) {
      scopes.add(proto + "@" + claims.map);
      scopes.add("@" + claims.map);
    }
    scopes.add(proto);

    GuacafrasSetup.CustomConfig cfg = this.setup.getConfig(scopes);
    if (cfg.username != null)
      user = cfg.username;
    if (cfg.password != null)
      pass = cfg.password;
    // The {user} placeholder wraps the chosen name: format "LAB\{user}" with user "ann" yields
    // "LAB\ann". It is skipped when there is no user.
    if (cfg.userformat != null && user != null) {
      user = cfg.userformat.replace("{user}", user);
    }

    GuacamoleConfiguration config = new GuacamoleConfiguration();
    config.setProtocol(uriparts[0]);
    config.setParameter("hostname", uriparts[1]);
    config.setParameter("username", user);
    config.setParameter("password", pass);

    // A port of 0 means unset, so no port parameter is sent.
    if (cfg.port != 0)
      config.setParameter("port", "" + cfg.port);
    if ("auto".equals(cfg.resize)) 
      config.setParameter("resize-method", "display-update");
    // Options are applied last, so an option with the same name replaces the hostname or
    // credentials set above.
    if (cfg.options != null) {
      for (Map.Entry<String, String> opt : cfg.options.entrySet()) {
        config.setParameter(opt.getKey(), opt.getValue());
      }
    }

    GuacamoleClientInformation info = new GuacamoleClientInformation();

    // Mime types are separated by semicolons; "a;;b" splits to ["a", "", "b"], and the empty entry
    // is skipped.
    String audio = args.get("audio");
    if (audio != null) {
      String types[] = audio.split(";");
      List<String> list = info.getAudioMimetypes();
      for (int i = 0; i < types.length; i++) {
        String type = types[i];
        if (type != null && type.length() > 0) {
          list.add(type);
        }
      }
    }

    // Missing or non-numeric values come back as 0, and non-positive values leave the client
    // defaults unchanged.
    int dims = getIntArg(args, "dpi", 0);
    if (dims > 0)
      info.setOptimalResolution(dims);

    dims = getIntArg(args, "height", 0);
    if (dims > 0)
      info.setOptimalScreenHeight(dims);

    dims = getIntArg(args, "width", 0);
    if (dims > 0)
      info.setOptimalScreenWidth(dims);

    logger.info("ready to connect " + user + " to " + claims.sub);

    // ConfiguredGuacamoleSocket performs the guacd handshake in its constructor, so connection or
    // handshake failures surface here as GuacamoleException.
    GuacamoleSocket socket = new ConfiguredGuacamoleSocket(
      new InetGuacamoleSocket(this.setup.getGuacdHost(),
                              this.setup.getGuacdPort()),
      config, info);

    return new SimpleGuacamoleTunnel(socket);
  }

  /**
   * Sets the one-hour deadline before fetching so that a success waits an hour, while each caught
   * failure shortens it to one minute: a failure at time t allows the next try at t+60000 ms.
   * force bypasses the deadline.
   */
  private boolean updatePublicKeys(boolean force) {

    long now = System.currentTimeMillis();
    if (this.loadtime < now || force) {
      this.loadtime = now + (60 * 60 * 1000); // 1 hour
      try {
        // setFollowRedirects is static and applies to every HttpURLConnection in the JVM, not only
        // this fetch.
        HttpURLConnection.setFollowRedirects(this.setup.followRedirects());
        URL url = new URL(this.setup.getServer() + "/hold/jwks");
        this.keys = GuacafrasJWK.loadPublicKeys(url.openStream());
      } catch (JsonSyntaxException e) {
        logger.error("jwk parse error: " + e.toString());
        this.loadtime = now + (60 * 1000); // 1 minute
      } catch (IOException e) {
        logger.error("jwk load error: " + e.toString());
        this.loadtime = now + (60 * 1000); // 1 minute
      }
    }
    return this.keys != null;
  }

  /**
   * Returns dflt when the argument is missing or not a valid int, so bad client input never aborts
   * the connection.
   */
  private int getIntArg(HashMap<String, String> args, String name, int dflt) {
    String value = args.get(name);
    if (value == null)
      return dflt;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return dflt;
    }
  }
}
