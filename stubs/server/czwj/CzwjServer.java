/*
 * Stand-in for the app's server (Urls.base, https://app.example/czwj/), which cannot be had here.
 * It listens on 127.0.0.1:443 over TLS, with the key for app.example that the build makes and the
 * test JVM trusts (javax.net.ssl.trustStore in the pom), and answers the app's requests under
 * /czwj/ from the files in stubs/server/data: the config and page-details files with versions
 * computed from their content, the page and feed images, the version and package on offer, orders
 * (mail/), and the topic feed (sina/), a zip built at each request from the stored posts, to which
 * sent posts are added in memory. The tests and the README's start command start it; stubs/hosts,
 * given to the JVM as -Djdk.net.hosts.file, points app.example at it.
 */
package czwj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CzwjServer {
	public static File data = new File("stubs/server/data");
	/** Each request's path and query, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Each order received: its title, a line break, its content. */
	public static final List<String> orders = new CopyOnWriteArrayList<String>();
	private static HttpsServer server;
	private static Document posts;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (posts == null) {
			posts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "posts.xml"));
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/czwj/", CzwjServer::handle);
		server.start();
	}

	/** TLS with the key that the build makes for app.example, which the JVM is told to trust. */
	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		return tls;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/czwj/".length());
		String rawQuery = exchange.getRequestURI().getRawQuery();
		requests.add(rawQuery == null ? path : path + "?" + rawQuery);
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		byte[] body = null;
		try {
			switch (path) {
			case "config/configHeader":
				body = version("config.xml");
				break;
			case "xml/header":
				body = version("pages.xml");
				break;
			case "config/config.xml":
				body = read("config.xml");
				break;
			case "xml":
				body = read("pages.xml");
				break;
			case "mail/":
				body = order(query.get("title"), query.get("content"));
				break;
			case "sina/data.zip":
				body = feed();
				break;
			case "sina/send":
				body = send(query.get("text"));
				break;
			default:
				if (path.equals("androidversion") || path.equals("czwj.apk") || path.startsWith("img/")) {
					body = read(path);
				}
			}
		} catch (NoSuchFileException e) {
			body = null;
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(data, name).toPath());
	}

	/** The file's version: the CRC-32 of its current content, so that an edit gives a new one. */
	private static byte[] version(String name) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(read(name));
		return Long.toHexString(crc.getValue()).getBytes(StandardCharsets.UTF_8);
	}

	/** Records an order; "0" when it has a title and content, "1" otherwise. */
	private static byte[] order(String title, String content) {
		if (title == null || title.isEmpty() || content == null || content.isEmpty()) {
			return "1".getBytes(StandardCharsets.UTF_8);
		}
		orders.add(title + "\n" + content);
		return "0".getBytes(StandardCharsets.UTF_8);
	}

	/** The stored posts as a zip whose first entry is data.xml. */
	private static byte[] feed() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("data.xml"));
		synchronized (posts) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(posts), new StreamResult(out));
		}
		out.closeEntry();
		out.close();
		return zip.toByteArray();
	}

	/** Adds the text as a new post to the chapter whose "#name#" it holds; "1" when it holds none. */
	private static byte[] send(String text) {
		synchronized (posts) {
			NodeList chapters = posts.getElementsByTagName("c");
			for (int i = 0; text != null && i < chapters.getLength(); i++) {
				Element chapter = (Element) chapters.item(i);
				if (text.contains(chapter.getAttribute("title"))) {
					Element post = posts.createElement("i");
					post.setAttribute("text", text);
					post.setAttribute("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
					post.setAttribute("top", "0");
					chapter.appendChild(post);
					return "0".getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		return "1".getBytes(StandardCharsets.UTF_8);
	}
}
