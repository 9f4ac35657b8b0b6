/*
 * Stand-in for the Modern Lady app's content server (the site at Config.BASE_URL and
 * Config.RECOMMEND_BASE_URL) and for the WeChat token call of WXEntryActivity. A small JDK HTTP
 * server on 127.0.0.1 that answers each path the app calls with the JSON the app reads, computed
 * from its own state: users signed in through /api/user/sso (a cookie names the session), coins
 * per calendar day with levels, unread messages, uploaded images and avatars, the advertise list
 * with its zip files made on the fly, the recommended apps, the router map and the site pages.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

public class ContentServer {

	private static final Map<Integer, ContentServer> RUNNING = new HashMap<>();
	private static final String SESSION_COOKIE = "token";
	private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*" + SESSION_COOKIE + "=([^;]*)");
	private static final DateTimeFormatter AD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Coins needed for level 1, 2, 3, ... */
	private static final int[] LEVEL_COINS = {0, 20, 50, 100, 200, 400};
	private static final int START_COINS = 15, CHECK_IN_COINS = 10, SHARE_COINS = 5;
	private static final String[][] TABS = {{"Home", "tab_home.png", "/page/home"}, {"Fashion", "tab_fashion.png", "/page/fashion"},
			{"Beauty", "tab_beauty.png", "/page/beauty"}, {"Life", "tab_life.png", "/page/life"}, {"Shops", "tab_shops.png", "/page/shops"}};
	/** category, brand name */
	private static final String[][] BRANDS = {{"fashion", "Chanel"}, {"fashion", "Dior"}, {"fashion", "Prada"}, {"fashion", "Armani"},
			{"beauty", "Lancome"}, {"beauty", "Estee Lauder"}, {"beauty", "Shiseido"}, {"beauty", "Clinique"}, {"other_local", "Li Ning"}};
	/** name, latitude, longitude */
	private static final Object[][] CITIES = {{"Beijing", 39.90, 116.41}, {"Shanghai", 31.23, 121.47}, {"Guangzhou", 23.13, 113.26},
			{"Shenzhen", 22.54, 114.06}, {"Chengdu", 30.57, 104.07}, {"Hangzhou", 30.27, 120.16}, {"Nanjing", 32.06, 118.80},
			{"Wuhan", 30.59, 114.31}, {"Xian", 34.34, 108.94}, {"Chongqing", 29.56, 106.55}, {"Tianjin", 39.34, 117.36},
			{"Dalian", 38.91, 121.61}, {"Qingdao", 36.07, 120.38}, {"Xiamen", 24.48, 118.09}, {"Kunming", 25.04, 102.71}};

	private static class User {
		String uid, name, avatarUrl;
		int coins = START_COINS, streak;
		LocalDate lastCheckIn, shareDay;
		final Set<String> sharedToday = new HashSet<>();
	}

	private record Ad(String timeType, String from, String to, int stime) {
	}

	private static class Request {
		String method, path, session, contentType;
		final List<String> setCookies = new ArrayList<>();
		final Map<String, String> params = new HashMap<>();
		byte[] body;
	}

	/** A reply that is not JSON. */
	private record Reply(String type, byte[] body) {
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Clock mClock = Clock.systemDefaultZone();
	private final Map<String, User> mUsers = new HashMap<>();
	private User mUser;
	private String mSession;
	private final List<String> mMessages = new ArrayList<>();
	private int mUnread;
	private final Map<String, byte[]> mUploads = new HashMap<>();
	private final Map<String, Ad> mAds = new LinkedHashMap<>();
	private final Map<String, Integer> mAdCounts = new HashMap<>();
	private final List<String> mRecommendedApps = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mWeChatTokens = new HashMap<>();

	private ContentServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		LocalDateTime now = LocalDateTime.now(mClock);
		putAd("today", "1", now.minusHours(1), now.plusHours(1), 3);
		putAd("default", "2", null, null, 2);
		Collections.addAll(mRecommendedApps, "Modern Lady Shop", "Style Diary", "Beauty Camera");
		mServer.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port); a port already served here is reused. */
	public static synchronized ContentServer start(int port) {
		ContentServer running = RUNNING.get(port);
		if (running != null) {
			return running;
		}
		try {
			ContentServer server = new ContentServer(port);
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
		synchronized (ContentServer.class) {
			RUNNING.remove(port());
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	// ---- hooks for runs and tests ----

	/** Signs a user in as /api/user/sso does; returns the session cookie value. */
	public synchronized String signIn(String name) {
		return login("site_" + name, name);
	}

	public synchronized boolean isSignedIn() {
		return mUser != null;
	}

	public synchronized void addMessage(String text) {
		mMessages.add(text);
		mUnread++;
	}

	/** Adds or replaces an ad: time type "1" is shown from..to (local time), "2" is the fallback. */
	public synchronized void putAd(String name, String timeType, LocalDateTime from, LocalDateTime to, int stime) {
		mAds.put(name, new Ad(timeType, from == null ? null : AD_TIME.format(from), to == null ? null : AD_TIME.format(to), stime));
	}

	/** The names of the recommended apps, live: add or remove to change /api/recommend. */
	public List<String> recommendedApps() {
		return mRecommendedApps;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getPath();
			r.body = exchange.getRequestBody().readAllBytes();
			r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			parseForm(exchange.getRequestURI().getRawQuery(), r.params);
			if (r.contentType == null || r.contentType.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			}
			Matcher session = SESSION.matcher(String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of())));
			r.session = session.find() ? session.group(1) : null;
			Object result;
			int status = 200;
			try {
				result = answer(r);
			} catch (RuntimeException e) {
				result = obj("code", 500, "msg", String.valueOf(e));
				status = 500;
			}
			if (result == null) {
				result = obj("code", 404, "msg", "no such path: " + r.path);
				status = 404;
			}
			Reply reply = result instanceof Reply ? (Reply) result : new Reply("application/json; charset=utf-8",
					((JSONObject) result).toJSONString().getBytes(StandardCharsets.UTF_8));
			for (String cookie : r.setCookies) {
				exchange.getResponseHeaders().add("Set-Cookie", cookie);
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(status, reply.body().length == 0 ? -1 : reply.body().length);
			exchange.getResponseBody().write(reply.body());
		}
	}

	/** A JSONObject, a Reply, or null for an unknown path. */
	private synchronized Object answer(Request r) throws IOException {
		String path = r.path;
		switch (path) {
		case "/api/routermap": return routerMap();
		case "/api/user/avatar": return userAvatar(r);
		case "/api/coin/sign": return checkIn(r);
		case "/api/coin/share": return shareCoins(r);
		case "/api/latest": return obj("code", 100000, "msg", "ok", "data", obj("message", obj("latest", mUnread)));
		case "/api/advertise": return advertise();
		case "/api/adcount": return adCount(r.params.getOrDefault("ad", ""));
		case "/api/user/logout": return logout(r);
		case "/api/user/sso": return sso(r);
		case "/api/recommend": return recommend();
		case "/api/image/upload": return upload(r);
		case "/api/brands": return brands();
		case "/api/cities": return cities(r.params.get("lat"), r.params.get("lng"));
		case "/sns/oauth2/access_token": return weChatToken(r.params.get("code"));
		default:
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/ads/") && name.endsWith(".zip") && mAds.containsKey(name.substring(0, name.length() - 4))) {
			return new Reply("application/zip", adZip(name.substring(0, name.length() - 4)));
		}
		if (path.startsWith("/uploads/") && mUploads.containsKey(name)) {
			return new Reply(name.endsWith(".png") ? "image/png" : "image/jpeg", mUploads.get(name));
		}
		if (path.startsWith("/img/") && name.endsWith(".png")) {
			return new Reply("image/png", png(48, name.hashCode()));
		}
		if (path.startsWith("/page/") || path.startsWith("/profile/")) {
			return new Reply("text/html; charset=utf-8", page(r).getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	/** A request is signed in when a user is; a cookie, when sent, must name the current session. */
	private boolean signedIn(Request r) {
		return mUser != null && (r.session == null || r.session.equals(mSession));
	}

	/** key: the sign-in type and value; the user gets a numeric uid, as ProfileActivity's setting event reads it. */
	private String login(String key, String name) {
		User user = mUsers.computeIfAbsent(key, k -> new User());
		user.uid = user.uid != null ? user.uid : String.valueOf(mUsers.size());
		user.name = name != null && !name.isEmpty() ? name
				: user.name != null ? user.name : "Reader " + key.substring(Math.max(0, key.length() - 4));
		mUser = user;
		mSession = UUID.randomUUID().toString().replace("-", "");
		addMessage("Welcome, " + user.name + "!");
		return mSession;
	}

	private JSONObject sso(Request r) {
		String type = r.params.getOrDefault("type", ""), value = r.params.getOrDefault("value", "");
		String token = r.params.getOrDefault("token", "");
		if (!"POST".equals(r.method)) {
			return obj("code", "100405", "msg", "POST required");
		}
		if (type.isEmpty() || value.isEmpty() || token.isEmpty()) {
			return obj("code", "100001", "msg", "type, value and token are required");
		}
		if ("wechat".equals(type) && !value.equals(mWeChatTokens.get(token))) {
			return obj("code", "100002", "msg", "invalid WeChat token");
		}
		r.setCookies.add(SESSION_COOKIE + "=" + login(type + "_" + value, r.params.get("name")) + "; Path=/");
		r.setCookies.add("uid=" + mUser.uid + "; Path=/");
		return obj("code", "100000", "msg", "ok", "data", obj("uid", mUser.uid, "name", mUser.name));
	}

	private JSONObject logout(Request r) {
		if (!signedIn(r)) {
			return obj("code", "100003", "msg", "not signed in");
		}
		mUser = null;
		mSession = null;
		r.setCookies.add(SESSION_COOKIE + "=; Path=/; Max-Age=0");
		r.setCookies.add("uid=; Path=/; Max-Age=0");
		return obj("code", "100000", "msg", "signed out");
	}

	private JSONObject userAvatar(Request r) {
		if (!signedIn(r)) {
			return obj("code", 100003, "msg", "not signed in");
		}
		String avatar = mUser.avatarUrl != null ? mUser.avatarUrl : baseUrl() + "/img/avatar-" + mUser.uid + ".png";
		return obj("code", 100000, "msg", "ok", "data", obj("avatar", avatar, "name", mUser.name));
	}

	private static int level(int coins) {
		return (int) Arrays.stream(LEVEL_COINS).filter(needed -> coins >= needed).count();
	}

	/** Adds coins to the signed-in user and answers the fields URLRouter.showCoinAnimations reads. */
	private JSONObject award(int coins, boolean checkIn, String checkInText) {
		int before = level(mUser.coins);
		mUser.coins += coins;
		int after = level(mUser.coins);
		boolean upgrade = after > before;
		if (upgrade) {
			addMessage("Congratulations, you reached level " + after + ".");
		}
		return obj("code", 100000, "msg", "ok", "coin", "+" + coins, "checkin", checkIn, "checkinText", checkInText,
				"upgrade", upgrade, "upgradeText", upgrade ? "Level up! You are now <b>Lv" + after + "</b>" : "",
				"upgradeLevel", String.valueOf(after), "total", mUser.coins, "level", after);
	}

	private JSONObject checkIn(Request r) {
		if (!signedIn(r)) {
			return obj("code", 100003, "msg", "not signed in");
		}
		LocalDate today = LocalDate.now(mClock);
		if (today.equals(mUser.lastCheckIn)) {
			return obj("code", 100000, "msg", "already checked in today", "checkin", false,
					"total", mUser.coins, "level", level(mUser.coins));
		}
		mUser.streak = today.minusDays(1).equals(mUser.lastCheckIn) ? mUser.streak + 1 : 1;
		mUser.lastCheckIn = today;
		return award(CHECK_IN_COINS, true, "Checked in: <b>" + mUser.streak + "</b> day(s) in a row");
	}

	private JSONObject shareCoins(Request r) {
		if (!signedIn(r)) {
			return obj("code", 100003, "msg", "not signed in");
		}
		LocalDate today = LocalDate.now(mClock);
		if (!today.equals(mUser.shareDay)) {
			mUser.shareDay = today;
			mUser.sharedToday.clear();
		}
		if (!mUser.sharedToday.add(r.params.getOrDefault("id", ""))) {
			return obj("code", 100000, "msg", "already rewarded for this share today", "total", mUser.coins);
		}
		return award(SHARE_COINS, false, "");
	}

	private JSONObject upload(Request r) {
		byte[] image = r.contentType == null ? null : multipartField(r.body, r.contentType, "image");
		if (image == null || image.length == 0) {
			return obj("status", "error", "msg", "no image field");
		}
		String name = "img" + (mUploads.size() + 1) + (image[0] == (byte) 0x89 ? ".png" : ".jpg");
		mUploads.put(name, image);
		String url = baseUrl() + "/uploads/" + name;
		if (mUser != null) {
			mUser.avatarUrl = url;
		}
		return obj("status", "success", "url", url, "avatar", url);
	}

	/** The bytes of the multipart part named field, or null. */
	private static byte[] multipartField(byte[] body, String contentType, String field) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int boundary = contentType.indexOf("boundary="), part = text.indexOf("name=\"" + field + "\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part) + 4;
		if (boundary < 0 || start < 4) {
			return null;
		}
		int end = text.indexOf("\r\n--" + contentType.substring(boundary + 9).replace("\"", "").trim(), start);
		return end < 0 ? null : text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private JSONObject advertise() {
		JSONObject list = new JSONObject(true);
		for (Map.Entry<String, Ad> e : mAds.entrySet()) {
			Ad ad = e.getValue();
			JSONArray spans = new JSONArray();
			if (ad.from() != null) {
				spans.add(List.of(ad.from(), ad.to()));
			}
			list.put(e.getKey(), obj("time_type", ad.timeType(), "time", spans,
					"zip_file", baseUrl() + "/ads/" + e.getKey() + ".zip", "stime", ad.stime()));
		}
		return obj("code", 100000, "msg", "ok", "data", obj("stime", 3, "ad_list", list));
	}

	private byte[] adZip(String name) throws IOException {
		String html = "<html><head><title>Ad " + name + "</title></head><body style=\"background:#f4c7d0\">"
				+ "<h1>Modern Lady</h1><p id=\"ad\">Ad: " + name + ", shown for " + mAds.get(name).stime() + " s</p></body></html>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(html.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private JSONObject adCount(String ad) {
		mAdCounts.merge(ad, 1, Integer::sum);
		return obj("code", 100000, "msg", "ok", "data", obj("ad", ad, "count", mAdCounts.get(ad)));
	}

	private JSONObject recommend() {
		JSONArray frag = new JSONArray();
		synchronized (mRecommendedApps) {
			for (String app : mRecommendedApps) {
				String slug = slug(app);
				frag.add(obj("img_url", baseUrl() + "/img/app-" + slug + ".png", "img_outlink", baseUrl() + "/page/app-" + slug));
			}
		}
		return obj("code", "100000", "msg", "ok", "data", obj("frag", frag));
	}

	private JSONObject brands() {
		JSONObject count = new JSONObject(true), brand = new JSONObject(true);
		for (int i = 0; i < BRANDS.length; i++) {
			String cat = BRANDS[i][0];
			count.put(cat, count.getIntValue(cat) + 1);
			JSONObject brands = (JSONObject) brand.computeIfAbsent(cat, k -> new JSONObject(true));
			brands.put(String.valueOf(i + 1), obj("brand_name", BRANDS[i][1], "brand_url", baseUrl() + "/page/brand-" + slug(BRANDS[i][1])));
		}
		return obj("code", 100000, "brand_count", count, "brand", brand);
	}

	/** The city list; with lat/lng the nearest city is the current one. */
	private JSONObject cities(String lat, String lng) {
		JSONArray hot = new JSONArray();
		TreeMap<String, JSONArray> byLetter = new TreeMap<>();
		for (int i = 0; i < CITIES.length; i++) {
			String name = (String) CITIES[i][0];
			if (i < 4) {
				hot.add(name);
			}
			byLetter.computeIfAbsent(name.substring(0, 1), k -> new JSONArray()).add(name);
		}
		JSONObject result = obj("address_url", baseUrl() + "/page/map?city=", "hasHotCity", true, "hot_city", obj("hot", hot),
				"hasCity", true, "city", new JSONObject(new LinkedHashMap<String, Object>(byLetter)));
		try {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
			Object[] nearest = Arrays.stream(CITIES)
					.min(Comparator.comparingDouble(c -> Math.hypot((Double) c[1] - la, (Double) c[2] - lo))).get();
			result.put("current_city", obj("name", nearest[0], "url", baseUrl() + "/page/map?city=" + nearest[0]));
		} catch (NullPointerException | NumberFormatException noLocation) {
			// no current_city: the app shows its default text
		}
		return result;
	}

	/** WeChat's code-for-token exchange: the openid and token are derived from the code. */
	private JSONObject weChatToken(String code) {
		if (code == null || code.isEmpty()) {
			return obj("errcode", 40029, "errmsg", "invalid code");
		}
		// Unlike WeChat, which accepts each code only once and also checks appid, secret and
		// grant_type, any non-empty code works here as often as it is sent. The openid comes only
		// from the code, so one code always gives the same openid, while two codes for the same
		// person give different ones.
		String openid = "o" + sha(code).substring(0, 27);
		String token = sha(code + ":" + System.nanoTime());
		mWeChatTokens.put(token, openid);
		return obj("access_token", token, "expires_in", 7200, "refresh_token", sha(token), "openid", openid,
				"scope", "snsapi_userinfo", "unionid", "u" + sha(openid).substring(0, 27));
	}

	/** The same shape as the asset routermap.json, with its rules plus "page/:url" and "shop/:url", and a fifth tab. */
	private JSONObject routerMap() {
		JSONArray tabs = new JSONArray();
		for (String[] tab : TABS) {
			tabs.add(obj("title", tab[0], "image", tab[1], "default-url", tab[2]));
		}
		List<JSONObject> rules = List.of(rule("article/:url-array/:index", ""), rule("item/:url", "Item"),
				rule("qa/:url", "Q&A", "refresh", true), rule("input/:url", "Comments"),
				rule("web/:url", "", "view-controller", "WebViewActivity", "refresh", true),
				rule("map/:url", "Map", "view-controller", "ShopMapActivity"),
				rule("city/:url/:title", "", "view-controller", "CityListActivity"), rule("ui/:url", "Profile"),
				rule("outer/:url", ""), rule("open/:url", ""), rule("top", ""), rule("buy", ""),
				rule("page/:url", "", "refresh", true, "parameters", List.of(obj("match", obj("url", ".*/special/.*"),
						"navbar-hidden", true, "javascript", "document.body.className='special';"))),
				rule("shop/:url", "Shops", "view-controller", "ShopMapActivity"));
		return obj("default-url", "/page/home", "qa-url", "/page/qa", "upload-image-url", baseUrl() + "/api/image/upload",
				"share-from", "Modern Lady", "categories", tabs, "rules", rules);
	}

	private static JSONObject rule(String path, String title, Object... more) {
		JSONObject rule = obj("path", path, "title", title, "javascript", "", "refresh", false);
		rule.putAll(obj(more));
		return rule;
	}

	private String page(Request r) {
		String name = r.path.substring(r.path.indexOf('/', 1) + 1);
		String title = name.isEmpty() ? "Home" : Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' ');
		StringBuilder body = new StringBuilder();
		if (r.path.startsWith("/profile/")) {
			profile(r, body);
		} else if (name.equals("message") || name.equals("messages")) {
			for (String m : mMessages) {
				body.append("<p class=\"message\">").append(esc(m)).append("</p>");
			}
			mUnread = 0;
		} else if (name.equals("map")) {
			body.append("<p id=\"city\">Shops in ").append(esc(r.params.getOrDefault("city", "your city"))).append("</p>")
					.append(link("event/map/show", "Show map")).append(link("event/map/hide", "Hide map"));
		}
		String b = baseUrl(), id = enc(name);
		body.append(link("article/" + enc("/page/article-1,/page/article-2,/page/article-3") + "/0", "Articles"))
				.append(link("item/" + enc("/page/item-" + name), "Item"))
				.append(link("qa/" + enc("/page/qa"), "Q&A"))
				.append(link("input/" + enc("/page/comments-" + name), "Comments"))
				.append(link("brands/" + enc("/api/brands") + "/Brands", "Brands"))
				.append(link("city/" + enc("/api/cities?type=shop") + "/Cities", "Cities"))
				.append(link("shop/" + enc("/page/map?city=Shanghai"), "Shops"))
				.append(link("event/share/" + enc(title) + "/" + enc("Read " + title + " on Modern Lady") + "/"
						+ enc(b + r.path) + "/" + enc(b + "/img/share-" + name + ".png") + "/" + id, "Share"))
				.append(link("event/message/success/" + enc("Saved " + title), "Save"))
				.append(link("event/adcnt/" + enc(b + "/api/adcount?ad=" + name), "Sponsored"))
				.append(link("event/go/0", "Back to the first tab"))
				.append(link("ui/" + enc("/profile/index2"), "Profile"))
				.append(link("recommend", "Apps"))
				.append(link("outer/" + enc(b + "/page/about"), "About"))
				.append("<a href=\"").append(esc(b + "/page/message")).append("\">Messages (").append(mUnread).append(")</a>");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private void profile(Request r, StringBuilder body) {
		if (!signedIn(r)) {
			body.append("<p id=\"user\">Not signed in</p>").append(link("event/weibo/login", "Sign in with Weibo"))
					.append(link("event/wechat/login", "Sign in with WeChat"));
			return;
		}
		body.append("<p id=\"user\">").append(esc(mUser.name)).append(", ").append(mUser.coins).append(" coins, level ")
				.append(level(mUser.coins)).append("</p>")
				.append(link("event/avatar/photo/1", "Change avatar"))
				.append(link("ui/" + enc("/profile/detail2"), "My details"))
				.append(link("ui/" + enc("/profile/password"), "Password"))
				.append(link("ui/" + enc("/profile/info"), "Club info"))
				.append(link("event/setting/" + enc(mUser.uid), "Settings"));
	}

	private static String link(String route, String text) {
		return "<p><a href=\"" + esc("com.mm.ilady://" + route) + "\">" + esc(text) + "</a></p>";
	}

	private static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject(true);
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
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String slug(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String sha(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A size x size PNG: one solid square in a colour taken from seed. */
	private static byte[] png(int size, int seed) throws IOException {
		int c = 0x404040 | (seed & 0xbfbfbf);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				deflate.write(0);
				for (int x = 0; x < size; x++) {
					deflate.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
				}
			}
		}
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typed = ByteBuffer.allocate(4 + data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).array();
		CRC32 crc = new CRC32();
		crc.update(typed);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.write(typed);
		d.writeInt((int) crc.getValue());
	}
}
