/*
 * Runs each scenario as two separate JVMs, a server and a client, and checks their console output
 * against regular expressions. Each process is launched from the test's own classpath with its own
 * config file. Game collects output lines on a daemon thread into a list that await polls, and
 * type feeds console input. The server is started and awaited before the client is launched.
 * Try-with-resources closes the client before the server. In the failover test, Relay sits between
 * client and game port so that lane A alone can be cut.
 */
package dev.neo;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server and client with the mod through the launcher, each in its own
 * process as the README does, and reads what they print.
 */
class NeoEndToEndTest {
	/**
	 * Each await gives up after 40 seconds, and one test can chain several such waits.
	 */
	private static final long TIMEOUT_MS = 40_000L;

	/**
	 * A fresh directory per test; server and client get sibling game directories under it, each
	 * with its own config/neo-network.json.
	 */
	@TempDir
	Path dir;

	@Test
	void multiplexOnTheGamePortSplitsTrafficOverLaneB() throws Exception {
		// An empty config leaves every key at its default, including server_secondary_port 0, so
		// lane B shares the game port.
		runSplit("{}");
	}

	@Test
	void multiplexOnASeparateSecondaryPortSplitsTrafficOverLaneB() throws Exception {
		// A second freePort call gives the server a separate lane-B listener, so lane B connects
		// to a port of its own.
		runSplit("{\"server_secondary_port\": " + freePort() + "}");
	}

	@Test
	void aServerWithoutNeoLeavesTheClientOnASingleConnectionWithLaneBLatency() throws Exception {
		int port = freePort();
		// dual_tcp false turns off the server's multiplex, while the client keeps its default
		// config.
		try (Game server = server("{\"dual_tcp\": false}", port);
				Game client = new Game(this.dir.resolve("client"), "{}", "client", "127.0.0.1:" + port)) {
			// This check does not wait: it relies on the line being printed before the listening
			// line that server() already waited for.
			assertTrue(server.lines.contains("[main] INFO neo - Neo server module initialized. Secondary multiplex disabled."));
			// Lane B still shows a millisecond figure, so the HUD reports a lane-B latency even in
			// Single mode.
			client.await("\\[HUD\\] A: \\d+ms \\| B: \\d+ms \\| Modus: Single");
			// The join shows that the game connection itself still works over the single lane.
			server.await(".* joined the game");
		}
	}

	/**
	 * Lane A reaches the game port through a relay, lane B goes straight to the secondary port;
	 * closing the relay drops lane A only.
	 */
	@Test
	void whenLaneADropsTheSessionGoesOnOverLaneB() throws Exception {
		int port = freePort();
		// Only game-port traffic passes the relay, since the client is pointed at the relay's
		// port; lane B goes straight to the secondary port.
		try (Game server = server("{\"server_secondary_port\": " + freePort() + "}", port);
				Relay relay = new Relay(port);
				Game client = new Game(this.dir.resolve("client"), "{\"diagnostic_hud\": true}", "client", "127.0.0.1:" + relay.socket.getLocalPort())) {
			// A second ACK: the server has decoded a lane-B frame while lane A was up.
			client.await("\\[HUD\\] Neo: NEO_MULTIPLEX_READY .* sack:[2-9]\\d* .* in:[1-9]\\d* .*");
			// Closing the relay's sockets cuts lane A from both ends while lane B stays open.
			relay.close();
			// The client must switch the HUD to Failover instead of disconnecting.
			client.await("\\[HUD\\] A: .* \\| Modus: Failover");
			client.type("after the drop");
			// Chat typed on the client must reach the server after the drop, so outbound packets
			// now travel over lane B.
			server.await("<Player\\w+> after the drop");
			// Clearing the lines forces the next await to see a WorldTime received after the drop,
			// not one from before it.
			client.lines.clear();
			client.await("Received WorldTime.*");
			server.close();
			// Stopping the server must still end the client with a Disconnected line, so failover
			// does not keep it connected once the server is gone.
			client.await("Disconnected: .*");
		}
	}

	private void runSplit(String serverConfig) throws Exception {
		int port = freePort();
		try (Game server = server(serverConfig, port);
				Game client = new Game(this.dir.resolve("client"), "{\"diagnostic_hud\": true}", "client", "127.0.0.1:" + port)) {
			assertTrue(server.lines.contains("[main] INFO neo - Neo server module initialized. Secondary multiplex configured."));
			// The awaits follow start-up order: mode logged, capability received, HUD in Split
			// mode with a lane-B latency, then at least one ACK and inbound lane-B frames.
			client.await("\\[main\\] INFO neo - Neo network module initialized with mode 'split'.");
			client.await(".*Neo remote capability changed to NEO_MULTIPLEX_READY.");
			client.await("\\[HUD\\] A: .* \\| B: \\d+ms \\| Modus: Split");
			client.await("\\[HUD\\] Neo: NEO_MULTIPLEX_READY .* sack:[1-9]\\d* .* in:[1-9]\\d* .*");
			// Bulk and WorldTime reach the client and a Bulk packet reaches the server, so traffic
			// flows both ways.
			client.await("Received Bulk.*");
			client.await("Received WorldTime.*");
			server.await("Bulk packet \\d+ from Player.*");
			server.close();
			client.await("Disconnected: .*");
			for (Game game : List.of(server, client)) {
				// No line of either process may mention mixin in any letter case; the supplier
				// builds the full output only when the assertion fails.
				assertTrue(game.lines.stream().noneMatch(line -> line.toLowerCase(Locale.ROOT).contains("mixin")), game.lines::toString);
			}
		}
	}

