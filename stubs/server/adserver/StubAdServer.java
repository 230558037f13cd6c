/*
 * Stand-in for the SDK's ad, push and error servers (not ours; their addresses are fixed in the
 * code). A JDK HttpServer on 127.0.0.1 that the run sets as the JVM's HTTP proxy, so requests to
 * those addresses reach it with their absolute URI. It answers with the ads its caller gave it, in
 * turn, and serves its own files (the placeholder images in stubs/files and an .apk) from loopback.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubAdServer {
	public static final byte[] APK = new byte[60000];
	static {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i * 31);
		}
	}

	/** Every request received: its absolute URI, and the Range header where one came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The decoded query of each error report. */
	public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, List<String>> ads = new HashMap<String, List<String>>();
	private final Map<String, Integer> turns = new HashMap<String, Integer>();
	private final HttpServer server;

	public StubAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		for (String path : new String[] { "/action/ad/show_xml", "/action/miniad/ad", "/ipush/andorid/miniad" }) {
			server.createContext(path, new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					String query = exchange.getRequestURI().getRawQuery();
					String ad = query != null && query.matches("(.*&)?app_id=[^&]+.*") ? nextAd(exchange.getHttpContext().getPath()) : "";
					send(exchange, 200, ad.getBytes("UTF-8"), "text/xml");
				}
			});
		}
		server.createContext("/action/ad/show", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, "<html><body><a href=\"http://203.0.113.10/action/offers\">ad</a></body></html>".getBytes("UTF-8"), "text/html");
			}
		});
		server.createContext("/error_SDK", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				errors.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
				send(exchange, 200, new byte[0], "text/plain");
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().substring("/files/".length());
				byte[] body = name.endsWith(".apk") ? APK : Files.readAllBytes(Paths.get("stubs/files", name));
				String range = exchange.getRequestHeaders().getFirst("Range");
				if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.getResponseHeaders().set("Content-Length", "" + body.length);
					send(exchange, 200, new byte[0], "application/octet-stream");
					return;
				}
				if (range == null) {
					send(exchange, 200, body, "application/octet-stream");
					return;
				}
				int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				byte[] rest = new byte[body.length - from];
				System.arraycopy(body, from, rest, 0, rest.length);
				send(exchange, 206, rest, "application/octet-stream");
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** The loopback URL of one of its files (banner.png, icon.png, or any name ending in .apk). */
	public String fileUrl(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	public void addBanner(String imgurl, String clickurl, String newBrowser) {
		add("/action/ad/show_xml", "<ad><imgurl>" + imgurl + "</imgurl><clickurl>" + clickurl
				+ "</clickurl><NewBrowser>" + newBrowser + "</NewBrowser></ad>");
	}

	public void addTextAd(String image, String content, String clickUrl, String newBrowser) {
		add("/action/miniad/ad", "<ad><Image>" + image + "</Image><Content>" + content + "</Content><ClickUrl>"
				+ clickUrl + "</ClickUrl><NewBrowser>" + newBrowser + "</NewBrowser></ad>");
	}

	/** A push ad; noFetchIntervalTime null leaves that element out. */
	public void addPush(String icon, String title, String content, String clickUrl, int intervalTime,
			Integer noFetchIntervalTime) {
		add("/ipush/andorid/miniad", "<ad><Icon>" + icon + "</Icon><Title>" + title + "</Title><Content>" + content
				+ "</Content><ClickUrl>" + clickUrl + "</ClickUrl><IntervalTime>" + intervalTime + "</IntervalTime>"
				+ (noFetchIntervalTime == null ? "" : "<NoFetchIntervalTime>" + noFetchIntervalTime + "</NoFetchIntervalTime>")
				+ "</ad>");
	}

	/** A raw answer for a path, such as a broken XML. */
	public synchronized void add(String path, String answer) {
		if (!ads.containsKey(path)) {
			ads.put(path, new ArrayList<String>());
			turns.put(path, 0);
		}
		ads.get(path).add(answer);
	}

	private synchronized String nextAd(String path) {
		List<String> list = ads.get(path);
		if (list == null) {
			return "";
		}
		int turn = turns.get(path);
		turns.put(path, turn + 1);
		return list.get(turn % list.size());
	}

	private void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestURI() + (range == null ? "" : " Range:" + range));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
