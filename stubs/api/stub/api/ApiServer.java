/*
 * Stand-in for the broadcast service's API, for the start and the tests (the real service cannot
 * be had here). Written from the app's own calls (shared/api.md): it keeps real state in memory
 * (accounts and their device tokens, channels, broadcasts, images, data forms, credentials,
 * chunked uploads and the media files it joins), seeded from the files in stubs/api/data, and
 * answers each call as the app's code reads it. It listens on 127.0.0.1 on a free port and runs
 * in the same process as Robolectric. It also serves the help and terms pages, a static-map
 * renderer's stand-in and, for Facebook's graph, a plain placeholder for a user's profile picture.
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
	private static final int PAGE = 10;
	private static final String NO_USER = "No user was found with those details";

	private final JSONObject seed;
	private final Map<String, byte[]> media = new HashMap<>(); // file name -> bytes, served at media/
	private final Map<String, String> pages = new HashMap<>(); // text/<id> -> HTML
	private final Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> broadcasts = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>(); // device token -> account id
	private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>(); // uploadRef -> chunks
	private final Map<String, String> joined = new HashMap<>(); // uploadRef -> joined file name
	private int nextId = 3000, nextFile = 1;
	private HttpServer server;
	private ExecutorService pool;
	private String base;

	/** One parsed request: its fields (query and form) and its file parts {field, file name, bytes}. */
	private static class Req {
		String method, path;
		Map<String, String> p = new HashMap<>();
		List<Object[]> files = new ArrayList<>();
		String get(String k) { return p.getOrDefault(k, ""); }
	}

	/** An answer: HTTP status, content type, body. */
	private static class Res {
		int status; String type; byte[] body;
		Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	public ApiServer(File dataDir) {
		try {
			seed = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
			for (File f : dataDir.listFiles()) {
				String n = f.getName();
				if (n.equals("help.html")) pages.put("31330", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				else if (n.equals("terms.html")) pages.put("31331", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				else if (!n.endsWith(".json")) media.put(n, Files.readAllBytes(f.toPath()));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the API seed data in " + dataDir, e);
		}
	}

	public String start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			pool = Executors.newCachedThreadPool();
			server.setExecutor(pool);
			server.createContext("/", this::exchange);
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			seed();
			server.start();
			return base;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the API stand-in", e);
		}
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	// ---- seeding ----

	private synchronized void seed() throws Exception {
		JSONArray a = seed.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) accounts.put(a.getJSONObject(i).getInt("Id"), new JSONObject(a.getJSONObject(i).toString()));
		JSONArray c = seed.getJSONArray("channels");
		for (int i = 0; i < c.length(); i++) {
			JSONObject s = c.getJSONObject(i);
			JSONObject ch = channel(s.getInt("Id"), s.getInt("account"), s.getString("title"), s.getString("numberToCall"), s.getString("pinNumber"), s.getString("ipadiochannel"));
			for (String k : new String[] {"ipadioChannelId", "broadcastLive", "ispublic", "moderate", "dataCollectionEnabled", "videoBitrate", "videoProcessingInstructions", "image"})
				if (s.has(k)) ch.put(k, s.get(k));
			ch.put("form", s.has("form") ? s.getJSONObject("form").toString() : "");
		}
		JSONArray b = seed.getJSONArray("broadcasts");
		long now = System.currentTimeMillis();
		for (int i = 0; i < b.length(); i++) {
			JSONObject s = b.getJSONObject(i);
			String mp3 = s.optString("mp3"), video = s.optString("video");
			boolean ready = s.optInt("ready", 1) == 1;
			JSONObject o = broadcast(s.getInt("Id"), s.getInt("channelId"), now - s.getLong("minutesAgo") * 60000L, s.getString("title"), s.optString("summary"));
			o.put("titlesource", s.optString("titlesource", "user")).put("live", s.optInt("live", 1)).put("ispublic", s.optInt("ispublic", 1))
				.put("status", s.optString("status", "complete")).put("callData", s.optString("callData"))
				.put("latitude", s.optString("latitude")).put("longitude", s.optString("longitude")).put("locationText", s.optString("locationText"))
				.put("tags", s.has("tags") ? s.getJSONArray("tags") : new JSONArray());
			if (!mp3.isEmpty()) setAudio(o, base + "media/", mp3);
			if (!video.isEmpty()) setVideo(o, base + "media/", video);
			o.put("audioReady", ready && !mp3.isEmpty() ? 1 : 0).put("videoReady", ready && !video.isEmpty() ? 1 : 0);
			JSONArray imgs = s.optJSONArray("images");
			for (int k = 0; imgs != null && k < imgs.length(); k++)
				o.getJSONArray("images").put(new JSONObject().put("assocId", nextId++).put("name", imgs.getString(k)));
		}
	}

	private JSONObject channel(int id, int account, String title, String number, String pin, String folder) throws Exception {
		JSONObject ch = new JSONObject().put("Id", id).put("account", account).put("title", title).put("numberToCall", number)
			.put("pinNumber", pin).put("ipadiochannel", folder).put("ipadioChannelId", 5000 + id).put("broadcastLive", 1).put("ispublic", 1)
			.put("moderate", 0).put("dataCollectionEnabled", 0).put("videoBitrate", 500).put("videoProcessingInstructions", "")
			.put("image", "").put("form", "").put("credentials", new JSONObject());
		channels.put(id, ch);
		nextId = Math.max(nextId, id + 1);
		return ch;
	}

	private JSONObject broadcast(int id, int channelId, long start, String title, String summary) throws Exception {
		JSONObject o = new JSONObject().put("Id", id).put("channelId", channelId).put("start", start).put("title", title).put("summary", summary)
			.put("titlesource", "user").put("duration", 0).put("mp3URL", "").put("videoLocation", "").put("videoFilename", "").put("videoDuration", 0)
			.put("audioReady", 0).put("videoReady", 0).put("status", "complete").put("callData", "").put("latitude", "").put("longitude", "")
			.put("locationText", "").put("images", new JSONArray()).put("tags", new JSONArray());
		broadcasts.put(id, o);
		nextId = Math.max(nextId, id + 1);
		return o;
	}

	/** Points a broadcast at its audio; the length is read from the file when this server holds it. */
	private void setAudio(JSONObject o, String location, String filename) throws Exception {
		o.put("mp3URL", location + filename).put("duration", seconds(filename)).put("audioReady", 1);
	}

	private void setVideo(JSONObject o, String location, String filename) throws Exception {
		o.put("videoLocation", location).put("videoFilename", filename).put("videoDuration", seconds(filename)).put("videoReady", 1);
	}

	// ---- HTTP ----

	private void exchange(HttpExchange x) {
		Res r;
		try {
			r = handle(parse(x));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Res(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		try {
			x.getResponseHeaders().set("Content-Type", r.type);
			x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) x.getResponseBody().write(r.body);
		} catch (Exception e) {
			// the client went away
		} finally {
			x.close();
		}
	}

	private static Req parse(HttpExchange x) throws Exception {
		Req q = new Req();
		q.method = x.getRequestMethod();
		q.path = x.getRequestURI().getRawPath().substring(1);
		form(q, x.getRequestURI().getRawQuery(), "UTF-8");
		String type = x.getRequestHeaders().getFirst("Content-Type");
		byte[] body = x.getRequestBody().readAllBytes();
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			// Multipart bodies go through commons-fileupload's streaming parser.
			FileItemIterator it = new FileUpload().getItemIterator(new UploadContext() {
				public String getCharacterEncoding() { return "UTF-8"; }
				public String getContentType() { return type; }
				public int getContentLength() { return body.length; }
				public long contentLength() { return body.length; }
				public InputStream getInputStream() { return new java.io.ByteArrayInputStream(body); }
			});
			while (it.hasNext()) {
				FileItemStream s = it.next();
				byte[] data;
				try (InputStream in = s.openStream()) { data = in.readAllBytes(); }
				if (s.isFormField()) q.p.put(s.getFieldName(), new String(data, StandardCharsets.UTF_8));
				else q.files.add(new Object[] {s.getFieldName(), s.getName() == null ? "" : s.getName(), data});
			}
		} else if (body.length > 0) {
			Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
			String cs = m.find() ? m.group(1) : "ISO-8859-1"; // what the app's UrlEncodedFormEntity uses when it names none
			form(q, new String(body, cs), cs);
		}
		return q;
	}

	private static void form(Req q, String s, String cs) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int e = pair.indexOf('=');
			if (e > 0) q.p.put(URLDecoder.decode(pair.substring(0, e), cs), URLDecoder.decode(pair.substring(e + 1), cs));
		}
	}

	private synchronized Res handle(Req q) throws Exception {
		String p = q.path;
		Matcher m;
		if (p.equals("countries.json")) return json(seed.getJSONArray("countries"));
		if ((m = match("text/(\\d+)", p)) != null && pages.containsKey(m.group(1)))
			return new Res(200, "text/html; charset=utf-8", pages.get(m.group(1)).getBytes(StandardCharsets.UTF_8));
		if ((m = match("media/([^/]+)", p)) != null) return file(media.get(m.group(1)), m.group(1));
		if (p.equals("maps/api/staticmap")) return staticMap(q.get("size"));
		// The real Graph API answers a picture request with a redirect to the image unless told
		// otherwise; this stub answers 200 with the PNG itself and reads no parameter but type.
		if (match("[^/]+/picture", p) != null) {
			int side = q.get("type").equals("large") ? 200 : 100;
			return plainPng(side, side, 0xd0b090);
		}
		if ((m = match("b/(\\d+)", p)) != null && broadcasts.containsKey(Integer.parseInt(m.group(1))))
			return new Res(200, "text/html; charset=utf-8", ("<html><body><h2>" + broadcasts.get(Integer.parseInt(m.group(1))).getString("title") + "</h2></body></html>").getBytes(StandardCharsets.UTF_8));
		if (p.equals("account/getaccesstoken.json")) return login(q);
		if (p.equals("account/create.json")) return register(q);
		if ((m = match("broadcasts/(\\d+)/image/(\\d+)", p)) != null) return image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));

		JSONObject user = accounts.get(tokens.get(q.get("udid")));
		if (!(p.equals("account.json") || p.equals("account/channels.json") || p.equals("account/unlink.json")
				|| p.startsWith("channels/") || p.startsWith("broadcasts/"))) return new Res(404, "text/plain", "Not found".getBytes());
		if (user == null) return error(NO_USER);
		int uid = user.getInt("Id");
		if (p.equals("account.json")) return json(accountJson(user));
		if (p.equals("account/channels.json")) {
			JSONArray out = new JSONArray();
			for (JSONObject c : channels.values()) if (c.getInt("account") == uid) out.put(channelJson(c));
			return json(out);
		}
		if (p.equals("account/unlink.json")) {
			tokens.remove(q.get("udid"));
			return ok(1, "This device has been unlinked from your account.");
		}
		if ((m = match("channels/(\\d+)/(.+)", p)) != null) {
			JSONObject c = channels.get(Integer.parseInt(m.group(1)));
			if (c == null || c.getInt("account") != uid) return error("Channel not found.");
			switch (m.group(2)) {
				case "broadcasts.json": return list(q, c);
				case "onlinedataform": return new Res(200, "application/json; charset=utf-8", c.getString("form").getBytes(StandardCharsets.UTF_8));
				case "credential/create.json": return credential(q, c);
				default: return new Res(404, "text/plain", "Not found".getBytes());
			}
		}
		if (p.equals("broadcasts/mediachunk.json")) return chunk(q, uid);
		if (p.equals("broadcasts/create.json")) return create(q, uid);
		if ((m = match("broadcasts/(?:(delete|update|socialmedia/crosspost)/)?(\\d+)(?:/image/(\\d+)/(update|delete))?\\.json", p)) != null) {
			JSONObject b = broadcasts.get(Integer.parseInt(m.group(2)));
			if (b == null || channels.get(b.getInt("channelId")).getInt("account") != uid) return error("Broadcast not found.");
			if (m.group(3) != null) return imageChange(q, b, Integer.parseInt(m.group(3)), m.group(4).equals("delete"));
			if (m.group(1) == null) return json(broadcastJson(b));
			switch (m.group(1)) {
				case "delete": broadcasts.remove(b.getInt("Id")); return ok(1, "Broadcast deleted.");
				case "update": return update(q, b);
				default: return crosspost(q, b);
			}
		}
		return new Res(404, "text/plain", "Not found".getBytes());
	}

	// ---- accounts ----

	private Res login(Req q) throws Exception {
		for (JSONObject a : accounts.values()) {
			if (a.getString("email").equalsIgnoreCase(q.get("email").trim()) && a.getString("password").equals(q.get("password"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, a.getInt("Id"));
				return json(new JSONObject().put("Code", 1).put("Message", "Access token created.").put("Data", token));
			}
		}
		return error("The email address or password you entered is incorrect.");
	}

	private Res register(Req q) throws Exception {
		for (String k : new String[] {"firstname", "lastname", "email", "password"})
			if (q.get(k).trim().isEmpty()) return error("Please enter your " + (k.equals("firstname") ? "first name" : k.equals("lastname") ? "last name" : k) + ".");
		String email = q.get("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Please enter a valid email address.");
		for (JSONObject a : accounts.values())
			if (a.getString("email").equalsIgnoreCase(email)) return error("An account with this email address already exists.");
		int id = nextId++;
		accounts.put(id, new JSONObject().put("Id", id).put("firstname", q.get("firstname").trim()).put("lastname", q.get("lastname").trim())
			.put("email", email).put("password", q.get("password")).put("title", "").put("countryId", q.p.getOrDefault("countryId", "null"))
			.put("videoEnabled", 0).put("logo", "").put("tel", q.get("tel")));
		// A new account comes with one channel of its own.
		channel(nextId++, id, q.get("firstname").trim() + "'s channel", "+441632960000", String.format("%04d", 1000 + id % 9000),
			email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9]", "").toLowerCase());
		return ok(1, "Your account has been created. You can now log in.");
	}

	private JSONObject accountJson(JSONObject a) throws Exception {
		int n = 0;
		for (JSONObject c : channels.values()) if (c.getInt("account") == a.getInt("Id")) n++;
		return new JSONObject().put("Id", a.getInt("Id")).put("firstname", a.getString("firstname")).put("lastname", a.getString("lastname"))
			.put("email", a.getString("email")).put("title", a.getString("title")).put("channelCount", n).put("countryId", a.getString("countryId"))
			.put("videoEnabled", a.getInt("videoEnabled")).put("imagePath", a.getString("logo").isEmpty() ? "" : base + "media/" + a.getString("logo"));
	}

	private JSONObject channelJson(JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"Id", "numberToCall", "title", "ipadiochannel", "pinNumber", "broadcastLive", "ispublic", "moderate",
				"ipadioChannelId", "dataCollectionEnabled", "videoBitrate", "videoProcessingInstructions"}) o.put(k, c.get(k));
		return o.put("image", c.getString("image").isEmpty() ? JSONObject.NULL : new JSONObject().put("src", base + "media/" + c.getString("image")));
	}

	private Res credential(Req q, JSONObject c) throws Exception {
		if (q.get("service").isEmpty() || q.get("identifier").isEmpty() || q.get("token1").isEmpty()) return error("The credential details are missing.");
		if (q.get("replaceallexisting").equals("1")) c.put("credentials", new JSONObject());
		c.getJSONObject("credentials").put(q.get("service"), new JSONObject().put("identifier", q.get("identifier")).put("token1", q.get("token1")).put("autopost", q.get("autopost")));
		return ok(1, "The " + q.get("service") + " credential has been saved for this channel.");
	}

	// ---- broadcasts ----

	private Res list(Req q, JSONObject c) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject b : broadcasts.values())
			if (b.getInt("channelId") == c.getInt("Id") && (q.get("showPrivate").equals("1") || b.getInt("ispublic") == 1)
					&& (q.get("showNonLive").equals("1") || b.getInt("live") == 1)) all.add(b);
		all.sort((x, y) -> x.optLong("start") != y.optLong("start") ? Long.compare(y.optLong("start"), x.optLong("start")) : y.optInt("Id") - x.optInt("Id"));
		int page = q.get("page").isEmpty() ? 1 : Integer.parseInt(q.get("page"));
		if (page < 1 || (page > 1 && (page - 1) * PAGE >= all.size())) return error("The requested page is beyond the end of the current result set.");
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) out.put(broadcastJson(all.get(i)));
		return json(out);
	}

	private JSONObject broadcastJson(JSONObject b) throws Exception {
		JSONObject c = channels.get(b.getInt("channelId"));
		JSONObject o = new JSONObject(b.toString());
		o.remove("start");
		JSONArray imgs = new JSONArray();
		for (int i = 0; i < b.getJSONArray("images").length(); i++) {
			JSONObject im = b.getJSONArray("images").getJSONObject(i);
			imgs.put(new JSONObject().put("src", base + "media/" + im.getString("name")).put("assocId", im.getInt("assocId")));
		}
		return o.put("images", imgs).put("channelTitle", c.getString("title")).put("channelFolder", c.getString("ipadiochannel"))
			.put("relativeStart", ago(System.currentTimeMillis() - b.getLong("start"))).put("shortURL", base + "b/" + b.getInt("Id"));
	}

	private static String ago(long ms) {
		long min = ms / 60000;
		if (min < 1) return "Just now";
		long[] div = {60, 24, 7};
		String[] unit = {"minute", "hour", "day", "week"};
		int u = 0;
		while (u < div.length && min >= div[u]) min /= div[u++];
		return min + " " + unit[u] + (min == 1 ? "" : "s") + " ago";
	}

	private Res update(Req q, JSONObject b) throws Exception {
		if (q.p.containsKey("mp3Filename")) {
			// New audio for the broadcast (an edited upload)
			setAudio(b, q.get("mp3Location"), q.get("mp3Filename"));
			return ok(1, "The broadcast's audio has been updated.");
		}
		if (q.p.containsKey("title")) {
			if (q.get("title").trim().isEmpty()) return error("Please enter a title for this broadcast.");
			b.put("title", q.get("title").trim()).put("titlesource", "user");
		}
		if (q.p.containsKey("summary")) b.put("summary", q.get("summary"));
		if (q.p.containsKey("live")) b.put("live", q.get("live").equals("1") ? 1 : 0);
		if (q.p.containsKey("tags")) b.put("tags", tags(q.get("tags")));
		q.files.sort((x, y) -> ((String) x[0]).compareTo((String) y[0]));
		for (Object[] f : q.files) b.getJSONArray("images").put(new JSONObject().put("assocId", nextId++).put("name", store(f)));
		return ok(1, "The broadcast has been updated.");
	}

	private Res imageChange(Req q, JSONObject b, int assocId, boolean delete) throws Exception {
		JSONArray imgs = b.getJSONArray("images");
		if (assocId == 0 && !delete) {
			if (q.files.isEmpty()) return error("No image was sent.");
			imgs.put(new JSONObject().put("assocId", nextId++).put("name", store(q.files.get(0))));
			return ok(1, "The image has been added.");
		}
		for (int i = 0; i < imgs.length(); i++) {
			if (imgs.getJSONObject(i).getInt("assocId") != assocId) continue;
			if (delete) {
				imgs.remove(i);
				return ok(1, "The image has been deleted.");
			}
			if (q.files.isEmpty()) return error("No image was sent.");
			imgs.getJSONObject(i).put("name", store(q.files.get(0)));
			return ok(1, "The image has been updated.");
		}
		return error("Image not found.");
	}

	private Res image(int id, int n) throws Exception {
		JSONObject b = broadcasts.get(id);
		if (b == null || n < 1 || n > b.getJSONArray("images").length()) return new Res(404, "text/plain", "Not found".getBytes());
		String name = b.getJSONArray("images").getJSONObject(n - 1).getString("name");
		return file(media.get(name), name);
	}

	private Res crosspost(Req q, JSONObject b) throws Exception {
		JSONObject cred = channels.get(b.getInt("channelId")).getJSONObject("credentials").optJSONObject(q.get("service"));
		if (cred == null) return error("User does not have credentials setup for this service.");
		return ok(1, "\"" + b.getString("title") + "\" has been posted to " + q.get("service") + ".");
	}

	/** A chunk of an upload; once chunks 1..totalChunks are all held they are joined into one media file. */
	private Res chunk(Req q, int uid) throws Exception {
		String ref = q.get("uploadRef");
		if (!ref.matches("[A-Za-z0-9_-]+") || q.files.isEmpty()) return error("The upload reference or the chunk is missing.");
		JSONObject c = channels.get(q.get("channelid").matches("\\d+") ? Integer.parseInt(q.get("channelid")) : -1);
		if (c == null || c.getInt("account") != uid) return error("Channel not found.");
		if (!joined.containsKey(ref)) {
			Matcher m = Pattern.compile("_(\\d+)\\.chunk$").matcher((String) q.files.get(0)[1]);
			if (!m.find()) return error("The chunk number is missing.");
			int n = Integer.parseInt(m.group(1)), total = Integer.parseInt(q.get("totalChunks"));
			TreeMap<Integer, byte[]> held = chunks.computeIfAbsent(ref, k -> new TreeMap<>());
			held.put(n, (byte[]) q.files.get(0)[2]);
			for (int i = 1; i <= total; i++)
				if (!held.containsKey(i)) return ok(1, "Chunk " + n + " of " + total + " received.");
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int i = 1; i <= total; i++) all.write(held.get(i));
			String name = ref + "." + (q.get("audioformat").matches("[A-Za-z0-9]+") ? q.get("audioformat") : "bin");
			media.put(name, all.toByteArray());
			chunks.remove(ref);
			joined.put(ref, name);
		}
		return ok(2, base + "media/" + joined.get(ref));
	}

	private Res create(Req q, int uid) throws Exception {
		JSONObject c = channels.get(q.get("channelid").matches("\\d+") ? Integer.parseInt(q.get("channelid")) : -1);
		if (c == null || c.getInt("account") != uid) return error("Channel not found.");
		boolean data = q.get("status").equals("data");
		if (data ? q.get("calldata").isEmpty() : q.get("mp3Filename").isEmpty() && q.get("videoFilename").isEmpty())
			return error("The broadcast has no media.");
		String title = q.get("title").trim();
		JSONObject b = broadcast(nextId++, c.getInt("Id"), System.currentTimeMillis(), title.isEmpty() ? "Broadcast" : title, q.get("summary"));
		b.put("titlesource", title.isEmpty() ? "auto" : "user").put("live", c.getInt("broadcastLive")).put("ispublic", c.getInt("ispublic"))
			.put("tags", tags(q.get("tags"))).put("latitude", q.get("latitude")).put("longitude", q.get("longitude"));
		if (data) b.put("status", "data").put("callData", q.get("calldata"));
		if (!q.get("mp3Filename").isEmpty()) setAudio(b, q.get("mp3Location"), q.get("mp3Filename"));
		if (!q.get("videoFilename").isEmpty()) setVideo(b, q.get("videoLocation"), q.get("videoFilename"));
		for (Object[] f : q.files) b.getJSONArray("images").put(new JSONObject().put("assocId", nextId++).put("name", store(f)));
		return ok(1, "Your broadcast has been uploaded.");
	}

	private static JSONArray tags(String s) {
		JSONArray a = new JSONArray();
		for (String t : s.split(",")) if (!t.trim().isEmpty()) a.put(t.trim());
		return a;
	}

	/** Keeps an uploaded image under a new name and gives that name. */
	private String store(Object[] f) {
		String n = ((String) f[1]).toLowerCase();
		String ext = n.matches(".*\\.(jpe?g|png|gif)$") ? n.substring(n.lastIndexOf('.')) : ".jpg";
		String name = "img" + (nextFile++) + ext;
		media.put(name, (byte[]) f[2]);
		return name;
	}

	// ---- media ----

	/** Length in whole seconds of a held media file: MP3 frames, a WAV's data, an MP4's movie header. */
	private int seconds(String name) {
		byte[] d = media.get(name);
		if (d == null) return 0;
		String n = name.toLowerCase();
		if (n.endsWith(".wav") && d.length > 44) return (d.length - 44) / Math.max(1, le32(d, 28));
		if (n.endsWith(".mp4") || n.endsWith(".3gp")) {
			for (int i = 4; i + 32 < d.length; i++) {
				if (d[i] == 'm' && d[i + 1] == 'v' && d[i + 2] == 'h' && d[i + 3] == 'd') {
					boolean v1 = d[i + 4] == 1;
					long scale = be32(d, i + (v1 ? 24 : 16)), len = v1 ? ByteBuffer.wrap(d, i + 28, 8).getLong() : be32(d, i + 20);
					return scale > 0 ? (int) Math.round((double) len / scale) : 0;
				}
			}
			return 0;
		}
		if (!n.endsWith(".mp3")) return 0;
		int[] br1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, br2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
		int[] rates = {44100, 48000, 32000};
		int pos = 0;
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') pos = 10 + ((d[6] & 127) << 21 | (d[7] & 127) << 14 | (d[8] & 127) << 7 | (d[9] & 127));
		double secs = 0;
		while (pos + 4 <= d.length) {
			long h = be32(d, pos);
			int ver = (int) (h >> 19) & 3, layer = (int) (h >> 17) & 3, bri = (int) (h >> 12) & 15, sri = (int) (h >> 10) & 3;
			if ((h & 0xFFE00000L) != 0xFFE00000L || ver == 1 || layer != 1 || bri == 0 || bri == 15 || sri == 3) { pos++; continue; }
			int rate = rates[sri] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2), spf = ver == 3 ? 1152 : 576;
			pos += spf / 8 * (ver == 3 ? br1 : br2)[bri] * 1000 / rate + ((h >> 9) & 1);
			secs += (double) spf / rate;
		}
		return (int) Math.round(secs);
	}

	private static long be32(byte[] d, int i) { return ((d[i] & 255L) << 24) | ((d[i + 1] & 255) << 16) | ((d[i + 2] & 255) << 8) | (d[i + 3] & 255); }
	private static int le32(byte[] d, int i) { return (d[i] & 255) | (d[i + 1] & 255) << 8 | (d[i + 2] & 255) << 16 | (d[i + 3] & 255) << 24; }

	private static Res file(byte[] d, String name) {
		if (d == null) return new Res(404, "text/plain", "Not found".getBytes());
		String n = name.toLowerCase(), ext = n.substring(n.lastIndexOf('.') + 1);
		Map<String, String> types = Map.of("mp3", "audio/mpeg", "wav", "audio/wav", "mp4", "video/mp4", "3gp", "video/3gpp",
			"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif");
		return new Res(200, types.getOrDefault(ext, "application/octet-stream"), d);
	}

	/** Stand-in for a map renderer: a plain PNG of the asked size ("WxH"), one colour, no map drawn. */
	private static Res staticMap(String size) throws Exception {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(size);
		// A size not in WxH form gives a 100 by 100 image here, where Google's Static Maps API
		// refuses a request without a valid size.
		int w = m.matches() ? Math.max(1, Math.min(2048, Integer.parseInt(m.group(1)))) : 100;
		int h = m.matches() ? Math.max(1, Math.min(2048, Integer.parseInt(m.group(2)))) : 100;
		return plainPng(w, h, 0xb8d8b0);
	}

	/** A PNG of w by h pixels in one colour: the map's stand-in and Facebook's profile-picture placeholder ("<id>/picture"). */
	private static Res plainPng(int w, int h, int rgb) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
			for (int y = 0; y < h; y++) z.write(row);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(png);
		o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		pngChunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		pngChunk(o, "IDAT", raw.toByteArray());
		pngChunk(o, "IEND", new byte[0]);
		return new Res(200, "image/png", png.toByteArray());
	}

	private static void pngChunk(DataOutputStream o, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	// ---- answers ----

	private static Matcher match(String re, String s) {
		Matcher m = Pattern.compile(re).matcher(s);
		return m.matches() ? m : null;
	}

	private static Res json(Object o) {
		return new Res(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Res ok(int code, String message) throws Exception {
		return json(new JSONObject().put("Code", code).put("Message", message));
	}

	/** Errors are written exactly {"Code":-1,"Message":"..."}: callers test that prefix. */
	private static Res error(String message) throws Exception {
		return ok(-1, message);
	}
}