	/**
	 * The client starts once the server has bound its port.
	 */
	private Game server(String config, int port) throws Exception {
		// The server is launched with --port so that it binds the port the test chose.
		Game server = new Game(this.dir.resolve("server"), config, "server", "--port", String.valueOf(port));
		server.await("Server listening on 127.0.0.1:" + port);
		return server;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port; the socket closes on return, so the
		// number is only known to be free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static final class Game implements AutoCloseable {
		private final Process process;
		/**
		 * A copy-on-write list lets the reader thread add lines while await streams them and the
		 * failover test clears them, without locking.
		 */
		private final List<String> lines = new CopyOnWriteArrayList<>();

		Game(Path gameDir, String config, String... args) throws IOException {
			Files.createDirectories(gameDir.resolve("config"));
			// The config file is written before launch so that the mod reads it at start-up.
			Files.writeString(gameDir.resolve("config/neo-network.json"), config);
			// The same java binary and classpath as the test, so the child process sees the mod
			// and the test classes.
			List<String> command = new ArrayList<>(List.of(
					Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"),
					"net.fabricmc.loader.launch.Launcher"));
			command.addAll(List.of(args));
			command.addAll(List.of("--gameDir", gameDir.toString()));
			// Merging stderr into stdout lets one reader see logs and errors in the order they
			// were printed.
			this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader output = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
					output.lines().forEach(this.lines::add);
				} catch (IOException ignored) {
				}
			});
			// As a daemon, a reader whose process never closes its output cannot keep the test JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
		}

		void await(String regex) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex);
			long deadline = System.currentTimeMillis() + TIMEOUT_MS;
			// Polls every 100 ms; matches() needs the whole line to match, which is why the
			// patterns are wrapped in .*. On timeout the failure message lists every line seen.
			while (this.lines.stream().noneMatch(line -> pattern.matcher(line).matches())) {
				if (System.currentTimeMillis() > deadline) {
					fail("No line matched " + regex + " in:\n" + String.join("\n", this.lines));
				}
				Thread.sleep(100L);
			}
		}

		/**
		 * Sends one console line: the client's line arrives at the server as chat, and "stop" asks
		 * the process to exit.
		 */
		void type(String line) throws IOException {
			this.process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			this.process.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception {
			if (this.process.isAlive()) {
				try {
					type("stop");
				} catch (IOException ignored) {
				}
				// If the process is still alive after 10 seconds it is killed, and the second
				// waitFor makes sure it has ended.
				if (!this.process.waitFor(10, TimeUnit.SECONDS)) {
					this.process.destroyForcibly().waitFor();
				}
			}
		}
	}

	/**
	 * Forwards each connection to the game port until closed.
	 */
	private static final class Relay implements AutoCloseable {
		/**
		 * Listens on any free port, and the client is told to connect to that port.
		 */
		private final ServerSocket socket = new ServerSocket(0);
		/**
		 * Both the accepted and the dialled socket of each connection are kept, so close can cut
		 * both sides.
		 */
		private final List<Socket> sockets = new CopyOnWriteArrayList<>();

		Relay(int port) throws IOException {
			// The accept loop ends when close shuts the listening socket and accept throws. For
			// each client it dials the game port and pumps bytes both ways on two more daemon
			// threads.
			daemon(() -> {
				while (true) {
					Socket client = this.socket.accept();
					Socket server = new Socket("127.0.0.1", port);
					this.sockets.addAll(List.of(client, server));
					daemon(() -> client.getInputStream().transferTo(server.getOutputStream()));
					daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
				}
			});
		}

		/**
		 * IOExceptions end the thread quietly; this is how the pump and accept threads finish
		 * after close.
		 */
		private static void daemon(IoTask task) {
			Thread thread = new Thread(() -> {
				try {
					task.run();
				} catch (IOException ignored) {
				}
			});
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void close() throws IOException {
			// The listening socket closes first, so no new connection arrives while the open ones
			// are cut.
			this.socket.close();
			for (Socket socket : this.sockets) {
				socket.close();
			}
		}

		/**
		 * Runnable cannot throw IOException, so this interface lets accept and transferTo run in
		 * lambdas.
		 */
		private interface IoTask {
			void run() throws IOException;
		}
	}
}
