// Stands in for the app's backend: answers every request at <base>/<InterfaceName>, state in memory, reference data from seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackendServer {
	private static HttpServer server;
	private static final Gson GSON = new Gson();
	private static final String[] RK = {"rid", "status", "rtype", "lname", "sname", "sorder", "date", "time", "start", "stop", "busnumber", "money", "endmoney"};
	private static final String PAID = "已支付", PENDING = "待支付", FAILED = "失败";

	/** Request parameters; a missing one reads as "". */
	static class P extends HashMap<String, String> {
		@Override
		public String get(Object k) {
			String v = super.get(k);
			return v == null ? "" : v;
		}
	}

	private final Map seed;
	// Every account, booking, order, payment and message lives only in these in-memory lists and
	// maps, seeded from seed.json at start; nothing is written back, so each restart returns to
	// the seed.
	private final List<Map> users, res, cars, orders = new ArrayList<>(), recharges = new ArrayList<>(), vouchers = new ArrayList<>(),
			contribs = new ArrayList<>(), passes = new ArrayList<>(), pushes = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final Map<String, Function<P, Object>> h = new HashMap<>();
	private final Random random = new Random();
	private int seq = 1000;
	private String base;

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("backend stand-in at http://localhost:" + port() + "/");
		new CountDownLatch(1).await();
	}

	public static synchronized void ensureStarted() {
		if (server != null) return;
		try {
			BackendServer b = new BackendServer(seedPath());
			HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
			s.createContext("/", b::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
			Thread t = new Thread(s::start);
			t.setDaemon(true); // the dispatcher thread inherits it, so tests and the launcher can exit
			t.start();
			t.join();
			server = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("backend stand-in cannot start on port " + port(), e);
		}
	}

	private static int port() {
		return Integer.parseInt(System.getProperty("ibus.port", "18080"));
	}

	private static Path seedPath() {
		Path p = Paths.get(System.getProperty("ibus.seed", "stubs/server/seed.json"));
		if (Files.exists(p)) return p;
		try {
			for (File d = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()); d != null; d = d.getParentFile()) {
				Path q = d.toPath().resolve("stubs/server/seed.json");
				if (Files.exists(q)) return q;
			}
		} catch (Exception ignored) {
		}
		return p;
	}

	BackendServer(Path seedFile) throws IOException {
		try (Reader r = Files.newBufferedReader(seedFile, UTF_8)) {
			seed = GSON.fromJson(r, Map.class);
		}
		users = L("users");
		res = L("reservations");
		cars = L("cars");
		for (Map u : users) welcome(u);
		routes();
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		String ct = "text/plain; charset=utf-8";
		int code = 200;
		byte[] out;
		try {
			String path = x.getRequestURI().getPath().substring(1), host = x.getRequestHeaders().getFirst("Host");
			P p = new P();
			form(x.getRequestURI().getRawQuery(), p);
			if ("POST".equalsIgnoreCase(x.getRequestMethod())) {
				byte[] body = x.getRequestBody().readAllBytes();
				String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
				if (type.startsWith("multipart/")) multipart(body, type, p);
				else form(new String(body, UTF_8), p);
			}
			Function<P, Object> f = h.get(path);
			Map pages = (Map) seed.get("pages");
			if (f != null) {
				Object r;
				synchronized (this) {
					base = "http://" + (host == null ? "localhost:" + port() : host) + "/";
					r = f.apply(p);
				}
				if (r instanceof String) out = ((String) r).getBytes(UTF_8);
				else {
					out = GSON.toJson(r).getBytes(UTF_8);
					ct = "application/json; charset=utf-8";
				}
			} else if (pages.containsKey(path)) {
				out = s(pages, path).getBytes(UTF_8);
				ct = "text/html; charset=utf-8";
			} else if (path.startsWith("img/") && path.endsWith(".png")) {
				out = png(path);
				ct = "image/png";
			} else if (path.startsWith("userimg/") && avatars.containsKey(path)) {
				out = avatars.get(path);
				ct = "image/jpeg";
			} else {
				code = 404;
				out = "not found".getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = "0".getBytes(UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", ct);
		x.sendResponseHeaders(code, out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	private static void form(String q, P p) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	/** Text parts are decoded as UTF-8; a file part is kept byte for byte (one char per byte). */
	private static void multipart(byte[] body, String type, P p) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find()) return;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(i < 0 ? "" : part.substring(0, i));
			if (!n.find()) continue;
			String v = part.substring(i + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			p.put(n.group(1), part.substring(0, i).contains("filename=") ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static byte[] png(String name) throws IOException {
		BufferedImage im = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		int c = name.hashCode();
		g.setColor(new Color(c & 0xffffff));
		g.fillRect(0, 0, 640, 240);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	// ---- helpers ----

	private List<Map> L(String k) {
		return (List<Map>) seed.get(k);
	}

	static String s(Map m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v.toString();
	}

	static Map obj(Object... kv) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Map pick(Map m, String... ks) {
		Map o = new LinkedHashMap();
		for (String k : ks) o.put(k, s(m, k));
		return o;
	}

	static List<Map> pickAll(List<Map> l, String... ks) {
		List<Map> o = new ArrayList<>();
		for (Map m : l) o.add(pick(m, ks));
		return o;
	}

	/** The entries whose values equal the given key/value pairs. */
	static List<Map> where(List<Map> l, String... kv) {
		List<Map> o = new ArrayList<>();
		next:
		for (Map m : l) {
			for (int i = 0; i < kv.length; i += 2) if (!s(m, kv[i]).equals(kv[i + 1])) continue next;
			o.add(m);
		}
		return o;
	}

	static Map find(List<Map> l, String... kv) {
		List<Map> w = where(l, kv);
		return w.isEmpty() ? null : w.get(0);
	}

	static List<Map> newest(List<Map> l) {
		List<Map> o = new ArrayList<>(l);
		Collections.reverse(o);
		return o;
	}

	static double d(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String fmt(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String now(String f) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(f));
	}

	private String abs(String url) {
		return url.isEmpty() || url.startsWith("http") ? url : base + url;
	}

	private Map user(P p) {
		return find(users, "id", p.get("uid"));
	}

	private Object withUser(P p, Function<Map, Object> f) {
		Map u = user(p);
		return u == null ? "0" : f.apply(u);
	}

	private void add(Map m, String k, double v) {
		m.put(k, fmt(d(s(m, k)) + v));
	}

	private void push(Map u, String type, String content, String msg) {
		pushes.add(obj("pid", "" + ++seq, "uid", s(u, "id"), "content", content, "type", type, "msg", msg, "cdate", now("yyyy-MM-dd HH:mm:ss"), "status", "0"));
	}

	private void earn(Map u, String type, int points) {
		if (u == null || points == 0) return;
		add(u, "points", points);
		contribs.add(obj("uid", s(u, "id"), "type", type, "points", "" + Math.abs(points)));
	}

	private void welcome(Map u) {
		u.put("points", "0");
		earn(u, "3", (int) d(s(seed, "registerPoints")));
		for (Map w : L("welcome")) push(u, s(w, "type"), s(w, "content"), s(w, "msg"));
	}

	// ---- requests ----

	private void routes() {
		// account
		h.put("IfGetIdentifying", p -> {
			if (!p.get("phone").matches("\\d{11}") || p.get("type").equals("2") && find(users, "phone", p.get("phone")) == null) return "0";
			// No SMS is sent here: the six-digit code is kept in codes for the later register or
			// password check and returned to the app in the reply.
			String c = String.format("%06d", random.nextInt(1000000));
			codes.put(p.get("phone"), c);
			return obj("identifying", List.of(obj("number", c)));
		});
		h.put("IfUserRegister", this::register);
		h.put("IfUserLogin", p -> {
			Map u = find(users, "phone", p.get("phone"));
			return u == null || !s(u, "password").equals(p.get("password")) ? "2" : obj("user", pick(u, "id", "phone", "sex", "name", "myinvite"));
		});
		h.put("IfEditPassword", p -> {
			Map u = find(users, "phone", p.get("phone"));
			if (!p.get("identifying").equals(codes.get(p.get("phone")))) return "2";
			if (u == null || p.get("password").isEmpty()) return "0";
			u.put("password", p.get("password"));
			codes.remove(p.get("phone"));
			return "1";
		});
		h.put("IfGetUserInfo", p -> withUser(p, u -> obj("user", pick(u, "name", "sex"))));
		h.put("IfUpdateUserInfo", p -> withUser(p, u -> {
			if (p.get("name").isEmpty()) return "0";
			u.put("name", p.get("name"));
			if (!p.get("sex").isEmpty()) u.put("sex", p.get("sex"));
			return "1";
		}));
		h.put("IfGetUserImg", p -> withUser(p, u -> obj("userimg", obj("imgurl", abs(s(u, "img"))))));
		h.put("IfUpdateUserImg", p -> withUser(p, u -> {
			if (p.get("userimg").isEmpty()) return "0";
			String path = "userimg/" + s(u, "id") + "-" + ++seq + ".jpg";
			avatars.put(path, p.get("userimg").getBytes(ISO_8859_1));
			u.put("img", path);
			return "1";
		}));
		// cities, lines, stations, timetables
		h.put("IfGetCity", p -> obj("ctylist", pickAll(L("cities"), "id", "city")));
		h.put("IfGetBType", p -> obj("ctylist", pickAll(where(L("btypes"), "cityid", p.get("cityid")), "id", "type", "start", "end")));
		h.put("IfGetBBusList", p -> {
			if (!p.containsKey("btypeid")) return obj("bbus", pickAll(L("bbus"), "id", "name"));
			List<Map> l = pickAll(where(L("bbus"), "btypeid", p.get("btypeid")), "id", "name", "price", "lineimg");
			for (Map m : l) m.put("lineimg", abs(s(m, "lineimg")));
			return obj("bbus", l);
		});
		h.put("IfGetBBusDetail", p -> timetable(find(L("bbus"), "id", p.get("id")), false, "times"));
		h.put("IfGetBBusDetailBack", p -> timetable(find(L("bbus"), "id", p.get("id")), true, "backtimes"));
		h.put("IfGetBidSBusList", p -> obj("sbus", pickAll(where(L("sbus"), "bbusid", p.get("id")), "id", "name")));
		h.put("IfGetSBusStationList", p -> {
			Map l = find(L("sbus"), "id", p.get("id"));
			return l == null ? "0" : obj("stationlist", pickAll((List<Map>) l.get("stations"), "name", "order"));
		});
		h.put("IfGetSBusStation", p -> timetable(find(L("sbus"), "id", p.get("id")), false, "times"));
		// reservations
		h.put("IfPostBusReserve", this::busReserve);
		h.put("IfGetMyReserve", p -> withUser(p, u -> {
			List<String> types = Arrays.asList(p.get("type").split("-"));
			List<Map> l = new ArrayList<>();
			for (Map r : newest(where(res, "uid", s(u, "id"), "paid", "1")))
				if ((p.get("status").isEmpty() || p.get("status").equals(s(r, "status"))) && (p.get("type").isEmpty() || types.contains(s(r, "rtype")))) l.add(pick(r, RK));
			return obj("reserve", l);
		}));
		h.put("IfGetReserve", p -> {
			Map r = find(res, "rid", p.get("rid"));
			return r == null || !p.get("uid").isEmpty() && !p.get("uid").equals(s(r, "uid")) ? "0" : obj("reserve", List.of(pick(r, RK)));
		});
		h.put("IfCancelReserve", p -> withUser(p, u -> {
			Map r = find(res, "rid", p.get("rid"), "uid", s(u, "id"), "paid", "1", "status", "预约");
			if (r == null) return "0";
			r.put("status", "撤销");
			if (s(r, "via").equals("ticket")) add(u, "tickets", 1);
			Map o = find(orders, "rid", s(r, "rid"), "status", PAID);
			if (o != null) {
				add(u, "balance", d(s(o, "money")));
				o.put("status", "已退款");
			}
			return "1";
		}));
		h.put("IfGetReserveBusLocation", p -> {
			Map r = find(res, "rid", p.get("rid")), v = r == null ? null : find(L("vehicles"), "busnumber", s(r, "busnumber"));
			return v == null ? "0" : obj("bus", pick(v, "lat", "lng", "busnumber", "type"));
		});
		// tickets, orders, payments
		h.put("IfGetTicketBuy", p -> obj("ticket", pickAll(L("tickets"), "price", "remark")));
		h.put("IfGetTemporaryTicketPrice", p -> obj("ticket", pickAll(where(L("temptickets"), "cityid", p.get("cityid")), "type", "price")));
		h.put("IfPostTemporaryTicket", p -> withUser(p, u -> {
			Map t = find(L("temptickets"), "cityid", p.get("cityid"), "type", p.get("type"));
			int n = (int) d(p.get("num"));
			if (t == null || n < 1) return "0";
			Map r = reservation(u, "d", "4", "", s(t, "name"), s(t, "price"), "" + n, now("yyyy-MM-dd"), now("HH:mm"), "", "", fmt(d(s(t, "price")) * n));
			res.add(r);
			return obj("reserve", s(r, "rid"));
		}));
		h.put("IfGetMyOrderAll", p -> withUser(p, u -> obj("order", pickAll(newest(where(orders, "uid", s(u, "id"))), "rid", "rtype", "money", "date", "status", "num"))));
		h.put("IfTicketBuyPost", p -> pay(p, "t"));
		h.put("IfPayBusReserve", p -> pay(p, "b"));
		h.put("IfPayTaxiReserve", p -> pay(p, "c"));
		h.put("IfPayEndTaxiReserve", p -> pay(p, "e"));
		h.put("IfPayTemporaryTicket", p -> pay(p, "d"));
		h.put("IfPayMonthTicket", p -> pay(p, "m"));
		h.put("IfTicketBuyStatusPost", p -> withUser(p, u -> {
			Map o = find(orders, "rid", p.get("rid"), "uid", s(u, "id"));
			if (o == null) return "0";
			if (!s(o, "status").equals(PENDING)) return "1";
			// Whether the outside payment went through is read from the status field the request
			// sends; no payment service is contacted.
			if (p.get("status").equals("成功")) return settle(o) ? "1" : "0";
			o.put("status", FAILED);
			return "1";
		}));
		// balance, recharge, vouchers, credits
		h.put("IfGetMyBalance", p -> withUser(p, u -> obj("balance", List.of(obj("money", s(u, "balance"))))));
		h.put("IfRechargePost", p -> withUser(p, u -> {
			String rid = p.get("rid").isEmpty() ? p.get("out_trade_no") : p.get("rid");
			double m = d(p.get("money").isEmpty() ? p.get("price") : p.get("money"));
			if (rid.isEmpty() || m <= 0 || find(recharges, "rid", rid) != null) return "0";
			recharges.add(obj("uid", s(u, "id"), "rid", rid, "money", fmt(m), "date", now("yyyy-MM-dd HH:mm:ss"), "status", PENDING));
			return "1";
		}));
		h.put("IfRechargeStatusPost", p -> withUser(p, u -> {
			List<Map> mine = where(recharges, "uid", s(u, "id"), "status", PENDING);
			Map r = p.get("rid").isEmpty() ? (mine.isEmpty() ? null : mine.get(mine.size() - 1)) : find(recharges, "rid", p.get("rid"), "uid", s(u, "id"));
			if (r == null) return "0";
			if (!s(r, "status").equals(PENDING)) return "1";
			// Here too success comes only from the request's status field; no payment service
			// confirms the recharge.
			boolean ok = p.get("status").equals("成功");
			r.put("status", ok ? "成功" : FAILED);
			if (ok) {
				add(u, "balance", d(s(r, "money")));
				push(u, "3", "充值成功：" + s(r, "money") + "元已存入余额", "0");
			}
			return "1";
		}));
		h.put("IfGetRechargeAll", p -> withUser(p, u -> obj("recharge", pickAll(newest(where(recharges, "uid", s(u, "id"))), "rid", "money", "date", "status"))));
		h.put("IfGetMyVoucher", p -> withUser(p, u -> {
			List<Map> l = new ArrayList<>();
			for (Map v : where(vouchers, "uid", s(u, "id"))) if (d(s(v, "num")) > 0) l.add(pick(v, "num", "price", "date"));
			return obj("voucher", l);
		}));
		h.put("IfGetMyContribution", p -> withUser(p, u -> {
			Map<String, Map> byType = new LinkedHashMap<>();
			for (Map c : where(contribs, "uid", s(u, "id"))) {
				Map a = byType.computeIfAbsent(s(c, "type"), t -> obj("num", "0", "points", "0", "type", t));
				add(a, "num", 1);
				add(a, "points", d(s(c, "points")));
			}
			return obj("contribution", new ArrayList<>(byType.values()));
		}));
		h.put("IfGetMyPointsAll", p -> withUser(p, u -> obj("points", List.of(obj("num", s(u, "points"))))));
		h.put("IfGetVoucherPrice", p -> obj("voucher", List.of(obj("price", s(seed, "voucherPrice")))));
		h.put("IfBuyVoucher", p -> withUser(p, u -> {
			int points = (int) d(p.get("points")), per = (int) d(s(seed, "voucherPrice"));
			if (points < per || points % per != 0 || points > d(s(u, "points"))) return "0";
			String price = "" + points / per, date = LocalDate.now().plusDays((long) d(s(seed, "voucherDays"))).toString();
			Map v = find(vouchers, "uid", s(u, "id"), "price", price, "date", date);
			if (v == null) vouchers.add(v = obj("uid", s(u, "id"), "price", price, "date", date, "num", "0"));
			add(v, "num", 1);
			earn(u, "5", -points);
			return "1";
		}));
		// monthly passes
		h.put("IfGetMonthTicket", p -> obj("ticketlist", pickAll(where(L("monthtickets"), "cityid", p.get("cityid")), "id", "tname", "price", "remark")));
		h.put("IfPostMonthTicket", p -> withUser(p, u -> {
			Map t = find(L("monthtickets"), "id", p.get("type"));
			if (t == null) return "0";
			Map m = obj("rid", "m" + ++seq, "uid", s(u, "id"), "tname", s(t, "tname"), "money", s(t, "price"), "remark", s(t, "remark"), "enddate", "", "paid", "0");
			passes.add(m);
			return obj("reserve", s(m, "rid"));
		}));
		h.put("IfGetMyMonthTicket", p -> withUser(p, u -> obj("mticket", pickAll(newest(where(passes, "uid", s(u, "id"), "paid", "1")), "tname", "money", "enddate", "remark"))));
		// special car
		h.put("IfGetTaxiType", p -> obj("taxi", L("taxi")));
		h.put("IfPostTaxiReserve", p -> withUser(p, u -> {
			Map t = find(L("taxi"), "type", p.get("type"));
			if (t == null || d(p.get("money")) <= 0) return "0";
			Map r = reservation(u, "c", "3", p.get("type"), s(t, "name"), "", "0", now("yyyy-MM-dd"), now("HH:mm"), p.get("start"), p.get("stop"), fmt(d(p.get("money"))));
			for (String k : new String[] {"share", "num", "flat", "flng", "slat", "slng", "distance"}) r.put(k, p.get(k));
			res.add(r);
			return obj("reserve", s(r, "rid"));
		}));
		h.put("IfTaxiReserveFinish", p -> withUser(p, u -> {
			Map r = find(res, "rid", p.get("rid"), "uid", s(u, "id"), "rtype", "3", "status", "送达");
			double back = r == null ? 0 : d(s(r, "money")) - d(s(r, "endmoney"));
			if (r == null || back < 0) return "0";
			add(u, "balance", back);
			r.put("status", "完成");
			return "1";
		}));
		// vehicles and cars
		h.put("IfGetAllBusLocation", p -> {
			double lat = d(p.get("lat")), lng = d(p.get("lng"));
			List<Map> l = new ArrayList<>();
			// Vehicle positions are read unchanged from the seed, so buses and cars never move
			// between calls; the reservation and my-car location requests read the same fixed
			// points.
			for (Map v : L("vehicles")) {
				double dy = (d(s(v, "lat")) - lat) * 111, dx = (d(s(v, "lng")) - lng) * 111 * Math.cos(Math.toRadians(lat));
				if (dx * dx + dy * dy > 30 * 30) continue;
				Map b = pick(v, "type", "lat", "lng", "lineid", "linename", "busnumber"), line = find(L("bbus"), "id", s(v, "lineid"));
				if (s(v, "type").equals("1") && line != null) b.putAll(obj("price", s(line, "price"), "lineimg", abs(s(line, "lineimg"))));
				l.add(b);
			}
			return obj("bus", l);
		});
		h.put("IfGetMyCarList", p -> withUser(p, u -> obj("carlist", pickAll(where(cars, "uid", s(u, "id")), "carnumber"))));
		h.put("IfGetCarNumberLike", p -> {
			List<Map> l = new ArrayList<>();
			String q = p.get("carnumber").trim().toUpperCase();
			for (Map v : L("vehicles")) if (!q.isEmpty() && s(v, "busnumber").toUpperCase().contains(q)) l.add(obj("carnumber", s(v, "busnumber")));
			return l.isEmpty() ? "0" : obj("carlist", l);
		});
		h.put("IfAddMyCar", p -> withUser(p, u -> {
			if (find(L("vehicles"), "busnumber", p.get("carnumber")) == null) return "0";
			if (find(cars, "uid", s(u, "id"), "carnumber", p.get("carnumber")) != null) return "2";
			cars.add(obj("uid", s(u, "id"), "carnumber", p.get("carnumber")));
			return "1";
		}));
		h.put("IfDelMyCar", p -> withUser(p, u -> cars.remove(find(cars, "uid", s(u, "id"), "carnumber", p.get("carnumber"))) ? "1" : "0"));
		h.put("IfGetMyCarLocation", p -> withUser(p, u -> {
			List<Map> l = new ArrayList<>();
			for (Map c : where(cars, "uid", s(u, "id"))) {
				Map v = find(L("vehicles"), "busnumber", s(c, "carnumber"));
				if (v != null) l.add(obj("lat", s(v, "lat"), "lng", s(v, "lng"), "carnumber", s(v, "busnumber")));
			}
			return obj("carlocation", l);
		}));
		// push messages, banner
		h.put("IfGetPushCount", p -> withUser(p, u -> obj("push", obj("pcount", "" + where(pushes, "uid", s(u, "id"), "status", "0").size()))));
		h.put("IfGetPushList", p -> withUser(p, u -> {
			List<Map> l = pickAll(newest(where(pushes, "uid", s(u, "id"))), "pid", "content", "type", "msg", "cdate", "status");
			for (Map m : l) if (s(m, "type").equals("1")) m.put("msg", abs(s(m, "msg")));
			return obj("push", l);
		}));
		h.put("IfPushReadSet", p -> withUser(p, u -> {
			Map m = find(pushes, "pid", p.get("pid"), "uid", s(u, "id"));
			if (m == null) return "0";
			m.put("status", "1");
			return "1";
		}));
		h.put("IfGetAD", p -> {
			Map ad = (Map) seed.get("ad");
			return obj("ad", obj("img", abs(s(ad, "img")), "url", abs(s(ad, "url"))));
		});
	}

	private Object register(P p) {
		String phone = p.get("phone");
		if (find(users, "phone", phone) != null) return "2";
		if (p.get("identifying").isEmpty() || !p.get("identifying").equals(codes.get(phone))) return "3";
		if (p.get("password").isEmpty() || p.get("name").isEmpty()) return "0";
		String id = "" + (users.size() + 1);
		Map inviter = p.get("invite").isEmpty() ? null : find(users, "myinvite", p.get("invite"));
		Map u = obj("id", id, "phone", phone, "password", p.get("password"), "name", p.get("name"), "sex", p.get("sex").isEmpty() ? "男" : p.get("sex"),
				"myinvite", String.format("IB%04d", Integer.parseInt(id)), "balance", s(seed, "newBalance"), "tickets", s(seed, "newTickets"), "inviter", s(inviter, "id"));
		users.add(u);
		codes.remove(phone);
		welcome(u);
		return "1";
	}

	/** Station, name, order and departure times of a line: its first station, or its last one for the way back. */
	private Object timetable(Map line, boolean back, String times) {
		if (line == null) return "0";
		List<Map> st = (List<Map>) line.get("stations");
		List<Map> tl = new ArrayList<>();
		for (Object t : (List) line.get(times)) tl.add(obj("time", t));
		Map m = new LinkedHashMap(st.get(back ? st.size() - 1 : 0));
		m.put("timelist", tl);
		return obj("station", m);
	}

	private Map reservation(Map u, String prefix, String rtype, String lid, String lname, String sname, String sorder, String date, String time, String start,
			String stop, String money) {
		return obj("rid", prefix + ++seq, "uid", s(u, "id"), "rtype", rtype, "lid", lid, "status", "预约", "lname", lname, "sname", sname, "sorder", sorder,
				"date", date, "time", time, "start", start, "stop", stop, "busnumber", "", "money", money, "endmoney", money, "paid", "0");
	}

	/** Drive-school screen sends id (GET) and wants {"reserve":id} or "6"; the order screens (POST) want "1". */
	private Object busReserve(P p) {
		Map u = user(p);
		boolean direct = p.containsKey("id");
		String rtype = direct ? "1" : p.get("type");
		Map line = find(L(rtype.equals("2") ? "sbus" : "bbus"), "id", p.get("lid"));
		if (u == null || line == null || !(rtype.equals("1") || rtype.equals("2"))) return "0";
		List<Map> sts = (List<Map>) line.get("stations");
		Map st = find(sts, rtype.equals("2") ? "order" : "id", p.get("sid"));
		List all = new ArrayList((List) line.get("times"));
		if (line.containsKey("backtimes")) all.addAll((List) line.get("backtimes"));
		String date = p.get("date"), time = p.get("time");
		if (st == null || !all.contains(time) || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return "0";
		List<Map> same = where(res, "rtype", rtype, "lid", s(line, "id"), "date", date, "time", time, "paid", "1", "status", "预约");
		if (!where(same, "uid", s(u, "id")).isEmpty()) return "2";
		if (same.size() >= d(s(line, "seats"))) return "4";
		Map r = reservation(u, rtype.equals("2") ? "s" : "b", rtype, s(line, "id"), s(line, "name"), s(st, "name"), s(st, "order"), date, time, s(sts.get(0), "name"),
				s(sts.get(sts.size() - 1), "name"), s(line, "price"));
		res.add(r);
		if (hasPass(u, date)) {
			r.put("via", "pass");
			book(u, r);
			return direct ? "6" : "1";
		}
		if (direct) return obj("reserve", s(r, "rid"));
		if (d(s(u, "tickets")) < 1) {
			res.remove(r);
			return "5";
		}
		add(u, "tickets", -1);
		r.put("via", "ticket");
		book(u, r);
		return "1";
	}

	private boolean hasPass(Map u, String date) {
		for (Map m : where(passes, "uid", s(u, "id"), "paid", "1")) if (s(m, "enddate").compareTo(date) >= 0) return true;
		return false;
	}

	private void book(Map u, Map r) {
		r.put("paid", "1");
		r.put("status", "预约");
		String rid = s(r, "rid");
		if (s(r, "rtype").equals("3")) {
			for (Map v : where(L("vehicles"), "type", "3"))
				if (where(res, "busnumber", s(v, "busnumber"), "status", "接单").isEmpty()) {
					r.put("busnumber", s(v, "busnumber"));
					r.put("sname", s(v, "busnumber")); // 司机及车辆: the seed's vehicles carry no driver name
					r.put("status", "接单");
					break;
				}
		} else r.put("busnumber", s(find(L("vehicles"), "lineid", s(r, "lid"), "type", s(r, "rtype")), "busnumber"));
		String what = s(r, "rtype").equals("3") ? "专车从" + s(r, "start") + "到" + s(r, "stop") : s(r, "lname") + " " + s(r, "sname");
		push(u, "bcdBCD".indexOf(rid.charAt(0)) >= 0 ? "2" : "0", "预约成功：" + what + "，" + s(r, "date") + " " + s(r, "time"), rid);
	}

	/**
	 * One payment path for all six pay requests (kind t ticket purchase, b bus, c special car, e its remainder, d temporary
	 * ticket, m monthly pass). The balance and chosen vouchers are checked now; the balance pays only what the vouchers and
	 * Alipay leave. With nothing left for Alipay the order is settled at once, otherwise it waits for a paid status.
	 */
	private Object pay(P p, String kind) {
		Map u = user(p);
		if (u == null) return "0";
		String rid = p.get("rid"), num = "1", otype = kind.equals("m") ? "3" : kind.equals("d") ? "2" : "1";
		Map item = null;
		double owed;
		if (kind.equals("t")) {
			Map t = find(L("tickets"), "type", p.get("type"));
			int n = (int) d(p.get("num"));
			if (t == null || n < 1 || rid.isEmpty()) return "0";
			owed = d(s(t, "price")) * n;
			num = "" + n;
			otype = s(t, "type");
		} else {
			item = find(kind.equals("m") ? passes : res, "rid", rid, "uid", s(u, "id"));
			String rt = "bcde".indexOf(kind) < 0 ? "" : new String[] {"1", "3", "4", "3"}["bcde".indexOf(kind)];
			if (item == null || !rt.equals("") && !rt.equals(s(item, "rtype"))) return "0";
			if (kind.equals("e")) {
				owed = d(s(item, "endmoney")) - d(s(item, "money"));
				if (!s(item, "status").equals("送达") || owed <= 0) return "0";
				rid += "-2";
			} else {
				if (!s(item, "paid").equals("0")) return "0";
				owed = d(s(item, "money"));
			}
			if (kind.equals("d")) num = s(item, "sorder");
		}
		Map o = find(orders, "rid", rid);
		if (o != null && !s(o, "status").equals(PENDING) && !s(o, "status").equals(FAILED)) return "0";
		double bal = d(p.get("balance")), am = d(p.get("amoney")), vv = useVouchers(u, p.get("voucher"), false);
		if (vv < 0 || bal < 0 || bal > d(s(u, "balance")) + 0.005 || bal + vv + am < owed - 0.005) return "0";
		if (o == null) orders.add(o = obj("rid", rid, "uid", s(u, "id")));
		o.putAll(obj("rtype", otype, "money", fmt(owed), "date", now("yyyy-MM-dd HH:mm:ss"), "status", PENDING, "num", num, "kind", kind, "item",
				item == null ? "" : s(item, "rid"), "bal", fmt(Math.min(bal, Math.max(0, owed - vv - am))), "voucher", p.get("voucher")));
		if (am <= 0 && !settle(o)) return "0";
		return "1";
	}

	/** Takes the recorded balance and vouchers, marks the order and its item paid, and credits the points. */
	private boolean settle(Map o) {
		Map u = find(users, "id", s(o, "uid"));
		double bal = d(s(o, "bal")), owed = d(s(o, "money"));
		if (bal > d(s(u, "balance")) + 0.005 || useVouchers(u, s(o, "voucher"), false) < 0) return false;
		useVouchers(u, s(o, "voucher"), true);
		add(u, "balance", -bal);
		o.put("status", PAID);
		String kind = s(o, "kind");
		Map item = find(kind.equals("m") ? passes : res, "rid", s(o, "item"));
		int n = (int) d(s(o, "num"));
		if (kind.equals("t")) {
			Map t = find(L("tickets"), "type", s(o, "rtype"));
			if (t.containsKey("days")) passes.add(item = obj("rid", s(o, "rid"), "uid", s(u, "id"), "tname", "月票", "money", s(o, "money"), "remark", s(t, "remark"),
					"days", "" + (int) d(s(t, "days")) * n, "paid", "0"));
			else add(u, "tickets", d(s(t, "rides")) * n);
		}
		if (kind.equals("e")) item.put("status", "完成");
		else if (kind.equals("m") || item != null && passes.contains(item)) {
			LocalDate today = LocalDate.now(), from = today.minusDays(1);
			for (Map m : where(passes, "uid", s(u, "id"), "paid", "1")) if (LocalDate.parse(s(m, "enddate")).isAfter(from)) from = LocalDate.parse(s(m, "enddate"));
			// a VIP pass ends on the date its dialog showed: the same day next month, a day past the month's end rolling over as Calendar does
			item.put("enddate", (kind.equals("m") ? today.withDayOfMonth(1).plusMonths(1).plusDays(today.getDayOfMonth() - 1) : from.plusDays((long) d(s(item, "days")))).toString());
			item.put("paid", "1");
			push(u, "4", "包月成功：" + s(item, "tname") + "，有效期至" + s(item, "enddate"), s(item, "rid"));
		} else if (item != null) book(u, item);
		earn(u, "1", (int) owed);
		earn(find(users, "id", s(u, "inviter")), "4", (int) d(s(seed, "referPoints")));
		return true;
	}

	/** Value of the vouchers chosen in a pay request ({"voucher":[{num,price,date}]}), or -1 when the user lacks them. */
	private double useVouchers(Map u, String json, boolean take) {
		if (json.isEmpty()) return 0;
		double sum = 0;
		try {
			for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("voucher")) {
				int n = (int) d(e.getAsJsonObject().get("num").getAsString());
				if (n <= 0) continue;
				String price = e.getAsJsonObject().get("price").getAsString(), date = e.getAsJsonObject().get("date").getAsString();
				Map v = null;
				for (Map c : where(vouchers, "uid", s(u, "id"), "date", date)) if (d(s(c, "price")) == d(price)) v = c;
				if (v == null || d(s(v, "num")) < n) return -1;
				if (take) add(v, "num", -n);
				sum += d(price) * n;
			}
		} catch (RuntimeException e) {
			return -1;
		}
		return sum;
	}
}
