/*
 * Stand-in for the servers the app talks to, which can't be had: the app's own server
 * (http://www.audio-app.example/app/..., the audio files at {sysconfig domain}/attchment/refer/{id}--1.mp3,
 * channel and splash images) and the Weibo API calls made by the Weibo SDK stand-in
 * (http://api.weibo.com/2/statuses/friends_timeline.json, /2/statuses/update.json, /2/users/show.json).
 * Every answer is computed from the data file (stubs/data/server-data.json) and the query. Ages in the
 * data ("ageMinutes") count back from the server's start, so "updated within the last N seconds" means
 * the same on any day, and an unchanged list is the same text on every request. The first of
 * "weiboUsers" is the signed-in account; statuses posted through update.json are kept in memory
 * (getPostedStatuses) and join the timeline. Feedback posted to /feedback/send by the feedback stand-in
 * (form field "content") is kept in memory too (getFeedback).
 *
 * It listens on 127.0.0.1 and is meant to be the JVM's HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port), so the app's URLs stay as they are; requests are routed by path.
 *   java -cp CLASSES:jackson-core.jar stubs.server.Server [port [dataFile]]   (0 or none = any free port; prints it)
 *   java -cp CLASSES:jackson-core.jar stubs.server.Server --assets src/main/assets [dataFile]
 *       writes the first-run assets (channelCategoryInit.txt, channelInit.txt, disconnect.mp3, no_more_audio.mp3)
 * In-process (tests): int port = Server.start(0); ... Server.stop(); Server.getPort() tells the port.
 * The data file is the given path, else stubs/data/server-data.json under the working directory, else
 * that path on the classpath.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Server {
	private static final String DATA_FILE = "stubs/data/server-data.json";
	private static final Pattern AUDIO_PATH = Pattern.compile("/attchment/refer/(\\d+)--1\\.mp3");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final String JSON = "application/json; charset=utf-8";
	private static final int AUDIO_SECONDS = 10;

	private static HttpServer server;
	private static ExecutorService executor;
	private static Map<String, Object> data;
	/** The moment the ages in the data count back from: the start. */
	private static long epoch;
	private static final List<Map<String, Object>> posted = new ArrayList<Map<String, Object>>();
	private static final List<String> feedback = new ArrayList<String>();

	public static synchronized int start(int port) throws IOException {
		return start(port, null);
	}

	public static synchronized int start(int port, String dataFile) throws IOException {
		stop();
		data = load(dataFile);
		epoch = now();
		synchronized (posted) {
			posted.clear();
		}
		synchronized (feedback) {
			feedback.clear();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> handle(exchange));
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
		return getPort();
	}

	public static synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Texts of the statuses posted through /2/statuses/update.json since start, oldest first. */
	public static List<String> getPostedStatuses() {
		List<String> texts = new ArrayList<String>();
		synchronized (posted) {
			for (Map<String, Object> status : posted) {
				texts.add((String) status.get("text"));
			}
		}
		return texts;
	}

	/** Texts of the feedback received since start, oldest first. */
	public static List<String> getFeedback() {
		synchronized (feedback) {
			return new ArrayList<String>(feedback);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 1 && args[0].equals("--assets")) {
			data = load(args.length > 2 ? args[2] : null);
			File dir = new File(args[1]);
			epoch = now();
			writeFile(new File(dir, "channelCategoryInit.txt"), Json.write(list("categories")).getBytes(StandardCharsets.UTF_8));
			writeFile(new File(dir, "channelInit.txt"), Json.write(stamped(list("channels"), "updatedAt")).getBytes(StandardCharsets.UTF_8));
			writeFile(new File(dir, "disconnect.mp3"), silentMp3(1));
			writeFile(new File(dir, "no_more_audio.mp3"), silentMp3(1));
			return;
		}
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
		System.out.println("Server listening on 127.0.0.1:" + port + " (use it as the HTTP proxy)");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load(String dataFile) throws IOException {
		File file = new File(dataFile != null ? dataFile : DATA_FILE);
		InputStream in = dataFile != null || file.exists() ? new FileInputStream(file)
				: Server.class.getResourceAsStream("/" + DATA_FILE);
		if (in == null) {
			throw new FileNotFoundException(DATA_FILE);
		}
		try {
			return (Map<String, Object>) Json.read(in);
		} finally {
			in.close();
		}
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static void handle(HttpExchange exchange) {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			Map<String, String> query = params(uri.getRawQuery());
			if (exchange.getRequestMethod().equals("POST")) {
				query.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			long now = now();
			if (path.startsWith("/2/")) {
				weibo(exchange, path, query, now);
			} else if (path.equals("/feedback/send")) {
				feedback(exchange, query.get("content"));
			} else if (path.startsWith("/attchment/")) {
				audioFile(exchange, path);
			} else if (imagePaths().contains(path)) {
				send(exchange, 200, "image/png", png(path.hashCode()));
			} else {
				app(exchange, path, query, now);
			}
		} catch (NumberFormatException e) {
			trySend(exchange, 400, "bad number: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			trySend(exchange, 500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void app(HttpExchange exchange, String path, Map<String, String> query, long now) throws IOException {
		Object answer;
		if (path.equals("/app/channelcategory/list")) {
			answer = list("categories");
		} else if (path.equals("/app/channel/list")) {
			answer = stamped(list("channels"), "updatedAt");
		} else if (path.equals("/app/sysconfig/") || path.equals("/app/sysconfig")) {
			answer = data.get("sysconfig");
		} else if (path.equals("/app/audioFile/list")) {
			answer = stamped(audios(query, now), "updatedAt");
		} else if (path.equals("/app/audioFile/showbyid.php")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (String id : split(query.get("objectids"))) {
				Map<String, Object> audio = find(list("audios"), "objectid", Long.parseLong(id));
				if (audio != null) {
					found.add(audio);
				}
			}
			answer = stamped(found, "updatedAt");
		} else if (path.equals("/app/android_notification/list")) {
			answer = stamped(list("notifications"), "dAt");
		} else {
			trySend(exchange, 404, "not found: " + path);
			return;
		}
		send(exchange, 200, JSON, Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** channelIds (any shared id), sec (updated within the last sec seconds), orderByField/orderByType, start/num. */
	private static List<Map<String, Object>> audios(Map<String, String> query, final long now) {
		String ids = query.get("channelIds");
		long since = query.containsKey("sec") ? now - Long.parseLong(query.get("sec")) * 1000 : Long.MIN_VALUE;
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> audio : list("audios")) {
			if ((ids == null || !Collections.disjoint(split(ids), split((String) audio.get("channelIds"))))
					&& at(audio) >= since) {
				hits.add(audio);
			}
		}
		final String field = query.get("orderByField");
		if (field != null) {
			Comparator<Map<String, Object>> order = Comparator.comparingDouble(audio -> field.equals("updatedAt")
					? at(audio) : audio.get(field) instanceof Number ? ((Number) audio.get(field)).doubleValue() : 0);
			hits.sort("DESC".equalsIgnoreCase(query.get("orderByType")) ? order.reversed() : order);
		}
		int start = Math.min(Math.max(0, intParam(query, "start", 0)), hits.size());
		int end = Math.min(hits.size(), start + Math.max(0, intParam(query, "num", hits.size())));
		return hits.subList(start, end);
	}

	private static void weibo(HttpExchange exchange, String path, Map<String, String> query, long now) throws IOException {
		Object answer;
		// Unlike the real Weibo API, which needs an access token for every call, users/show here
		// is answered before the token check, so it succeeds without one.
		if (path.equals("/2/users/show.json")) {
			answer = find(list("weiboUsers"), "id", Long.parseLong(query.get("uid")));
			if (answer == null) {
				weiboError(exchange, 400, 20003, "User does not exists!", path);
				return;
			}
		} else if (query.get("access_token") == null || query.get("access_token").isEmpty()) {
			weiboError(exchange, 403, 21301, "auth failed!", path);
			return;
		} else if (path.equals("/2/statuses/friends_timeline.json")) {
			List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
			synchronized (posted) {
				statuses.addAll(posted);
			}
			boolean originalOnly = intParam(query, "feature", 0) == 1;
			for (Map<String, Object> status : list("weiboStatuses")) {
				if (!originalOnly || !(status.containsKey("retweetedId") || status.containsKey("retweetedDeleted"))) {
					statuses.add(status);
				}
			}
			statuses.sort(Comparator.comparingLong(status -> -at(status)));
			int count = Math.min(100, Math.max(1, intParam(query, "count", 20)));
			int from = Math.min(statuses.size(), (Math.max(1, intParam(query, "page", 1)) - 1) * count);
			List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> status : statuses.subList(from, Math.min(statuses.size(), from + count))) {
				page.add(status(status));
			}
			Map<String, Object> timeline = new LinkedHashMap<String, Object>();
			timeline.put("statuses", page);
			timeline.put("total_number", statuses.size());
			answer = timeline;
		} else if (path.equals("/2/statuses/update.json") && exchange.getRequestMethod().equals("POST")) {
			String text = query.get("status");
			if (text == null || text.isEmpty()) {
				weiboError(exchange, 400, 10016, "miss required parameter (status)", path);
				return;
			}
			Map<String, Object> status = new LinkedHashMap<String, Object>();
			synchronized (posted) {
				long id = 0;
				for (Map<String, Object> known : list("weiboStatuses")) {
					id = Math.max(id, ((Number) known.get("id")).longValue());
				}
				status.put("id", id + posted.size() + 1);
				status.put("user", list("weiboUsers").get(0).get("id"));
				status.put("text", text);
				status.put("postedAt", now);
				posted.add(status);
			}
			answer = status(status);
		} else {
			weiboError(exchange, 404, 10014, "Request api not found!", path);
			return;
		}
		send(exchange, 200, JSON, Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void feedback(HttpExchange exchange, String content) throws IOException {
		if (!exchange.getRequestMethod().equals("POST") || content == null || content.trim().isEmpty()) {
			trySend(exchange, 400, "feedback needs a POST with content");
			return;
		}
		synchronized (feedback) {
			feedback.add(content);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("state", "ok");
		send(exchange, 200, JSON, Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> status(Map<String, Object> raw) {
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(at(raw))));
		status.put("id", raw.get("id"));
		status.put("idstr", String.valueOf(raw.get("id")));
		status.put("text", raw.get("text"));
		status.put("user", find(list("weiboUsers"), "id", ((Number) raw.get("user")).longValue()));
		if (raw.containsKey("thumbnail_pic")) {
			status.put("thumbnail_pic", raw.get("thumbnail_pic"));
		}
		if (raw.containsKey("retweetedDeleted")) {
			Map<String, Object> deleted = new LinkedHashMap<String, Object>();
			deleted.put("deleted", "1");
			deleted.put("text", "此微博已被作者删除。");
			status.put("retweeted_status", deleted);
		} else if (raw.containsKey("retweetedId")) {
			status.put("retweeted_status", status(find(list("weiboStatuses"), "id", ((Number) raw.get("retweetedId")).longValue())));
		}
		return status;
	}

	private static void weiboError(HttpExchange exchange, int httpStatus, int code, String message, String path) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("error", message);
		error.put("error_code", code);
		error.put("request", path);
		send(exchange, httpStatus, JSON, Json.write(error).getBytes(StandardCharsets.UTF_8));
	}

	/** A silent MP3 for every audio in the data; a "Range: bytes=a-b" request gets that part (206). */
	private static void audioFile(HttpExchange exchange, String path) throws IOException {
		Matcher audioPath = AUDIO_PATH.matcher(path);
		if (!audioPath.matches() || find(list("audios"), "objectid", Long.parseLong(audioPath.group(1))) == null) {
			trySend(exchange, 404, "not found: " + path);
			return;
		}
		byte[] mp3 = silentMp3(AUDIO_SECONDS);
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher part = RANGE.matcher(range == null ? "" : range);
		if (part.matches() && Integer.parseInt(part.group(1)) < mp3.length) {
			int from = Integer.parseInt(part.group(1));
			int to = part.group(2).isEmpty() ? mp3.length - 1 : Math.min(mp3.length - 1, Integer.parseInt(part.group(2)));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + mp3.length);
			send(exchange, 206, "audio/mpeg", Arrays.copyOfRange(mp3, from, to + 1));
		} else {
			send(exchange, 200, "audio/mpeg", mp3);
		}
	}

	/** Paths of the images the data names: channel images, the splash image, status pictures. */
	private static Set<String> imagePaths() {
		Set<String> paths = new HashSet<String>();
		List<Object> urls = new ArrayList<Object>();
		urls.add(((Map<?, ?>) data.get("sysconfig")).get("imageurlandroid"));
		for (Map<String, Object> channel : list("channels")) {
			urls.add(channel.get("imageUrl"));
		}
		for (Map<String, Object> status : list("weiboStatuses")) {
			urls.add(status.get("thumbnail_pic"));
		}
		for (Object url : urls) {
			if (url != null && !url.toString().isEmpty()) {
				paths.add(URI.create(url.toString()).getPath());
			}
		}
		return paths;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static void trySend(HttpExchange exchange, int status, String message) {
		try {
			send(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the client is gone or the headers were already sent
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(String name) {
		Object list = data.get(name);
		return list == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) list;
	}

	private static Map<String, Object> find(List<Map<String, Object>> entries, String key, long id) {
		for (Map<String, Object> entry : entries) {
			if (entry.get(key) instanceof Number && ((Number) entry.get(key)).longValue() == id) {
				return entry;
			}
		}
		return null;
	}

	/** Copies of the entries, their age replaced by the timestamp field the app's parsers read. */
	private static List<Map<String, Object>> stamped(List<Map<String, Object>> entries, String field) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Map<String, Object> entry : entries) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>(entry);
			copy.remove("ageMinutes");
			copy.put(field, format.format(new Date(at(entry))));
			result.add(copy);
		}
		return result;
	}

	private static long at(Map<String, Object> entry) {
		if (entry.containsKey("postedAt")) {
			return ((Number) entry.get("postedAt")).longValue();
		}
		Object age = entry.get("ageMinutes");
		return epoch - (age == null ? 0 : ((Number) age).longValue() * 60 * 1000);
	}

	/** Wall-clock time; new Date() rather than System.currentTimeMillis(), which Robolectric fakes in instrumented classes. */
	private static long now() {
		return new Date().getTime();
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static int intParam(Map<String, String> query, String name, int fallback) {
		String value = query.get(name);
		return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
	}

	private static List<String> split(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					list.add(id.trim());
				}
			}
		}
		return list;
	}

	/**
	 * Silent MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: each 104-byte frame is the header
	 * FF FB 10 C4 and zero side info and data (1152 samples of silence).
	 */
	static byte[] silentMp3(int seconds) {
		int frames = seconds * 44100 / 1152 + 1;
		byte[] mp3 = new byte[frames * 104];
		for (int i = 0; i < mp3.length; i += 104) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xFB;
			mp3[i + 2] = (byte) 0x10;
			mp3[i + 3] = (byte) 0xC4;
		}
		return mp3;
	}

	/** A 64x64 one-colour PNG. */
	static byte[] png(int rgb) throws IOException {
		int size = 64;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < size; y++) {
			deflater.write(0);
			for (int x = 0; x < size; x++) {
				deflater.write(rgb >> 16);
				deflater.write(rgb >> 8);
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(body);
		png.write(int32(body.length));
		png.write(typeBytes);
		png.write(body);
		png.write(int32((int) crc.getValue()));
	}

	private static byte[] int32(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
