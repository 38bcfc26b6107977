package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the services that the app calls and that can't be reached here: Amazon S3 (the
 * FileConverter bucket), Online-Convert's queue API, Panda, Ebook Glue and the trial host of
 * Trials. The app reaches it as its HTTP and HTTPS proxy (http.proxyHost/Port and
 * https.proxyHost/Port); an HTTPS tunnel (CONNECT) ends in a local HTTPS server holding this
 * stand-in's own certificate, which the app's trust store holds. It stores and queues for real,
 * but converts nothing: a converted result is the source it was given. The trial host always
 * refuses.
 */
public class ServiceStandIn implements HttpHandler {
	/** S3 objects by "bucket/key". */
	final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	/** Online-Convert jobs by hash: the result, empty when the source could not be fetched. */
	final Map<String, byte[]> queue = new ConcurrentHashMap<String, byte[]>();
	/** Panda videos by id: the source, its target format and how often its encoding was asked for. */
	final Map<String, Object[]> videos = new ConcurrentHashMap<String, Object[]>();

	/**
	 * Serves on the loopback port; does nothing when that port already serves (another test's
	 * sandbox started it).
	 */
	public static synchronized void start(int port, String keyStorePath) throws Exception {
		final ServerSocket front;
		try {
			front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			return;
		}
		ServiceStandIn handler = new ServiceStandIn();
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
		keyStore.load(new FileInputStream(keyStorePath), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", handler);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket client = front.accept();
						new Thread(new Runnable() {
							public void run() {
								tunnel(client, http.getAddress().getPort(), https.getAddress().getPort());
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * A CONNECT goes on to the HTTPS server, any other request (absolute URI) to the HTTP one.
	 */
	static void tunnel(Socket client, int httpPort, int httpsPort) {
		try {
			InputStream in = client.getInputStream();
			String line = readLine(in);
			boolean connect = line.startsWith("CONNECT ");
			if (connect) {
				while (readLine(in).trim().length() > 0) { }
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			}
			final Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort);
			if (!connect) server.getOutputStream().write(line.getBytes("ISO-8859-1"));
			pipe(server, client);
			pipe(client, server);
		} catch (IOException e) {
			close(client);
		}
	}

	static void pipe(final Socket from, final Socket to) {
		new Thread(new Runnable() {
			public void run() {
				try {
					copy(from.getInputStream(), to.getOutputStream());
				} catch (IOException e) {
					// one side closed
				}
				close(from);
				close(to);
			}
		}).start();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			line.append((char) b);
			if (b == '\n') break;
		}
		return line.toString();
	}

	static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(exchange.getRequestBody(), body);
			if (host.endsWith("amazonaws.com")) {
				s3(exchange, s3Path(host, path), body.toByteArray());
			} else if (host.equals("api.online-convert.com")) {
				onlineConvert(exchange, path, body.toString("UTF-8"));
			} else if (host.equals("api.pandastream.com")) {
				panda(exchange, path, body.toString("UTF-8"));
			} else if (host.equals("api.ebookglue.com")) {
				byte[] book = fetch(query(exchange.getRequestURI().getRawQuery() + "&" + body.toString("UTF-8")).get("source_url"));
				if (book == null) reply(exchange, 422, "Error: the source could not be fetched");
				else reply(exchange, 200, book);
			} else if (host.equals("trialhost.example")) {
				reply(exchange, 200, "Error: no trial uses for this device");
			} else {
				reply(exchange, 404, "No such service: " + host);
			}
		} catch (Exception e) {
			reply(exchange, 500, "Error: " + e);
		}
	}

	/**
	 * "bucket/key", whether the bucket is in the host name or leads the path.
	 */
	static String s3Path(String host, String path) {
		if (host.startsWith("s3.") || host.startsWith("s3-")) return path.substring(1);
		return host.substring(0, host.indexOf(".s3")) + path;
	}

	void s3(HttpExchange exchange, String object, byte[] body) throws Exception {
		String method = exchange.getRequestMethod();
		if (method.equals("HEAD") || object.endsWith("/")) {
			reply(exchange, 200, "");
		} else if (method.equals("PUT")) {
			objects.put(object, body);
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
			exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
			reply(exchange, 200, "");
		} else if (method.equals("DELETE")) {
			objects.remove(object);
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		} else if (objects.containsKey(object)) {
			reply(exchange, 200, objects.get(object));
		} else {
			reply(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>");
		}
	}

	/**
	 * queue-insert fetches the source and answers a hash; queue-status tells whether that job was
	 * converted, with the URL of its result.
	 */
	void onlineConvert(HttpExchange exchange, String path, String body) throws Exception {
		if (path.equals("/queue-insert")) {
			String hash = new BigInteger(64, new SecureRandom()).toString(16);
			byte[] source = fetch(element(body, "sourceUrl"));
			queue.put(hash, source == null ? new byte[0] : source);
			reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue-answer><status><code>0</code><message>Successfully inserted job into queue.</message></status><params><hash>" + hash + "</hash></params></queue-answer>");
		} else if (path.equals("/queue-status")) {
			byte[] result = queue.get(element(body, "hash"));
			if (result == null || result.length == 0) {
				reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue-answer><status><code>3</code><message>error: the source file could not be fetched</message></status></queue-answer>");
			} else {
				reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue-answer><status><code>100</code><message>The file has been successfully converted.</message></status><params><directDownload>http://api.online-convert.com/download/" + element(body, "hash") + "</directDownload></params></queue-answer>");
			}
		} else if (path.startsWith("/download/") && queue.containsKey(path.substring(10))) {
			reply(exchange, 200, queue.get(path.substring(10)));
		} else {
			reply(exchange, 404, "error: no such job");
		}
	}

	/**
	 * A new video fetches its source; its one encoding is processing when first asked for and
	 * then done, its file put in the FileConverter bucket.
	 */
	void panda(HttpExchange exchange, String path, String body) throws Exception {
		Matcher encodings = Pattern.compile("/v2/videos/([^/]+)/encodings.json").matcher(path);
		if (path.equals("/v2/videos.json")) {
			Map<String, String> params = query(body);
			String id = new BigInteger(64, new SecureRandom()).toString(16);
			videos.put(id, new Object[] { fetch(params.get("source_url")), params.get("profiles"), 0 });
			reply(exchange, 200, "{\"id\":\"" + id + "\",\"status\":\"processing\"}");
		} else if (encodings.matches() && videos.containsKey(encodings.group(1))) {
			String id = encodings.group(1);
			Object[] video = videos.get(id);
			int asked = (Integer) video[2];
			video[2] = asked + 1;
			String file = id + "." + video[1];
			String status = video[0] == null || ((byte[]) video[0]).length == 0 ? "fail" : asked == 0 ? "processing" : "success";
			if (status.equals("success")) objects.put("FileConverter/" + file, (byte[]) video[0]);
			reply(exchange, 200, "[{\"id\":\"" + id + "\",\"video_id\":\"" + id + "\",\"status\":\"" + status + "\",\"encoding_progress\":"
					+ (status.equals("success") ? 100 : 50) + ",\"files\":[\"" + file + "\"]}]");
		} else {
			reply(exchange, 404, "{\"error\":\"NotFound\"}");
		}
	}

	/**
	 * A source URL's bytes from this stand-in's own S3, or null.
	 */
	byte[] fetch(String url) {
		if (url == null) return null;
		URI uri = URI.create(url);
		return objects.get(s3Path(uri.getHost(), uri.getPath()));
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static Map<String, String> query(String form) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.contains("=")) params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		return params;
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes("UTF-8"));
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) exchange.getResponseBody().write(body);
		exchange.close();
	}
}
