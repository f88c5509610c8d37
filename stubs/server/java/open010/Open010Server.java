// Stand-in for the city's Open010 server, in memory: a small HTTP server (JDK HttpServer + gson) seeded
// from stubs/server/seed.json. It answers the calls the app makes (application, jurisdictions, services,
// requests, comments, follows, supports, complaints, medias, alerts, news, users and tokens) and serves
// the files the app opens (data/*, generated PNG images, uploaded media, RSS feeds, HTML pages).
package open010;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Loads the seed file once at start, putting the server's own base URL in place of each ${base},
 * then answers every path from in-memory lists and maps that tests may read and change. Each
 * exchange is parsed into a Call, appended to calls and routed while holding the server's lock, so
 * handlers run one at a time and share the id counter nextId. Handlers end a call early by
 * throwing a Reply, which handle sends as the answer; any other runtime failure becomes a 400
 * invalid_request. A path listed in failures is answered before any routing.
 */
public class Open010Server
{
	public static final String BASE_URI = "/api";
	public static final String EXPIRED = "The access token provided has expired.";
	public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
	static final long TOKEN_LIFETIME_MILLIS = 3600 * 1000L;

	public static class User
	{
		public String account_id, email, password, nickname, first_name, last_name, avatar, facebook_token, notification_account_code;
		public Map<String, Boolean> app_notification = flags(), email_notification = flags();
	}

	public static class Token
	{
		public String access_token, refresh_token, account_id;
		public long expires_at;
	}

	public static class Req
	{
		public String service_request_id, token, jurisdiction_id, service_code, description, status, status_notes, service_notice, agency_responsible, address, zipcode, media_url, account_id, device_id;
		public double lat;
		@SerializedName("long")
		public double lng;
		@SerializedName("public")
		public boolean is_public = true;
		public int priority;
		public Date requested_datetime, updated_datetime, expected_datetime;
		public Map<String, List<String>> attributes = new LinkedHashMap<>();
	}

	public static class Comment
	{
		public String comment_code, service_request_id, account_id, description;
		public Date created_datetime;
	}

	public static class Media
	{
		public String request_media_code, service_request_id, type, media_url;
		public byte[] bytes;
		public Date created_datetime;
	}

	/** One HTTP call as it reached the server (form holds the url-encoded or multipart text fields). */
	public static class Call
	{
		public String method, path;
		public Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public Map<String, List<String>> query, form;
	}

