// DeviceStandIn: a stand-in for the real lighting devices the app controls, for runs of the app on
// this machine only (see run.sh); no device firmware. It plays each kind the app discovers with the
// frames as the app's own code writes and reads them (stick/StickDevice, Packet, PacketTask,
// SceneController, StickU1Device, NetworkServer, LearnDevice, network/EnumerateSender,
// discovery/transfer/FileReceiver, storage/ElementsXmlStore), answers from its own state, which the
// frames it gets change, logs every frame it gets, decoded, one line each, and sends only to the
// addresses frames came from.   Plain JDK 17:  java stubs/device/DeviceStandIn.java --help
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Makes several networked lighting controllers on one machine: each role named on the command line
 * binds a UDP socket, answers the discovery frames of its kind, and keeps its own scene, level or
 * layout state, which the frames it gets change. One receive thread per socket counts each
 * datagram, records its sender as the app's address, and offers it to every role on that port,
 * logging frames that no role takes. The gateway role also accepts TCP sessions, which cut the
 * byte stream into frames, check a keyed HMAC login against a random challenge of their own, and
 * get a ping frame every second. The scene and hub roles send status frames every 3 s to the
 * addresses that drove them, while the PC roles send a two-page control layout on ready, copy the
 * dimmer slider between pages, can push an XML layout file over TCP, and have their icons served
 * over HTTP. Commands come from stdin or from --at timers, and the process exits after --seconds.
 */
