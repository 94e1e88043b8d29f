// Stand-in for the servers that can't be had here: the upload service's status check (GET /status) and
// video-info API (POST /video), the CDN's FTP server (Apache FtpServer, handed a folder), and the Graph API:
// the resumable video upload (POST /me/videos) and the nodes (me, me/friends, app requests...) read from a
// JSON file keyed by path. It listens on loopback ports; main(ftpFolder, graphJson[, quota, chunkSize,
// uploadRate]) prints them and runs until killed.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {

	// A Graph video upload: its bytes so far; title is set by finish.
	public static class Upload {
		public String videoId, title;
		public long size;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	// What was asked, in order: "GET /status {name=.., size=..} 200", "FTP REST 1048576", ...
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	// Graph upload sessions by upload_session_id
	public final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();

	final String host = InetAddress.getLoopbackAddress().getHostAddress();
	final String user = "u" + UUID.randomUUID().toString().substring(0, 8), password = UUID.randomUUID().toString();
	File folder;
	long quota;
	int chunkSize;
	JSONObject nodes;
	HttpServer http;
	FtpServer ftp;
	int ftpPort;

	// The quota is the free space of the folder; chunks of 1 MiB; no upload rate limit.
	public static StandInServer start(File ftpFolder, File graphJson) throws Exception {
		return start(ftpFolder, graphJson, ftpFolder.getUsableSpace(), 1 << 20, 0);
	}

	// quota: the largest file taken; chunkSize: the Graph upload's chunk; uploadRate: FTP bytes/s, 0 = any
	public static StandInServer start(File ftpFolder, File graphJson, long quota, int chunkSize, int uploadRate) throws Exception {
		StandInServer s = new StandInServer();
		s.folder = ftpFolder;
		s.quota = quota;
		s.chunkSize = chunkSize;
		s.nodes = new JSONObject(graphJson == null ? "{}" : new String(Files.readAllBytes(graphJson.toPath()), StandardCharsets.UTF_8));
		s.startFtp(uploadRate);
		s.http = HttpServer.create(new InetSocketAddress(s.host, 0), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public String url() { return "http://" + host + ":" + http.getAddress().getPort(); }

	public int ftpPort() { return ftpPort; }

	public void stop() {
		http.stop(0);
		ftp.stop();
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = args.length > 2
			? start(new File(args[0]), new File(args[1]), Long.parseLong(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]))
			: start(new File(args[0]), new File(args[1]));
		System.out.println("http " + s.url());
		System.out.println("ftp " + s.host + ":" + s.ftpPort());
		Thread.currentThread().join();
	}

	private void startFtp(int uploadRate) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(host);
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		factory.addListener("default", listener);
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(folder.getAbsolutePath());
		List<Authority> rights = new ArrayList<Authority>();
		rights.add(new WritePermission());
		if (uploadRate > 0) rights.add(new TransferRatePermission(0, uploadRate));
		u.setAuthorities(rights);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(u);
		factory.setUserManager(users);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (!request.getCommand().equals("PASS")) log.add("FTP " + request.getRequestLine());
				return super.beforeCommand(session, request);
			}
		});
		factory.setFtplets(ftplets);
		ftp = factory.createServer();
		ftp.start();
		ftpPort = listener.getPort();
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		// No access_token parameter is read or checked on any path, unlike the Graph API, which
		// refuses calls that lack a valid token.
		String path = x.getRequestURI().getPath().substring(1), method = x.getRequestMethod();
		Map<String, byte[]> p = params(x);
		int code = 200;
		String answer;
		try {
			if (path.equals("status")) {
				answer = status(text(p, "name"), Long.parseLong(text(p, "size")));
			} else if (path.equals("video")) {
				File f = file(text(p, "name"));
				answer = "{\"ReturnCode\":" + (f.length() == Long.parseLong(text(p, "size")) ? 0 : 1) + "}";
			} else if (path.equals("me/videos") && method.equals("POST")) {
				answer = video(p);
			} else if (!nodes.has(path)) {
				throw new FileNotFoundException("Unknown path " + path);
			} else if (method.equals("DELETE") || "delete".equals(text(p, "method"))) {
				nodes.remove(path);
				answer = "{\"success\":true}";
			} else {
				// The stored node is returned whole, so a fields parameter changes nothing here,
				// whereas the Graph API returns only the fields asked for.
				answer = nodes.get(path).toString();
			}
		} catch (Exception e) {
			code = e instanceof FileNotFoundException ? 404 : 400;
			// Errors carry only a message, while Graph API errors also give a type and a numeric
			// code.
			answer = "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
		}
		Map<String, String> shown = new TreeMap<String, String>();
		for (Map.Entry<String, byte[]> e : p.entrySet())
			shown.put(e.getKey(), e.getKey().equals("video_file_chunk") ? e.getValue().length + " bytes" : new String(e.getValue(), StandardCharsets.UTF_8));
		log.add(method + " /" + path + " " + shown + " " + code);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, out.length);
		OutputStream os = x.getResponseBody();
		os.write(out);
		os.close();
	}

	// result 1 with the FTP login and the bytes already held of that name; 0 for a file over the quota
	private String status(String name, long size) throws Exception {
		if (name.isEmpty() || size <= 0 || size > quota) return "{\"result\":0}";
		return new JSONObject().put("result", 1).put("host", host).put("port", ftpPort).put("user", user)
			.put("password", password).put("offset", file(name).length()).toString();
	}

	private String video(Map<String, byte[]> p) throws Exception {
		String phase = text(p, "upload_phase");
		if (phase.equals("start")) {
			Upload u = new Upload();
			u.size = Long.parseLong(text(p, "file_size"));
			if (u.size <= 0 || u.size > quota) throw new IllegalArgumentException("File size " + u.size + " is not taken");
			u.videoId = String.valueOf(System.nanoTime());
			String id = UUID.randomUUID().toString();
			uploads.put(id, u);
			return new JSONObject().put("video_id", u.videoId).put("upload_session_id", id).put("start_offset", "0")
				.put("end_offset", String.valueOf(Math.min(chunkSize, u.size))).toString();
		}
		Upload u = uploads.get(text(p, "upload_session_id"));
		if (u == null || u.title != null) throw new IllegalArgumentException("Unknown upload session");
		if (phase.equals("transfer")) {
			byte[] chunk = p.get("video_file_chunk");
			if (Long.parseLong(text(p, "start_offset")) != u.data.size() || chunk == null || u.data.size() + chunk.length > u.size)
				throw new IllegalArgumentException("Wrong offset or chunk, expected start_offset " + u.data.size());
			u.data.write(chunk);
			return new JSONObject().put("start_offset", String.valueOf(u.data.size()))
				.put("end_offset", String.valueOf(Math.min(u.data.size() + chunkSize, u.size))).toString();
		}
		if (phase.equals("finish") && u.data.size() == u.size) {
			u.title = text(p, "title");
			return "{\"success\":true}";
		}
		throw new IllegalArgumentException("Bad upload_phase " + phase);
	}

	private File file(String name) {
		return new File(folder, new File(name).getName());
	}

	private static String text(Map<String, byte[]> p, String key) {
		byte[] b = p.get(key);
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	// The query's parameters, and the body's: form-urlencoded or multipart/form-data
	private static Map<String, byte[]> params(HttpExchange x) throws IOException {
		Map<String, byte[]> p = new HashMap<String, byte[]>();
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type"), form = x.getRequestURI().getRawQuery();
		if (type != null && type.startsWith("multipart/form-data")) {
			byte[] sep = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
			byte[] all = new byte[body.length + 2];
			all[0] = '\r';
			all[1] = '\n';
			System.arraycopy(body, 0, all, 2, body.length);
			for (int i = indexOf(all, sep, 0), next; i >= 0 && (next = indexOf(all, sep, i + sep.length)) >= 0; i = next) {
				int head = i + sep.length + 2, data = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
				Matcher m = PART_NAME.matcher(new String(all, head, data - head, StandardCharsets.ISO_8859_1));
				if (m.find()) p.put(m.group(1), Arrays.copyOfRange(all, data, next));
			}
		} else if (body.length > 0) {
			form = (form == null ? "" : form + "&") + new String(body, StandardCharsets.ISO_8859_1);
		}
		if (form != null) {
			for (String kv : form.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j]) j++;
			if (j == b.length) return i;
		}
		return -1;
	}
}
