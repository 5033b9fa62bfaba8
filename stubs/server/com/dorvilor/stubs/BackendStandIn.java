// Local stand-in for the SDK's backend: the API host (login, configuration, everybody playlist,
// config settings), the analytics collector, the reflector, the screenshot bucket and the
// messaging websocket. It is a test/example stand-in on 127.0.0.1, not the real service: it serves
// what it was given and stores what it receives.
package com.dorvilor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStandIn {

	public record AnalyticsUpload(String json, String deviceId, String appId) {}
	public record Upload(Map<String, String> fields, int fileBytes) {}
	public record LoginAttempt(String email, String password, String appId, boolean accepted) {}
	record Account(String password, String userId, String token, String[] roleTypes) {}
	record Part(String name, String filename, byte[] data) {}

	private static final String PREFIX = "[stand-in] ";
	private static final Pattern API = Pattern.compile("/api/[^/]+/apps/([^/]+)/(configuration|everybody_playlist\\.json|config_settings\\.json)");
	private static final Pattern TOKENS = Pattern.compile("/api/[^/]+/tokens\\.json");

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, String> configurations = new ConcurrentHashMap<>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> documents = new ConcurrentHashMap<>();
	private final Map<String, String> everybodyUrls = new ConcurrentHashMap<>();
	private volatile int analyticsStatus = 200;
	private volatile String analyticsPlaylistHeader;

	private final List<AnalyticsUpload> analyticsUploads = Collections.synchronizedList(new ArrayList<>());
	private final List<Upload> reflectorUploads = Collections.synchronizedList(new ArrayList<>());
	private final List<Upload> bucketUploads = Collections.synchronizedList(new ArrayList<>());
	private final List<String> configSettings = Collections.synchronizedList(new ArrayList<>());
	private final List<LoginAttempt> loginAttempts = Collections.synchronizedList(new ArrayList<>());
	private final List<String> everybodyTokens = Collections.synchronizedList(new ArrayList<>());
	private final List<String> wsFrames = Collections.synchronizedList(new ArrayList<>());
	private final List<String> wsQueries = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

	private HttpServer http;
	private ExecutorService executor;
	private WsServer ws;

	// ---- lifecycle

	public void start() throws IOException, InterruptedException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		ws = new WsServer(new InetSocketAddress("127.0.0.1", 0));
		ws.setReuseAddr(true);
		ws.start();
		if (!ws.started.await(10, TimeUnit.SECONDS)) {
			throw new IOException("websocket server did not start");
		}
		System.out.println(PREFIX + "listening on " + httpBase() + " and " + wsBase() + "/ms");
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
		}
		if (ws != null) {
			try {
				ws.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		System.out.println(PREFIX + "stopped");
	}

	public String httpBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String wsBase() {
		return "ws://127.0.0.1:" + ws.getPort();
	}

	// ---- what it is given

	public void setConfiguration(String appId, String json) {
		configurations.put(appId, json);
	}

	public void addAccount(String email, String password, String userId, String token, String... roleTypes) {
		accounts.put(email, new Account(password, userId, token, roleTypes));
	}

	public void putDocument(String path, String json) {
		documents.put(path, json);
	}

	public void setEverybodyPlaylistUrl(String appId, String url) {
		everybodyUrls.put(appId, url);
	}

	public void setAnalyticsReply(int status, String playlistHeader) {
		analyticsStatus = status;
		analyticsPlaylistHeader = playlistHeader;
	}

	// ---- what it stores

	public List<AnalyticsUpload> getAnalyticsUploads() { return copy(analyticsUploads); }
	public List<Upload> getReflectorUploads() { return copy(reflectorUploads); }
	public List<Upload> getBucketUploads() { return copy(bucketUploads); }
	public List<String> getConfigSettingsBodies() { return copy(configSettings); }
	public List<LoginAttempt> getLoginAttempts() { return copy(loginAttempts); }
	public List<String> getEverybodyPlaylistTokens() { return copy(everybodyTokens); }
	public List<String> getWebSocketFrames() { return copy(wsFrames); }
	public List<String> getWebSocketQueries() { return copy(wsQueries); }
	public List<String> getRequestLog() { return copy(requestLog); }

	private static <T> List<T> copy(List<T> list) {
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	// ---- websocket use

	public boolean isConnected() {
		return ws != null && ws.getConnections().stream().anyMatch(WebSocket::isOpen);
	}

	public void sendCommand(String command, String dataJson) {
		for (WebSocket conn : ws.getConnections()) {
			send(conn, command, dataJson);
		}
	}

	/** Closes every websocket from the server's side, as a dropped connection would end. */
	public void dropConnections() {
		for (WebSocket conn : ws.getConnections()) {
			conn.close(1001, "dropped");
		}
	}

	public boolean awaitFrames(int count, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (wsFrames) {
			while (wsFrames.size() < count) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wsFrames.wait(left);
			}
			return true;
		}
	}

	private void send(WebSocket conn, String command, String dataJson) {
		try {
			ObjectNode msg = mapper.createObjectNode();
			msg.put("command", command);
			msg.put("deviceId", (String) conn.getAttachment());
			msg.set("data", mapper.readTree(dataJson == null ? "{}" : dataJson));
			String text = mapper.writeValueAsString(msg);
			conn.send(text);
			System.out.println(PREFIX + "ws send " + text);
		} catch (IOException e) {
			throw new IllegalArgumentException("bad data JSON: " + dataJson, e);
		}
	}

	private class WsServer extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		WsServer(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String resource = handshake.getResourceDescriptor();
			int q = resource.indexOf('?');
			String path = q < 0 ? resource : resource.substring(0, q);
			String query = q < 0 ? "" : resource.substring(q + 1);
			System.out.println(PREFIX + "ws open " + resource);
			if (!path.equals("/ms")) {
				conn.close(1008, "unknown path " + path);
				return;
			}
			wsQueries.add(query);
			String deviceId = parseForm(query).get("deviceId");
			conn.setAttachment(deviceId == null || deviceId.isEmpty() ? UUID.randomUUID().toString() : deviceId);
			send(conn, "deviceIdConnected", "{}");
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			System.out.println(PREFIX + "ws recv " + message);
			synchronized (wsFrames) {
				wsFrames.add(message);
				wsFrames.notifyAll();
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			System.out.println(PREFIX + "ws close " + code + " " + reason);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			System.out.println(PREFIX + "ws error " + ex);
		}
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		requestLog.add(method + " " + path);
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Matcher api = API.matcher(path);
			if (method.equals("POST") && path.equals("/analytics")) {
				analytics(ex, body);
			} else if (method.equals("POST") && path.equals("/api/reflector")) {
				reflectorUploads.add(upload(ex, body, "File"));
				reply(ex, 200, "{}");
			} else if (method.equals("POST") && path.equals("/bucket")) {
				bucketUploads.add(upload(ex, body, "file"));
				reply(ex, 204, null);
			} else if (method.equals("POST") && TOKENS.matcher(path).matches()) {
				login(ex, new String(body, UTF_8));
			} else if (api.matches()) {
				api(ex, method, api.group(1), api.group(2), new String(body, UTF_8));
			} else if (method.equals("GET")) {
				String doc = documents.get(ex.getRequestURI().toString());
				doc = doc != null ? doc : documents.get(path);
				// Stored documents go out as a static file host sends them, with no charset.
				reply(ex, doc == null ? 404 : 200, doc == null ? "{\"message\":\"not found\"}" : doc, "application/json");
			} else {
				reply(ex, 404, "{\"message\":\"not found\"}");
			}
		} catch (Exception e) {
			System.out.println(PREFIX + method + " " + path + " failed: " + e);
			reply(ex, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	private void analytics(HttpExchange ex, byte[] body) throws IOException {
		for (Part part : parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"))) {
			if ("analytics".equals(part.name())) {
				String json = new String(new GZIPInputStream(new ByteArrayInputStream(part.data())).readAllBytes(), UTF_8);
				analyticsUploads.add(new AnalyticsUpload(json, ex.getRequestHeaders().getFirst("X-ARTISAN-DEVICEID"),
						ex.getRequestHeaders().getFirst("X-ARTISAN-APPID")));
			}
		}
		String header = analyticsPlaylistHeader;
		if (header != null) {
			ex.getResponseHeaders().set("X-ARTISAN-PLAYLIST", header);
		}
		reply(ex, analyticsStatus, "{}");
	}

	private Upload upload(HttpExchange ex, byte[] body, String fileField) {
		Map<String, String> fields = new LinkedHashMap<>();
		int fileBytes = 0;
		for (Part part : parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"))) {
			if (part.name().equals(fileField) || part.filename() != null) {
				fileBytes += part.data().length;
			} else {
				fields.put(part.name(), new String(part.data(), UTF_8));
			}
		}
		return new Upload(fields, fileBytes);
	}

	private void login(HttpExchange ex, String body) throws IOException {
		Map<String, String> form = parseForm(body);
		String email = form.getOrDefault("email", "");
		Account account = accounts.get(email);
		boolean ok = account != null && account.password().equals(form.get("password"));
		loginAttempts.add(new LoginAttempt(email, form.get("password"), form.get("app_id"), ok));
		if (!ok) {
			reply(ex, 401, "{\"message\":\"Invalid email or password\"}");
			return;
		}
		ObjectNode out = mapper.createObjectNode();
		out.put("user", account.userId());
		out.put("token", account.token());
		// A user without roles gets no "roles" key.
		if (account.roleTypes().length > 0) {
			ArrayNode roles = out.putArray("roles");
			for (String type : account.roleTypes()) {
				roles.addObject().put("type", type);
			}
		}
		reply(ex, 200, mapper.writeValueAsString(out));
	}

	private void api(HttpExchange ex, String method, String appId, String what, String body) throws IOException {
		if (what.equals("configuration") && method.equals("GET")) {
			String config = configurations.get(appId);
			reply(ex, config == null ? 404 : 200, config == null ? "{\"message\":\"no configuration\"}" : config);
		} else if (what.equals("everybody_playlist.json") && method.equals("GET")) {
			String token = parseForm(ex.getRequestURI().getRawQuery()).get("auth_token");
			everybodyTokens.add(token);
			ObjectNode out = mapper.createObjectNode();
			out.put("url", everybodyUrls.get(appId));
			reply(ex, 200, mapper.writeValueAsString(out));
		} else if (what.equals("config_settings.json") && method.equals("POST")) {
			JsonNode in = mapper.readTree(body);
			configSettings.add(body);
			ObjectNode out = mapper.createObjectNode();
			out.put("status", "ok");
			out.put("received", configSettings.size());
			out.put("app_id", in.path("app_id").asText(appId));
			JsonNode config = mapper.readTree(in.path("configuration").asText("{}"));
			out.put("config_settings", config.path("config_settings").size());
			out.put("code_blocks", config.path("code_blocks").size());
			reply(ex, 200, mapper.writeValueAsString(out));
		} else {
			reply(ex, 405, "{\"message\":\"method not allowed\"}");
		}
	}

	private void reply(HttpExchange ex, int status, String json) throws IOException {
		reply(ex, status, json, "application/json; charset=utf-8");
	}

	private void reply(HttpExchange ex, int status, String json, String contentType) throws IOException {
		byte[] bytes = json == null ? new byte[0] : json.getBytes(UTF_8);
		if (json != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
		System.out.println(PREFIX + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
	}

	// ---- parsing

	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
		}
		return map;
	}

	private static List<Part> parseMultipart(byte[] body, String contentType) {
		List<Part> parts = new ArrayList<>();
		Matcher m = Pattern.compile("boundary=\"?([^\";,\\s]+)").matcher(contentType == null ? "" : contentType);
		if (!m.find()) {
			return parts;
		}
		byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1);
		byte[] nextDelim = ("\r\n--" + m.group(1)).getBytes(ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + (body[pos] == '\r' ? nextDelim.length : delim.length);
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, blank, start);
			int next = headEnd < 0 ? -1 : indexOf(body, nextDelim, headEnd + blank.length);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, UTF_8);
			parts.add(new Part(headerParam(head, "name"), headerParam(head, "filename"),
					Arrays.copyOfRange(body, headEnd + blank.length, next)));
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