	static class Reply extends RuntimeException
	{
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body)
		{
			super(null, null, false, false);
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	// State, readable by tests (guard with synchronized (server) while the app may be calling)
	public JsonObject application;
	public final List<JsonObject> jurisdictions = new ArrayList<>();
	public final Map<String, List<JsonObject>> services = new HashMap<>();
	public final Map<String, JsonObject> alertCategories = new HashMap<>();
	public final Map<String, JsonArray> alerts = new HashMap<>();
	public final Map<String, JsonArray> news = new HashMap<>();
	public JsonObject newsEntries, pages;
	public final List<Req> requests = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<Media> medias = new ArrayList<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Token> tokens = new LinkedHashMap<>();
	public final Map<String, Set<String>> follows = new HashMap<>(), supports = new HashMap<>(), complaints = new HashMap<>();
	public final List<String> recoveries = new ArrayList<>();
	public final List<Call> calls = new ArrayList<>();
	/** path (e.g. "/api/services.json") to a status the server answers instead, in the app's error shapes */
	public final Map<String, Integer> failures = new HashMap<>();

	private HttpServer server;
	private ExecutorService executor;
	private String baseUrl;
	private File dataDir;
	private int nextId = 1000;
	private final Gson gson = new GsonBuilder().setDateFormat(DATE_PATTERN).disableHtmlEscaping().create();

	public static Open010Server start(int port) throws IOException
	{
		Open010Server s = new Open010Server();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.baseUrl = "http://localhost:" + s.server.getAddress().getPort();
		File seed = new File(System.getProperty("open010.seed", "stubs/server/seed.json"));
		s.dataDir = new File(seed.getAbsoluteFile().getParentFile(), "data");
		s.load(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8).replace("${base}", s.baseUrl));
		s.server.createContext("/", exchange -> s.handle(exchange));
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException
	{
		String port = System.getProperty("open010.port", System.getenv("OPEN010_PORT"));
		Open010Server s = start(port != null ? Integer.parseInt(port) : 8010);
		System.out.println(s.getBaseUrl());
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/** Makes every access token issued so far answer "expired" (refresh grants keep working). */
	public synchronized void expireTokens()
	{
		for (Token t : tokens.values())
			t.expires_at = 0;
	}

	private void load(String text)
	{
		JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
		application = seed.getAsJsonObject("application");
		for (JsonElement j : seed.getAsJsonArray("jurisdictions"))
			jurisdictions.add(j.getAsJsonObject());
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("services").entrySet())
		{
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement s : e.getValue().getAsJsonArray())
				list.add(s.getAsJsonObject());
			services.put(e.getKey(), list);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("alert_categories").entrySet())
			alertCategories.put(e.getKey(), e.getValue().getAsJsonObject());
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("alerts").entrySet())
			alerts.put(e.getKey(), e.getValue().getAsJsonArray());
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("news").entrySet())
			news.put(e.getKey(), e.getValue().getAsJsonArray());
		newsEntries = seed.getAsJsonObject("news_entries");
		pages = seed.getAsJsonObject("pages");
		for (User u : gson.fromJson(seed.get("users"), User[].class))
			users.put(u.email, u);
		Collections.addAll(requests, gson.fromJson(seed.get("requests"), Req[].class));
		Collections.addAll(comments, gson.fromJson(seed.get("comments"), Comment[].class));
		Collections.addAll(medias, gson.fromJson(seed.get("medias"), Media[].class));
		for (Req r : requests)
			if (r.media_url == null)
				r.media_url = firstMediaUrl(r.service_request_id);
		java.lang.reflect.Type sets = new TypeToken<Map<String, LinkedHashSet<String>>>(){}.getType();
		follows.putAll(gson.<Map<String, Set<String>>>fromJson(seed.get("follows"), sets));
		supports.putAll(gson.<Map<String, Set<String>>>fromJson(seed.get("supports"), sets));
		complaints.putAll(gson.<Map<String, Set<String>>>fromJson(seed.get("complaints"), sets));
	}

	// Transport

	private void handle(HttpExchange ex) throws IOException
	{
		Reply reply;
		try
		{
			Call call = new Call();
			call.method = ex.getRequestMethod();
			call.path = ex.getRequestURI().getPath();
			call.query = parseForm(ex.getRequestURI().getRawQuery());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				call.headers.put(h.getKey(), h.getValue().get(0));
			// HttpServer decodes a chunked body itself (it refuses a request that also carries Content-Length)
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			List<Part> parts = new ArrayList<>();
			if (type != null && type.startsWith("multipart/form-data"))
			{
				parts = parseMultipart(body, type);
				call.form = new LinkedHashMap<>();
				for (Part p : parts)
					if (p.filename == null)
						call.form.computeIfAbsent(p.name, k -> new ArrayList<>()).add(new String(p.bytes, StandardCharsets.UTF_8));
			}
			else
				call.form = parseForm(new String(body, StandardCharsets.UTF_8));
			synchronized (this)
			{
				calls.add(call);
				try
				{
					reply = route(call, parts);
				}
				catch (Reply r)
				{
					reply = r;
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			reply = error(400, "invalid_request", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	/** 200 with the JSON body; null members are left out. */
	Reply json(JsonElement e)
	{
		return new Reply(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	/** 400..500: an array of {error, error_description, code}; 501 and up: one object whose error is the numeric status. */
	static Reply error(int status, String error, String description)
	{
		JsonObject o = new JsonObject();
		o.addProperty("error", status >= 501 ? String.valueOf(status) : error);
		o.addProperty("error_description", description);
		o.addProperty("code", status);
		JsonElement body = o;
		if (status < 501)
		{
			JsonArray a = new JsonArray();
			a.add(o);
			body = a;
		}
		return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, List<String>> parseForm(String s)
	{
		Map<String, List<String>> map = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return map;
		for (String pair : s.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return map;
	}

	static String p(Map<String, List<String>> map, String key)
	{
		List<String> v = map.get(key);
		return v == null ? null : v.get(0);
	}

	static class Part
	{
		String name, filename, type;
		byte[] bytes;
	}

	static List<Part> parseMultipart(byte[] body, String contentType)
	{
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0)
		{
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			Part part = new Part();
			part.name = headerParam(headers, "name");
			part.filename = headerParam(headers, "filename");
			for (String line : headers.split("\r\n"))
				if (line.toLowerCase(Locale.US).startsWith("content-type:"))
					part.type = line.substring(13).trim();
			int end = next - 2;
			part.bytes = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
			parts.add(part);
			pos = next;
		}
		return parts;
	}

	static String headerParam(String headers, String name)
	{
		Matcher m = Pattern.compile("[ ;]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for (int i = from; i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String date(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static Map<String, Boolean> flags()
	{
		Map<String, Boolean> m = new LinkedHashMap<>();
		for (String k : new String[]{"comments", "alerts", "follows", "requests"})
			m.put(k, true);
		return m;
	}

	// Routing

	private Reply route(Call c, List<Part> parts)
	{
		Integer fail = failures.get(c.path);
		if (fail != null)
			return error(fail, "stand_in_failure", "Failure set by the test");
		String path = c.path;
		if (path.equals("/oauth/v2/token") && c.method.equals("POST"))
			return refresh(c);
		if (path.startsWith("/data/"))
			return file(path.substring(path.lastIndexOf('/') + 1));
		if (path.startsWith("/images/"))
			return new Reply(200, "image/png", png(path));
		if (path.startsWith("/media/"))
			return media(path.substring(7));
		if (path.startsWith("/feeds/") && path.endsWith(".rss"))
			return rss(path.substring(7, path.length() - 4));
		if (path.startsWith("/pages/") && pages.has(path.substring(7)))
			return page(path.substring(7));
		if (!path.startsWith(BASE_URI + "/"))
			return error(404, "not_found", "No such path: " + path);
		return api(c, path.substring(BASE_URI.length()), parts);
	}

	private Reply api(Call c, String path, List<Part> parts)
	{
		String m = c.method;
		if (path.startsWith("/applications/"))
		{
			if (!path.equals("/applications/" + application.get("api_key").getAsString() + ".json"))
				return error(404, "not_found", "Application not found");
			return json(application);
		}
		if (path.equals("/jurisdictions.json"))
		{
			checkAppKey(p(c.query, "app_key"));
			JsonArray a = new JsonArray();
			for (JsonObject j : jurisdictions)
				a.add(j);
			return json(a);
		}
		if (path.startsWith("/jurisdictions/"))
			return json(jurisdiction(path.substring(15)));
		String jid = p(c.query, "jurisdiction_id");
		if (jid == null)
			jid = application.get("default_jurisdiction_id").getAsString();
		if (!path.equals("/logout") && !path.equals("/profile") && !path.startsWith("/login"))
			jurisdiction(jid);
		User user = caller(c);
		Map<String, List<String>> f = c.form;
		switch (path)
		{
			case "/services.json":
				return json(servicesOf(jid));
			case "/requests.json":
				return m.equals("POST") ? createRequest(c, jid, user) : json(requestList(c, jid, user, false, false));
			case "/requests_owns.json":
				return json(requestList(c, jid, user, true, false));
			case "/requests_follows.json":
				if (m.equals("GET"))
					return json(requestList(c, jid, user, false, true));
				return mark(follows, m.equals("POST"), p(m.equals("DELETE") ? c.query : f, "service_request_id"), need(user));
			case "/requests_supports.json":
				return mark(supports, true, p(f, "service_request_id"), need(user));
			case "/requests_complaints.json":
				return mark(complaints, true, p(f, "service_request_id"), need(user));
			case "/requests_comments.json":
				return addComment(p(f, "token"), p(f, "description"), need(user));
			case "/requests_medias.json":
				return addMedia(p(f, "token"), parts);
			case "/news.json":
				return json(news.getOrDefault(jid, new JsonArray()));
			case "/alerts.json":
				return json(alertList(jid, c.query.get("category_id[]")));
			case "/categories.json":
				return json(alertCategories.get(jid));
			case "/login_process":
				return login(f);
			case "/login_facebook":
				return socialLogin(f, "remote_access_token", null);
			case "/login_google_process":
				return socialLogin(f, "google_token", p(f, "username"));
			case "/profile":
				return m.equals("PUT") ? updateProfile(f, need(user)) : json(userJson(need(user)));
			case "/recover_password":
				return recover(p(f, "username"));
			case "/logout":
				return json(new JsonObject());
		}
		if (path.startsWith("/services/") && path.endsWith(".json"))
			return serviceDefinition(jid, path.substring(10, path.length() - 5));
		if (path.startsWith("/requests/") && path.endsWith(".json"))
			return json(requestJson(find(path.substring(10, path.length() - 5)), user, true));
		if (path.startsWith("/requests_comments/") && path.endsWith(".json"))
			return commentList(findByToken(path.substring(19, path.length() - 5)));
		if (path.startsWith("/alerts/") && path.endsWith(".json"))
		{
			String id = path.substring(8, path.length() - 5);
			for (JsonElement a : alerts.getOrDefault(jid, new JsonArray()))
				if (a.getAsJsonObject().get("alert_id").getAsString().equals(id))
					return json(a);
			return error(404, "not_found", "Alert not found");
		}
		return error(404, "not_found", "No such call: " + m + " " + path);
	}

	private void checkAppKey(String key)
	{
		if (!application.get("api_key").getAsString().equals(key))
			throw error(400, "invalid_client", "Unknown app_key");
	}

	private JsonObject jurisdiction(String id)
	{
		for (JsonObject j : jurisdictions)
			if (j.get("jurisdiction_id").getAsString().equals(id))
				return j;
		throw error(404, "not_found", "Jurisdiction not found");
	}

	// Users and tokens

	/**
	 * The user of the Bearer token; null when none is sent. An unknown or expired token answers invalid_grant before any
	 * change. Token errors use 400 and 403, not 401: the JDK's HttpURLConnection (the one under Robolectric) drops the
	 * body of a 401 to a chunked POST, so the app could not read it.
	 */
	private User caller(Call c)
	{
		String auth = c.headers.get("Authorization");
		if (auth == null || !auth.startsWith("Bearer "))
			return null;
		Token t = tokens.get(auth.substring(7).trim());
		if (t == null)
			throw error(400, "invalid_grant", "The access token provided is invalid.");
		if (System.currentTimeMillis() >= t.expires_at)
			throw error(400, "invalid_grant", EXPIRED);
		return userById(t.account_id);
	}

	private static User need(User user)
	{
		if (user == null)
			throw error(403, "access_denied", "OAuth2 authentication required");
		return user;
	}

	private User userById(String accountId)
	{
		for (User u : users.values())
			if (u.account_id.equals(accountId))
				return u;
		return null;
	}

	private Reply issue(User u)
	{
		Token t = new Token();
		t.access_token = UUID.randomUUID().toString().replace("-", "");
		t.refresh_token = UUID.randomUUID().toString().replace("-", "");
		t.account_id = u.account_id;
		t.expires_at = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
		tokens.put(t.access_token, t);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", t.access_token);
		o.addProperty("refresh_token", t.refresh_token);
		o.addProperty("expires_in", TOKEN_LIFETIME_MILLIS / 1000);
		o.addProperty("token_type", "bearer");
		return json(o);
	}

	private Reply refresh(Call c)
	{
		String rt = p(c.form, "refresh_token");
		if ("refresh_token".equals(p(c.form, "grant_type")) && rt != null)
		{
			for (Token t : tokens.values())
				if (rt.equals(t.refresh_token))
				{
					// The old access token now answers "expired" (calls already under way refresh too)
					t.expires_at = 0;
					return issue(userById(t.account_id));
				}
		}
		return error(400, "invalid_grant", "Invalid refresh token");
	}

	private User newUser(String email, String password, String first, String last)
	{
		User u = new User();
		u.account_id = "u" + (++nextId);
		u.email = email;
		u.password = password;
		u.first_name = first;
		u.last_name = last;
		String nick = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
		u.nickname = nick;
		for (int i = 2; nicknameTaken(u.nickname, u); i++)
			u.nickname = nick + i;
		users.put(email, u);
		return u;
	}

	private boolean nicknameTaken(String nickname, User self)
	{
		for (User u : users.values())
			if (u != self && nickname.equalsIgnoreCase(u.nickname))
				return true;
		return false;
	}

	private Reply login(Map<String, List<String>> f)
	{
		String email = p(f, "username"), password = p(f, "password");
		User u = users.get(email);
		if (u == null)
		{
			JsonObject o = new JsonObject();
			o.addProperty("code", "901");
			if (!"true".equals(p(f, "register")))
				return json(o);
			if (password == null || password.length() < 4)
				return error(400, "invalid_request", "Password must at least of 4 characters length");
			u = newUser(email, password, null, null);
		}
		else if (u.password == null || !u.password.equals(password))
			return error(400, "invalid_grant", "invalid_grant: Invalid username and password combination");
		if (p(f, "notification_account_code") != null)
			u.notification_account_code = p(f, "notification_account_code");
		return issue(u);
	}

	/** Facebook and Google stand-in tokens are accepted when non-empty; the user is keyed by the e-mail sent or, for Facebook, by the names. */
	private Reply socialLogin(Map<String, List<String>> f, String tokenKey, String email)
	{
		String token = p(f, tokenKey);
		if (token == null || token.isEmpty())
			return error(400, "invalid_request", "Invalid " + tokenKey);
		String first = p(f, "first_name"), last = p(f, "last_name");
		if (email == null)
			email = ((first == null ? "" : first) + "." + (last == null ? "" : last)).toLowerCase(Locale.US).replaceAll("[^a-z0-9.]", "") + "@facebook.example";
		User u = users.get(email);
		if (u == null)
			u = newUser(email, null, first, last);
		if (tokenKey.equals("remote_access_token"))
			u.facebook_token = token;
		if (p(f, "avatar") != null)
			u.avatar = p(f, "avatar");
		if (p(f, "notification_account_code") != null)
			u.notification_account_code = p(f, "notification_account_code");
		return issue(u);
	}

	private JsonObject userJson(User u)
	{
		JsonObject o = new JsonObject();
		o.addProperty("account_id", u.account_id);
		o.addProperty("logged", true);
		o.addProperty("email", u.email);
		o.addProperty("nickname", u.nickname);
		o.addProperty("first_name", u.first_name);
		o.addProperty("last_name", u.last_name);
		o.addProperty("avatar", u.avatar);
		o.addProperty("facebook_token", u.facebook_token);
		JsonObject conf = new JsonObject();
		JsonElement app = gson.toJsonTree(u.app_notification), mail = gson.toJsonTree(u.email_notification);
		conf.add("app_notifications", app);
		conf.add("email_notifications", mail);
		o.add("configuration", conf);
		return o;
	}

	private Reply updateProfile(Map<String, List<String>> f, User u)
	{
		String nickname = p(f, "nickname"), oldPassword = p(f, "old_password"), newPassword = p(f, "new_password");
		if (nickname == null || nickname.isEmpty())
			return error(400, "invalid_request", "Nickname was not found");
		if (nickname.length() < 3)
			return error(400, "invalid_request", "Nickname is too short");
		if (nicknameTaken(nickname, u))
			return error(400, "invalid_request", "Nickname already exists");
		if (newPassword != null)
		{
			if (u.password == null || !u.password.equals(oldPassword))
				return error(400, "invalid_request", "Old password do not match");
			if (newPassword.equals(oldPassword))
				return error(400, "invalid_request", "Password must be different");
			if (newPassword.length() < 4)
				return error(400, "invalid_request", "Password must at least of 4 characters length");
			u.password = newPassword;
		}
		u.nickname = nickname;
		if (p(f, "first_name") != null)
			u.first_name = p(f, "first_name");
		if (p(f, "last_name") != null)
			u.last_name = p(f, "last_name");
		for (String k : u.app_notification.keySet())
		{
			String app = p(f, "configuration[app_notification][" + k + "]"), mail = p(f, "configuration[email_notification][" + k + "]");
			if (app != null)
				u.app_notification.put(k, Boolean.parseBoolean(app));
			if (mail != null)
				u.email_notification.put(k, Boolean.parseBoolean(mail));
		}
		return json(userJson(u));
	}

	private Reply recover(String email)
	{
		JsonObject o = new JsonObject();
		o.addProperty("code", users.containsKey(email) ? "200" : "901");
		if (users.containsKey(email))
			recoveries.add(email);
		return json(o);
	}

	// Services

	private JsonArray servicesOf(String jid)
	{
		JsonArray a = new JsonArray();
		for (JsonObject s : services.getOrDefault(jid, new ArrayList<>()))
		{
			JsonObject copy = s.deepCopy();
			copy.remove("attributes");
			a.add(copy);
		}
		return a;
	}

	private JsonObject service(String jid, String code)
	{
		for (JsonObject s : services.getOrDefault(jid, new ArrayList<>()))
			if (s.get("service_code").getAsString().equals(code))
				return s;
		return null;
	}

	private Reply serviceDefinition(String jid, String code)
	{
		JsonObject s = service(jid, code);
		if (s == null)
			return error(404, "not_found", "Service not found");
		JsonObject o = new JsonObject();
		o.addProperty("service_code", code);
		o.add("attributes", s.get("attributes"));
		return json(o);
	}

	// Requests

	private Req find(String id)
	{
		for (Req r : requests)
			if (r.service_request_id.equals(id))
				return r;
		throw error(404, "not_found", "Request not found");
	}

	private Req findByToken(String token)
	{
		for (Req r : requests)
			if (r.token.equals(token))
				return r;
		throw error(404, "not_found", "Request not found");
	}

	private static boolean has(Map<String, Set<String>> map, String requestId, User u)
	{
		return u != null && map.getOrDefault(requestId, Collections.emptySet()).contains(u.account_id);
	}

	private String firstMediaUrl(String requestId)
	{
		for (Media m : medias)
			if (m.service_request_id.equals(requestId))
				return m.media_url;
		return null;
	}

	private JsonObject mediaJson(Media m)
	{
		JsonObject o = new JsonObject();
		o.addProperty("request_media_code", m.request_media_code);
		o.addProperty("media_url", m.media_url);
		o.addProperty("type", m.type);
		o.addProperty("created_datetime", date(m.created_datetime));
		return o;
	}

	/** The request as the caller sees it (flags for that user, counts for all); dates left out where the app reads with a plain Gson. */
	private JsonObject requestJson(Req r, User u, boolean dates)
	{
		JsonObject o = new JsonObject();
		o.addProperty("service_request_id", r.service_request_id);
		o.addProperty("token", r.token);
		o.addProperty("jurisdiction_id", r.jurisdiction_id);
		o.addProperty("service_code", r.service_code);
		JsonObject s = service(r.jurisdiction_id, r.service_code);
		o.addProperty("service_name", s == null ? null : s.get("service_name").getAsString());
		o.addProperty("description", r.description);
		o.addProperty("status", r.status);
		o.addProperty("status_notes", r.status_notes);
		o.addProperty("service_notice", r.service_notice);
		o.addProperty("agency_responsible", r.agency_responsible);
		o.addProperty("address", r.address);
		o.addProperty("zipcode", r.zipcode);
		o.addProperty("lat", r.lat);
		o.addProperty("lng", r.lng);
		o.addProperty("public", r.is_public);
		o.addProperty("priority", r.priority);
		o.addProperty("account_id", r.account_id);
		o.addProperty("media_url", r.media_url);
		JsonArray ms = new JsonArray();
		for (Media m : medias)
			if (m.service_request_id.equals(r.service_request_id))
				ms.add(mediaJson(m));
		o.add("medias", ms);
		int count = 0;
		for (Comment c : comments)
			if (c.service_request_id.equals(r.service_request_id))
				count++;
		o.addProperty("comments_count", count);
		o.addProperty("following", has(follows, r.service_request_id, u));
		o.addProperty("following_count", follows.getOrDefault(r.service_request_id, Collections.emptySet()).size());
		o.addProperty("supporting", has(supports, r.service_request_id, u));
		o.addProperty("supporting_count", supports.getOrDefault(r.service_request_id, Collections.emptySet()).size());
		o.addProperty("complaining", has(complaints, r.service_request_id, u));
		o.addProperty("complaining_count", complaints.getOrDefault(r.service_request_id, Collections.emptySet()).size());
		if (dates)
		{
			o.addProperty("requested_datetime", r.requested_datetime == null ? null : date(r.requested_datetime));
			o.addProperty("updated_datetime", r.updated_datetime == null ? null : date(r.updated_datetime));
			o.addProperty("expected_datetime", r.expected_datetime == null ? null : date(r.expected_datetime));
		}
		return o;
	}

	/** Public requests of the jurisdiction plus the caller's own; or only the caller's own / followed ones. Optional filters service_code and status. */
	private JsonArray requestList(Call c, String jid, User u, boolean owned, boolean followed)
	{
		String service = p(c.query, "service_code"), status = p(c.query, "status");
		JsonArray a = new JsonArray();
		for (Req r : requests)
		{
			boolean mine = u != null && u.account_id.equals(r.account_id);
			if (!r.jurisdiction_id.equals(jid) || (service != null && !service.equals(r.service_code)) || (status != null && !status.equals(r.status)))
				continue;
			if (owned ? mine : followed ? has(follows, r.service_request_id, u) : (r.is_public || mine))
				a.add(requestJson(r, u, true));
		}
		return a;
	}

	private static final List<String> REQUEST_FIELDS = java.util.Arrays.asList("jurisdiction_id", "service_code", "description", "lat", "long", "address_string", "public", "device_id", "device_type", "app_key");

	private Reply createRequest(Call c, String jid, User u)
	{
		Map<String, List<String>> f = c.form;
		if (service(jid, p(f, "service_code")) == null)
			return error(400, "invalid_request", "Service not found");
		Req r = new Req();
		r.service_request_id = String.valueOf(++nextId);
		r.token = "TK" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.US);
		r.jurisdiction_id = jid;
		r.service_code = p(f, "service_code");
		r.description = p(f, "description");
		r.address = p(f, "address_string");
		r.lat = Double.parseDouble(p(f, "lat"));
		r.lng = Double.parseDouble(p(f, "long"));
		r.is_public = !"false".equals(p(f, "public"));
		r.device_id = p(f, "device_id");
		r.account_id = u == null ? null : u.account_id;
		r.status = "open";
		r.requested_datetime = r.updated_datetime = new Date();
		// Everything else in the body is request metadata (attribute values), kept by key as sent
		for (Map.Entry<String, List<String>> e : f.entrySet())
			if (!REQUEST_FIELDS.contains(e.getKey()))
				r.attributes.put(e.getKey(), e.getValue());
		requests.add(r);
		JsonArray a = new JsonArray();
		a.add(requestJson(r, u, false));
		return json(a);
	}

	private Reply mark(Map<String, Set<String>> map, boolean add, String requestId, User u)
	{
		Req r = find(requestId);
		Set<String> set = map.computeIfAbsent(r.service_request_id, k -> new LinkedHashSet<>());
		if (add)
			set.add(u.account_id);
		else
			set.remove(u.account_id);
		return json(requestJson(r, u, true));
	}

	private JsonObject commentJson(Comment c)
	{
		JsonObject o = new JsonObject();
		o.addProperty("comment_code", c.comment_code);
		o.addProperty("description", c.description);
		o.addProperty("created_datetime", date(c.created_datetime));
		o.addProperty("account_id", c.account_id);
		User u = userById(c.account_id);
		if (u != null)
		{
			JsonObject user = new JsonObject();
			user.addProperty("account_id", u.account_id);
			user.addProperty("nickname", u.nickname);
			user.addProperty("avatar", u.avatar);
			o.add("user", user);
		}
		return o;
	}

	private Reply commentList(Req r)
	{
		JsonArray a = new JsonArray();
		for (Comment c : comments)
			if (c.service_request_id.equals(r.service_request_id))
				a.add(commentJson(c));
		return json(a);
	}

	private Reply addComment(String token, String description, User u)
	{
		Req r = findByToken(token);
		if (description == null || description.trim().isEmpty())
			return error(400, "invalid_request", "Description is empty");
		Comment c = new Comment();
		c.comment_code = "c" + (++nextId);
		c.service_request_id = r.service_request_id;
		c.account_id = u.account_id;
		c.description = description;
		c.created_datetime = new Date();
		comments.add(c);
		r.updated_datetime = c.created_datetime;
		return json(commentJson(c));
	}

	private Reply addMedia(String token, List<Part> parts)
	{
		Req r = findByToken(token);
		for (Part part : parts)
			if ("media".equals(part.name) && part.filename != null)
			{
				Media m = new Media();
				m.request_media_code = "m" + (++nextId);
				m.service_request_id = r.service_request_id;
				m.type = part.type;
				m.bytes = part.bytes;
				m.media_url = baseUrl + "/media/" + m.request_media_code + ".jpg";
				m.created_datetime = new Date();
				medias.add(m);
				if (r.media_url == null)
					r.media_url = m.media_url;
				return json(mediaJson(m));
			}
		return error(400, "invalid_request", "No media part");
	}

	private Reply media(String name)
	{
		for (Media m : medias)
			if (m.bytes != null && name.equals(m.request_media_code + ".jpg"))
				return new Reply(200, m.type, m.bytes);
		return error(404, "not_found", "Media not found");
	}

	// Alerts, news, files

	private JsonArray alertList(String jid, List<String> categories)
	{
		JsonArray a = new JsonArray();
		for (JsonElement e : alerts.getOrDefault(jid, new JsonArray()))
			if (categories == null || categories.contains(e.getAsJsonObject().get("category_id").getAsString()))
				a.add(e);
		return a;
	}

	private Reply rss(String sourceId)
	{
		String name = null;
		for (JsonArray categories : news.values())
			for (JsonElement c : categories)
				for (JsonElement s : c.getAsJsonObject().getAsJsonArray("sources"))
					if (s.getAsJsonObject().get("source_id").getAsString().equals(sourceId))
						name = s.getAsJsonObject().get("name").getAsString();
		if (name == null)
			return error(404, "not_found", "Feed not found");
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>").append(xml(name)).append("</title>\n<link>").append(baseUrl).append("</link>\n<description>").append(xml(name)).append("</description>\n");
		if (newsEntries.has(sourceId))
			for (JsonElement e : newsEntries.getAsJsonArray(sourceId))
			{
				JsonObject n = e.getAsJsonObject();
				String image = n.get("image").getAsString();
				Date d = gson.fromJson(n.get("date"), Date.class);
				sb.append("<item>\n<title>").append(xml(n.get("title").getAsString())).append("</title>\n");
				sb.append("<link>").append(xml(n.get("link").getAsString())).append("</link>\n");
				sb.append("<description><![CDATA[<img src=\"").append(image).append("\"/>").append(n.get("description").getAsString()).append("]]></description>\n");
				sb.append("<pubDate>").append(rfc822.format(d)).append("</pubDate>\n</item>\n");
			}
		sb.append("</channel>\n</rss>\n");
		return new Reply(200, "application/rss+xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Reply page(String name)
	{
		String type = name.endsWith(".js") ? "application/javascript" : name.endsWith(".css") ? "text/css" : "text/html";
		return new Reply(200, type + "; charset=utf-8", pages.get(name).getAsString().getBytes(StandardCharsets.UTF_8));
	}

	private Reply file(String name)
	{
		File f = new File(dataDir, name);
		if (!f.isFile())
			return error(404, "not_found", "File not found");
		try
		{
			byte[] bytes = Files.readAllBytes(f.toPath());
			if (name.endsWith(".csv"))
				return new Reply(200, "text/csv; charset=utf-8", new String(bytes, StandardCharsets.UTF_8).replace("${base}", baseUrl).getBytes(StandardCharsets.UTF_8));
			return new Reply(200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", bytes);
		}
		catch (IOException e)
		{
			return error(404, "not_found", e.toString());
		}
	}

	/** A small PNG, one colour per name, made in memory. */
	private static byte[] png(String name)
	{
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(img, "png", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
