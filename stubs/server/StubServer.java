/*
 * Stand-in for the app's servers, which can't be had here: the app service (.../appsvc/appsvc.php on
 * every host), the Weibo game platform (game.weibo.com, api.weibo.com) and its pay service
 * (i.game.weibo.cn/pay.php), the stat collectors (any POST under /stat/), and the hosts of game logos,
 * screenshots, APKs, web games and help pages. The app reaches it as an HTTP proxy
 * (-Dhttp.proxyHost/-Dhttp.proxyPort), so every URL in the code stays as written.
 * Every reply is computed from the request and the files in data/; orders, posts, follows, scores and
 * achievements are kept in memory. Nothing here ever marks an order paid.
 * Start (from the project root): java stubs/server/StubServer.java <port>
 * Test hooks on host stub.local: /stat/list, /admin/statuses, /admin/orders, /admin/break?on=1|0
 * (on: every APK reply breaks off after half of its bytes).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	static final String APK_HOST = "apk.game.example", IMG_HOST = "img.game.example";
	static final String HALL_PACKAGE = "cn.galvevio.youxi";

	static final List<Game> games = new ArrayList<>();
	static final Map<String, String[]> lists = new HashMap<>();      // lid -> row
	static final List<String[]> events = new ArrayList<>();
	static final Map<String, String[]> users = new LinkedHashMap<>(); // uid -> row
	static final Map<String, String[]> achvs = new LinkedHashMap<>();  // achv_id -> row
	static final List<String[]> apps = new ArrayList<>();
	static final Map<String, String[]> releases = new HashMap<>();    // package -> row
	static final Map<String, String[]> configs = new HashMap<>();     // channel -> row
	static final Map<String, Long> apks = new HashMap<>();            // path on APK_HOST -> bytes

	static final Set<String> follows = ConcurrentHashMap.newKeySet(); // "a>b": a follows b
	static final Map<String, Long> scores = new ConcurrentHashMap<>(); // "rank|uid" -> best value
	static final Map<String, Map<String, String>> reached = new ConcurrentHashMap<>(); // uid -> achv -> time
	static final List<Map<String, Object>> statuses = Collections.synchronizedList(new ArrayList<>());
	static final Map<String, Map<String, Object>> orders = Collections.synchronizedMap(new LinkedHashMap<>());
	static final List<Map<String, Object>> statPosts = Collections.synchronizedList(new ArrayList<>());
	static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
	static final AtomicBoolean breakDownloads = new AtomicBoolean();
	static final AtomicLong ids = new AtomicLong(3500000000000000L);

	static final Map<String, String> WEIBO = new HashMap<>();
	static {
		for (String s : new String[] { "show", "show_batch", "friends", "friend_ids", "app_friends", "app_friend_ids", "are_friends" })
			WEIBO.put("api.weibo.com/game/1/user/" + s + ".json", s);
		for (String s : new String[] { "get_total", "get_friends", "set" })
			WEIBO.put("api.weibo.com/game/1/leaderboards/" + s + ".json", "leaderboards_" + s);
		WEIBO.put("api.weibo.com/game/1/achievements/set.json", "achievements_set");
		WEIBO.put("game.weibo.com/api/1/user_achievements/show_batch.json", "achievements_show");
		WEIBO.put("game.weibo.com/api/2/friendships/create.json", "follow");
		WEIBO.put("game.weibo.com/api/2/friendships/follow_dev_blog.json", "follow_dev_blog");
		WEIBO.put("game.weibo.com/api/1/statuses/update.json", "update");
		WEIBO.put("game.weibo.com/api/1/statuses/upload.json", "upload");
	}

	static class Game {
		int aid, bizid, version, shots;
		List<String> lids;
		String name, category, kind, pkg, size, score, promote, desc;
		boolean hot;

		String apkPath() {
			return "/apk/" + pkg + "-" + version + ".apk";
		}

		String url() {
			return "1".equals(kind) ? "http://game.weibo.cn/startaid.php?aid=" + aid + "&bid=" + bizid
					: "http://" + APK_HOST + apkPath();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		load(dataDir());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer: " + games.size() + " games, " + users.size() + " users, listening on port " + port);
	}

	// ---------------------------------------------------------------- data

	static Path dataDir() {
		List<Path> candidates = new ArrayList<>();
		for (String token : System.getProperty("sun.java.command", "").split(" "))
			if (token.endsWith("StubServer.java"))
				candidates.add(Paths.get(token).toAbsolutePath().getParent().resolve("data"));
		candidates.add(Paths.get("stubs", "server", "data"));
		candidates.add(Paths.get("data"));
		for (Path p : candidates)
			if (Files.isDirectory(p))
				return p;
		throw new IllegalStateException("no data directory: start from the project root");
	}

	static List<String[]> read(Path dir, String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve(name), UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		return rows;
	}

	static void load(Path dir) throws IOException {
		for (String[] f : read(dir, "games.txt")) {
			Game g = new Game();
			g.aid = Integer.parseInt(f[0]);
			g.bizid = Integer.parseInt(f[1]);
			g.lids = Arrays.asList(f[2].split(","));
			g.name = f[3];
			g.category = f[4];
			g.kind = f[5];
			g.pkg = f[6];
			g.version = Integer.parseInt(f[7]);
			g.size = f[8];
			g.score = f[9];
			g.shots = Integer.parseInt(f[10]);
			g.hot = f[11].equals("1");
			g.promote = f[12];
			g.desc = f[13];
			games.add(g);
			if (!"1".equals(g.kind))
				apks.put(g.apkPath(), mb(g.size));
		}
		for (String[] f : read(dir, "lists.txt"))
			lists.put(f[0], f);
		events.addAll(read(dir, "events.txt"));
		for (String[] f : read(dir, "users.txt")) {
			switch (f[0]) {
			case "user": users.put(f[1], f); break;
			case "friend": follows.add(f[1] + ">" + f[2]); follows.add(f[2] + ">" + f[1]); break;
			case "achv": achvs.put(f[1], f); break;
			case "got": reached.computeIfAbsent(f[1], k -> new ConcurrentHashMap<>()).put(f[2], f[3]); break;
			case "score": scores.put(f[1] + "|" + f[2], Long.parseLong(f[3])); break;
			default: throw new IOException("users.txt: unknown line kind " + f[0]);
			}
		}
		for (String[] f : read(dir, "apps.txt")) {
			switch (f[0]) {
			case "app": apps.add(f); break;
			case "release": releases.put(f[1], f); apks.put("/apk/" + f[1] + "-" + f[2] + ".apk", mb(f[4])); break;
			case "config": configs.put(f[1], f); break;
			default: throw new IOException("apps.txt: unknown line kind " + f[0]);
			}
		}
	}

	static long mb(String size) {
		return Math.round(Double.parseDouble(size) * 1048576);
	}

	static Game game(String aid) {
		for (Game g : games)
			if (String.valueOf(g.aid).equals(aid))
				return g;
		return null;
	}

	static List<Game> gamesWhere(Predicate<Game> p) {
		return games.stream().filter(p).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- request and reply

	static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");

	static class Req {
		final HttpExchange ex;
		final String method, host, path, query;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			URI u = ex.getRequestURI();
			String h = u.getHost() != null ? u.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
			query = u.getRawQuery() == null ? "" : u.getRawQuery();
			form(query);
			body = ex.getRequestBody().readAllBytes();
			String type = header("Content-Type").toLowerCase();
			if (type.startsWith("multipart/form-data"))
				multipart(header("Content-Type"));
			else if (type.startsWith("application/x-www-form-urlencoded") || type.isEmpty() && !path.startsWith("/stat/"))
				form(new String(body, UTF_8));
		}

		String header(String name) {
			String v = ex.getRequestHeaders().getFirst(name);
			return v == null ? "" : v.trim();
		}

		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v.trim();
		}

		void form(String s) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}

		void multipart(String type) {
			String boundary = type.replaceFirst("(?i).*boundary=", "").split(";")[0].replace("\"", "").trim();
			for (String part : new String(body, ISO_8859_1).split("--" + Pattern.quote(boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0)
					continue;
				String head = part.substring(0, end), data = part.substring(end + 4);
				if (data.endsWith("\r\n"))
					data = data.substring(0, data.length() - 2);
				Matcher m = PART_NAME.matcher(head);
				if (!m.find())
					continue;
				byte[] bytes = data.getBytes(ISO_8859_1);
				if (head.contains("filename="))
					files.put(m.group(1), bytes);
				else
					p.put(m.group(1), new String(bytes, UTF_8));
			}
		}

		int intParam(String name, int def) {
			try {
				return Integer.parseInt(get(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static void handle(HttpExchange ex) {
		try {
			route(new Req(ex));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
			} catch (Throwable ignored) {
				// headers were already sent
			}
		} finally {
			try {
				ex.close();
			} catch (Throwable ignored) {
				// a download broken off on purpose ends here
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static void json(Req r, int code, Object o) throws IOException {
		send(r.ex, code, "application/json; charset=UTF-8", json(o).getBytes(UTF_8));
	}

	/** Weibo platform error: {error_code, error, request}. */
	static void error(Req r, int code, String msg) throws IOException {
		json(r, code == 21301 || code == 38 || code == 39 || code == 40 ? 403 : 400,
				obj("error_code", code, "error", msg, "request", r.path));
	}

	static void html(Req r, int code, String title, String body) throws IOException {
		send(r.ex, code, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				sep = ",";
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				sb.append(sep);
				sep = ",";
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	/** Page p (1-based) of size s; s defaults to def. */
	static <T> List<T> page(List<T> all, Req r, int def) {
		int p = Math.max(1, r.intParam("p", 1)), s = Math.max(1, r.intParam("s", def));
		long from = (long) (p - 1) * s;
		return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + s));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- routing

	static void route(Req r) throws Exception {
		String hp = r.host + r.path;
		if (r.host.equals("stub.local"))
			admin(r);
		else if (r.path.endsWith("/appsvc/appsvc.php"))
			appsvc(r);
		else if (r.path.startsWith("/stat/") && r.method.equals("POST"))
			stat(r);
		else if (hp.equals("game.weibo.com/oauth/auth/checkaccesstoken"))
			checkAccessToken(r);
		else if (WEIBO.containsKey(hp))
			weibo(r, WEIBO.get(hp));
		else if (hp.equals("i.game.weibo.cn/pay.php"))
			pay(r);
		else if (r.host.equals(APK_HOST) && apks.containsKey(r.path))
			apk(r);
		else if (r.host.equals(IMG_HOST))
			image(r);
		else if (hp.equals("game.weibo.cn/startaid.php"))
			webGame(r);
		else if (r.path.startsWith("/help/"))
			help(r);
		else if (r.host.equals("game.example") && r.path.equals("/"))
			hallPage(r);
		else if (r.host.equals("weibo.example") && r.path.startsWith("/u/"))
			userPage(r);
		else
			html(r, 404, "404 未找到", "<p>" + esc(hp) + "</p>");
	}

	static void admin(Req r) throws IOException {
		switch (r.path) {
		case "/stat/list": json(r, 200, new ArrayList<>(statPosts)); break;
		case "/admin/statuses": json(r, 200, new ArrayList<>(statuses)); break;
		case "/admin/orders": json(r, 200, new ArrayList<>(orders.values())); break;
		case "/admin/break":
			if (!r.get("on").isEmpty())
				breakDownloads.set(r.get("on").equals("1"));
			json(r, 200, obj("break", breakDownloads.get()));
			break;
		default: json(r, 404, obj("error", "unknown admin path " + r.path));
		}
	}

	static void stat(Req r) throws IOException {
		Map<String, Object> post;
		synchronized (statPosts) {
			post = obj("id", statPosts.size() + 1, "host", r.host, "path", r.path, "query", r.query,
					"content_type", r.header("Content-Type"), "body", new String(r.body, UTF_8), "time", now());
			statPosts.add(post);
		}
		json(r, 200, obj("result", true, "id", post.get("id")));
	}

	// ---------------------------------------------------------------- app service

	static void appsvc(Req r) throws IOException {
		switch (r.get("cmd")) {
		case "listinbiz": {
			String lid = r.get("lid");
			List<Game> l = lid.isEmpty() ? games : inList(lid);
			boolean nested = r.get("detail").equals("1");
			json(r, 200, page(l, r, 20).stream().map(g -> gameJson(g, nested)).collect(Collectors.toList()));
			break;
		}
		case "getlist": {
			String type = r.get("type"), c = r.get("c");
			List<Game> l = type.equals("hot") ? gamesWhere(g -> g.hot) : type.equals("morder") ? games : new ArrayList<>();
			if (!c.isEmpty() && !c.equals("0"))
				l = l.stream().filter(g -> g.lids.contains(c)).collect(Collectors.toList());
			json(r, 200, obj("total_number", l.size(),
					"apps", page(l, r, 20).stream().map(g -> gameJson(g, false)).collect(Collectors.toList())));
			break;
		}
		case "appinfo": {
			Game g = game(r.get("apid"));
			if (g == null || !r.get("bid").isEmpty() && !r.get("bid").equals(String.valueOf(g.bizid))) {
				json(r, 200, obj("resources", new ArrayList<>()));
				break;
			}
			List<String> shots = new ArrayList<>();
			for (int i = 1; i <= g.shots; i++)
				shots.add("http://" + IMG_HOST + "/shot/" + g.aid + "_" + i + ".png");
			json(r, 200, obj("aid", g.aid, "bizid", g.bizid, "name", g.name, "resources", shots));
			break;
		}
		case "recommend": {
			Game g = game(r.get("apid"));
			List<Object> out = new ArrayList<>();
			if (g != null && (r.get("bid").isEmpty() || r.get("bid").equals(String.valueOf(g.bizid)))) {
				// the same category first, then the rest; best score first; at most 4
				List<Game> l = gamesWhere(o -> o != g);
				l.sort(Comparator.comparing((Game o) -> !o.category.equals(g.category))
						.thenComparing(o -> -Double.parseDouble(o.score)));
				for (Game o : l.subList(0, Math.min(4, l.size())))
					out.add(gameJson(o, false));
			}
			json(r, 200, out);
			break;
		}
		case "clientconfig": {
			String channel = r.get("channel_id");
			if (channel.isEmpty())
				channel = r.get("channel").isEmpty() ? r.get("channelid") : r.get("channel");
			channel = channel.replaceFirst("^GAMEHALL_", "");
			String[] cfg = configs.getOrDefault(channel, configs.get("*"));
			json(r, 200, obj("type", cfg[2], "extra", cfg[3]));
			break;
		}
		case "packageinfo": {
			List<Game> l = gamesWhere(g -> !g.pkg.isEmpty() && g.pkg.equals(r.get("package")));
			if (l.isEmpty())
				send(r.ex, 200, "application/json; charset=UTF-8", new byte[0]); // unknown package: empty body
			else
				json(r, 200, gameJson(l.get(0), false));
			break;
		}
		case "checkver": {
			Map<String, Object> rel = release(r.get("di"));
			if (rel == null)
				json(r, 200, obj("success", false, "msg", "unknown package " + r.get("di")));
			else
				json(r, 200, obj("success", true, "version", rel.get("versionCode"), "versionname", rel.get("versionName"),
						"downloadurl", rel.get("downloadurl"), "size", rel.get("size")));
			break;
		}
		case "appversioninfo": {
			Map<String, Object> rel = release(r.get("packageName"));
			if (rel == null) {
				json(r, 200, obj("updateFlag", false, "msg", "unknown package " + r.get("packageName")));
				break;
			}
			boolean newer = (Integer) rel.get("versionCode") > r.intParam("versionCode", Integer.MAX_VALUE);
			json(r, 200, obj("packageName", r.get("packageName"), "versionCode", rel.get("versionCode"),
					"versionName", rel.get("versionName"), "downloadurl", rel.get("downloadurl"),
					"updateContent", rel.get("updateContent"), "updateFlag", newer, "updateType", newer ? rel.get("updateType") : "0"));
			break;
		}
		case "eventlist": {
			String bid = r.get("bid");
			List<String[]> l = events.stream().filter(e -> bid.isEmpty() || e[1].equals(bid)).collect(Collectors.toList());
			json(r, 200, page(l, r, 20).stream().map(StubServer::eventJson).collect(Collectors.toList()));
			break;
		}
		default:
			json(r, 400, obj("error", "unknown cmd \"" + r.get("cmd") + "\""));
		}
	}

	static List<Game> inList(String lid) {
		String[] list = lists.get(lid);
		if (list == null)
			return new ArrayList<>();
		List<Game> l = gamesWhere(g -> g.lids.contains(lid));
		if (list[2].equals("score"))
			l.sort(Comparator.comparing((Game g) -> -Double.parseDouble(g.score)));
		return l;
	}

	/** A game as the parsers read it: flat, or {aid, bizid, info:{...}} when nested. */
	static Map<String, Object> gameJson(Game g, boolean nested) {
		Map<String, Object> info = obj("name", g.name, "logo", "http://" + IMG_HOST + "/logo/" + g.aid + ".png",
				"description", g.desc, "promote_help", g.promote, "category", g.category, "size", g.size, "score", g.score,
				"apks", List.of(obj("kind", g.kind, "downloadurl", g.url(), "appidentity", g.pkg, "size", g.size,
						"version", String.valueOf(g.version))));
		if (nested)
			return obj("aid", g.aid, "bizid", g.bizid, "info", info);
		Map<String, Object> flat = obj("aid", g.aid, "bizid", g.bizid);
		flat.putAll(info);
		return flat;
	}

	/** The newest version of a package: a release line, else its game. */
	static Map<String, Object> release(String pkg) {
		String[] rel = releases.get(pkg);
		if (rel != null)
			return obj("versionCode", Integer.parseInt(rel[2]), "versionName", rel[3],
					"downloadurl", "http://" + APK_HOST + "/apk/" + pkg + "-" + rel[2] + ".apk", "size", rel[4],
					"updateType", rel[5], "updateContent", rel[6]);
		for (Game g : games)
			if (!g.pkg.isEmpty() && g.pkg.equals(pkg))
				return obj("versionCode", g.version, "versionName", String.valueOf(g.version), "downloadurl", g.url(),
						"size", g.size, "updateType", "0", "updateContent", "");
		return null;
	}

	static Map<String, Object> eventJson(String[] e) {
		LocalDate today = LocalDate.now();
		String status = today.isBefore(LocalDate.parse(e[3])) ? "0" : today.isAfter(LocalDate.parse(e[4])) ? "2" : "1";
		List<Object> awards = new ArrayList<>();
		for (String a : e[7].split(";"))
			if (a.contains(":"))
				awards.add(obj("name", a.split(":")[0], "count", Integer.parseInt(a.split(":")[1])));
		return obj("id", e[0], "bid", e[1], "evtname", e[5], "evtdesc", e[6], "evttype", e[2], "validfrom", e[3],
				"validto", e[4], "status", status, "logo", "http://" + IMG_HOST + "/event/" + e[0] + ".png", "awards", awards);
	}

	// ---------------------------------------------------------------- Weibo game platform

	static String[] app(String source) {
		String key = source.replaceFirst("^WYX_", "");
		for (String[] a : apps)
			if (a[1].equals(key))
				return a;
		return null;
	}

	static String sessionKey(String[] app, String uid) {
		return sha1(app[1] + "|" + uid + "|" + app[2]).substring(0, 24) + "_" + uid;
	}

	/** The uid of a session key this server gave out for the app, else null. */
	static String sessionUid(String[] app, String key) {
		String uid = key.substring(key.lastIndexOf('_') + 1);
		// The key is a fixed function of the app and the uid, so it never expires here, even
		// though checkAccessToken reports an expires_in. Under OAuth 2.0, a token stops being
		// accepted once that many seconds have passed.
		return users.containsKey(uid) && sessionKey(app, uid).equals(key) ? uid : null;
	}

	/**
	 * Scheme A (pay = false): sha1hex(k1=v1&k2=v2... + secret), keys sorted, keys and values URLEncoder-encoded
	 * (UTF-8). Scheme B (pay = true): the same with keys and values as they are. Signed: every parameter but
	 * signature, trim_status, is_encoded and file parts.
	 */
	static boolean signatureOk(Req r, String secret, boolean pay) {
		TreeMap<String, String> signed = new TreeMap<>(r.p);
		signed.keySet().removeAll(List.of("signature", "trim_status", "is_encoded"));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(pay ? e.getKey() : URLEncoder.encode(e.getKey(), UTF_8)).append('=')
					.append(pay ? e.getValue() : URLEncoder.encode(e.getValue(), UTF_8));
		}
		return sha1(sb + secret).equalsIgnoreCase(r.get("signature"));
	}

	static void checkAccessToken(Req r) throws IOException {
		String[] app = app(r.get("source"));
		// Only the accessToken's emptiness is checked here: any non-empty token for a known uid is
		// given a session key, whereas the platform's token check validates the token itself.
		if (app == null)
			error(r, 10006, "source parameter (appkey) is missing or invalid");
		else if (!r.get("secret").equals(app[2]))
			error(r, 21301, "auth faild: wrong secret");
		else if (r.get("accessToken").isEmpty() || r.get("uid").isEmpty())
			error(r, 10016, "miss required parameter (accessToken, uid)");
		else if (!users.containsKey(r.get("uid")))
			error(r, 20003, "user does not exists");
		else
			json(r, 200, obj("access_token", sessionKey(app, r.get("uid")), "expires_in", Long.parseLong(app[5]),
					"uid", r.get("uid")));
	}

	static boolean follows(String a, String b) {
		return follows.contains(a + ">" + b);
	}

	static List<String> friends(String uid) {
		return users.keySet().stream().filter(v -> follows(uid, v) && follows(v, uid)).collect(Collectors.toList());
	}

	static Map<String, Object> user(String uid, boolean trim) {
		String[] u = users.get(uid);
		Map<String, Object> m = obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", u[2]);
		if (!trim) {
			m.put("name", u[2]);
			m.put("gender", u[3]);
			m.put("location", u[4]);
			m.put("profile_image_url", "http://" + IMG_HOST + "/avatar/" + uid + ".png?size=50");
			m.put("avatar_large", "http://" + IMG_HOST + "/avatar/" + uid + ".png");
			m.put("friends_count", users.keySet().stream().filter(v -> follows(uid, v)).count());
			m.put("followers_count", users.keySet().stream().filter(v -> follows(v, uid)).count());
		}
		return m;
	}

	static List<Object> users(List<String> uids, boolean trim) {
		return uids.stream().map(u -> user(u, trim)).collect(Collectors.toList());
	}

	/** page (1-based) and count of a Weibo list. */
	static <T> List<T> weiboPage(List<T> all, Req r) {
		int page = Math.max(1, r.intParam("page", 1)), count = Math.max(1, Math.min(200, r.intParam("count", 50)));
		long from = (long) (page - 1) * count;
		return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + count));
	}

	static List<Object> ranks(String rank, Predicate<String> who, int limit) {
		List<Map.Entry<String, Long>> l = scores.entrySet().stream()
				.filter(e -> e.getKey().startsWith(rank + "|") && who.test(e.getKey().substring(rank.length() + 1)))
				.sorted(Map.Entry.<String, Long>comparingByValue().reversed()).collect(Collectors.toList());
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < l.size() && i < limit; i++) {
			String uid = l.get(i).getKey().substring(rank.length() + 1);
			out.add(obj("rank", i + 1, "uid", uid, "screen_name", users.get(uid)[2], "value", l.get(i).getValue()));
		}
		return out;
	}

	static void weibo(Req r, String api) throws IOException {
		String[] app = app(r.get("source"));
		if (app == null) {
			error(r, 10006, "source parameter (appkey) is missing or invalid");
			return;
		}
		if (r.get("session_key").isEmpty()) {
			error(r, 38, "session_key is missing: log in first");
			return;
		}
		String me = sessionUid(app, r.get("session_key"));
		if (me == null) {
			error(r, 39, "invalid session_key");
			return;
		}
		if (r.p.containsKey("signature") && !signatureOk(r, app[2], false)) {
			error(r, 40, "invalid signature");
			return;
		}
		boolean trim = r.get("trim").equals("1");
		String rank = r.get("rank_id");
		switch (api) {
		case "show": {
			String uid = r.get("uid").isEmpty() ? me : r.get("uid");
			if (users.containsKey(uid))
				json(r, 200, user(uid, false));
			else
				error(r, 20003, "user does not exists");
			break;
		}
		case "show_batch":
			json(r, 200, obj("users", users(Arrays.stream(r.get("uids").split(",")).map(String::trim)
					.filter(users::containsKey).distinct().collect(Collectors.toList()), false)));
			break;
		case "friends": {
			List<String> f = friends(me);
			json(r, 200, obj("users", users(weiboPage(f, r), trim), "total_number", f.size()));
			break;
		}
		case "friend_ids": {
			List<String> f = friends(me);
			json(r, 200, obj("ids", weiboPage(f, r).stream().map(Long::parseLong).collect(Collectors.toList()),
					"total_number", f.size()));
			break;
		}
		case "app_friends":
		case "app_friend_ids": {
			List<String> f = friends(me).stream().filter(u -> users.get(u)[5].equals("1")).collect(Collectors.toList());
			json(r, 200, api.equals("app_friends") ? obj("users", users(f, trim), "total_number", f.size())
					: obj("ids", f.stream().map(Long::parseLong).collect(Collectors.toList()), "total_number", f.size()));
			break;
		}
		case "are_friends": {
			String a = r.get("uid1").isEmpty() ? me : r.get("uid1"), b = r.get("uid2");
			if (!users.containsKey(a) || !users.containsKey(b))
				error(r, 20003, "user does not exists");
			else
				json(r, 200, obj("uid1", a, "uid2", b, "result", follows(a, b) && follows(b, a)));
			break;
		}
		case "leaderboards_get_total":
		case "leaderboards_get_friends": {
			if (rank.isEmpty()) {
				error(r, 10016, "miss required parameter (rank_id)");
				break;
			}
			List<String> f = friends(me);
			List<Object> l = api.endsWith("total") ? ranks(rank, u -> true, Math.max(1, r.intParam("limit", 10)))
					: ranks(rank, u -> u.equals(me) || f.contains(u), Integer.MAX_VALUE);
			json(r, 200, obj("rank_id", rank, "total_number", l.size(), "ranks", l));
			break;
		}
		case "leaderboards_set": {
			long value;
			try {
				value = Long.parseLong(r.get("value"));
			} catch (NumberFormatException e) {
				error(r, 10008, "param error: rank_id and a numeric value are needed");
				break;
			}
			if (rank.isEmpty()) {
				error(r, 10008, "param error: rank_id and a numeric value are needed");
				break;
			}
			long best = scores.merge(rank + "|" + me, value, Math::max);
			List<Object> all = ranks(rank, u -> true, Integer.MAX_VALUE);
			int pos = 0;
			while (!((Map<?, ?>) all.get(pos)).get("uid").equals(me))
				pos++;
			json(r, 200, obj("result", true, "rank_id", rank, "value", best, "rank", pos + 1));
			break;
		}
		case "achievements_set": {
			String[] a = achvs.get(r.get("achv_id"));
			if (a == null) {
				error(r, 10008, "param error: unknown achv_id " + r.get("achv_id"));
				break;
			}
			String time = reached.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).computeIfAbsent(a[1], k -> now());
			json(r, 200, obj("result", true, "achv_id", a[1], "name", a[2], "points", Integer.parseInt(a[3]), "time", time));
			break;
		}
		case "achievements_show": {
			List<Object> l = new ArrayList<>();
			reached.getOrDefault(me, Map.of()).entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> l.add(obj(
					"achv_id", e.getKey(), "name", achvs.get(e.getKey())[2], "points", Integer.parseInt(achvs.get(e.getKey())[3]),
					"time", e.getValue())));
			json(r, 200, obj("uid", me, "total_number", l.size(), "achievements", l));
			break;
		}
		case "follow": {
			String uid = r.get("uid");
			if (uid.isEmpty())
				error(r, 10016, "miss required parameter (uid)");
			else if (!users.containsKey(uid))
				error(r, 20003, "user does not exists");
			else if (uid.equals(me))
				error(r, 20504, "you can not follow yourself");
			else if (!follows.add(me + ">" + uid))
				error(r, 20506, "already followed");
			else {
				Map<String, Object> u = user(uid, false);
				u.put("following", true);
				u.put("follow_me", follows(uid, me));
				json(r, 200, u);
			}
			break;
		}
		case "follow_dev_blog":
			follows.add(me + ">" + app[4]);
			json(r, 200, obj("result", true, "uid", app[4], "screen_name", users.get(app[4])[2]));
			break;
		case "update":
		case "upload": {
			if (r.get("status").isEmpty() || api.equals("upload") && !r.files.containsKey("pic")) {
				error(r, 10016, "miss required parameter (status" + (api.equals("upload") ? ", pic)" : ")"));
				break;
			}
			long id = ids.incrementAndGet();
			Map<String, Object> s = obj("id", id, "idstr", String.valueOf(id), "uid", me, "text", r.get("status"),
					"created_at", now(), "source", app[3]);
			if (api.equals("upload"))
				s.put("pic_size", r.files.get("pic").length);
			statuses.add(s);
			Map<String, Object> reply = new LinkedHashMap<>(s);
			reply.put("user", user(me, true));
			json(r, 200, reply);
			break;
		}
		default:
			error(r, 10016, "unknown api " + api);
		}
	}

	// ---------------------------------------------------------------- pay

	/** Pay replies: the order, or {code, msg}. */
	static void pay(Req r) throws IOException {
		String method = r.get("method"), sessionKey = r.get("sessionkey");
		String[] app = null;
		String uid = null;
		for (String[] a : apps)
			if (uid == null && !sessionKey.isEmpty() && (uid = sessionUid(a, sessionKey)) != null)
				app = a;
		if (method.equals("order")) {
			String[] source = app(r.get("source"));
			long amount = -1;
			try {
				amount = Long.parseLong(r.get("amount"));
			} catch (NumberFormatException ignored) {
				// refused below
			}
			if (source == null)
				payError(r, "10006", "source parameter (appkey) is missing or invalid");
			else if (uid == null || source != app)
				payError(r, "39", "invalid sessionkey");
			else if (!r.get("uid").isEmpty() && !r.get("uid").equals(uid))
				payError(r, "10017", "uid does not match the sessionkey");
			else if (!signatureOk(r, app[2], true))
				payError(r, "40", "invalid signature");
			else if (amount <= 0)
				payError(r, "10008", "param error: amount must be a positive whole number");
			else {
				String id = Long.toHexString(System.currentTimeMillis()) + String.format("%06x", ids.incrementAndGet() & 0xffffff);
				orders.put(id, obj("order_id", id, "uid", uid, "amount", amount, "desc", r.get("desc"), "from", r.get("from"),
						"source", app[1], "status", "unpaid", "paid", false, "create_time", now()));
				json(r, 200, obj("order_id", id, "amount", amount, "desc", r.get("desc")));
			}
			return;
		}
		Map<String, Object> order = orders.get(r.get("order_id"));
		if (order != null && !order.get("uid").equals(uid))
			order = null;
		if (method.equals("query")) {
			if (uid == null)
				payError(r, "39", "invalid sessionkey");
			else if (order == null)
				payError(r, "404", "no such order: " + r.get("order_id"));
			else
				json(r, 200, order);
		} else if (method.equals("page")) {
			if (order == null) {
				html(r, 404, "订单不存在", "<p>没有这个订单：" + esc(r.get("order_id")) + "</p>");
				return;
			}
			String back = r.get("ru").isEmpty() ? "" : "<p><a href=\"" + esc(r.get("ru") + "?order_id=" + order.get("order_id")
					+ "&status=unpaid") + "\">返回游戏</a></p>";
			html(r, 200, "微游戏支付", "<p>订单号：" + order.get("order_id") + "</p><p>金额：" + order.get("amount")
					+ "</p><p>说明：" + esc((String) order.get("desc")) + "</p><p>状态：未支付（替身支付页，不能付款）</p>" + back);
		} else {
			payError(r, "10016", "unknown method \"" + method + "\"");
		}
	}

	static void payError(Req r, String code, String msg) throws IOException {
		json(r, 400, obj("code", code, "msg", msg));
	}

	// ---------------------------------------------------------------- files and pages

	static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	static void apk(Req r) throws IOException {
		long len = apks.get(r.path);
		String etag = "\"" + sha1(r.path + len).substring(0, 16) + "\"";
		HttpExchange ex = r.ex;
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long from = 0, to = len - 1;
		int code = 200;
		String range = r.header("Range"), ifRange = r.header("If-Range");
		if (range.startsWith("bytes=") && (ifRange.isEmpty() || ifRange.equals(etag))) {
			Matcher m = RANGE.matcher(range);
			boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
			if (ok && m.group(1).isEmpty()) {
				from = Math.max(0, len - Long.parseLong(m.group(2)));
			} else if (ok) {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(len - 1, Long.parseLong(m.group(2)));
			}
			if (!ok || from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		long n = to - from + 1;
		if (r.method.equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		long end = from + (breakDownloads.get() ? n / 2 : n);
		int seed = r.path.hashCode();
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[8192];
		for (long pos = from; pos < end;) {
			int k = (int) Math.min(buf.length, end - pos);
			for (int i = 0; i < k; i++)
				buf[i] = (byte) (seed ^ ((pos + i) * 2654435761L >>> 13));
			out.write(buf, 0, k);
			pos += k;
		}
		out.flush();
		// with the break switch on, fewer bytes than announced were written: closing drops the connection,
		// and the client reads an early end of the stream
	}

	static void image(Req r) throws IOException {
		Matcher m = Pattern.compile("/(logo|shot|avatar|event)/(\\d+)(?:_(\\d+))?\\.png").matcher(r.path);
		String key = null;
		int w = 0, h = 0;
		if (m.matches()) {
			String kind = m.group(1), id = m.group(2);
			Game g = game(id);
			int shot = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
			if (kind.equals("logo") && g != null && shot == 0) {
				key = g.name; w = 72; h = 72;
			} else if (kind.equals("shot") && g != null && shot >= 1 && shot <= g.shots) {
				key = g.name + shot; w = 240; h = 400;
			} else if (kind.equals("avatar") && users.containsKey(id) && shot == 0) {
				key = users.get(id)[2]; w = 100; h = 100;
			} else if (kind.equals("event") && shot == 0 && events.stream().anyMatch(e -> e[0].equals(id))) {
				key = "event" + id; w = 300; h = 100;
			}
		}
		if (key == null) {
			send(r.ex, 404, "text/plain; charset=UTF-8", ("no image " + r.path).getBytes(UTF_8));
			return;
		}
		final String k = key;
		final int fw = w, fh = h;
		send(r.ex, 200, "image/png", pngs.computeIfAbsent(r.path, p -> png(k, fw, fh)));
	}

	/** A solid-colour PNG, its colour taken from the key. */
	static byte[] png(String key, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void webGame(Req r) throws IOException {
		Game g = game(r.get("aid"));
		if (g == null || !"1".equals(g.kind)) {
			html(r, 404, "游戏不存在", "<p>没有这个网页游戏：aid=" + esc(r.get("aid")) + "</p>");
			return;
		}
		String player = "游客（未登录）";
		String sk = r.get("session_key");
		for (String[] a : apps) {
			String uid = sk.isEmpty() ? null : sessionUid(a, sk);
			if (uid != null)
				player = users.get(uid)[2];
		}
		html(r, 200, g.name, "<p>" + esc(g.desc) + "</p><p>玩家：" + esc(player) + "</p><p>渠道：" + esc(r.get("fcode")) + "</p>");
	}

	static void help(Req r) throws IOException {
		if (r.path.equals("/help/nav.html")) {
			StringBuilder sb = new StringBuilder("<ul>");
			for (String[] e : events) {
				if (!e[1].equals("13"))
					continue;
				String status = (String) eventJson(e).get("status");
				sb.append("<li>").append(esc(e[5])).append("（").append(e[3]).append(" 至 ").append(e[4]).append("，")
						.append(status.equals("0") ? "未开始" : status.equals("1") ? "进行中" : "已结束").append("）：")
						.append(esc(e[6])).append("</li>");
			}
			html(r, 200, "活动", sb + "</ul><p><a href=\"faq.html\">常见问题</a></p>");
		} else if (r.path.equals("/help/faq.html")) {
			html(r, 200, "常见问题", "<p>下载中断后可在游戏列表中点击“继续”接着下载。</p><p>网页游戏需要先登录微博帐号。</p>"
					+ "<p><a href=\"nav.html\">返回活动</a></p>");
		} else {
			html(r, 404, "404 未找到", "<p>" + esc(r.host + r.path) + "</p>");
		}
	}

	static void hallPage(Req r) throws IOException {
		Map<String, Object> rel = release(HALL_PACKAGE);
		html(r, 200, apps.get(0)[3], "<p>最新版本：V" + rel.get("versionName") + "（" + rel.get("size") + "M）</p><p><a href=\""
				+ rel.get("downloadurl") + "\">下载</a></p><p>共收录 " + games.size() + " 款游戏。</p>");
	}

	static void userPage(Req r) throws IOException {
		String uid = r.path.substring("/u/".length());
		if (!users.containsKey(uid)) {
			html(r, 404, "用户不存在", "<p>" + esc(uid) + "</p>");
			return;
		}
		Map<String, Object> u = user(uid, false);
		html(r, 200, (String) u.get("screen_name"), "<p>" + esc((String) u.get("location")) + "</p><p>关注 " + u.get("friends_count")
				+ " · 粉丝 " + u.get("followers_count") + "</p>");
	}
}
