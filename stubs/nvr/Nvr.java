// Stand-in for the NVR recorder (a device that can't be had here): its HTTP API, discovery, SIP speaker and media, on loopback.
package nvr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Nvr {
	static final String[] TYPES = {"Motion Detection", "Alarm Input", "Video Loss", "Tampering"};
	static final int[] SCALES = {-2, -1, 0, 1, 2, 3, 4, 5};
	static final double[] SPEEDS = {0.25, 0.5, 1, 1, 2, 4, 8, 16};
	static final Pattern ATTR = Pattern.compile("\\s(\\w+)=\"([^\"]*)\"");

	/** One camera input of the recorder; numbers are 1-based as on the wire. */
	public static class Ch {
		public final int n;
		public final String name, model;
		public final boolean video, ptz, audio;
		public boolean live = true, playback = true;
		/** false: the camera is offline and its live streams can't be opened. */
		public volatile boolean online = true;
		/** The fisheye lens's de-warp method, or Disable. */
		public String dewarp = "Disable";
		public int pan, tilt, zoom;
		public String moving = "stop";
		public final Map<String, int[]> presets = new LinkedHashMap<>();

		Ch(int n, String name, String model, boolean video, boolean ptz, boolean audio) {
			this.n = n;
			this.name = name;
			this.model = model;
			this.video = video;
			this.ptz = ptz;
			this.audio = audio;
			if (ptz) {
				presets.put("Door", new int[] {-30, 5, 2});
				presets.put("Parking", new int[] {45, -10, 4});
			}
		}
	}

	/** One logged event: time (ms, UTC), level, 1-based camera, type. */
	public static class Ev {
		public final long t;
		public final int level, cam;
		public final String type;

		Ev(long t, int level, int cam, String type) {
			this.t = t;
			this.level = level;
			this.cam = cam;
			this.type = type;
		}
	}

	/** A playback stream and what its control socket asked for. */
	public static class Play {
		public volatile boolean paused, kicked;
		public volatile double pos, speed = 1;
		public volatile int step, frames, sounds;
		Socket sock;
	}

	public final int port;
	public final String account, password;
	public String name = "StandIn NVR", mac = "00:11:22:33:44:55", firmware = "1.0.0", model = "SI-NVR4", vendor = "StandIn";
	/**
	 * Unlike a recorder with its own setting, the time zone comes from the host's default zone,
	 * cut to whole hours, so an offset of +5:30 gives 5.
	 */
	public int tzHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	public int sipPort = 5060, cloudPort = 1219;
	public long eventPeriodMs = 10000;
	public final List<Ch> channels = new ArrayList<>();
	public final List<Ev> events = new ArrayList<>();
	final long started = System.currentTimeMillis();
	long nextEvent;
	// the recorder's own (local) display, driven remotely
	public volatile int screenMode = 4, selected = 1, page, digitalZoom, snapshots;
	public volatile boolean mute, fullscreen, sequential, localDisplay = true;
	// what the app sent
	public final Map<String, String> pushes = new ConcurrentHashMap<>();
	public final AtomicLong audioBytes = new AtomicLong(), rtpPackets = new AtomicLong(), probes = new AtomicLong(), alertQueries = new AtomicLong();
	public volatile int sipInvites, sipAcks, sipByes, sessionId;
	public final Map<String, Play> plays = new ConcurrentHashMap<>();
	final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	volatile boolean running;
	int rtpPort, rtspPort;

	public Nvr(int port, String account, String password) {
		this.port = port;
		this.account = account;
		this.password = password;
		// The channel list is fixed at these four made-up inputs, and nothing is read from real
		// cameras.
		channels.add(new Ch(1, "Front door", "SI-PTZ1", true, true, true));
		channels.add(new Ch(2, "Parking", "SI-CAM2", true, false, true));
		channels.add(new Ch(3, "Lobby", "SI-CAM3", true, false, false));
		channel(3).dewarp = "A8TRT";
		channels.add(new Ch(4, "Speaker", "SI-SPK4", false, false, true));
	}

	public static void main(String[] a) throws Exception {
		new Nvr(Integer.parseInt(a[0]), a[1], a[2]).start();
		Thread.currentThread().join();
	}

	public Ch channel(int n) {
		return channels.get(n - 1);
	}

	public Nvr start() {
		System.setProperty("java.awt.headless", "true");
		running = true;
		try {
			serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), this::http);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			ServerSocket rs = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			rtspPort = rs.getLocalPort();
			serve(rs, this::rtsp);
			DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			rtpPort = rtp.getLocalPort();
			open.add(rtp);
			thread(() -> {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				while (running) {
					// RTP sent to the port given in the SIP answer is only counted in rtpPackets
					// and then dropped, whereas a real speaker would play it.
					rtp.receive(p);
					rtpPackets.incrementAndGet();
				}
			});
			serve(new ServerSocket(sipPort, 50, InetAddress.getLoopbackAddress()), this::sip);
		} catch (IOException e) {
			log("no SIP: " + e);
		}
		try {
			serve(new ServerSocket(cloudPort, 50, InetAddress.getLoopbackAddress()), this::http);
		} catch (IOException e) {
			log("no cloud push host: " + e);
		}
		try {
			discovery();
		} catch (IOException e) {
			log("no discovery: " + e);
		}
		log("up on 127.0.0.1:" + port + ", RTSP " + rtspPort + ", SIP " + sipPort + ", push host " + cloudPort + ", RTP " + rtpPort + ", discovery 234.2.2.9:14675");
		return this;
	}

	public void stop() {
		running = false;
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	interface Work {
		void run() throws Exception;
	}

	interface Conn {
		void run(Socket s) throws Exception;
	}

	static void thread(Work w) {
		Thread t = new Thread(() -> {
			try {
				w.run();
			} catch (IOException e) {
			} catch (Exception e) {
				log("failed: " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void serve(ServerSocket ss, Conn c) {
		open.add(ss);
		thread(() -> {
			while (running) {
				Socket s = ss.accept();
				open.add(s);
				if (!running) {
					s.close();
				}
				thread(() -> {
					try (s) {
						c.run(s);
						// let the client read to EOF, and drain stray bytes so closing sends no reset
						s.shutdownOutput();
						s.setSoTimeout(300);
						s.getInputStream().transferTo(OutputStream.nullOutputStream());
					} finally {
						open.remove(s);
					}
				});
			}
		});
	}

	static void log(String s) {
		System.out.println("[nvr] " + s);
	}

	// ---- HTTP ----

	/** Reads one header block up to the blank line, skipping stray line ends before it; null at EOF. */
	static String head(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0; ) {
			if (b.length() == 0 && (c == '\r' || c == '\n')) {
				continue;
			}
			b.append((char) c);
			if (c == '\n' && b.toString().endsWith("\r\n\r\n")) {
				return b.toString();
			}
		}
		return null;
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
			}
			m.put(i < 0 ? kv : kv.substring(0, i), v);
		}
		return m;
	}

	static Map<String, String> attrs(String body) {
		Map<String, String> m = new HashMap<>();
		for (Matcher x = ATTR.matcher(body); x.find(); ) {
			m.putIfAbsent(x.group(1), x.group(2));
		}
		return m;
	}

	static String tag(String body, String t) {
		Matcher x = Pattern.compile("<" + t + ">(.*?)</" + t + ">", Pattern.DOTALL).matcher(body);
		return x.find() ? x.group(1).trim() : "";
	}

	static int num(String s, int def) {
		return (int) secs(s, def);
	}

	static long secs(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static void reply(OutputStream out, String status, String extra, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	static void ok(OutputStream out, String body) throws IOException {
		reply(out, "200 OK", "Content-Type: text/plain\r\n", body.getBytes(StandardCharsets.UTF_8));
	}

	String basic() {
		return "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	void http(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		for (String head; (head = head(in)) != null; ) {
			String[] lines = head.split("\r\n");
			String[] rl = lines[0].split(" ");
			Map<String, String> h = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				int c = lines[i].indexOf(':');
				if (c > 0) {
					h.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
				}
			}
			String t = rl.length > 1 ? rl[1] : "/";
			t = t.startsWith("/") ? t : "/" + t;
			int qi = t.indexOf('?');
			String path = qi < 0 ? t : t.substring(0, qi);
			Map<String, String> q = query(qi < 0 ? "" : t.substring(qi + 1));
			if (path.startsWith("/action=")) {
				// the cloud push host's form (cloudPort): the registration is the path itself
				q = query(path.substring(1));
			}
			String cgi = q.getOrDefault("cgiName", "");
			boolean audio = path.startsWith("/axis-cgi/audio");
			String body = audio ? "" : new String(in.readNBytes(num(h.get("content-length"), 0)), StandardCharsets.UTF_8);
			log(rl[0] + " " + t + (body.isEmpty() ? "" : " +" + body.length() + " bytes"));
			if (path.equals("/cgi_main.cgi") || cgi.startsWith("nvrmobileapi") || path.startsWith("/action=")) {
				// push registration comes without credentials; on the NVR the action rides inside cgiName
				String action = cgi.startsWith("nvrmobileapi") ? cgi.replaceFirst(".*action=", "") : q.getOrDefault("action", ""), m = q.getOrDefault("mac", "");
				if (action.equals("add")) {
					pushes.put(m, q.getOrDefault("deviceToken", ""));
				} else if (action.equals("remove")) {
					pushes.remove(m);
				}
				log("push " + action + " " + m + ": " + pushes);
				ok(out, "OK");
				return;
			}
			if (!basic().equals(h.get("authorization"))) {
				reply(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"NVR\"\r\n", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String f = q.getOrDefault("function", "");
			if (audio) {
				// two-way audio: raw G.711 until the phone hangs up; nothing is answered
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) {
					// The talk-back audio is only counted in audioBytes and thrown away, where a
					// real camera would play it.
					audioBytes.addAndGet(n);
				}
			} else if (path.equals("/mobilect")) {
				if (f.equals("GetSession")) {
					sessionId++;
				}
				String r = "Session=" + sessionId;
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + r.length() + "\r\n\r\n" + r).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				continue;
			} else if (path.equals("/liveviewct")) {
				if (f.equals("GetAlertInfo")) {
					alertQueries.incrementAndGet();
				}
				String r = f.equals("system") ? system() : f.equals("camera") ? cameras() : f.equals("time") ? time()
						: f.equals("localdisplayremote") ? remote(q) : f.equals("GetAlertInfo") ? eventLog(q)
						: f.equals("SetPTZ") || f.equals("PreSet") ? ptz(q) : null;
				if (r == null) {
					reply(out, "404 Not Found", "", "Request failed: No such file".getBytes(StandardCharsets.UTF_8));
				} else {
					ok(out, r);
				}
			} else if (path.equals("/cgi-bin/cgi_main.cgi") && body.contains("playback_preview.cgi")) {
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\n\r\n" + preview(attrs(body)))
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/cgi-bin/cgi_main.cgi") && cgi.equals("get_log.cgi")) {
				ok(out, eventLog(q));
			} else if (path.equals("/cgi-bin/cgi_main.cgi") && cgi.equals("playback_list.cgi")) {
				ok(out, playbackList(q));
			} else if (path.equals("/nvsmgr/rpb_play.ch")) {
				playback(s, out, tag(body, "THREADID"), attrs(body));
			} else if (path.equals("/RPBindex.html")) {
				control(in, out, tag(body, "THREADID"));
			} else if (path.equals("/mjpeg") && channel(num(q.get("camera"), 1)).online) {
				mjpeg(out, channel(num(q.get("camera"), 1)));
			} else {
				reply(out, "404 Not Found", "", new byte[0]);
			}
			return;
		}
	}

	// ---- answers, each computed from the state above ----

	String system() {
		return "system.name=" + name + "\nsystem.mac=" + mac + "\nsystem.firmware=" + firmware + "\nsystem.model=" + model
				+ "\nsystem.vendor=" + vendor + "\nsystem.channels=" + channels.size() + "\nsystem.rtsp.port=" + rtspPort
				+ "\nsystem.pushserver.support=1\nsystem.relay.support=0\nsystem.backupserver=0\nsystem.streamingserver=0\n";
	}

	String cameras() {
		StringBuilder b = new StringBuilder();
		for (Ch c : channels) {
			String p = "camera." + c.n + ".";
			b.append(p + "enabled=1\n" + p + "name=" + c.name + "\n" + p + "pbname=" + c.name + "\n" + p + "ip=127.0.0.1\n"
					+ p + "httpport=" + port + "\n" + p + "vendor=" + vendor + "\n" + p + "model=" + c.model + "\n"
					+ p + "username=" + account + "\n" + p + "password=" + password + "\n"
					+ p + "audio.support=" + (c.audio ? 1 : 0) + "\n" + p + "ptz.support=" + (c.ptz ? 1 : 0) + "\n"
					+ p + "twowayaudio.support=" + (c.audio && c.video ? 1 : 0) + "\n" + p + "dewarp.method=" + c.dewarp + "\n"
					+ p + "right.live=" + (c.live ? 1 : 0) + "\n" + p + "right.playback=" + (c.playback ? 1 : 0) + "\n");
			for (int st = 1; st <= 2; st++) {
				String sp = p + "stream." + st + ".";
				if (c.video) {
					b.append(sp + "protocol=" + (st == 1 ? "rtsp\n" : "http\n") + sp + "codec=" + (st == 1 ? "h264\n" : "mjpeg\n") + sp
							+ "transport=tcp\n" + sp + "role=" + (st == 1 ? "main\n" : "sub\n") + sp + "path="
							+ (st == 1 ? "/live/" + c.n : "/mjpeg?camera=" + c.n) + "\n");
				} else {
					b.append(sp + "protocol=" + (st == 1 ? "sip" : "none") + "\n");
				}
			}
		}
		return b.toString();
	}

	String time() {
		return "time.timezone.offset=" + tzHours + "\ntime.timezone.bias=" + (-60 * tzHours) + "\ntime.now="
				+ System.currentTimeMillis() / 1000 + "\n";
	}

	SimpleDateFormat fmt(String f) {
		SimpleDateFormat d = new SimpleDateFormat(f);
		d.setTimeZone(new SimpleTimeZone(tzHours * 3600000, "NVR"));
		return d;
	}

	String remote(Map<String, String> q) {
		synchronized (this) {
			if (!localDisplay) {
				// a recorder without a remote-controllable display answers 200 with this text
				return "Request failed: No such file";
			}
			String sm = q.getOrDefault("screenmode", ""), cs = q.getOrDefault("channelselection", ""), cf = q.getOrDefault("channelfunction", "");
			Matcher m = Pattern.compile("(\\d+)(?:p(\\d+))?screen").matcher(sm);
			if (m.matches()) {
				screenMode = num(m.group(1), 0) + num(m.group(2), 0);
				page = 0;
			} else if (sm.startsWith("full") || sm.startsWith("sequential")) {
				boolean on = sm.endsWith("on");
				if (sm.startsWith("full")) {
					fullscreen = on;
				} else {
					sequential = on;
				}
			} else if (sm.endsWith("page")) {
				int pages = (channels.size() + screenMode - 1) / screenMode;
				page = (page + (sm.equals("uppage") ? 1 : pages - 1)) % pages;
			}
			if (cs.startsWith("move")) {
				int cols = (int) Math.ceil(Math.sqrt(screenMode)), d = cs.endsWith("left") ? -1 : cs.endsWith("right") ? 1 : cs.endsWith("up") ? -cols : cols;
				selected = Math.floorMod(selected - 1 + d, channels.size()) + 1;
			}
			String mv = q.getOrDefault("move", "");
			if (cf.equals("audio")) {
				mute = "1".equals(q.get("mute"));
			} else if (cf.equals("snapshot")) {
				snapshots++;
			} else if (cf.equals("digitalptz")) {
				digitalZoom = Math.max(0, digitalZoom + (mv.equals("zoomin") ? 1 : mv.equals("zoomout") ? -1 : 0));
			} else if (cf.equals("opticalptz")) {
				move(channel(selected), mv);
			}
			Ch c = channel(selected);
			return "localdisplay.screen.mode=" + screenMode + "\nlocaldisplay.mute.enabled=" + (mute ? 1 : 0)
					+ "\nlocaldisplay.fullscreen.enabled=" + (fullscreen ? 1 : 0) + "\nlocaldisplay.sequential.enabled=" + (sequential ? 1 : 0)
					+ "\nlocaldisplay.ptz.support=" + (c.ptz ? 1 : 0) + "\nlocaldisplay.audio.support=" + (c.audio ? 1 : 0)
					+ "\nlocaldisplay.channel.selected=" + selected + "\nlocaldisplay.page=" + page + "\n";
		}
	}

	/** One PTZ step: each move command turns the head one degree (tilt/pan) or one zoom step. */
	synchronized void move(Ch c, String a) {
		if (a.equals("home")) {
			c.pan = c.tilt = c.zoom = 0;
		}
		c.pan += a.endsWith("left") ? -1 : a.endsWith("right") ? 1 : 0;
		c.tilt += a.startsWith("up") ? 1 : a.startsWith("down") ? -1 : 0;
		c.zoom = Math.max(0, c.zoom + (a.equals("zoomin") ? 1 : a.equals("zoomout") ? -1 : 0));
		c.moving = a.endsWith("stop") || a.equals("home") ? "stop" : a;
	}

	String ptz(Map<String, String> q) {
		Ch c = channel(num(q.get("camera"), 1));
		String a = q.getOrDefault("action", ""), go = q.get("movetopresetname");
		if (!c.ptz) {
			return "Error: no PTZ on camera " + c.n;
		}
		if (a.equals("querypresetposall")) {
			StringBuilder b = new StringBuilder();
			int i = 1;
			for (String p : c.presets.keySet()) {
				b.append("preset." + i++ + ".name=" + p + "\n");
			}
			return b.toString();
		}
		synchronized (this) {
			int[] p = go == null ? null : c.presets.get(go);
			if (p != null) {
				c.pan = p[0];
				c.tilt = p[1];
				c.zoom = p[2];
			} else if (go != null) {
				return "Error: no preset " + go;
			} else {
				move(c, a);
			}
		}
		return "OK";
	}

	/** Events happen every eventPeriodMs on the video channels in turn (five already past at start). */
	public synchronized List<Ev> events() {
		long now = System.currentTimeMillis();
		List<Ch> v = new ArrayList<>();
		for (Ch c : channels) {
			if (c.video) {
				v.add(c);
			}
		}
		for (nextEvent = nextEvent == 0 ? started - 5 * eventPeriodMs : nextEvent; nextEvent <= now; nextEvent += eventPeriodMs) {
			int k = events.size();
			events.add(new Ev(nextEvent, 1 + k % 3, v.get(k % v.size()).n, TYPES[k % TYPES.length]));
		}
		return new ArrayList<>(events);
	}

	String eventLog(Map<String, String> q) {
		int cam = num(q.get("queryIPCNumber"), 0), lvl = num(q.get("queryLevel"), 0);
		int pg = Math.max(1, num(q.get("getNowPage"), 1)), per = num(q.get("perPageRec"), 0);
		String day = q.getOrDefault("queryDate", "");
		SimpleDateFormat f = fmt("yyyy/MM/dd HH:mm:ss");
		List<String> r = new ArrayList<>();
		for (Ev e : events()) {
			String t = f.format(new Date(e.t));
			if ((cam == 0 || cam == e.cam) && (lvl == 0 || lvl == e.level) && t.startsWith(day)) {
				r.add(0, t + "," + e.level + "," + e.cam + ",Event - " + e.type);
			}
		}
		per = per > 0 ? per : Math.max(1, r.size());
		StringBuilder b = new StringBuilder(r.size() + "|" + (r.size() + per - 1) / per);
		for (String s : r.subList(Math.min(r.size(), (pg - 1) * per), Math.min(r.size(), pg * per))) {
			b.append("|" + s);
		}
		return b.toString();
	}

	// ---- playback: every video channel records from a day before start until now ----

	long recFrom() {
		return (started / 1000 - 86400) / 3600 * 3600;
	}

	String playbackList(Map<String, String> q) throws Exception {
		long from = fmt("yyyy/MM/dd").parse(q.getOrDefault("queryDate", "")).getTime() / 1000, now = System.currentTimeMillis() / 1000;
		int cam = num(q.get("queryIPCNumber"), 0);
		TreeMap<String, String> r = new TreeMap<>();
		for (Ch c : channels) {
			for (long h = from; c.video && c.playback && (cam == 0 || cam == c.n) && h < from + 86400; h += 3600) {
				long s = Math.max(h, recFrom()), e = Math.min(h + 3600, now);
				if (s < e) {
					r.put(s + "/" + c.n + "/0", "StartTime=\"" + s + "\" EndTime=\"" + e + "\" type=\"0\" site=\"" + c.n + "\" SiteName=\"" + name
							+ "\" MAC=\"" + mac + "\"");
				}
			}
		}
		for (Ev e : events()) {
			long s = e.t / 1000 - 5;
			if (s >= from && s < from + 86400 && (cam == 0 || cam == e.cam) && channel(e.cam).playback) {
				r.put(s + "/" + e.cam + "/1", "StartTime=\"" + s + "\" EndTime=\"" + Math.min(s + 30, now) + "\" type=\"1\" site=\"" + e.cam
						+ "\" SiteName=\"" + name + "\" MAC=\"" + mac + "\"");
			}
		}
		return String.join("\n", r.values());
	}

	String preview(Map<String, String> a) {
		int n = num(a.get("Ch"), 0);
		long s = Math.max(secs(a.get("StartTime"), 0), recFrom()), e = Math.min(secs(a.get("EndTime"), 0), System.currentTimeMillis() / 1000);
		boolean ok = n >= 1 && n <= channels.size() && channel(n).video && channel(n).playback && s < e;
		// RecPath names no file, since nothing is stored here. FileLength is simply 65536 bytes
		// per second of the clamped range, so 3600 s gives 235929600, capped at Integer.MAX_VALUE.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NVSMGRRESPONSE><RPB_PLAY><PLAY_CH Channel=\"" + (ok ? n : -1) + "\" StartTime=\""
				+ (ok ? s : 0) + "\" EndTime=\"" + (ok ? e : 0) + "\" RecPath=\"/rec/ch" + n + "/" + s + ".rec\" FileLength=\""
				+ (ok ? Math.min((e - s) * 65536, Integer.MAX_VALUE) : 0) + "\"/></RPB_PLAY></NVSMGRRESPONSE>\n";
	}

	static void le(byte[] b, int off, long v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}

	static byte[][] clipVideo;
	static byte[] clipAudio;

	/** Makes the clip every recording is cut from, once: 10 s of H.264 at 5 frames a second (each a key frame with its
	 * parameter sets, so a stream can start at any frame) and of 8 kHz A-law sound (Debian's ffmpeg encodes). */
	static synchronized void clip() throws Exception {
		if (clipVideo != null) {
			return;
		}
		File d = Files.createTempDirectory("nvr-clip").toFile(), v = new File(d, "v.h264"), a = new File(d, "a.al");
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=5:duration=10", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=8000:duration=10", "-map", "0:v", "-c:v", "libx264", "-preset", "ultrafast", "-threads", "1", "-g", "1",
				"-x264-params", "repeat-headers=1:aud=1", "-pix_fmt", "yuv420p", "-f", "h264", v.getPath(), "-map", "1:a", "-c:a", "pcm_alaw", "-f", "alaw",
				a.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		byte[] h = Files.readAllBytes(v.toPath());
		List<byte[]> au = new ArrayList<>();
		// one access unit from each access unit delimiter (00 00 00 01 09) to the next
		for (int s = 0, i = 1; i <= h.length; i++) {
			if (i == h.length || i + 4 < h.length && h[i] == 0 && h[i + 1] == 0 && h[i + 2] == 0 && h[i + 3] == 1 && (h[i + 4] & 0x1F) == 9) {
				au.add(Arrays.copyOfRange(h, s, i));
				s = i;
			}
		}
		clipAudio = Files.readAllBytes(a.toPath());
		clipVideo = au.toArray(new byte[0][]);
		v.delete();
		a.delete();
		d.delete();
	}

	static byte[] frame(int type, int size, long ts, int head) {
		byte[] hd = new byte[head];
		hd[0] = '8';
		hd[1] = '@';
		hd[2] = (byte) type;
		le(hd, 4, size);
		le(hd, 8, ts);
		return hd;
	}

	/** Streams the recording cut from the clip ("8@" frames: H.264, codec 0xF0, 5 a second of playback time, and at 1x
	 * the A-law sound of each fifth of a second, type 19), following what the control socket asked for. */
	void playback(Socket s, OutputStream out, String tid, Map<String, String> a) throws Exception {
		clip();
		long st = secs(a.get("StartTime"), 0), dur = secs(a.get("StopTime"), 0) - st;
		Play p = new Play();
		p.sock = s;
		plays.put(tid, p);
		out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		while (running && !p.kicked) {
			if (p.step == 0 && (p.paused || p.pos >= dur && p.speed > 0)) {
				Thread.sleep(100);
				continue;
			}
			boolean sound = p.step == 0 && p.speed == 1;
			p.pos = Math.max(0, Math.min(dur, p.pos + 0.2 * (p.step != 0 ? p.step : p.speed)));
			p.step = 0;
			long ts = st + (long) p.pos + tzHours * 3600L;
			// Whatever time is asked for, the picture is frame pos × 5 of the one generated clip,
			// wrapping once it passes the clip's last frame. For example, pos 3.4 gives frame 17,
			// so every recording shows the same looped test pattern rather than recorded footage.
			byte[] h264 = clipVideo[(int) (p.pos * 5) % clipVideo.length], hd = frame(0, h264.length + 32, ts, 64);
			hd[35] = (byte) 0xF0;
			out.write(hd);
			out.write(h264);
			p.frames++;
			if (sound) {
				byte[] g711 = new byte[1600];
				for (int i = 0, o = (int) (p.pos * 8000) % clipAudio.length; i < g711.length; i++) {
					g711[i] = clipAudio[(o + i) % clipAudio.length];
				}
				out.write(frame(19, g711.length, ts, 32));
				out.write(g711);
				p.sounds++;
			}
			out.flush();
			Thread.sleep(200);
		}
	}

	/** The playback control socket: raw ACK_CMD / Forcekick.set / XML commands after the headers. */
	void control(InputStream in, OutputStream out, String tid) throws Exception {
		out.write("HTTP/1.1 200 OK\r\nConnection: Keep-Alive\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		Play p = plays.getOrDefault(tid, new Play());
		StringBuilder b = new StringBuilder();
		byte[] k = new byte[4096];
		read:
		for (int n; (n = in.read(k)) > 0; ) {
			b.append(new String(k, 0, n, StandardCharsets.ISO_8859_1));
			while (true) {
				while (b.length() > 0 && b.charAt(0) <= ' ') {
					b.deleteCharAt(0);
				}
				String x = b.toString();
				if (x.startsWith("Forcekick.set")) {
					break read;
				} else if (x.startsWith("ACK_CMD")) {
					b.delete(0, 7);
					continue;
				}
				int e = x.startsWith("<") ? x.indexOf("</NVSMGRREQUEST>") : -1;
				if (e < 0) {
					break;
				}
				b.delete(0, e + 16);
				String cmd = tag(x, "REQUESTNAME");
				Map<String, String> at = attrs(x.substring(0, e).replace("<TYPE=", "< TYPE="));
				log("playback " + cmd + " " + at);
				if (cmd.equals("rpb_pause")) {
					p.paused = "pause".equals(at.get("Status"));
					// resuming plays forward at normal speed again (the app sets its speed back to normal on pause)
					p.speed = p.paused ? p.speed : 1;
				} else if (cmd.equals("rpb_rewind")) {
					p.speed = -1;
				} else if (cmd.equals("rpb_scale")) {
					p.speed = SPEEDS[Math.max(0, Arrays.binarySearch(SCALES, num(at.get("Scale"), 1)))];
				} else if (cmd.equals("rpb_step")) {
					p.step = num(at.get("TYPE"), 1);
				} else if (cmd.equals("rpb_seek")) {
					p.pos = num(at.get("Position"), 0);
				}
			}
		}
		p.kicked = true;
		if (p.sock != null) {
			p.sock.close();
		}
	}

	// ---- live pictures ----

	/** Draws the channel's picture: its name, what is shown, the NVR clock, and a box that follows pan/tilt/zoom. */
	byte[] draw(Ch c, int w, int h, String what, long t) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor(c.n / 5f, 0.6f, 0.45f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		int z = h / 8 + 4 * c.zoom;
		g.drawRect(w / 2 + 3 * c.pan - z, h / 2 - 3 * c.tilt - z, 2 * z, 2 * z);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h / 14));
		g.drawString("CH" + c.n + " " + c.name + " " + what, 8, h / 10);
		g.drawString(fmt("yyyy/MM/dd HH:mm:ss").format(new Date(t)), 8, h - 10);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		return o.toByteArray();
	}

	void mjpeg(OutputStream out, Ch c) throws Exception {
		out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		while (running) {
			byte[] j = draw(c, 320, 180, "LIVE", System.currentTimeMillis());
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(j);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			Thread.sleep(200);
		}
	}

	// ---- RTSP: H.264 of the drawn pictures (Debian's ffmpeg encodes), RTP interleaved on the RTSP connection ----

	void rtsp(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		for (String head; (head = head(in)) != null; ) {
			in.readNBytes(num(header(head, "Content-Length"), 0));
			String[] rl = head.split(" ");
			Matcher u = Pattern.compile("/live/(\\d+)").matcher(rl[1]);
			int n = u.find() ? num(u.group(1), 0) : 0;
			Ch c = n >= 1 && n <= channels.size() ? channel(n) : null;
			String r = "200 OK\r\n", sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=" + name + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
					+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=control:track1\r\n"
					+ (c != null && c.audio ? "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:track2\r\n" : "");
			log("RTSP " + rl[0] + " " + rl[1]);
			if (!basic().equals(header(head, "Authorization"))) {
				r = "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"NVR\"\r\n";
			} else if (c == null || !c.video || !c.online) {
				r = "404 Not Found\r\n";
			} else if (rl[0].equals("OPTIONS")) {
				r += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n";
			} else if (rl[0].equals("DESCRIBE")) {
				r += "Content-Base: " + rl[1] + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n";
			} else if (rl[0].equals("SETUP")) {
				r = header(head, "Transport").contains("TCP") ? r + "Transport: RTP/AVP/TCP;unicast;interleaved=" + (rl[1].endsWith("track2") ? "2-3" : "0-1") + "\r\n" : "461 Unsupported Transport\r\n";
			}
			synchronized (out) {
				out.write(("RTSP/1.0 " + r + "CSeq: " + header(head, "CSeq") + "\r\nSession: " + s.getPort() + "\r\n\r\n"
						+ (r.contains("sdp") ? sdp : "")).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			if (rl[0].equals("TEARDOWN")) {
				return;
			} else if (rl[0].equals("PLAY") && r.startsWith("200")) {
				encode(c, out);
			}
		}
	}

	/** Feeds drawn pictures to ffmpeg at 5 a second and sends its H.264 NAL units as RTP (FU-A above 1400 bytes); with audio, a tone. */
	void encode(Ch c, OutputStream out) throws IOException {
		if (c.audio) {
			sound(c, out);
		}
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-probesize", "32", "-analyzeduration", "0", "-f", "image2pipe", "-framerate", "5", "-c:v", "mjpeg", "-i", "-",
				"-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-threads", "1", "-g", "10", "-pix_fmt", "yuv420p", "-f", "h264", "-")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Closeable k = p::destroy;
		open.add(k);
		thread(() -> {
			try (OutputStream o = p.getOutputStream()) {
				while (p.isAlive()) {
					o.write(draw(c, 640, 360, "LIVE", System.currentTimeMillis()));
					o.flush();
					Thread.sleep(200);
				}
			}
		});
		thread(() -> {
			InputStream in = new BufferedInputStream(p.getInputStream());
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			int zeros = 0, seq = 0, frame = 0;
			try {
				for (int b; (b = in.read()) >= 0; ) {
					if (b != 1 || zeros < 2) {
						nal.write(b);
						zeros = b == 0 ? zeros + 1 : 0;
						continue;
					}
					byte[] v = Arrays.copyOf(nal.toByteArray(), Math.max(0, nal.size() - zeros));
					nal.reset();
					zeros = 0;
					boolean vcl = v.length > 0 && ((v[0] & 0x1F) == 1 || (v[0] & 0x1F) == 5);
					for (int off = 1, last = 0; v.length > 0 && last == 0; seq++) {
						int len = v.length <= 1400 ? v.length : Math.min(1400, v.length - off);
						last = v.length <= 1400 || off + len == v.length ? 1 : 0;
						byte[] pk = new byte[v.length <= 1400 ? 16 + v.length : 18 + len];
						pk[0] = '$';
						pk[2] = (byte) ((pk.length - 4) >> 8);
						pk[3] = (byte) (pk.length - 4);
						pk[4] = (byte) 0x80;
						pk[5] = (byte) ((vcl && last == 1 ? 0x80 : 0) | 96);
						pk[6] = (byte) (seq >> 8);
						pk[7] = (byte) seq;
						le(pk, 8, Integer.reverseBytes(frame * 18000));
						pk[15] = 1;
						if (v.length <= 1400) {
							System.arraycopy(v, 0, pk, 16, v.length);
						} else {
							pk[16] = (byte) ((v[0] & 0xE0) | 28);
							pk[17] = (byte) ((off == 1 ? 0x80 : 0) | (last == 1 ? 0x40 : 0) | (v[0] & 0x1F));
							System.arraycopy(v, off, pk, 18, len);
							off += len;
						}
						synchronized (out) {
							out.write(pk);
							out.flush();
						}
					}
					frame += vcl ? 1 : 0;
				}
			} finally {
				p.destroy();
				open.remove(k);
			}
		});
	}

	/** The channel's sound, a tone of 330 + 110 × channel Hz that ffmpeg makes as G.711 mu-law, sent as RTP (PCMU) on interleaved channel 2. */
	void sound(Ch c, OutputStream out) throws IOException {
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "sine=frequency=" + (330 + 110 * c.n) + ":sample_rate=8000",
				"-flush_packets", "1", "-f", "mulaw", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Closeable k = p::destroy;
		open.add(k);
		thread(() -> {
			byte[] pk = new byte[16 + 160];
			pk[0] = '$';
			pk[1] = 2;
			pk[3] = (byte) (pk.length - 4);
			pk[4] = (byte) 0x80;
			pk[15] = 2;
			try (InputStream in = p.getInputStream()) {
				for (int seq = 0; in.readNBytes(pk, 16, 160) == 160; seq++) {
					pk[6] = (byte) (seq >> 8);
					pk[7] = (byte) seq;
					le(pk, 8, Integer.reverseBytes(seq * 160));
					synchronized (out) {
						out.write(pk);
						out.flush();
					}
				}
			} finally {
				p.destroy();
				open.remove(k);
			}
		});
	}

	// ---- SIP speaker (channel IP 127.0.0.1, TCP sipPort) ----

	static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(msg);
		return m.find() ? m.group(1) : "";
	}

	final Set<Socket> sipCalls = ConcurrentHashMap.newKeySet();

	/** The speaker hangs up: closes every SIP connection without a BYE. */
	public void hangUp() throws IOException {
		for (Socket s : sipCalls) s.close();
	}

	void sip(Socket s) throws Exception {
		sipCalls.add(s);
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		for (String head; (head = head(in)) != null; ) {
			in.readNBytes(num(header(head, "Content-Length"), 0));
			log("SIP " + head.substring(0, head.indexOf('\r')));
			String via = header(head, "Via").replaceFirst(";rport(?=;|$)", ";rport=" + s.getPort());
			String common = "Via: " + (via.contains("rport=") ? via : via + ";rport=" + s.getPort()) + "\r\nFrom: " + header(head, "From")
					+ "\r\nTo: " + header(head, "To") + ";tag=nvr" + sipPort + "\r\nCall-ID: " + header(head, "Call-ID") + "\r\nCSeq: "
					+ header(head, "CSeq") + "\r\n";
			if (head.startsWith("INVITE")) {
				sipInvites++;
				String sdp = "v=0\r\no=nvr 1 1 IN IP4 127.0.0.1\r\ns=Talk\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtpPort
						+ " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
				out.write(("SIP/2.0 100 Trying\r\n" + common + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				out.write(("SIP/2.0 200 OK\r\n" + common + "Contact: <sip:nvr@127.0.0.1:" + sipPort + ";transport=tcp>\r\n"
						+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp).getBytes(StandardCharsets.ISO_8859_1));
			} else if (head.startsWith("ACK")) {
				sipAcks++;
			} else if (head.startsWith("BYE")) {
				sipByes++;
				out.write(("SIP/2.0 200 OK\r\n" + common + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
		}
	}

	// ---- auto-discovery: answers the "WIPCF" probe on 234.2.2.9:14675 ----

	static void put(byte[] b, int off, int len, String s) {
		byte[] v = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(v, 0, b, off, Math.min(len - 1, v.length));
	}

	void discovery() throws IOException {
		InetAddress group = InetAddress.getByName("234.2.2.9");
		MulticastSocket ms = new MulticastSocket(null);
		ms.setReuseAddress(true);
		ms.bind(new InetSocketAddress(14675));
		ms.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			try {
				if (ni.isUp() && (ni.supportsMulticast() || ni.equals(lo))) {
					ms.joinGroup(new InetSocketAddress(group, 14675), ni);
				}
			} catch (IOException e) {
				log("no group on " + ni.getName() + ": " + e);
			}
		}
		open.add(ms);
		thread(() -> {
			while (running) {
				byte[] b = new byte[256];
				DatagramPacket p = new DatagramPacket(b, b.length);
				ms.receive(p);
				if (p.getAddress().isLoopbackAddress() && p.getLength() >= 17 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("WIPCF") && b[15] == 0 && b[16] == 110) {
					probes.incrementAndGet();
					byte[] r = new byte[134];
					put(r, 0, 32, name);
					r[32] = 1;
					put(r, 34, 18, mac);
					put(r, 54, 16, "127.0.0.1");
					put(r, 70, 32, vendor);
					put(r, 102, 32, model);
					log("discovery probe from " + p.getSocketAddress());
					ms.send(new DatagramPacket(r, r.length, group, 14675));
				}
			}
		});
	}
}
