/*
 * Stand-in for the AR SDK's cloud server: the base URL of com.bradelix.net.CysavanApi and GetVedioUrl
 * (system property "ar.base_url") and the API URLs its auth answer hands out. A small JDK HTTP
 * server on 127.0.0.1 holding a few target images (block patterns drawn with java.awt at start).
 * It signs devices in (an OauthModel whose API URLs point back here), recognizes an uploaded JPEG
 * against its targets (grey, shrunk to 32x32, mean absolute difference, as the HSAR tracker
 * stand-in matches), and answers the JSON each caller parses: CloudRecoResult instances (texture
 * stack, effect types 1-6) and the per-image items (out stack). Target packages (image + key),
 * theme templates and recognition packages are zips built on the fly; video URLs, instance details,
 * target images and the pages the web widgets open are served too.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ArCloudServer {

	private static final Map<Integer, ArCloudServer> RUNNING = new HashMap<>();
	/** Target names; the n-th has effect type n + 1 (video, auto-to-URL, full screen, button-to-URL, text, web). */
	public static final String[] TARGETS = {"video", "auto_url", "full_screen", "button_url", "text", "web"};
	private static final String[] TEMPLATES = {"1"};
	/** Side of the square both images are shrunk to, and the largest mean grey difference that still matches. */
	private static final int MATCH_SIZE = 32;
	private static final double MATCH_LIMIT = 20;
	private static final int WIDTH = 320, HEIGHT = 240;
	private static final int RESOURCE_URL = 0, RESOURCE_VIDEO = 2, RESOURCE_TEXT = 15;

	private static class Target {
		String name;
		int effect;
		BufferedImage image;
		byte[] jpeg;
		double[] signature;
	}

	private static class Request {
		String method, path;
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
	}

	private record Reply(int status, String type, byte[] body) {
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<String, Target> mTargets = new LinkedHashMap<>();
	/** token -> who signed in (device or app key) */
	private final Map<String, String> mTokens = new HashMap<>();
	private final List<String> mRecognized = new ArrayList<>();

	private ArCloudServer(int port) throws IOException {
		for (int i = 0; i < TARGETS.length; i++) {
			Target t = new Target();
			t.name = TARGETS[i];
			t.effect = i + 1;
			t.image = pattern(t.name);
			t.jpeg = jpeg(t.image);
			t.signature = signature(ImageIO.read(new ByteArrayInputStream(t.jpeg)));
			mTargets.put(t.name, t);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port); a port already served here is reused. */
	public static synchronized ArCloudServer start(int port) {
		ArCloudServer running = RUNNING.get(port);
		if (running != null) {
			return running;
		}
		try {
			ArCloudServer server = new ArCloudServer(port);
			RUNNING.put(server.port(), server);
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		synchronized (ArCloudServer.class) {
			RUNNING.remove(port());
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	// ---- hooks for runs and tests ----

	/** An NV21 camera frame of width x height that the target fills (null name: an empty grey frame). */
	public byte[] cameraFrame(String name, int width, int height) {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		if (name != null) {
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(mTargets.get(name).image, 0, 0, width, height, null);
			g.dispose();
			for (int i = 0; i < width * height; i++) {
				frame[i] = (byte) Math.round(grey(scaled.getRGB(i % width, i / width)));
			}
		}
		return frame;
	}

	/** The targets recognized so far, in order. */
	public synchronized List<String> recognized() {
		return new ArrayList<>(mRecognized);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			parseForm(exchange.getRequestURI().getRawQuery(), r.params);
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type, r);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			}
			Reply reply;
			try {
				reply = answer(r);
			} catch (RuntimeException e) {
				reply = json(500, obj("retCode", "-5", "comment", String.valueOf(e)));
			}
			if (reply == null) {
				reply = json(404, obj("retCode", "-4", "comment", "no such path: " + r.path));
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
			exchange.getResponseBody().write(reply.body());
		}
	}

	private synchronized Reply answer(Request r) throws IOException {
		switch (r.path) {
		case "/auth/sdk": return json(200, auth(r));
		case "/auth/keepalive": return json(200, obj("retCode", "0", "alive", mTokens.containsKey(r.params.getOrDefault("token", ""))));
		case "/auth/expire": return json(200, obj("retCode", "0", "expired", mTokens.remove(r.params.getOrDefault("token", "")) != null));
		case "/reco": return recognize(r);
		case "/keys": return keys(r.params.getOrDefault("files", ""));
		case "/instance/list": return json(200, instanceList(r));
		case "/instance/details": return json(200, instanceDetails(r.params.getOrDefault("id", "")));
		case "/resource/list": return json(200, resourceList(r.params.getOrDefault("type", "")));
		case "/resource/item": return template(r.params.getOrDefault("id", ""));
		case "/video/url": return json(200, videoUrl(r.params.getOrDefault("source", ""), r.params.getOrDefault("id", "")));
		default:
		}
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (r.path.startsWith("/resource/theme/") && name.endsWith(".zip")) {
			return template(name.substring(0, name.length() - 4));
		}
		if (r.path.startsWith("/target/") && name.endsWith(".jpg") && mTargets.containsKey(name.substring(0, name.length() - 4))) {
			return new Reply(200, "image/jpeg", mTargets.get(name.substring(0, name.length() - 4)).jpeg);
		}
		if (r.path.startsWith("/video/file/") && name.endsWith(".mp4") && mTargets.containsKey(videoTarget(name))) {
			// Not a playable film: the ISO box header of one, then the target's name.
			return new Reply(200, "video/mp4", ("\0\0\0\u0018ftypmp42\0\0\0\0mp42isom" + videoTarget(name)).getBytes(StandardCharsets.ISO_8859_1));
		}
		if (r.path.startsWith("/page/") && mTargets.containsKey(name)) {
			Target t = mTargets.get(name);
			String html = "<html><head><title>" + t.name + "</title></head><body><h1>Target " + t.name
					+ "</h1><p>Effect type " + t.effect + ".</p><img src=\"/target/" + t.name + ".jpg\"></body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	/**
	 * Signs a device (appName/device/sid) in; the signature is md5(token + timestamp + nonce). An app
	 * key and secret are never accepted: there is no key to check them against.
	 */
	private JSONObject auth(Request r) {
		Map<String, String> p = r.params;
		String token = p.getOrDefault("token", ""), timestamp = p.getOrDefault("timestamp", ""), nonce = p.getOrDefault("nonce", "");
		if (timestamp.isEmpty() || nonce.isEmpty() || !md5(token + timestamp + nonce).equals(p.get("signature"))) {
			return obj("retCode", "-2", "comment", "bad signature");
		}
		String who = p.getOrDefault("appKey", "").isEmpty() && !p.getOrDefault("device", "").isEmpty()
				? "device:" + p.get("device") : null;
		if (who == null) {
			return obj("retCode", "-2", "comment", "no device, or an app key");
		}
		String issued = md5(who + ":" + UUID.randomUUID());
		mTokens.put(issued, who);
		String base = baseUrl();
		JSONObject apis = obj("recognizeUrl", base + "/reco", "keys", base + "/keys", "get_resource_item", base + "/resource/item",
				"get_resource_list", base + "/resource/list", "instanceList", base + "/instance/list",
				"instanceDetails", base + "/instance/details", "keepalive", base + "/auth/keepalive",
				"auth", obj("expire", base + "/auth/expire"));
		return obj("retCode", "0", "token", issued, "apis", apis);
	}

	/**
	 * The uploaded "image" (texture stack) or "file" (out stack) against the targets. With
	 * retType=package the answer is a zip (result.json + the keys, or 404.json); else JSON with the
	 * CloudRecoResult instances and the per-image items, or 404 when nothing matches.
	 */
	private Reply recognize(Request r) throws IOException {
		byte[] upload = r.files.containsKey("image") ? r.files.get("image") : r.files.get("file");
		BufferedImage image = upload == null ? null : ImageIO.read(new ByteArrayInputStream(upload));
		if (image == null) {
			return json(400, obj("retCode", "-4", "comment", "no JPEG uploaded"));
		}
		Target match = match(signature(image));
		if (match == null) {
			match = match(signature(turn(image)));
		}
		boolean pack = "package".equals(r.params.get("retType"));
		if (match == null) {
			return pack ? zip(Map.of("404.json", "[]".getBytes(StandardCharsets.UTF_8)))
					: json(404, obj("retCode", "-6", "comment", "no matching image"));
		}
		mRecognized.add(match.name);
		if (pack) {
			Map<String, byte[]> files = new LinkedHashMap<>(keyFiles(match));
			files.put("result.json", arr(item(match)).toJSONString().getBytes(StandardCharsets.UTF_8));
			return zip(files);
		}
		return json(200, obj("retCode", "0", "instances", arr(instance(match)),
				"items", arr(item(match))));
	}

	private Target match(double[] signature) {
		Target best = null;
		double bestDiff = MATCH_LIMIT;
		for (Target t : mTargets.values()) {
			double diff = 0;
			for (int i = 0; i < signature.length; i++) {
				diff += Math.abs(signature[i] - t.signature[i]);
			}
			diff /= signature.length;
			if (diff <= bestDiff) {
				best = t;
				bestDiff = diff;
			}
		}
		return best;
	}

	/** The packages (image and key) of the comma-separated image ids; 404 when none is known. */
	private Reply keys(String ids) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (String id : ids.split(",")) {
			if (mTargets.containsKey(id.trim())) {
				files.putAll(keyFiles(mTargets.get(id.trim())));
			}
		}
		return files.isEmpty() ? json(404, obj("retCode", "-6", "comment", "no such images: " + ids)) : zip(files);
	}

	/** <id>.jpg and <id>.jpg.key (the key: the 32x32 grey signature the matching uses). */
	private static Map<String, byte[]> keyFiles(Target t) {
		byte[] key = new byte[t.signature.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Math.round(t.signature[i]);
		}
		return Map.of(t.name + ".jpg", t.jpeg, t.name + ".jpg.key", key);
	}

	/** type=images with ids, or type=timeline for all. */
	private JSONObject instanceList(Request r) {
		String type = r.params.getOrDefault("type", "");
		JSONArray items = new JSONArray();
		if ("timeline".equals(type)) {
			mTargets.values().forEach(t -> items.add(item(t)));
		} else if ("images".equals(type)) {
			for (String id : r.params.getOrDefault("ids", "").split(",")) {
				if (mTargets.containsKey(id.trim())) {
					items.add(item(mTargets.get(id.trim())));
				}
			}
		} else {
			return obj("retCode", "-4", "comment", "unknown type: " + type);
		}
		return obj("retCode", "0", "items", items);
	}

	private JSONObject instanceDetails(String id) {
		for (Target t : mTargets.values()) {
			if (id.equals(instanceId(t))) {
				JSONObject item = item(t);
				return obj("retCode", "0", "contents", item.getJSONArray("contents").toJSONString(), "imageURL",
						item.getString("imageURL"), "imageID", t.name);
			}
		}
		return obj("retCode", "-6", "comment", "no instance " + id);
	}

	private JSONObject resourceList(String type) {
		JSONArray items = new JSONArray();
		if ("theme".equals(type)) {
			for (String id : TEMPLATES) {
				items.add(obj("id", id, "packageUrl", baseUrl() + "/resource/theme/" + id + ".zip"));
			}
		}
		return obj("retCode", "0", "items", items);
	}

	/** A theme template: its texture (a framed square) and the template JSON naming it. */
	private Reply template(String id) throws IOException {
		if (!Arrays.asList(TEMPLATES).contains(id)) {
			return json(404, obj("retCode", "-6", "comment", "no template " + id));
		}
		BufferedImage frame = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = frame.createGraphics();
		g.setColor(new Color(0xFF8C00));
		g.fillRect(0, 0, 64, 64);
		g.clearRect(6, 6, 52, 52);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(frame, "png", png);
		JSONObject json = obj("id", id, "subviews", arr(obj("type", "ARView", "textureNames", arr("frame.png"))));
		return zip(Map.of("frame.png", png.toByteArray(), "template.json", json.toJSONString().getBytes(StandardCharsets.UTF_8)));
	}

	private JSONObject videoUrl(String source, String id) {
		if (!mTargets.containsKey(id)) {
			return obj("retCode", "-6", "comment", "no video " + source + "_" + id);
		}
		return obj("retCode", "0", "url", videoFileUrl(source, id));
	}

	// ---- the answers' bodies ----

	private String videoFileUrl(String source, String id) {
		return baseUrl() + "/video/file/" + source + "_" + id + ".mp4";
	}

	private static String videoTarget(String fileName) {
		return fileName.substring(fileName.indexOf('_') + 1, fileName.length() - 4);
	}

	private static String instanceId(Target t) {
		return "instance-" + t.name;
	}

	/** A CloudRecoResult instance: the effect's resources, resource 0 first (the one the fragment loads). */
	private JSONObject instance(Target t) {
		JSONArray resources = new JSONArray();
		JSONObject video = resource(RESOURCE_VIDEO, "standin", t.name);
		String page = baseUrl() + "/page/" + t.name;
		switch (t.effect) {
		case 1, 3 -> resources.add(video);
		// Played, and opened when it ends: so a URL the player takes as it is ("cysavan" source).
		case 2 -> resources.add(resource(RESOURCE_VIDEO, "cysavan", videoFileUrl("cysavan", t.name)));
		case 4 -> resources.addAll(List.of(video, resource(RESOURCE_URL, "url", page)));
		case 5 -> resources.add(resource(RESOURCE_TEXT, "text", "Target " + t.name + ": effect " + t.effect));
		default -> resources.add(resource(RESOURCE_URL, "url", page));
		}
		return obj("material", obj("id", t.name), "effect_type", t.effect, "effect_owner", 0,
				"property", obj("name", t.name, "effect", t.effect).toJSONString(), "resources", resources);
	}

	private static JSONObject resource(int type, String source, String content) {
		return obj("resource_type", type, "resource_data", obj("source", source, "content", content).toJSONString());
	}

	/** The out stack's per-image item: one ARVideoPlayer content (its ARVideo view) on the default theme. */
	private JSONObject item(Target t) {
		JSONObject video = obj("type", "ARVideo", "textureNames", new JSONArray(), "arState", obj("scale", 1.0));
		JSONObject property = obj("arState", obj("scale", 1.0), "audioPath", "", "subviews", arr(video),
				"themeID", "default", "templateID", "0");
		JSONObject content = obj("type", "ARVideoPlayer", "property", property, "data", obj("id", t.name, "source", "standin"),
				"localData", "");
		return obj("imageID", t.name, "id", instanceId(t), "access_type", "public", "isPublic", "1", "title", t.name,
				"imageURL", baseUrl() + "/target/" + t.name + ".jpg", "contents", arr(content));
	}

	// ---- images ----

	/** A 6x4 grid of black and white blocks chosen by the name, dotted grey, on a white border. */
	private static BufferedImage pattern(String name) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		Random random = new Random(name.hashCode());
		int cell = 50;
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 6; x++) {
				g.setColor(random.nextBoolean() ? Color.BLACK : new Color(0x2040C0));
				if (random.nextBoolean()) {
					g.fillRect(10 + x * cell, 20 + y * cell, cell, cell);
				}
			}
		}
		// Fine grey dots over the grid: detail (feature points) everywhere, as a photo has.
		g.setColor(Color.GRAY);
		for (int y = 20; y < 20 + 4 * cell; y += 16) {
			for (int x = 10; x < 10 + 6 * cell; x += 16) {
				g.fillRect(x + 5, y + 5, 6, 6);
			}
		}
		g.dispose();
		return image;
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Turned 90 degrees clockwise. */
	private static BufferedImage turn(BufferedImage image) {
		BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
			}
		}
		return turned;
	}

	/** Grey levels averaged over a MATCH_SIZE x MATCH_SIZE grid of areas. */
	private static double[] signature(BufferedImage image) {
		double[] sum = new double[MATCH_SIZE * MATCH_SIZE];
		int[] count = new int[sum.length];
		int w = image.getWidth(), h = image.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int cell = (y * MATCH_SIZE / h) * MATCH_SIZE + x * MATCH_SIZE / w;
				sum[cell] += grey(image.getRGB(x, y));
				count[cell]++;
			}
		}
		for (int i = 0; i < sum.length; i++) {
			sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
		}
		return sum;
	}

	private static double grey(int rgb) {
		return 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
	}

	// ---- helpers ----

	private static JSONArray arr(Object... values) {
		JSONArray a = new JSONArray();
		a.addAll(Arrays.asList(values));
		return a;
	}

	private static Reply zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return new Reply(200, "application/zip", out.toByteArray());
	}

	private static Reply json(int status, JSONObject json) {
		return new Reply(status, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject(new LinkedHashMap<>());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Text parts go to params, parts with a file name to files. */
	private static void parseMultipart(byte[] body, String contentType, Request r) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		int at = text.indexOf(boundary);
		while (at >= 0) {
			int headerStart = at + boundary.length() + 2, headerEnd = text.indexOf("\r\n\r\n", headerStart);
			int next = text.indexOf("\r\n" + boundary, headerEnd < 0 ? headerStart : headerEnd);
			if (headerEnd < 0 || next < 0) {
				return;
			}
			String headers = text.substring(headerStart, headerEnd);
			String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
			byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next);
			if (name != null && fileName != null) {
				r.files.put(name, value);
			} else if (name != null) {
				r.params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
