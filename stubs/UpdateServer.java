// Stand-in for the update server behind UpdateUtility.PATH_BASE: serves the files under a folder over HTTPS
// on 127.0.0.1. The program reaches it as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT):
// the stand-in ends each CONNECT tunnel itself, with the key of a key store that keytool makes for
// updates.example where there is none, and which the program trusts
// (-Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit).
// A GET's path maps to the file under the folder, 404 where there is none.
package stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateServer {

	public static final String PASSWORD = "changeit";

	public static ServerSocket start(Path folder, int port, Path keyStore) throws Exception {
		if (!Files.exists(keyStore)) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=updates.example", "-ext",
					"SAN=dns:updates.example", "-validity", "3650", "-storetype", "PKCS12", "-keystore",
					keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(folder, context, socket);
				} catch (IOException e) {
					if (!server.isClosed()) {
						System.err.println("Update server stand-in: " + e);
					}
				}
			}
		}).start();
		return server;
	}

	// Reads a request's head up to its blank line and returns its first line.
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) {
			int read = in.read();
			if (read < 0) {
				throw new EOFException();
			}
			head.append((char) read);
		}
		return head.substring(0, head.indexOf("\r\n"));
	}

	private static void serve(Path folder, SSLContext context, Socket socket) throws IOException {
		readHead(socket.getInputStream());
		socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
		try (SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(),
				true)) {
			tls.setUseClientMode(false);
			String path = URI.create(readHead(tls.getInputStream()).split(" ")[1]).getPath();
			Path file = folder.resolve(path.substring(1));
			boolean found = Files.isRegularFile(file);
			OutputStream out = tls.getOutputStream();
			out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
					+ "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + (found ? Files.size(file) : 0)
					+ "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
			if (found) {
				Files.copy(file, out);
			}
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		start(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]));
		System.out.println("Update server stand-in on 127.0.0.1:" + args[1] + " serving " + args[0] + " over HTTPS");
	}
}
