/*
 * Gives the tests one HTTP server per JVM. start launches StubServer.java as a separate java
 * process on a free port, polls until it answers, and then routes HttpURLConnection traffic
 * through it by setting the proxy properties. The port is kept in a system property, so later
 * calls from any class loader return that port instead of starting another process. admin and
 * start share get, which returns null on any I/O failure; start reads null as "not up yet" and
 * admin as an error.
 */
package cn.galvevio.youxi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server/StubServer.java) once per JVM on a free port and sends every
 * HttpURLConnection through it (http.proxyHost/http.proxyPort).
 */
public class TestServer {

	/** JVM-wide, so each Robolectric sandbox class loader finds the one server. */
	private static final String PORT = "stubserver.port";

	/**
	 * synchronized locks only this class loader's copy of the class; the system property is what
	 * keeps the Robolectric sandboxes to a single server.
	 */
	public static synchronized int start() {
		String running = System.getProperty(PORT);
		if (running != null) {
			return Integer.parseInt(running);
		}
		try {
			int port;
			// Port 0 lets the OS pick a free port; the socket is closed right away so the child
			// process can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Runs the single-file source with the same JDK that runs the tests, from the project
			// root, so the relative script path resolves.
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			Process process = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port))
					.directory(projectRoot()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			// The child is destroyed when the JVM shuts down, so the server does not outlive the
			// run.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			String host = InetAddress.getLoopbackAddress().getHostAddress();
			// Polls stat/list every 200 ms for up to 60 s, giving up early if the child process
			// has already exited.
			long end = System.currentTimeMillis() + 60000;
			while (get(host, port, "stat/list") == null) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					process.destroy();
					throw new IllegalStateException("the stand-in server did not start");
				}
				Thread.sleep(200);
			}
			// Set only once the server answers, with the port property last, so a caller that
			// finds the port also finds the proxy settings already in place.
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", String.valueOf(port));
			System.setProperty(PORT, String.valueOf(port));
			return port;
		} catch (IOException | InterruptedException e) {
			// Checked failures become IllegalStateException, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * GET http://stub.local/&lt;pathAndQuery&gt;: stored posts ("stat/list", "admin/statuses", "admin/orders")
	 * or the download break switch ("admin/break?on=1" / "?on=0").
	 */
	public static String admin(String pathAndQuery) {
		int port = start();
		String body = get(InetAddress.getLoopbackAddress().getHostAddress(), port, pathAndQuery);
		// null means the request itself failed; an HTTP error status still returns its body.
		if (body == null) {
			throw new IllegalStateException("no reply for " + pathAndQuery);
		}
		return body;
	}

	private static String get(String host, int port, String pathAndQuery) {
		try {
			// The host stub.local is not resolved on this side: the request goes to the proxy
			// address, which receives the whole URL.
			HttpURLConnection conn = (HttpURLConnection) new URL("http://stub.local/" + pathAndQuery)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(10000);
			// Replies of 400 and up are read from the error stream, and a missing stream reads as
			// "".
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			try (InputStream body = in) {
				return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static File projectRoot() {
		// Walks up from the working directory to the first folder that holds the server script, so
		// the tests also work when started below the project root.
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "stubs/server/StubServer.java").isFile()) {
				return dir;
			}
		}
		throw new IllegalStateException("stubs/server/StubServer.java not found above " + System.getProperty("user.dir"));
	}
}
