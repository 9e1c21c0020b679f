/*
 * Stand-in for guacd, Guacamole's proxy daemon, which cannot be had here. It renders no desktop:
 * per connection it answers the handshake (select, args, then size/audio/video/image/... until
 * connect, then ready), prints what the client asked for, and from then on sends back every
 * instruction the client sends until the client disconnects, with a "nop" every five seconds to
 * keep the connection alive, as guacd does.
 *
 * Run: java stubs/Guacd.java [port]   (default 4822)
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Guacd
{
	/// The parameters asked for in "args", after the protocol version.
	private static final String[] PARAMETERS = {
		"hostname", "port", "username", "password", "resize-method", "ignore-cert"
	};

	private final ServerSocket listener;
	private final PrintStream out;

	private Guacd(int port, PrintStream out) throws IOException
	{
		this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.out = out;

		Thread accepter = new Thread(() -> {
			while (!this.listener.isClosed()) {
				try {
					Socket client = this.listener.accept();
					Thread conn = new Thread(() -> serve(client));
					conn.setDaemon(true);
					conn.start();
				} catch (IOException e) {
					// Closed
				}
			}
		});
		accepter.setDaemon(true);
		accepter.start();
	}


	/// Starts a guacd stand-in on the given port (0 for any free one) that prints to out.
	public static Guacd start(int port, PrintStream out) throws IOException
	{
		return new Guacd(port, out);
	}


	public int port()
	{
		return this.listener.getLocalPort();
	}


	public void stop() throws IOException
	{
		this.listener.close();
	}


	private void serve(Socket client)
	{
		try (Socket sock = client) {
			BufferedReader in = new BufferedReader(
				new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			Writer wr = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);

			List<String> select = read(in);
			if (select == null || !"select".equals(select.get(0)) || select.size() < 2) {
				write(wr, List.of("error", "Expected select", "768"));
				return;
			}
			List<String> args = new ArrayList<String>(List.of("args", "VERSION_1_5_0"));
			args.addAll(List.of(PARAMETERS));
			write(wr, args);

			StringBuilder report = new StringBuilder("connect " + select.get(1) + "\n");
			List<String> inst;
			while ((inst = read(in)) != null && !"connect".equals(inst.get(0))) {
				if ("size".equals(inst.get(0))) {
					report.append("  size ").append(inst.get(1)).append('x').append(inst.get(2))
						.append(inst.size() > 3 ? " dpi " + inst.get(3) : "").append('\n');
				} else if ("audio".equals(inst.get(0))) {
					report.append("  audio ").append(inst.subList(1, inst.size())).append('\n');
				}
			}
			if (inst == null) {
				return;
			}
			report.append("  version ").append(inst.size() > 1 ? inst.get(1) : "").append('\n');
			for (int i = 2; i < inst.size() && i < args.size(); ++i) {
				report.append("  ").append(args.get(i)).append('=').append(inst.get(i)).append('\n');
			}
			this.out.print(report);
			this.out.flush();

			write(wr, List.of("ready", "$" + UUID.randomUUID()));
			Thread keepalive = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(5000);
						write(wr, List.of("nop"));
					}
				} catch (IOException | InterruptedException e) {
					// Disconnected
				}
			});
			keepalive.setDaemon(true);
			keepalive.start();
			while ((inst = read(in)) != null) {
				write(wr, inst);
			}
			keepalive.interrupt();
		} catch (IOException e) {
			// The client went away
		}
	}


	/// Reads one instruction, "LEN.VALUE,LEN.VALUE,...;", LEN counted in characters.
	private static List<String> read(BufferedReader in) throws IOException
	{
		List<String> elements = new ArrayList<String>();
		while (true) {
			int len = 0;
			int c;
			while ((c = in.read()) != '.') {
				if (c < '0' || c > '9') {
					return null;
				}
				len = len * 10 + (c - '0');
			}
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < len; ++i) {
				if ((c = in.read()) < 0) {
					return null;
				}
				value.append((char) c);
				if (Character.isHighSurrogate((char) c)) {
					value.append((char) in.read());
				}
			}
			elements.add(value.toString());
			c = in.read();
			if (c == ';') {
				return elements;
			}
			if (c != ',') {
				return null;
			}
		}
	}


	private static void write(Writer wr, List<String> elements) throws IOException
	{
		StringBuilder inst = new StringBuilder();
		for (String value : elements) {
			inst.append(inst.length() == 0 ? "" : ",")
				.append(value.codePointCount(0, value.length())).append('.').append(value);
		}
		synchronized (wr) {
			wr.write(inst.append(';').toString());
			wr.flush();
		}
	}


	public static void main(String[] args) throws Exception
	{
		Guacd guacd = start(args.length > 0 ? Integer.parseInt(args[0]) : 4822, System.out);
		System.out.println("guacd stand-in on localhost:" + guacd.port());
		Thread.currentThread().join();
	}
}
