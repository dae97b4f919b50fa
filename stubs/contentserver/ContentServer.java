/*
 * Stand-in for the app's content server (which can't be had here). It serves one content folder
 * on loopback: /version.json answers the folder's version.txt as version_db, and /content.zip
 * answers a zip of the whole folder.
 *
 * Start: java -cp target/classes contentserver.ContentServer <port> <content folder> [app version]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

	public static HttpServer start(int port, final File folder, final String appVersion) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version.json", exchange -> {
			String dbVersion = new String(Files.readAllBytes(new File(folder, "version.txt").toPath()),
					StandardCharsets.UTF_8).trim();
			send(exchange, ("{\"version_app\": \"" + appVersion + "\", \"version_db\": \"" + dbVersion + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/content.zip", exchange -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				addToZip(out, folder, "");
			}
			send(exchange, zip.toByteArray());
		});
		server.start();
		return server;
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addToZip(out, file, prefix + file.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
				out.closeEntry();
			}
		}
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "1");
		System.out.println("Content server on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
