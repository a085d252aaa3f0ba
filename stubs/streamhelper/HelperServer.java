// Stands in for the streaming helper program that runs on the computer (the app's other end, which
// can't be had): an HTTP server on 127.0.0.1 that shares a folder, announces itself over Bonjour and
// answers the app's "secure?command=" calls. It makes movies by cutting the chosen file's own bytes
// into HLS segments (no transcoding). Run: java -cp <classes>:<jmdns jar>:<slf4j-api jar>
// streamhelper.HelperServer <folder> [port] [password]
package streamhelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class HelperServer
{
	public static final String SERVICE_TYPE = "_streamhelper._tcp.local.";
	public static final String HELPER_VERSION = "5";
	private static final String HOME = "...home...";
	private static final String DRIVES = "...drives...";
	private static final int SEGMENT_BYTES = 1024 * 1024;
	private static final int SEGMENT_SECONDS = 10;
	// Time taken per segment, so that pollers see the movie pass through "segments-N".
	private static final long SEGMENT_PAUSE_MS = 300;
	private static final List<String> SUBTITLE_EXTS = Arrays.asList("srt", "sub", "ass", "ssa", "smi", "vtt", "idx");

	private final File mFolder;
	private final int mRequestedPort;
	private final String mPassword;
	private final List<Map<String, Object>> mMovies = new ArrayList<Map<String, Object>>();
	private final String mTagBase = Long.toString(System.currentTimeMillis(), 36);
	private int mListVersion = 0;
	private File mMoviesDir;
	private HttpServer mServer;
	private JmDNS mJmdns;

	public HelperServer(File folder, int port, String password)
	{
		mFolder = folder.getAbsoluteFile();
		mRequestedPort = port;
		mPassword = ((password == null) || password.isEmpty()) ? null : password;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: streamhelper.HelperServer <folder> [port] [password]");
			System.exit(2);
		}
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 54340;
		final HelperServer server = new HelperServer(new File(args[0]), port, (args.length > 2) ? args[2] : null);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("helper stand-in on 127.0.0.1:" + server.getPort() + " serving " + server.mFolder);
	}

	public void start() throws IOException
	{
		mMoviesDir = Files.createTempDirectory("streamhelper-movies").toFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();

		mJmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "helper");
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("version", HELPER_VERSION);
		mJmdns.registerService(ServiceInfo.create(SERVICE_TYPE, InetAddress.getLoopbackAddress().getHostName(), getPort(), 0, 0, txt));
	}

	public synchronized void stop()
	{
		if (mJmdns != null)
		{
			mJmdns.unregisterAllServices();
			try
			{
				mJmdns.close();
			}
			catch (IOException e)
			{
			}
			mJmdns = null;
		}
		if (mServer != null)
		{
			mServer.stop(0);
			((java.util.concurrent.ExecutorService)mServer.getExecutor()).shutdownNow();
			mServer = null;
		}
		synchronized (mMovies)
		{
			mMovies.clear();
			mListVersion++;
		}
		if (mMoviesDir != null)
			deleteTree(mMoviesDir);
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (path.equals("/"))
				send(ex, 200, "text/html; charset=utf-8", "<html><head><title>VLC Streamer</title></head><body><h1>VLC Streamer</h1><p>Helper stand-in serving " + mFolder + "</p></body></html>");
			else if (path.equals("/secure"))
			{
				if ((mPassword != null) && !mPassword.equals(sentPassword(ex)))
				{
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"helper\"");
					send(ex, 401, "text/plain", "not authorized");
				}
				else
					command(ex, query(ex.getRequestURI().getRawQuery()));
			}
			else
				sendMovieFile(ex, path.substring(1));
		}
		catch (RuntimeException e)
		{
			send(ex, 500, "application/json", Json.write(error(String.valueOf(e))));
		}
		finally
		{
			ex.close();
		}
	}

	private static String sentPassword(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if ((auth == null) || !auth.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String userPass;
		try
		{
			userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		int colon = userPass.indexOf(':');
		return (colon == -1) ? null : userPass.substring(colon + 1);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String part : raw.split("&"))
		{
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String key = (eq == -1) ? part : part.substring(0, eq);
			String value = (eq == -1) ? "" : part.substring(eq + 1);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static Map<String, Object> map(String key, Object value)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> error(String message)
	{
		return map("errorMessage", message);
	}

	private void command(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String cmd = q.getOrDefault("command", "");
		Object reply;
		switch (cmd)
		{
		case "movies":
			String tag;
			synchronized (mMovies)
			{
				tag = "\"" + mTagBase + "-" + mListVersion + "\"";
				reply = Json.write(map("movies", mMovies));
			}
			ex.getResponseHeaders().set("ETag", tag);
			if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match")))
			{
				ex.sendResponseHeaders(304, -1);
				return;
			}
			send(ex, 200, "application/json", (String)reply);
			return;
		case "getpath":
			String dir = q.getOrDefault("dir", "");
			reply = (dir.equals(HOME) || dir.equals(DRIVES)) ? map("root", resolveDir(dir).getPath()) : error("unknown path " + dir);
			break;
		case "browse":
			reply = browse(q.getOrDefault("dir", ""));
			break;
		case "info":
			reply = info(q.getOrDefault("file", ""));
			break;
		case "create2":
			reply = create(q);
			break;
		case "delete":
			reply = delete(q.getOrDefault("id", ""));
			break;
		case "modify":
			reply = modify(q.getOrDefault("id", ""), q.getOrDefault("value", ""));
			break;
		default:
			reply = error("unknown command " + cmd);
		}
		send(ex, 200, "application/json", Json.write(reply));
	}

	private File resolveDir(String dir)
	{
		if (dir.isEmpty() || dir.equals(HOME))
			return mFolder;
		if (dir.equals(DRIVES))
			return File.listRoots()[0];
		return new File(dir);
	}

	private Object browse(String dir)
	{
		File folder = resolveDir(dir);
		File[] entries = folder.listFiles();
		if (!folder.isDirectory() || (entries == null))
			return error(dir + " not found");
		Arrays.sort(entries);
		List<Object> files = new ArrayList<Object>();
		for (File f : entries)
		{
			if (f.getName().startsWith("."))
				continue;
			Map<String, Object> rec = map("name", f.getName());
			rec.put("path", f.getAbsolutePath());
			rec.put("type", f.isDirectory() ? "dir" : "file");
			files.add(rec);
		}
		return map("files", files);
	}

	private static String baseName(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		return (dot > 0) ? fileName.substring(0, dot) : fileName;
	}

	private Object info(String file)
	{
		File movie = new File(file);
		if (!movie.isFile())
			return error(file + " not found");
		// Tracks 0 (none) and 1 (default) are the app's own; the helper's start at 2.
		List<Object> subtitles = new ArrayList<Object>();
		File[] beside = movie.getAbsoluteFile().getParentFile().listFiles();
		if (beside != null)
		{
			Arrays.sort(beside);
			String base = baseName(movie.getName());
			for (File f : beside)
			{
				String name = f.getName();
				if (f.isFile() && !f.equals(movie) && name.startsWith(base + ".")
					&& SUBTITLE_EXTS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))
				{
					Map<String, Object> track = map("Description", name);
					track.put("track", String.valueOf(subtitles.size() + 2));
					subtitles.add(track);
				}
			}
		}
		List<Object> audio = new ArrayList<Object>();
		Map<String, Object> track = map("Description", "Audio 1");
		track.put("track", "2");
		audio.add(track);
		Map<String, Object> info = map("tracks-subtitle", subtitles);
		info.put("tracks-audio", audio);
		return map("info", info);
	}

	private Object create(Map<String, String> q)
	{
		final File source = new File(q.getOrDefault("file", ""));
		if (!source.isFile())
			return error(source.getPath() + " not found");
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> e : q.entrySet())
		{
			if (!e.getKey().equals("command"))
				params.put(e.getKey(), e.getValue());
		}
		String id = UUID.randomUUID().toString();
		params.put("serverid", id);
		params.put("serverId", id);
		if (params.containsKey("keyframe"))
			params.put("keyFrame", params.get("keyframe"));
		params.putIfAbsent("clientid", "");
		params.putIfAbsent("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
		params.put("name", baseName(source.getName()));
		params.put("seglen", String.valueOf(SEGMENT_SECONDS));

		final Map<String, Object> movie = new LinkedHashMap<String, Object>();
		final File folder;
		synchronized (mMovies)
		{
			String folderName = baseName(source.getName());
			for (int n = 2; new File(mMoviesDir, folderName).exists(); n++)
				folderName = baseName(source.getName()) + " " + n;
			folder = new File(mMoviesDir, folderName);
			folder.mkdirs();
			movie.put("name", folderName);
			movie.put("status", "not processed");
			movie.put("params", params);
			mMovies.add(movie);
			mListVersion++;
		}
		new Thread(() -> cutSegments(movie, source, folder), "segments " + folder.getName()).start();
		return map("result", "movie created");
	}

	private void setStatus(Map<String, Object> movie, String status)
	{
		synchronized (mMovies)
		{
			movie.put("status", status);
			mListVersion++;
		}
	}

	private boolean listed(Map<String, Object> movie)
	{
		synchronized (mMovies)
		{
			return mMovies.contains(movie);
		}
	}

	private void cutSegments(Map<String, Object> movie, File source, File folder)
	{
		try (InputStream in = new FileInputStream(source))
		{
			writeParams(movie, folder);
			StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
			byte[] buf = new byte[SEGMENT_BYTES];
			int n = 0;
			while (listed(movie))
			{
				Thread.sleep(SEGMENT_PAUSE_MS);
				int len = in.readNBytes(buf, 0, buf.length);
				if (len <= 0)
					break;
				n++;
				String segment = String.format("stream-%d.ts", n);
				Files.write(new File(folder, segment).toPath(), Arrays.copyOf(buf, len));
				playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(segment).append('\n');
				Files.writeString(new File(folder, "stream.m3u8").toPath(), playlist);
				setStatus(movie, "segments-" + n);
			}
			if (!listed(movie))
				return;
			playlist.append("#EXT-X-ENDLIST\n");
			Files.writeString(new File(folder, "stream.m3u8").toPath(), playlist);
			setStatus(movie, "complete");
		}
		catch (IOException | InterruptedException e)
		{
			System.err.println("helper stand-in: could not make " + folder + ": " + e);
		}
	}

	private void writeParams(Map<String, Object> movie, File folder) throws IOException
	{
		String text;
		synchronized (mMovies)
		{
			text = Json.write(movie.get("params"));
		}
		Files.writeString(new File(folder, "params.txt").toPath(), text);
	}

	private Map<String, Object> findMovie(String id)
	{
		for (Map<String, Object> movie : mMovies)
		{
			if (id.equals(((Map<?, ?>)movie.get("params")).get("serverid")))
				return movie;
		}
		return null;
	}

	private Object delete(String id)
	{
		Map<String, Object> movie;
		synchronized (mMovies)
		{
			movie = findMovie(id);
			if (movie == null)
				return error("movie " + id + " not found");
			mMovies.remove(movie);
			mListVersion++;
		}
		deleteTree(new File(mMoviesDir, (String)movie.get("name")));
		return map("result", "movie deleted");
	}

	@SuppressWarnings("unchecked")
	private Object modify(String id, String value)
	{
		Object changes;
		try
		{
			changes = Json.parse(value);
		}
		catch (RuntimeException e)
		{
			return error("bad value " + value);
		}
		if (!(changes instanceof Map))
			return error("bad value " + value);
		Map<String, Object> movie;
		synchronized (mMovies)
		{
			movie = findMovie(id);
			if (movie == null)
				return error("movie " + id + " not found");
			((Map<String, Object>)movie.get("params")).putAll((Map<String, Object>)changes);
			mListVersion++;
		}
		File folder = new File(mMoviesDir, (String)movie.get("name"));
		try
		{
			if (folder.isDirectory())
				writeParams(movie, folder);
		}
		catch (IOException e)
		{
			return error("could not save " + folder + ": " + e.getMessage());
		}
		return map("result", "movie modified");
	}

	private void sendMovieFile(HttpExchange ex, String relPath) throws IOException
	{
		File file = new File(mMoviesDir, relPath);
		if (!file.getCanonicalPath().startsWith(mMoviesDir.getCanonicalPath() + File.separator) || !file.isFile())
		{
			send(ex, 404, "text/plain", relPath + " not found");
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
			: name.endsWith(".ts") ? "video/mp2t"
			: name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if ((range != null) && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-"))
		{
			String[] ends = range.substring(6).split("-", -1);
			if (ends[0].isEmpty())
				from = Math.max(0, length - Long.parseLong(ends[1]));
			else
			{
				from = Long.parseLong(ends[0]);
				if (!ends[1].isEmpty())
					to = Math.min(to, Long.parseLong(ends[1]));
			}
			if ((from > to) || (from >= length))
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : ((to - from + 1 == 0) ? -1 : to - from + 1));
		if (head)
			return;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody())
		{
			raf.seek(from);
			byte[] buf = new byte[64 * 1024];
			long left = to - from + 1;
			while (left > 0)
			{
				int len = raf.read(buf, 0, (int)Math.min(buf.length, left));
				if (len <= 0)
					break;
				out.write(buf, 0, len);
				left -= len;
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
				deleteTree(c);
		}
		f.delete();
	}
}
