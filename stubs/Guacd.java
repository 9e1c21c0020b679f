/*
 * Stand-in for guacd, Guacamole's proxy daemon, which cannot be had here. It renders no desktop:
 * per connection it answers the handshake (select, args, then size/audio/video/image/... until
 * connect, then ready), prints what the client asked for, and from then on sends back every
 * instruction the client sends until the client disconnects, with a "nop" every five seconds to
 * keep the connection alive, as guacd does.
 *
 * Run, after mvn package: java -cp target/guacafras-1.0.0/WEB-INF/lib/guacamole-common-1.6.0.jar \
 *   stubs/Guacd.java [port]   (default 4822)
 */
package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.io.GuacamoleReader;
import org.apache.guacamole.io.GuacamoleWriter;
import org.apache.guacamole.io.ReaderGuacamoleReader;
import org.apache.guacamole.io.WriterGuacamoleWriter;
import org.apache.guacamole.protocol.GuacamoleInstruction;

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
			GuacamoleReader in = new ReaderGuacamoleReader(
				new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			GuacamoleWriter wr = new WriterGuacamoleWriter(
				new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));

			GuacamoleInstruction select = in.readInstruction();
			if (select == null || !"select".equals(select.getOpcode()) || select.getArgs().isEmpty()) {
				write(wr, new GuacamoleInstruction("error", "Expected select", "768"));
				return;
			}
			List<String> args = new ArrayList<String>(List.of("VERSION_1_5_0"));
			args.addAll(List.of(PARAMETERS));
			write(wr, new GuacamoleInstruction("args", args));

			StringBuilder report = new StringBuilder("connect " + select.getArgs().get(0) + "\n");
			GuacamoleInstruction inst;
			while ((inst = in.readInstruction()) != null && !"connect".equals(inst.getOpcode())) {
				List<String> values = inst.getArgs();
				if ("size".equals(inst.getOpcode())) {
					report.append("  size ").append(values.get(0)).append('x').append(values.get(1))
						.append(values.size() > 2 ? " dpi " + values.get(2) : "").append('\n');
				} else if ("audio".equals(inst.getOpcode())) {
					report.append("  audio ").append(values).append('\n');
				}
			}
			if (inst == null) {
				return;
			}
			List<String> values = inst.getArgs();
			report.append("  version ").append(values.isEmpty() ? "" : values.get(0)).append('\n');
			for (int i = 1; i < values.size() && i < args.size(); ++i) {
				report.append("  ").append(args.get(i)).append('=').append(values.get(i)).append('\n');
			}
			this.out.print(report);
			this.out.flush();

			write(wr, new GuacamoleInstruction("ready", "$" + UUID.randomUUID()));
			Thread keepalive = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(5000);
						write(wr, new GuacamoleInstruction("nop"));
					}
				} catch (GuacamoleException | InterruptedException e) {
					// Disconnected
				}
			});
			keepalive.setDaemon(true);
			keepalive.start();
			while ((inst = in.readInstruction()) != null) {
				write(wr, inst);
			}
			keepalive.interrupt();
		} catch (IOException | GuacamoleException e) {
			// The client went away
		}
	}


	/// Writes one instruction; the echo and the keep-alive share the writer.
	private static void write(GuacamoleWriter wr, GuacamoleInstruction inst) throws GuacamoleException
	{
		synchronized (wr) {
			wr.writeInstruction(inst);
		}
	}


	public static void main(String[] args) throws Exception
	{
		Guacd guacd = start(args.length > 0 ? Integer.parseInt(args[0]) : 4822, System.out);
		System.out.println("guacd stand-in on localhost:" + guacd.port());
		Thread.currentThread().join();
	}
}
