/*
 * Stands in for the game's backend server (the one helpers/BackEnd.java talks to), which can't be
 * had here. A small working replacement on the JDK's HTTP server: in-memory state loaded at start
 * from seed.json (leagues, teams, matches, badges, users with friends, invites and predictions).
 * Match starts in the seed are minutes relative to the server's start, so dates never go stale;
 * status, minute and score follow the clock. For the Twitter and Facebook stand-ins the same server
 * also answers the few Twitter REST 1.1 calls twitter4j 3.0.6 makes (under /twitter/, chosen by
 * the OAuth token) and Facebook Graph calls (under /graph/, chosen by access_token) for the seed's
 * accounts.
 * Alone, from the repo root: java -cp <classes>:<gson jar> com.elbenor.backend.BackendServer [port]
 */
package com.elbenor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer implements HttpHandler {
	static final String SEED = "stubs/com/elbenor/backend/seed.json";
	static final String JSON = "application/json; charset=utf-8";
	static final List<String> PUSH = Arrays.asList("pushPred", "pushInv", "pushInvAcc", "pushOwnBadge",
			"pushOtherBadge", "pushFavoriteMatch", "pushPredictedMatch");
	/** Badge rules name one of these, in the order stats() gives them. */
	static final List<String> STATS = Arrays.asList("predictions", "finished", "points", "meisters", "friends");
	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	/** A one-pixel picture for the social accounts' photos. */
	static final byte[] PNG = Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGMomLABAAMkAbEnzi2WAAAAAElFTkSuQmCC");

	static class Seed {
		List<Lg> leagues;
		List<Tm> teams;
		List<Mt> matches;
		List<Bdg> badges;
		List<Usr> users;
		List<Tw> twitter;
		List<Fb> facebook;
	}

	static class Lg {
		int id;
		String name, code;
		boolean active;
	}

	static class Tm {
		int id, league;
		String name, code;
	}

	/** start: minutes from the server's start; score: the final score. */
	static class Mt {
		int id, league, home, away, start;
		int[] score;
		/** The score now as setScore (tests) put it, instead of the one the clock gives. */
		transient int[] now;
	}

	static class Bdg {
		int id, min;
		String title, description, stat;
	}

	static class Pred {
		int id, match, home, away;
		String created;
	}

	static class Inv {
		int id, from, to;
		String created;
	}

	static class Usr {
		int id;
		String email, password, token, identifier, firstName, lastName, gender, country, phone, birthday;
		String twitterName, facebookName, udid, pushToken, platform, language = "en", created;
		Integer team, favLeague;
		boolean vip;
		List<Integer> leagues = new ArrayList<>(), friends = new ArrayList<>(), invitedBy = new ArrayList<>();
		Map<Integer, int[]> predictions = new HashMap<>();
		Map<String, Boolean> push = new HashMap<>();
		transient Map<Integer, Pred> preds = new LinkedHashMap<>();
		transient byte[] avatar;
		transient int avatarVersion;
	}

	static class Tw {
		long id;
		String screen_name, name, token;
		List<Long> friends = new ArrayList<>();
		transient List<JsonObject> statuses = new ArrayList<>(), sent = new ArrayList<>(), received = new ArrayList<>();
	}

	static class Fb {
		String id, name, first_name, last_name, gender, token;
		List<String> friends = new ArrayList<>();
		transient List<JsonObject> feed = new ArrayList<>();
	}

	static class Reply {
		int code;
		String type;
		byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService pool;
	/** The server's start to the minute; the seed's match starts count from here. */
	private final long base = new Date().getTime() / MIN * MIN;
	private final Seed db;
	private final Map<String, Usr> tokens = new HashMap<>();
	private final List<Inv> invites = new ArrayList<>();
	private int lastUser, lastPred, lastInv, lastPost;
	/** http://host:port as the current request reached us, for the URLs we hand out. */
	private String host;

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in running at " + s.url());
	}

	private BackendServer(int port) throws IOException {
		db = new Gson().fromJson(readSeed(), Seed.class);
		for (Usr u : db.users) {
			lastUser = Math.max(lastUser, u.id);
			init(u);
			if (u.token != null)
				tokens.put(u.token, u);
			for (Map.Entry<Integer, int[]> e : u.predictions.entrySet())
				predict(u, e.getKey(), e.getValue()[0], e.getValue()[1]);
		}
		for (Usr u : db.users) {
			for (int f : new ArrayList<>(u.friends))
				befriend(u, user(f));
			for (int f : u.invitedBy)
				invites.add(invite(f, u.id, base - 3 * HOUR));
		}
		for (Fb a : db.facebook)
			for (String f : a.friends)
				if (fb(f) != null && !fb(f).friends.contains(a.id))
					fb(f).friends.add(a.id);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	static String readSeed() throws IOException {
		File f = new File(System.getProperty("backend.seed", SEED));
		if (f.exists())
			return new String(Files.readAllBytes(f.toPath()), UTF_8);
		try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
			if (in == null)
				throw new FileNotFoundException(SEED);
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	// ---- HTTP plumbing

	@Override
	public void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			Map<String, String> f = new HashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			form(x.getRequestURI().getRawQuery(), f, UTF_8);
			byte[] body = x.getRequestBody().readAllBytes();
			String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			Matcher cs = Pattern.compile("charset=\"?([\\w-]+)").matcher(type);
			if (type.startsWith("multipart/"))
				multipart(body, type, f, files);
			else {
				Charset c = cs.find() ? Charset.forName(cs.group(1)) : UTF_8;
				form(new String(body, c), f, c);
			}
			String h = x.getRequestHeaders().getFirst("Host");
			synchronized (this) {
				host = h != null ? "http://" + h : url();
				r = route(x, x.getRequestURI().getPath(), f, files.isEmpty() ? null : files.values().iterator().next());
			}
		} catch (Exception e) {
			r = json(200, err(2, "Bad request: " + e));
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		x.getResponseBody().write(r.body);
		x.close();
	}

	/** An url-encoded form (cs: the charset its %-escapes are in). */
	static void form(String s, Map<String, String> f, Charset cs) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				f.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
		}
	}

	/** Text parts go to f, file parts (those with a filename) to files; bytes kept as sent. */
	static void multipart(byte[] body, String type, Map<String, String> f, Map<String, byte[]> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find())
			return;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(i < 0 ? "" : part.substring(0, i));
			if (!n.find())
				continue;
			String data = part.substring(i + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			byte[] bytes = data.getBytes(ISO_8859_1);
			if (part.substring(0, i).contains("filename="))
				files.put(n.group(1), bytes);
			else
				f.put(n.group(1), new String(bytes, UTF_8));
		}
	}

	static Reply json(int code, JsonElement e) {
		return new Reply(code, JSON, e.toString().getBytes(UTF_8));
	}

	static JsonObject err(int code, String message) {
		return obj("error", message, "errorcode", code);
	}

	/** A JSON object from key, value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement)
				o.add(k, (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty(k, (Number) v);
			else if (v instanceof Boolean)
				o.addProperty(k, (Boolean) v);
			else if (v != null)
				o.addProperty(k, v.toString());
		}
		return o;
	}

	static JsonArray array(List<? extends JsonElement> l) {
		JsonArray a = new JsonArray();
		for (JsonElement e : l)
			a.add(e);
		return a;
	}

	static String s(JsonObject j, String key) {
		return j.has(key) && !j.get(key).isJsonNull() ? j.get(key).getAsString() : null;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	Reply route(HttpExchange x, String path, Map<String, String> f, byte[] file) {
		String[] p = path.split("/");
		boolean post = x.getRequestMethod().equals("POST");
		if (path.startsWith("/api/")) {
			JsonElement in = f.containsKey("json") ? JsonParser.parseString(f.get("json")) : new JsonObject();
			return json(200, p.length == 4 && p[2].equals("user") ? open(p[3], in.getAsJsonObject(), file) : api(p, in, file));
		}
		if (path.startsWith("/twitter/"))
			return twitter(path.substring(9), f, x.getRequestHeaders().getFirst("Authorization"));
		if (path.startsWith("/graph/"))
			return graph(path.substring(7).split("/"), f, post || "post".equalsIgnoreCase(f.get("method")));
		if (p.length == 3 && p[1].equals("avatar")) {
			Usr u = user(Integer.parseInt(p[2]));
			if (u != null && u.avatar != null)
				return new Reply(200, u.avatar.length > 0 && u.avatar[0] == (byte) 0x89 ? "image/png" : "image/jpeg", u.avatar);
		}
		if (p.length == 3 && p[1].equals("badge")) // the picture getbadges hands out for a badge
			for (Bdg b : db.badges)
				if (p[2].equals(b.id + ".png"))
					return new Reply(200, "image/png", PNG);
		return new Reply(404, "text/plain", "Not found".getBytes(UTF_8));
	}

	// ---- time, matches and points

	static long now() {
		return new Date().getTime(); // not System.currentTimeMillis: Robolectric fakes that in its sandbox
	}

	static String fmt(long ms, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static String stamp(long ms) {
		return fmt(ms, "yyyy-MM-dd HH:mm:ss");
	}

	long start(Mt m) {
		return base + m.start * MIN;
	}

	/**
	 * {status, minute, home score, away score} now: scheduled (0) before kick-off, live (1) for 105
	 * minutes (the 15 after minute 45 are half-time), then finished (2). A side's goals are spread
	 * evenly over the 90 minutes.
	 */
	int[] state(Mt m) {
		long el = Math.floorDiv(now() - start(m), MIN);
		int status = el < 0 ? 0 : el < 105 ? 1 : 2;
		int minute = (int) (status == 0 ? 0 : status == 2 ? 90 : el <= 45 ? el : el < 60 ? 45 : el - 15);
		if (m.now != null && status > 0)
			return new int[] { status, minute, m.now[0], m.now[1] };
		return new int[] { status, minute, goals(m.score[0], minute, status), goals(m.score[1], minute, status) };
	}

	/** For tests: the match's score from now on (while live or finished), as if goals were scored. */
	public synchronized void setScore(int match, int home, int away) {
		match(match).now = new int[] { home, away };
	}

	static int goals(int n, int minute, int status) {
		int g = 0;
		for (int i = 1; i <= n && status > 0; i++)
			if (90 * i / (n + 1) <= minute)
				g++;
		return g;
	}

	/** 3 for the exact score, 1 for the right outcome, else 0; a live match counts its score so far. */
	static int points(Pred p, int[] s) {
		if (p == null || s[0] == 0)
			return 0;
		if (p.home == s[2] && p.away == s[3])
			return 3;
		return Integer.signum(p.home - p.away) == Integer.signum(s[2] - s[3]) ? 1 : 0;
	}

	/** In the order of STATS: predictions, those on finished matches, points, exact scores, friends. */
	int[] stats(Usr u) {
		int finished = 0, points = 0, exact = 0;
		for (Pred p : u.preds.values()) {
			int[] s = state(match(p.match));
			if (s[0] == 2) {
				int x = points(p, s);
				finished++;
				points += x;
				exact += x == 3 ? 1 : 0;
			}
		}
		return new int[] { u.preds.size(), finished, points, exact, u.friends.size() };
	}

	List<Bdg> earned(Usr u) {
		int[] st = stats(u);
		List<Bdg> l = new ArrayList<>();
		for (Bdg b : db.badges)
			if (STATS.contains(b.stat) && st[STATS.indexOf(b.stat)] >= b.min)
				l.add(b);
		return l;
	}

	void predict(Usr u, int match, int home, int away) {
		Pred p = u.preds.get(match);
		if (p == null) {
			p = new Pred();
			p.id = ++lastPred;
			p.match = match;
			u.preds.put(match, p);
		}
		p.home = home;
		p.away = away;
		p.created = stamp(now());
	}

	// ---- lookups

	Usr user(int id) {
		for (Usr u : db.users)
			if (u.id == id)
				return u;
		return null;
	}

	Usr byEmail(String email) {
		for (Usr u : db.users)
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	Usr byIdentifier(String identifier) {
		for (Usr u : db.users)
			if (u.identifier.equals(identifier))
				return u;
		return null;
	}

	Lg league(Integer id) {
		for (Lg l : db.leagues)
			if (id != null && l.id == id)
				return l;
		return null;
	}

	Tm team(Integer id) {
		for (Tm t : db.teams)
			if (id != null && t.id == id)
				return t;
		return null;
	}

	Mt match(int id) {
		for (Mt m : db.matches)
			if (m.id == id)
				return m;
		return null;
	}

	Inv invite(Usr from, Usr to) {
		for (Inv i : invites)
			if (i.from == from.id && i.to == to.id)
				return i;
		return null;
	}

	Inv invite(int from, int to, long at) {
		Inv i = new Inv();
		i.id = ++lastInv;
		i.from = from;
		i.to = to;
		i.created = stamp(at);
		return i;
	}

	static void befriend(Usr a, Usr b) {
		if (b == null || a == b)
			return;
		if (!a.friends.contains(b.id))
			a.friends.add(b.id);
		if (!b.friends.contains(a.id))
			b.friends.add(a.id);
	}

	/** The user and the friends, in that order. */
	List<Usr> circle(Usr u) {
		List<Usr> l = new ArrayList<>();
		l.add(u);
		for (int f : u.friends)
			if (user(f) != null)
				l.add(user(f));
		return l;
	}

	void init(Usr u) {
		if (u.identifier == null)
			u.identifier = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		if (u.created == null)
			u.created = stamp(base - 30 * DAY);
		for (String k : PUSH)
			u.push.putIfAbsent(k, true);
	}

	String newToken(Usr u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return t;
	}

	static boolean emailOk(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** Same digits, or the same last 9 (so +31 6 1234 5678 is 06-12345678). */
	static boolean samePhone(String a, String b) {
		String x = digits(a), y = digits(b);
		if (x.length() < 6 || y.length() < 6)
			return false;
		return x.equals(y) || x.length() >= 9 && y.length() >= 9 && x.endsWith(y.substring(y.length() - 9));
	}

	// ---- JSON views of the state

	static String fullName(Usr u) {
		return (u.firstName + " " + (u.lastName == null ? "" : u.lastName)).trim();
	}

	String avatar(Usr u) {
		return host + "/avatar/" + u.id + "?v=" + u.avatarVersion; // no photo: 404, and the app shows its placeholder
	}

	JsonObject teamJson(Integer id) {
		Tm t = team(id);
		return t == null ? null : obj("id", t.id, "code", t.code, "display_name", t.name);
	}

	JsonObject leagueRef(Integer id) {
		Lg l = league(id);
		return l == null ? null : obj("id", l.id, "display_name", l.name, "nationality_code", l.code);
	}

	JsonArray leagueRefs(Usr u) {
		JsonArray a = new JsonArray();
		for (int id : u.leagues)
			if (league(id) != null)
				a.add(leagueRef(id));
		return a;
	}

	JsonObject userJson(Usr u) {
		int[] st = stats(u);
		JsonObject o = obj("id", u.id, "identifier", u.identifier, "email", u.email, "firstName", u.firstName,
				"lastName", u.lastName, "gender", u.gender, "birthday", u.birthday, "country", u.country, "phone",
				u.phone, "language", u.language, "twitterName", u.twitterName, "facebookName", u.facebookName,
				"avatar", avatar(u), "avatarLarge", avatar(u), "udid", u.udid, "pushToken", u.pushToken, "isActive",
				true, "points", st[2], "count_total_predictions", st[0], "count_total_predictions_match_finished",
				st[1], "count_total_meisters", st[3], "count_total_badges", earned(u).size(), "favorite_team_id",
				u.team, "Team", teamJson(u.team), "FavoriteLeague", leagueRef(u.favLeague), "Leagues",
				leagueRefs(u), "created_at", u.created);
		for (String k : PUSH)
			o.addProperty(k, u.push.get(k));
		return o;
	}

	/** o as the Friend model sees it from me. */
	JsonObject friend(Usr me, Usr o) {
		int[] st = stats(o);
		return obj("id", o.id, "identifier", o.identifier, "fullName", fullName(o), "avatar", avatar(o),
				"avatarLarge", avatar(o), "phone", o.phone, "twittername", o.twitterName, "facebookname",
				o.facebookName, "is_me", o == me, "is_friend", me.friends.contains(o.id), "is_invite_from_me",
				invite(me, o) != null, "is_invite_to_me", invite(o, me) != null, "isActive", true,
				"count_total_predictions", st[0], "count_total_meisters", st[3], "count_total_badges",
				earned(o).size(), "Team", teamJson(o.team), "Leagues", leagueRefs(o));
	}

	/** o as the Prediction model's Account/account sees it from me. */
	JsonObject profile(Usr me, Usr o) {
		List<Bdg> b = earned(o);
		return obj("fullName", fullName(o), "avatar", avatar(o), "is_me", o == me, "is_vip", o.vip, "latest_badge",
				b.isEmpty() ? "" : b.get(b.size() - 1).title, "Team", teamJson(o.team));
	}

	JsonObject matchJson(Mt m, Usr u) {
		int[] s = state(m);
		Pred p = u.preds.get(m.id);
		int friends = 0, total = 0;
		for (Usr o : db.users)
			if (o.preds.containsKey(m.id)) {
				total++;
				friends += u.friends.contains(o.id) ? 1 : 0;
			}
		Tm home = team(m.home), away = team(m.away);
		return obj("id", m.id, "league_id", m.league, "home_team_id", m.home, "away_team_id", m.away, "home_team",
				home.name, "home_team_short_code", home.code, "away_team", away.name, "away_team_short_code",
				away.code, "startUTC", stamp(start(m)), "status", s[0], "minute", s[1], "home_score", s[2],
				"away_score", s[3], "is_live", s[0] == 1, "is_finished", s[0] == 2, "me_has_predicted", p != null,
				"me_prediction", p == null ? null : obj("id", p.id, "match_id", m.id, "account_id", u.id,
						"home_prediction", p.home, "away_prediction", p.away, "created_at", p.created),
				"friend_predictions_count", friends, "total_prediction_count", total, "earnedpoints", points(p, s),
				"earned_points", points(p, s));
	}

	/** The leagues' matches starting within span of the time at, keyed by id, by start time. */
	JsonObject matches(Usr u, List<Integer> leagues, long at, long span) {
		List<Mt> l = new ArrayList<>();
		for (Mt m : db.matches)
			if (leagues.contains(m.league) && Math.abs(start(m) - at) < span)
				l.add(m);
		l.sort(Comparator.comparingLong(this::start));
		JsonObject o = new JsonObject();
		for (Mt m : l)
			o.add(String.valueOf(m.id), matchJson(m, u));
		return o;
	}

	/** High to low by the int under key; ties keep their order. */
	static JsonArray ranked(List<JsonObject> l, String key) {
		l.sort(Comparator.comparingInt((JsonObject o) -> -o.get(key).getAsInt()));
		return array(l);
	}

	// ---- /api

	/** Calls without a token: /api/user/check, create, login. */
	JsonObject open(String call, JsonObject j, byte[] file) {
		String email = s(j, "email");
		switch (call) {
		case "check":
			return obj("value", emailOk(email) && byEmail(email) == null ? 1 : 0);
		case "login": {
			Usr u = byEmail(email);
			if (u == null || !u.password.equals(s(j, "password")))
				return err(304, "Invalid e-mail address or password");
			return obj("token", newToken(u), "firstname", u.firstName);
		}
		case "create": {
			if (!emailOk(email) || byEmail(email) != null)
				return err(2, "E-mail address invalid or already in use");
			if (blank(s(j, "password")) || blank(s(j, "firstName")))
				return err(2, "Password and first name are required");
			Usr u = new Usr();
			u.id = lastUser + 1;
			u.email = email;
			u.password = s(j, "password");
			u.language = s(j, "language");
			u.created = stamp(now());
			init(u);
			if (!save(u, j, file))
				return err(2, "Bad field");
			lastUser = u.id;
			db.users.add(u);
			return obj("token", newToken(u));
		}
		}
		return err(2, "Unknown call");
	}

	/** The fields user/save (and user/create) take; false for an unknown league. */
	boolean save(Usr u, JsonObject j, byte[] avatar) {
		for (Map.Entry<String, JsonElement> e : j.entrySet()) {
			String k = e.getKey(), v = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
			switch (k) {
			case "firstName": u.firstName = v; break;
			case "lastName": u.lastName = v; break;
			case "country": u.country = v; break;
			case "phone": u.phone = v; break;
			case "twitterName": u.twitterName = v; break;
			case "facebookName": u.facebookName = v; break;
			case "gender": u.gender = v == null ? null : v.toLowerCase(Locale.ROOT); break;
			case "birthday": u.birthday = fmt(Long.parseLong(v) * 1000, "yyyy-MM-dd"); break;
			case "favorite_league_id":
				Lg l = league(Integer.valueOf(v));
				if (l == null)
					return false;
				// the favourite is followed too, else the matches screen would send the user back to step 3
				u.favLeague = l.id;
				if (!u.leagues.contains(l.id))
					u.leagues.add(l.id);
				break;
			default:
				if (PUSH.contains(k))
					u.push.put(k, "1".equals(v) || "true".equals(v));
			}
		}
		if (avatar != null) {
			u.avatar = avatar;
			u.avatarVersion++;
		}
		return true;
	}

	/** /api/{token}/{area}/{action}/{a}/{b} */
	JsonElement api(String[] p, JsonElement in, byte[] file) {
		Usr u = p.length > 4 ? tokens.get(p[2]) : null;
		if (u == null)
			return err(2, "Unknown token");
		String a = p.length > 5 ? p[5] : "", b = p.length > 6 ? p[6] : "";
		switch (p[3] + "/" + p[4]) {
		case "user/get":
			return userJson(u);
		case "user/save":
			return save(u, in.getAsJsonObject(), file) ? obj("token", p[2], "value", "1") : err(2, "Unknown league");
		case "user/setpass": {
			String pw = s(in.getAsJsonObject(), "password");
			if (blank(pw))
				return err(2, "Empty password");
			u.password = pw;
			return obj("token", newToken(u));
		}
		case "user/setfollowleagues": {
			List<Integer> l = new ArrayList<>();
			for (JsonElement e : in.getAsJsonArray())
				if (league(e.getAsInt()) == null)
					return err(2, "Unknown league");
				else if (!l.contains(e.getAsInt()))
					l.add(e.getAsInt());
			u.leagues = l;
			return obj("value", "1");
		}
		case "user/setfavoriteteam": {
			Tm t = team(in.getAsJsonObject().get("favorite_team_id").getAsInt());
			if (t == null)
				return err(2, "Unknown team");
			u.team = t.id;
			return obj("value", "1");
		}
		case "user/setdevice": {
			JsonObject j = in.getAsJsonObject();
			u.udid = s(j, "udid");
			u.pushToken = s(j, "pushToken");
			u.platform = s(j, "platform");
			return obj("value", 1);
		}
		case "user/getfriends": {
			List<JsonObject> l = new ArrayList<>();
			for (Usr o : circle(u).subList(1, circle(u).size()))
				l.add(friend(u, o));
			return array(l);
		}
		case "league/getall":
		case "league/getallcompetition": {
			JsonObject o = new JsonObject();
			for (Lg l : db.leagues) {
				boolean national = false;
				for (Tm t : db.teams)
					national |= t.league == l.id;
				if (national || p[4].equals("getall"))
					o.add(String.valueOf(l.id), obj("id", l.id, "name", l.name, "active", l.active));
			}
			return o;
		}
		case "team/getallbyleague": {
			JsonObject o = new JsonObject();
			for (Tm t : db.teams)
				if (String.valueOf(t.league).equals(a))
					o.add(String.valueOf(t.id), teamJson(t.id));
			return o;
		}
		case "match/usertoday":
			// "that day": within 12 hours either side of the time given
			if (u.leagues.isEmpty())
				return err(710, "You follow no league yet");
			return matches(u, u.leagues, Long.parseLong(a) * 1000, 12 * HOUR);
		case "match/fixtures":
			return matches(u, Arrays.asList(Integer.valueOf(b)), Long.parseLong(a) * 1000, 7 * DAY);
		case "match/userfixtures":
			return matches(u, u.leagues, Long.parseLong(a) * 1000, 7 * DAY);
		case "prediction/predict": {
			JsonObject j = in.getAsJsonObject();
			Mt m = match(j.get("match_id").getAsInt());
			int home = j.get("home_prediction").getAsInt(), away = j.get("away_prediction").getAsInt();
			if (m == null || home < 0 || away < 0)
				return err(2, "Unknown match or bad score");
			if (state(m)[0] != 0) // its own code: 2 would close the app's screen, as a server error does
				return err(720, "This match has started; predictions are closed");
			predict(u, m.id, home, away);
			return obj("value", "1");
		}
		case "point/match": {
			Mt m = match(Integer.parseInt(a));
			if (m == null)
				return err(2, "Unknown match");
			int[] s = state(m);
			List<JsonObject> l = new ArrayList<>();
			for (Usr o : circle(u)) {
				Pred pr = o.preds.get(m.id);
				if (pr != null)
					l.add(obj("Account", profile(u, o), "home_prediction", pr.home, "away_prediction", pr.away,
							"amount", points(pr, s)));
			}
			return ranked(l, "amount");
		}
		case "point/overviewfriends": {
			List<JsonObject> l = new ArrayList<>();
			for (Usr o : u.friends.isEmpty() ? new ArrayList<Usr>() : circle(u)) // no friends: an empty board
				l.add(obj("account", profile(u, o), "totalPoints", stats(o)[2]));
			return ranked(l, "totalPoints");
		}
		case "point/matchoverview": {
			List<Mt> ms = new ArrayList<>();
			for (Pred pr : u.preds.values())
				if (state(match(pr.match))[0] == 2)
					ms.add(match(pr.match));
			ms.sort(Comparator.comparingLong((Mt m) -> -start(m)));
			List<JsonObject> l = new ArrayList<>();
			for (Mt m : ms)
				l.add(matchJson(m, u));
			return array(l);
		}
		case "badge/getbadges": {
			List<Bdg> mine = earned(u);
			List<JsonObject> l = new ArrayList<>();
			for (Bdg bd : db.badges)
				l.add(obj("id", bd.id, "url", host + "/badge/" + bd.id + ".png", "title", bd.title, "description",
						bd.description, "earned_by_me", mine.contains(bd)));
			return array(l);
		}
		case "search/fullname":
		case "search/phone":
		case "search/twitter":
		case "search/facebook":
			return search(u, p[4], in.getAsJsonArray());
		case "invite/create": {
			Usr o = byIdentifier(a);
			if (o == null || o == u)
				return err(2, "Unknown user");
			Inv back = invite(o, u);
			if (back != null) { // inviting someone who invited you accepts their invite
				invites.remove(back);
				befriend(u, o);
			} else if (!u.friends.contains(o.id) && invite(u, o) == null)
				invites.add(invite(u.id, o.id, now()));
			return obj("value", "1");
		}
		case "invite/getlist": {
			List<JsonObject> l = new ArrayList<>();
			for (Inv i : invites)
				if (i.to == u.id) {
					Usr from = user(i.from);
					l.add(obj("id", i.id, "created_at", i.created, "Recipient",
							obj("id", from.id, "identifier", from.identifier, "fullName", fullName(from))));
				}
			return array(l);
		}
		case "invite/accept":
		case "invite/deny": {
			Usr o = byIdentifier(a);
			Inv i = o == null ? null : invite(o, u);
			if (i == null)
				return err(2, "No such invite");
			invites.remove(i);
			if (p[4].equals("accept"))
				befriend(u, o);
			return obj("value", "1");
		}
		}
		return err(2, "Unknown call");
	}

	/**
	 * Users matching any of the names (substring of the full name, any case), phone numbers (same
	 * digits), twitter names or facebook ids. A phone or twitter hit carries the text searched for,
	 * which the app uses as its key.
	 */
	JsonArray search(Usr me, String kind, JsonArray terms) {
		Map<Integer, JsonObject> found = new LinkedHashMap<>();
		for (JsonElement e : terms) {
			String t = e.getAsString();
			for (Usr o : db.users) {
				String v = kind.equals("fullname") ? fullName(o) : kind.equals("phone") ? o.phone
						: kind.equals("twitter") ? o.twitterName : o.facebookName;
				if (blank(t) || v == null || found.containsKey(o.id))
					continue;
				boolean hit = kind.equals("fullname") ? v.toLowerCase(Locale.ROOT).contains(t.trim().toLowerCase(Locale.ROOT))
						: kind.equals("phone") ? samePhone(v, t) : v.equalsIgnoreCase(t);
				if (hit) {
					JsonObject f = friend(me, o);
					if (kind.equals("phone"))
						f.addProperty("phone", t);
					if (kind.equals("twitter"))
						f.addProperty("twittername", t);
					found.put(o.id, f);
				}
			}
		}
		return array(new ArrayList<>(found.values()));
	}

	// ---- Twitter REST 1.1, as twitter4j 3.0.6 calls it (restBaseURL = {url}/twitter/)

	Tw tw(String id, String screenName) {
		for (Tw t : db.twitter)
			if (String.valueOf(t.id).equals(id) || t.screen_name.equalsIgnoreCase(String.valueOf(screenName)))
				return t;
		return null;
	}

	JsonObject twUser(Tw t) {
		int followers = 0;
		for (Tw o : db.twitter)
			followers += o.friends.contains(t.id) ? 1 : 0;
		// Location, description, creation date (always 400 days before the server's start) and the
		// favourites and listed counts are fixed values here, not anything kept per account as
		// Twitter does. followers_count is counted from the seeded accounts that list this one as
		// a friend.
		return obj("id", t.id, "id_str", String.valueOf(t.id), "screen_name", t.screen_name, "name", t.name,
				"profile_image_url", host + "/twitter/avatar/" + t.id + "_normal.png", "profile_image_url_https",
				host + "/twitter/avatar/" + t.id + "_normal.png", "created_at",
				twDate(base - 400 * DAY), "location", "", "description", "", "protected", false, "followers_count",
				followers, "friends_count", t.friends.size(), "statuses_count", t.statuses.size(),
				"favourites_count", 0, "listed_count", 0, "utc_offset", 0, "time_zone", "UTC", "lang", "en",
				"verified", false, "geo_enabled", false, "following", false);
	}

	static String twDate(long ms) {
		return fmt(ms, "EEE MMM dd HH:mm:ss Z yyyy");
	}

	Reply twitter(String call, Map<String, String> f, String auth) {
		// Every account's photo is the same one-pixel PNG, served before any token check and for
		// any id in the path; Twitter serves each account's own uploaded picture.
		if (call.startsWith("avatar/"))
			return new Reply(200, "image/png", PNG);
		// Only the oauth_token value in the Authorization header picks the account. The OAuth
		// signature, nonce and timestamp are never checked, whereas Twitter rejects a request
		// whose signature does not verify.
		Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		Tw me = null;
		if (t.find())
			for (Tw a : db.twitter)
				if (a.token.equals(URLDecoder.decode(t.group(1), UTF_8)))
					me = a;
		if (me == null)
			return json(401, obj("error", "Could not authenticate you.", "request", "/1.1/" + call));
		Tw who = tw(f.get("user_id"), f.get("screen_name"));
		switch (call) {
		case "account/verify_credentials.json":
			return json(200, twUser(me));
		case "friends/ids.json": {
			JsonArray ids = new JsonArray();
			// A user_id or screen_name that matches no seeded account falls back to the caller's
			// own friend list, where Twitter answers an unknown user with an error.
			for (long id : (who == null ? me : who).friends)
				ids.add(id);
			return json(200, obj("ids", ids, "next_cursor", 0, "previous_cursor", 0));
		}
		case "users/lookup.json": {
			List<JsonObject> l = new ArrayList<>();
			for (String id : f.getOrDefault("user_id", "").split(","))
				if (tw(id, null) != null)
					l.add(twUser(tw(id, null)));
			for (String n : f.getOrDefault("screen_name", "").split(","))
				if (tw(null, n) != null)
					l.add(twUser(tw(null, n)));
			return json(200, array(l));
		}
		case "users/show.json":
			if (who != null)
				return json(200, twUser(who));
			break;
		case "statuses/update.json": {
			// The status text is stored as given, even when null or identical to the account's
			// last status; Twitter refuses a status that duplicates the previous one.
			JsonObject s = obj("id", ++lastPost, "id_str", String.valueOf(lastPost), "text", f.get("status"),
					"created_at", twDate(now()), "source", "web", "truncated", false, "favorited", false,
					"retweeted", false, "retweet_count", 0, "user", twUser(me));
			me.statuses.add(0, s);
			return json(200, s);
		}
		case "statuses/user_timeline.json":
			// As with friends/ids, an unknown user_id or screen_name yields the caller's own
			// timeline instead of an error.
			return json(200, array((who == null ? me : who).statuses));
		case "direct_messages/new.json": {
			if (who == null)
				break;
			JsonObject d = obj("id", ++lastPost, "id_str", String.valueOf(lastPost), "text", f.get("text"),
					"created_at", twDate(now()), "sender_id", me.id, "recipient_id", who.id, "sender_screen_name",
					me.screen_name, "recipient_screen_name", who.screen_name, "sender", twUser(me), "recipient",
					twUser(who));
			me.sent.add(0, d);
			who.received.add(0, d);
			return json(200, d);
		}
		case "direct_messages/sent.json":
			return json(200, array(me.sent));
		case "direct_messages.json":
			return json(200, array(me.received));
		}
		return json(404, obj("error", "Not found", "request", "/1.1/" + call));
	}

	// ---- Facebook Graph: me, me/friends, me/feed (and {id}, {id}/picture)

	Fb fb(String id) {
		for (Fb a : db.facebook)
			if (a.id.equals(id))
				return a;
		return null;
	}

	Reply graph(String[] p, Map<String, String> f, boolean post) {
		// Any id's picture is the same one-pixel PNG, answered without an access_token and even
		// for ids no account has; the Graph serves that account's profile photo.
		if (p.length == 2 && p[1].equals("picture"))
			return new Reply(200, "image/png", PNG);
		Fb me = null;
		for (Fb a : db.facebook)
			if (a.token.equals(f.get("access_token")))
				me = a;
		Fb who = p[0].equals("me") ? me : fb(p[0]);
		if (me == null || who == null)
			return json(400, obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
		if (p.length == 1)
			return json(200, obj("id", who.id, "name", who.name, "first_name", who.first_name, "last_name",
					who.last_name, "gender", who.gender));
		if (p[1].equals("friends")) {
			List<JsonObject> l = new ArrayList<>();
			for (String id : who.friends)
				if (fb(id) != null)
					l.add(obj("id", id, "name", fb(id).name));
			return json(200, obj("data", array(l)));
		}
		if (p[1].equals("feed")) {
			if (!post)
				return json(200, obj("data", array(who.feed)));
			String id = who.id + "_" + ++lastPost;
			who.feed.add(0, obj("id", id, "message", f.get("message"), "created_time", fmt(now(), "yyyy-MM-dd'T'HH:mm:ssZ")));
			return json(200, obj("id", id));
		}
		return json(404, obj("error", obj("message", "Unknown path", "type", "GraphMethodException", "code", 100)));
	}
}