public class DeviceStandIn {
	static final byte[] STICK = "Stick_3A".getBytes(ISO_8859_1), SIUDI = "Siudi_7B".getBytes(ISO_8859_1), U1 = "Stick_U1".getBytes(ISO_8859_1);
	static final int ENUM_PORT = 2430, TCP_PORT = 2431, PC_PORT = 4003;
	/** StickDevice.sendKeyed: HMAC-SHA256 keyed with this prefix + password (UTF-8) over the first 82 bytes. */
	static final String KEY_PREFIX = "HMAC_KEY_PLACEHOLDER";
	static final String USAGE = "options: --bind ADDR (hears enumerate broadcasts; default 0.0.0.0, and each role's default address)\n"
		+ " --stick|--scene|--hub|--pc|--learn ADDR|off (a role's own address, learn off by default; the app lists one device an address)\n"
		+ " --password PWD (Stick) --stick-index N (2) --http-port P (PC icon, 4080, 0 off) --seconds N (120)\n"
		+ " --at [ready+|app+]S:COMMAND (S s after the start, an app's first ready, or the app's first frame)\ncommands, also on stdin: push | refresh | clear | send TEXT | quit";
	static final long T0 = System.nanoTime();
	static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
	static final Map<String, DatagramSocket> sockets = new ConcurrentHashMap<>();
	static final Map<String, List<String>> opts = new HashMap<>();
	static final List<Role> roles = new CopyOnWriteArrayList<>();
	static InetAddress bind, http;
	static volatile boolean readySeen;
	static volatile InetAddress app; // where the app's last udp frame came from: push sends there
	static int httpPort, frames;

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--") || i + 1 == args.length) {
				System.out.println(USAGE);
				System.exit(args[i].equals("--help") ? 0 : 2);
			}
			opts.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(args[++i]);
		}
		System.setProperty("java.awt.headless", "true");
		bind = InetAddress.getByName(opt("bind", "0.0.0.0"));
		httpPort = Integer.parseInt(opt("http-port", "4080"));
		udp(bind, ENUM_PORT);
		udp(bind, PC_PORT);
		if (addr("stick") != null) roles.add(new Stick(addr("stick"), opt("password", ""), Integer.parseInt(opt("stick-index", "2"))));
		if (addr("scene") != null) roles.add(new Scene(addr("scene")));
		if (addr("hub") != null) roles.add(new Hub(addr("hub")));
		if (addr("pc") != null) roles.add(new Pc(addr("pc"), "PC program", false));
		if (!opt("learn", "off").equals("off")) roles.add(new Pc(addr("learn"), "Learn PC", true));
		http = roles.stream().filter(r -> r instanceof Pc && !bind.isAnyLocalAddress()).map(r -> r.addr).findFirst().orElse(bind);
		if (httpPort > 0) startHttp();
		schedule("");
		daemon(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = r.readLine()) != null; ) command(line);
			} catch (IOException ignored) { }
		});
		long seconds = Long.parseLong(opt("seconds", "120"));
		log("main", "ready for " + seconds + " s, enumerate heard on " + bind.getHostAddress());
		Thread.sleep(seconds * 1000);
		command("quit");
	}

	/** The --at commands "PREFIXS:COMMAND" of that prefix from now. */
	static void schedule(String prefix) {
		for (String at : opts.getOrDefault("at", List.of()))
			if (at.startsWith(prefix) && Character.isDigit(at.charAt(prefix.length()))) later(at.substring(prefix.length()));
	}

	/** "S:COMMAND": runs COMMAND S seconds from now. */
	static void later(String at) {
		String[] p = at.split(":", 2);
		timer.schedule(() -> command(p[1]), (long) (Double.parseDouble(p[0]) * 1000), TimeUnit.MILLISECONDS);
	}

	static void command(String line) {
		String[] w = line.trim().split("\\s+", 2);
		String text = Map.of("refresh", "action=refresh", "clear", "action=clear_screen", "send", w.length > 1 ? w[1] : "").get(w[0]);
		for (Role r : roles)
			if (r instanceof Pc && w[0].equals("push")) { ((Pc) r).push(); break; } // one file: the app loads each it gets
			else if (r instanceof Pc && text != null) ((Pc) r).tell(text);
		if (w[0].equals("quit")) {
			log("main", "exit; " + frames + " frames received (udp and tcp)");
			System.exit(0);
		} else if (text == null && !w[0].matches("|push")) log("main", "unknown command: " + line + "\n" + USAGE);
	}

	// ---- helpers ----
	static String opt(String k, String d) {
		List<String> l = opts.get(k);
		return l == null ? d : l.get(l.size() - 1);
	}

	static InetAddress addr(String role) throws UnknownHostException {
		String v = opt(role, bind.getHostAddress());
		return v.equals("off") ? null : InetAddress.getByName(v);
	}

	static synchronized void log(String who, String s) {
		System.out.printf("[%8.3f] %-5s %s%n", (System.nanoTime() - T0) / 1e9, who, s);
		System.out.flush();
	}

	static boolean starts(byte[] d, int at, byte[] h) { return d.length >= at + 8 && Arrays.equals(Arrays.copyOfRange(d, at, at + 8), h); }
	static int le16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }
	static void le16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }
	static long le64(byte[] b, int o) { return ByteBuffer.wrap(b, o, 8).order(ByteOrder.LITTLE_ENDIAN).getLong(); }
	static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
	static String rgb(int[] s) { return String.format("#%02X%02X%02X", s[2], s[3], s[4]); }

	static String hex(byte[] b, int from, int to) { return HexFormat.of().formatHex(b, from, Math.min(to, b.length)); }

	static void text(byte[] b, int o, String s, int len, char pad) {
		Arrays.fill(b, o, o + len, (byte) pad);
		byte[] t = s.getBytes(ISO_8859_1);
		System.arraycopy(t, 0, b, o, Math.min(len, t.length));
	}

	/** A scene's starting levels: dimmer, speed, red, green, blue (a colour of its own). */
	static int[] levels(int scene, int dimmer, int speed) { return new int[] {dimmer, speed, 255 - scene * 40 % 256, scene * 90 % 256, 128}; }

	static DatagramSocket udp(InetAddress a, int port) throws IOException {
		String key = a.getHostAddress() + ":" + port;
		if (sockets.containsKey(key)) return sockets.get(key);
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.setBroadcast(true);
		s.bind(new InetSocketAddress(a, port));
		sockets.put(key, s);
		daemon(() -> receive(s, port));
		return s;
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void receive(DatagramSocket s, int port) {
		byte[] buf = new byte[65507];
		for (DatagramPacket p = new DatagramPacket(buf, buf.length); ; p = new DatagramPacket(buf, buf.length)) {
			try { s.receive(p); } catch (IOException e) { return; }
			byte[] d = Arrays.copyOf(p.getData(), p.getLength());
			InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
			synchronized (DeviceStandIn.class) {
				frames++;
				if (app == null) schedule("app+");
				app = from.getAddress();
			}
			try {
				boolean taken = false;
				for (Role r : roles) taken |= r.port == port && r.take(s, from, d);
				if (!taken) log("?", "<- " + from + " udp " + port + " for no role here: " + hex(d, 0, 40));
			} catch (RuntimeException e) {
				log("?", "<- " + from + " frame failed: " + e);
			}
		}
	}

	// ---- roles ----
	abstract static class Role {
		final String tag, name;
		final InetAddress addr;
		final int port;
		final DatagramSocket sock;
		final Set<InetSocketAddress> peers = ConcurrentHashMap.newKeySet();
		String lastStatus = "";

		Role(String tag, String name, InetAddress addr, int port) throws IOException {
			this.tag = tag; this.name = name; this.addr = addr; this.port = port;
			sock = udp(addr, port);
		}

		/** Frames reaching this role's own socket, and enumerate frames reaching the one that hears broadcasts. */
		boolean take(DatagramSocket s, InetSocketAddress from, byte[] d) {
			boolean enumerate = isEnumerate(d);
			if (s != sock && !(enumerate && s == sockets.get(bind.getHostAddress() + ":" + port))) return false;
			if (!enumerate) return frame(from, d);
			byte[] a = answer();
			log(tag, "<- " + from + " enumerate " + new String(d, ISO_8859_1).replaceAll("[^ -~]", ".") + " -> '" + name + "' from " + addr.getHostAddress());
			peers.add(from);
			send(from, a);
			return true;
		}

		abstract boolean isEnumerate(byte[] d);
		abstract byte[] answer();
		abstract boolean frame(InetSocketAddress from, byte[] d);
		String state() { return ""; }
		List<byte[]> status() { return List.of(); }

		void send(InetSocketAddress to, byte[] d) {
			try { sock.send(new DatagramPacket(d, d.length, to)); } catch (IOException e) { log(tag, "send to " + to + " failed: " + e); }
		}

		/** Status frames every 3 s to the addresses that enumerated or drove this device; logged when they change. */
		void periodic() {
			timer.scheduleAtFixedRate(() -> {
				List<byte[]> st;
				synchronized (this) { st = status(); }
				String now = st.stream().map(b -> hex(b, 8, b.length)).reduce("", String::concat);
				for (InetSocketAddress p : peers) {
					if (!now.equals(lastStatus)) log(tag, "-> " + p + " status (every 3 s): " + state());
					st.forEach(b -> send(p, b));
				}
				if (!peers.isEmpty()) lastStatus = now;
			}, 3, 3, TimeUnit.SECONDS);
		}

		/** Enumerate answer as PacketTask reads it: header, 2-byte mode, name at 10..18 ending in a zero, firmware LE at 30. */
		byte[] answer(byte[] header, int mode, int firmware) {
			byte[] a = new byte[32];
			System.arraycopy(header, 0, a, 0, 8);
			a[8] = (byte) mode;
			text(a, 10, name, 9, '\0');
			le16(a, 30, firmware);
			return a;
		}
	}

	/** Stick gateway: keyed login on TCP 2431, then its scene state in ping frames. */
	static class Stick extends Role {
		static final String[] SCENE_CMD = {"eSceneOff", "eSceneOn", "eScenePauseOff", "eScenePauseOn", "eSceneReset",
			"eSceneDimmerSet", "eSceneSpeedSet", "eSceneColorSet", "eBlackOutOff", "eBlackOutOn"};
		static final String[] EVENT = {"Set", "OnOff", "Right", "Scene", "Speed", "Hand", "Cancel", "Left", "Dimmer", "Color", "Slider"};
		final String password;
		final int index;
		final List<Session> sessions = new CopyOnWriteArrayList<>();
		final Map<Integer, int[]> scenes = new HashMap<>(); // scene -> dimmer, speed, r, g, b
		int current, group = 2; // StickDevice.ControlGroup: 2 scene, 3 dimmer, 4 color, 5 speed, 6 blackout
		boolean on, paused, blackout;

		Stick(InetAddress addr, String password, int index) throws IOException {
			super("stick", "Stick GW", addr, ENUM_PORT);
			this.password = password;
			this.index = index;
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(addr, TCP_PORT));
			daemon(() -> {
				try {
					while (true) {
						Session session = new Session(server.accept());
						sessions.add(session);
						daemon(session::run);
					}
				} catch (IOException ignored) { }
			});
			timer.scheduleAtFixedRate(() -> sessions.forEach(Session::ping), 1, 1, TimeUnit.SECONDS);
		}

		/** StickDevice.getEnumerateTram: header and 4 zeros. */
		boolean isEnumerate(byte[] d) { return d.length == 12 && starts(d, 0, STICK) && le16(d, 8) == 0 && le16(d, 10) == 0; }
		byte[] answer() { return answer(STICK, 0xC9, index * 100); }
		boolean frame(InetSocketAddress from, byte[] d) { return false; }
		int[] scene(int i) { return scenes.computeIfAbsent(i, k -> levels(k, 200, 100)); }
		static String label(int i) { return (char) ('A' + i / 50) + " " + i % 50; }

		/** Ping frame as Packet.parse reads it; from index 2 on the command has 2 bytes and all after it moves by one. */
		synchronized byte[] pingFrame(boolean ready) {
			int h = index >= 2 ? 1 : 0;
			int[] s = scene(current);
			byte[] p = new byte[65 + h];
			System.arraycopy(STICK, 0, p, 0, 8);
			p[8] = 0x23;
			p[9 + h] = 1; // type
			le16(p, 10 + h, current % 50); // scene number
			text(p, 12 + h, "Scene " + current, 12, ' '); // scene name (the app shows all 12 bytes)
			p[24 + h] = (byte) (current / 50); // scene row
			text(p, 25 + h, name, 12, ' ');
			le16(p, 37 + h, s[0]); // dimmer
			p[39 + h] = (byte) s[2]; // red, green, blue
			p[40 + h] = (byte) s[3];
			p[41 + h] = (byte) s[4];
			le16(p, 42 + h, s[1]); // speed
			p[49 + h] = (byte) (blackout ? 6 : group); // control group; 48 (busy) stays 0
			p[64 + h] = (byte) (ready ? 1 : 0); // this session is logged in
			return p;
		}

		@Override
		String state() {
			int[] s = scene(current);
			return "scene " + label(current) + (on ? " on" : " off") + (paused ? " paused" : "") + (blackout ? " blackout" : "")
				+ " dimmer " + s[0] + " speed " + s[1] + " colour " + rgb(s) + " group " + (blackout ? 6 : group);
		}

		/** Scene frame (StickDevice.updateElement): index LE, command, dimmer and speed LE in tenths, colour B,G,R. */
		synchronized void sceneFrame(byte[] f) {
			int i = le16(f, 10);
			int[] s = scene(i);
			switch (f[13]) {
				case 0: if (i == current) on = false; group = 2; break;
				case 1: current = i; on = true; group = 2; break;
				case 2: paused = false; break;
				case 3: paused = true; break;
				case 4: scenes.remove(i); break;
				case 5: current = i; s[0] = le16(f, 14) / 10; group = 3; break;
				case 6: current = i; s[1] = le16(f, 16) / 10; group = 5; break;
				case 7: current = i; s[2] = f[22] & 0xff; s[3] = f[21] & 0xff; s[4] = f[20] & 0xff; group = 4; break;
				case 8: blackout = false; break;
				case 9: blackout = true; break;
				default:
			}
		}

		/** Event frame: a front-panel key, taken on a press (code 2, or 1: a button's release); Slider sets the shown level. */
		synchronized void event(int type, int code, int value) {
			int[] s = scene(current);
			int d = type == 2 ? 1 : type == 7 ? -1 : 0;
			if (type == 10 && group == 3) s[0] = value;
			else if (type == 10 && group == 5) s[1] = value * 600 / 255;
			else if (code != 1 && code != 2) return;
			else if (type == 3 || type == 4 || type == 8 || type == 9) group = type == 3 ? 2 : type == 8 ? 3 : type == 4 ? 5 : 4;
			else if (type == 1) blackout = !blackout;
			else if (type == 5) scenes.remove(current);
			else if (d != 0 && group == 2) { current = (current + d + 500) % 500; on = true; }
			else if (d != 0 && group != 4) s[group == 3 ? 0 : 1] = clamp(s[group == 3 ? 0 : 1] + 5 * d, 0, group == 3 ? 255 : 600);
		}

		class Session {
			final Socket socket;
			final String who;
			final SecureRandom random = new SecureRandom();
			boolean auth;
			long challengeTime;
			byte[] challenge, lastPing;

			Session(Socket socket) throws IOException {
				this.socket = socket;
				socket.setTcpNoDelay(true);
				who = socket.getRemoteSocketAddress().toString();
				log(tag, "<- " + who + " tcp connect to " + socket.getLocalSocketAddress());
			}

			void run() {
				byte[] buf = new byte[4096], acc = new byte[0];
				try {
					InputStream in = socket.getInputStream();
					for (int n; (n = in.read(buf)) > 0; ) {
						acc = Arrays.copyOf(acc, acc.length + n);
						System.arraycopy(buf, 0, acc, acc.length - n, n);
						acc = consume(acc);
					}
				} catch (IOException e) {
					log(tag, "<- " + who + " tcp " + e.getMessage());
				}
				sessions.remove(this);
				log(tag, "<- " + who + " tcp closed");
				try { socket.close(); } catch (IOException ignored) { }
			}

			/** Cuts the stream into the app's frames, each as long as StickDevice writes its command. */
			byte[] consume(byte[] a) {
				while (a.length >= 9) {
					int len = a[8] == 0x09 ? 14 : a[8] == 0x47 ? 18 : a[8] == 0x48 ? 114 : a[8] == 0x6D ? 24 : a[8] == 0x65 ? (index >= 2 ? 13 : 12) : 0;
					if (len == 0 || !starts(a, 0, STICK)) {
						log(tag, "<- " + who + " no frame of the app's: " + hex(a, 0, a.length));
						return new byte[0];
					}
					if (a.length < len) return a;
					handle(Arrays.copyOf(a, len));
					a = Arrays.copyOfRange(a, len, a.length);
				}
				return a;
			}

			void handle(byte[] f) {
				synchronized (DeviceStandIn.class) { frames++; }
				String from = "<- " + who + " ";
				switch (f[8]) {
					case 0x09: // StickDevice.sendVersion, big-endian; below index 2 the app asks no time frame, so it follows unasked
						log(tag, from + "version " + ByteBuffer.wrap(f, 10, 4).getInt() + " -> version " + index * 100 + (index < 2 ? " and time frame" : ""));
						send(ByteBuffer.allocate(14).put(STICK).put(new byte[] {0x09, 0}).putInt(index * 100).array());
						if (index < 2) timeFrame();
						break;
					case 0x47: // StickDevice.sendTimeSync
						log(tag, from + "time " + Instant.ofEpochMilli(le64(f, 10)) + " -> time frame");
						timeFrame();
						break;
					case 0x48: { // StickDevice.sendKeyed: header, 48 00, timestamp, 32-byte name, payload, HMAC
						byte[] mac = hmac(KEY_PREFIX + password, Arrays.copyOf(f, 82));
						int status = challenge == null || le64(f, 10) != challengeTime || !Arrays.equals(Arrays.copyOfRange(f, 50, 82), challenge) ? 2
							: MessageDigest.isEqual(mac, Arrays.copyOfRange(f, 82, 114)) ? 0 : 1;
						challenge = null;
						auth = status == 0;
						log(tag, from + "keyed reply from '" + new String(f, 18, 32, ISO_8859_1).replace("\0", "") + "': "
							+ new String[] {"HMAC matches", "HMAC differs (wrong password)", "does not echo a time frame of ours"}[status]
							+ " -> auth status " + status + (auth ? " (logged in)" : " (refused)"));
						ByteBuffer b = ByteBuffer.allocate(22).put(STICK).put(new byte[] {0x48, 0}).order(ByteOrder.LITTLE_ENDIAN).putLong(le64(f, 10));
						send(b.order(ByteOrder.BIG_ENDIAN).putInt(status).array());
						ping();
						break;
					}
					default: { // 0x6D scene frame, 0x65 event frame
						int cmd = f.length > 13 ? f[13] & 0xff : 0, o = index >= 2 ? 10 : 9, type = f[o] & 0xff, code = f[o + 1] & 0xff;
						String what = f[8] == 0x6D ? "scene frame " + label(le16(f, 10)) + " " + (cmd < 10 ? SCENE_CMD[cmd] : "command " + cmd) + " dimmer "
							+ le16(f, 14) + " speed " + le16(f, 16) + " (tenths) colour " + rgb(new int[] {0, 0, f[22] & 0xff, f[21] & 0xff, f[20] & 0xff})
							: "event frame " + (type < 11 ? EVENT[type] : "type " + type) + " code " + code + (code == 2 ? " (down)" : code == 3 ? " (up)"
							: code == 1 ? " (button up)" : code == 8 ? " (move)" : "") + " value " + (f[o + 2] & 0xff);
						if (auth && f[8] == 0x6D) sceneFrame(f);
						else if (auth) event(type, code, f[o + 2] & 0xff);
						log(tag, from + what + (auth ? " -> " + state() : " ignored: not logged in"));
						if (auth) sessions.forEach(Session::ping);
					}
				}
			}

			/** Time frame as Packet.parse reads it: timestamp LE at 10, status at 18, the 32 bytes to sign at 22. */
			void timeFrame() {
				challengeTime = System.currentTimeMillis();
				random.nextBytes(challenge = new byte[32]);
				ByteBuffer b = ByteBuffer.allocate(54).put(STICK).put(new byte[] {0x47, 0}).order(ByteOrder.LITTLE_ENDIAN).putLong(challengeTime);
				send(b.order(ByteOrder.BIG_ENDIAN).putInt(0).put(challenge).array());
			}

			void ping() {
				byte[] p = pingFrame(auth);
				if (!Arrays.equals(p, lastPing)) log(tag, "-> " + who + " ping: " + state() + (auth ? ", logged in" : ", not logged in"));
				lastPing = p;
				send(p);
			}

			/** One write per frame, apart in time: the app's SocketClient takes each read as one message. */
			synchronized void send(byte[] f) {
				try {
					socket.getOutputStream().write(f);
					socket.getOutputStream().flush();
					Thread.sleep(40);
				} catch (IOException | InterruptedException e) {
					sessions.remove(this);
				}
			}
		}
	}

	static byte[] hmac(String key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Scene controller (SceneController): scenes "A 0".."E 50", levels in thousandths. */
	static class Scene extends Role {
		static final Map<Integer, String> CMD = Map.of(0, "eSceneOff", 1, "eSceneOn", 4, "eSceneReset", 5, "eSceneDimmerSet", 6, "eSceneSpeedSet", 7, "eSceneColorSet");
		final Map<Integer, int[]> scenes = new HashMap<>(); // letter * 100 + number -> dimmer, speed, r, g, b
		int number, letter;
		boolean on;

		Scene(InetAddress addr) throws IOException {
			super("scene", "Scene 7B", addr, ENUM_PORT);
			periodic();
		}

		boolean isEnumerate(byte[] d) { return d.length == 10 && starts(d, 0, SIUDI) && le16(d, 8) == 0; }
		byte[] answer() { return answer(SIUDI, 0xC9, 0); }
		int[] scene() { return scenes.computeIfAbsent(letter * 100 + number, k -> levels(k, 800, 500)); }

		/** 20-byte frame (SceneController.updateElement): 109 at 8, number at 10, letter at 12, command LE at 14, data LE at 16. */
		synchronized boolean frame(InetSocketAddress from, byte[] f) {
			if (!starts(f, 0, SIUDI) || f.length < 20 || f[8] != 109) return false;
			int n = f[10] & 0xff, l = f[12] & 0xff, cmd = le16(f, 14), data = ByteBuffer.wrap(f, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (cmd == 0 && (n != number || l != letter)) cmd = -1; // another scene is the one on
			else { number = n; letter = l; }
			int[] s = scene();
			switch (cmd) {
				case 0: on = false; break;
				case 1: on = true; break;
				case 4: scenes.remove(l * 100 + n); break;
				case 5: s[0] = clamp(data, 0, 1000); break;
				case 6: s[1] = clamp(data, 0, 1000); break;
				case 7: s[2] = f[18] & 0xff; s[3] = f[17] & 0xff; s[4] = f[16] & 0xff; break;
				default:
			}
			log(tag, "<- " + from + " scene frame " + (char) ('A' + l) + " " + n + " " + CMD.getOrDefault(le16(f, 14), "command " + le16(f, 14))
				+ " data " + hex(f, 16, 20) + " -> status " + state());
			peers.add(from);
			send(from, status().get(0));
			return true;
		}

		@Override
		String state() {
			int[] s = scene();
			return (char) ('A' + letter) + " " + number + (on ? " on" : " off") + " dimmer " + s[0] + " speed " + s[1] + " (thousandths) colour " + rgb(s);
		}

		/** Status frame as SceneController.onPacketReceived reads it: 109 at 8, number, letter, dimmer and speed LE, B,G,R at 20. */
		@Override
		List<byte[]> status() {
			int[] s = scene();
			byte[] b = Arrays.copyOf(SIUDI, 24);
			b[8] = 109;
			b[10] = (byte) number;
			b[12] = (byte) letter;
			le16(b, 14, s[0]);
			le16(b, 16, s[1]);
			b[20] = (byte) s[4];
			b[21] = (byte) s[3];
			b[22] = (byte) s[2];
			return List.of(b);
		}
	}

	/** Hub (StickU1Device): 8 scene keys, page keys, select (mode), blackout and a slider. */
	static class Hub extends Role {
		static final String[] MODE = {"Dimmer", "Speed", "Color"};
		final Map<InetSocketAddress, Integer> held = new ConcurrentHashMap<>();
		final int[] level = {500, 500, 500}; // thousandths, per mode
		int scene = 1, page = 1, mode;
		boolean blackout;

		Hub(InetAddress addr) throws IOException {
			super("hub", "Hub U1", addr, ENUM_PORT);
			periodic();
		}

		boolean isEnumerate(byte[] d) { return d.length == 10 && starts(d, 0, U1) && le16(d, 8) == 0; }
		byte[] answer() { return answer(U1, 0x01, 0); }

		/** 13-byte state frame (StickU1Device.sendStickState): 0x65 at 8, button bits at 10, page bits at 11, slider at 12 (0xFF none). */
		synchronized boolean frame(InetSocketAddress from, byte[] f) {
			if (!starts(f, 0, U1) || f.length < 13 || f[8] != 0x65) return false;
			int slider = f[12] & 0xff, now = (f[10] & 0xff) | (f[11] & 0xff) << 8, down = now & ~held.getOrDefault(from, 0);
			held.put(from, now);
			List<byte[]> out = new ArrayList<>();
			if ((down & 0xff) != 0) { scene = Integer.numberOfTrailingZeros(down) + 1; out.add(status(0x67, 1 << scene - 1)); }
			if ((down & 0x100) != 0) out.add(status(0x68, page = Math.max(1, page - 1)));
			if ((down & 0x200) != 0) out.add(status(0x68, page = Math.min(99, page + 1)));
			if ((down & 0x400) != 0) { out.add(status(0x69, mode = (mode + 1) % 3)); out.add(status(0x6A, level[mode])); }
			if ((down & 0x800) != 0) out.add(status((blackout = !blackout) ? 0x66 : 0x6B, 0));
			if (slider != 0xff) out.add(status(0x6A, level[mode] = clamp(slider * 10, 0, 1000)));
			log(tag, "<- " + from + " state frame buttons " + hex(f, 10, 11) + " page keys " + hex(f, 11, 12) + " slider "
				+ (slider == 0xff ? "none" : slider) + (out.isEmpty() ? "" : " -> " + out.size() + " status frames: " + state()));
			peers.add(from);
			out.forEach(b -> send(from, b));
			return true;
		}

		@Override
		String state() { return "scene " + scene + " page " + page + " mode " + MODE[mode] + " level " + level[mode] + "/1000" + (blackout ? " blackout" : ""); }

		@Override
		List<byte[]> status() { return List.of(status(0x67, 1 << scene - 1), status(0x68, page), status(0x69, mode), status(0x6A, level[mode])); }

		/** Status frame as StickU1Device.onPacketReceived reads it: id at 8, value at 12 (LE at 12..13 for the slider). */
		static byte[] status(int id, int value) {
			byte[] b = Arrays.copyOf(U1, 14);
			b[8] = (byte) id;
			le16(b, 12, value);
			return b;
		}
	}

	/** PC program (NetworkServer), or with learn a learn-mode one (LearnDevice): "key=value&..." text on UDP 4003. */
	static class Pc extends Role {
		// id, page, type, name, x, y, w, h (percent of the app's width and height; dial, cw and pt: w is the diameter), more
		static final String[][] LAYOUT = {
			{"1", "0", "btn", "Power", "5", "8", "22", "22", "is_bistate=1&background_color_up=#555555&background_color_down=#FF7000"},
			{"2", "0", "sld", "Dimmer", "34", "5", "8", "80", "is_horizontal=0&min_value=0&max_value=255"},
			{"3", "0", "dial", "Speed", "50", "8", "22", "0", "min_value=0&max_value=600"},
			{"4", "0", "lbl", "Status", "5", "70", "40", "12", ""},
			{"5", "1", "cw", "Colour", "5", "5", "25", "0", ""},
			{"6", "1", "pt", "Pan Tilt", "40", "5", "25", "0", ""},
			{"7", "1", "btn", "Flash", "72", "8", "20", "20", "is_bistate=0"},
			{"8", "1", "sld", "Dimmer", "5", "80", "60", "10", "is_horizontal=1&min_value=0&max_value=255"},
			// a device kind's action each, so that a tap sends its frames (the others ignore it); on page 1, the one shown once loaded
			{"10", "1", "btn", "Stick: Right", "72", "32", "20", "12", "is_bistate=0&Stick3Button=Right"},
			{"11", "1", "btn", "Scene A 1 on", "72", "46", "20", "12", "is_bistate=0&Stick3Button=eSceneOn&Scene7Bselection=eSceneOn&eSceneNumber=A 1"},
			{"12", "1", "btn", "Hub: key 3", "72", "60", "20", "12", "is_bistate=0&Stick1Button=Button3"}};
		final boolean learn;
		final Map<String, String> values = new ConcurrentHashMap<>(); // "page/id" -> value
		volatile InetSocketAddress peer;
		int width = 800, height = 480;

		Pc(InetAddress addr, String name, boolean learn) throws IOException {
			super(learn ? "learn" : "pc", name, addr, PC_PORT);
			this.learn = learn;
			for (String[] e : LAYOUT)
				values.put(e[1] + "/" + e[0], Map.of("sld", "128", "dial", "300", "cw", "30,255,255", "pt", "128,128", "lbl", e[3]).getOrDefault(e[2], "0"));
		}

		/** NetworkServer.getEnumerateTram */
		boolean isEnumerate(byte[] d) { return new String(d, UTF_8).equals("action=discover"); }

		/** alive as PacketTask reads it (Attributes of "key=value" pairs): name, icon address or NULL, learn_mode=1. */
		byte[] answer() {
			InetAddress host = addr.isAnyLocalAddress() ? bind : addr;
			boolean served = httpPort > 0 && !host.isAnyLocalAddress() && (http.isAnyLocalAddress() || http.equals(host));
			String icon = served ? "http://" + host.getHostAddress() + ":" + httpPort + "/icon-" + tag + ".png" : "NULL";
			return ("action=alive&name=" + name + "&icon=" + icon + (learn ? "&learn_mode=1" : "")).getBytes(UTF_8);
		}

		boolean frame(InetSocketAddress from, byte[] d) {
			String text = new String(d, UTF_8);
			Map<String, String> m = new HashMap<>();
			for (String pair : text.split("&")) {
				String[] p = pair.split("=");
				if (p.length == 2) m.put(p[0], p[1]);
			}
			String action = String.valueOf(m.get("action")), id = m.get("id"), page = m.get("page"), v = m.get("value");
			if (action.equals("ready")) {
				if (!readySeen && (readySeen = true)) schedule("ready+");
				peer = from;
				width = Integer.parseInt(m.getOrDefault("width", "" + width));
				height = Integer.parseInt(m.getOrDefault("height", "" + height));
				List<String> out = layout();
				log(tag, "<- " + from + " " + text + " -> " + out.size() + " messages: " + LAYOUT.length + " controls on 2 pages for " + width + "x" + height);
				timer.execute(() -> out.forEach(s -> { send(from, s.getBytes(UTF_8)); LockSupport.parkNanos(10_000_000); }));
			} else if (action.equals("update_element")) {
				peer = from;
				String[] e = element(id, page);
				log(tag, "<- " + from + " update_element " + (e == null ? "of no control here" : e[3]) + " (id " + id + ", page " + page + ", "
					+ m.get("type") + ") value " + v + (m.containsKey("event") ? " event " + m.get("event") : ""));
				if (e == null || v == null) return true;
				values.put(page + "/" + id, v);
				List<String> out = new ArrayList<>();
				if (id.equals("2") || id.equals("8")) { // the dimmer slider is on both pages
					String[] t = element(id.equals("2") ? "8" : "2", null);
					values.put(t[1] + "/" + t[0], v);
					out.add("action=update_element&id=" + t[0] + "&page=" + t[1] + "&value=" + v);
				}
				values.put("0/4", e[3] + ": " + v);
				out.add("action=set_layer&id=4&page=0&name=" + e[3] + ": " + v + "&value=" + e[3] + ": " + v);
				out.forEach(s -> { log(tag, "-> " + from + " " + s); send(from, s.getBytes(UTF_8)); });
			} else {
				log(tag, "<- " + from + " " + text + (action.equals("exit") ? " (the app left)" : " (unknown action)"));
				if (action.equals("exit")) peer = null;
			}
			return true;
		}

		static String[] element(String id, String page) {
			for (String[] e : LAYOUT) if (e[0].equals(id) && (page == null || e[1].equals(page))) return e;
			return null;
		}

		/** Keys as ElementView.setLayer reads them: x, y, then width/height, diameter or grid_size; name, colours, more. */
		List<String> attributes(String[] e) {
			int w = Integer.parseInt(e[6]) * width / 100;
			List<String> a = new ArrayList<>(List.of("x=" + Integer.parseInt(e[4]) * width / 100, "y=" + Integer.parseInt(e[5]) * height / 100));
			if (e[2].equals("pt")) a.add("grid_size=" + w);
			else if (e[2].matches("cw|dial")) a.add("diameter=" + w);
			else a.addAll(List.of("width=" + w, "height=" + Integer.parseInt(e[7]) * height / 100));
			if (e[2].equals("dial")) a.addAll(List.of("diameter_button=" + w * 3 / 4, "offset_angle=1"));
			a.addAll(List.of("name=" + e[3], "text_color=#FFFFFF"));
			if (!e[8].isEmpty()) a.addAll(List.of(e[8].split("&")));
			return a;
		}

		synchronized List<String> layout() {
			List<String> out = new ArrayList<>(List.of("action=object_count&value=" + LAYOUT.length));
			for (int p = 0; p < 2; p++) {
				out.add("action=add_page&page=" + p);
				out.add("action=set_page_layer&page=" + p + "&background_color=" + (p == 0 ? "#1E2A38" : "#2A1E38"));
			}
			for (String[] e : LAYOUT) out.add("action=add_element&id=" + e[0] + "&page=" + e[1] + "&type=" + e[2] + "&" + String.join("&", attributes(e)));
			for (String[] e : LAYOUT) out.add("action=set_layer&id=" + e[0] + "&page=" + e[1] + "&value=" + values.get(e[1] + "/" + e[0]));
			out.add("action=done");
			return out;
		}

		void tell(String text) {
			InetSocketAddress p = peer;
			log(tag, p == null ? "not sent, no app has sent ready here: " + text : "-> " + p + " " + text);
			if (p != null) send(p, text.getBytes(UTF_8));
		}

		/** Layout file in ElementsXmlStore's format to TCP 4003 (FileReceiver) where the app's frames come from, one element a line (it drops line ends). */
		void push() {
			InetAddress p = app;
			if (p == null) { log(tag, "layout file not sent, no frame from the app yet"); return; }
			StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n<elements>\n");
			List<String[]> all = new ArrayList<>(Arrays.asList(LAYOUT));
			all.add(new String[] {"9", "0", "lbl", "Layout file from " + name, "50", "55", "45", "12", ""});
			for (String[] e : all) {
				List<String> a = new ArrayList<>(List.of("id=" + e[0], "type=" + e[2], "page=" + e[1]));
				a.addAll(attributes(e));
				a.add("value=" + values.getOrDefault(e[1] + "/" + e[0], e[3]));
				x.append("<element");
				for (String kv : a) x.append(' ').append(kv, 0, kv.indexOf('=')).append("=\"")
					.append(kv.substring(kv.indexOf('=') + 1).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
				x.append(" />\n");
			}
			byte[] file = x.append("</elements>\n").toString().getBytes(UTF_8);
			try (Socket s = new Socket()) {
				s.bind(new InetSocketAddress(addr, 0));
				s.connect(new InetSocketAddress(p, PC_PORT), 3000);
				s.getOutputStream().write(file);
				log(tag, "-> " + s.getRemoteSocketAddress() + " tcp layout file, " + all.size() + " elements, " + file.length + " bytes");
			} catch (IOException e) {
				log(tag, "layout file to " + p + " failed: " + e.getMessage());
			}
		}
	}

	/** The icons that alive names (the app downloads and shows them): a disc in the role's colour. */
	static void startHttp() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(http, httpPort), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			log("http", "<- " + ex.getRemoteAddress() + " GET " + path);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			if (path.matches("/icon-(pc|learn)\\.png")) {
				BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
				for (int y = 0; y < 64; y++)
					for (int x = 0; x < 64; x++)
						if ((x - 32) * (x - 32) + (y - 32) * (y - 32) < 900) img.setRGB(x, y, path.contains("learn") ? 0xFF2E7D32 : 0xFF1565C0);
				ImageIO.write(img, "png", png);
			}
			ex.sendResponseHeaders(png.size() > 0 ? 200 : 404, png.size() > 0 ? png.size() : -1);
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
	}
}
