// A stand-in for the app's rewards server, which can't be had. It answers only the requests the
// app makes (the wire format WeRewardAPI follows), over HTTPS on 127.0.0.1:443. Its data lives in
// memory, seeded from a plain text file; every answer is computed from that data.
// Run from the repo root: java stubs/server/Server.java [seed file] [PKCS12 key store] [port]
// (JDK only; the key store password is "changeit"; stubs/server/run makes the key store).
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class Server {
	static final String BASE = "https://api.rewards-service.example";
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	static class Patron {
		String id, key, email, pass, name, tw, fb, fs, paypal, address, city, state, zip, ssn, cs;
		int balance, lifetime;
		Set<String> follows = new HashSet<>();
		List<Object> referrals = new ArrayList<>(), cashOuts = new ArrayList<>(), notes = new ArrayList<>();
	}
	// a place, a product or a task (kind), all shown as a business in replies
	static class Biz {
		String kind, pub, name, a1 = "", city = "", state = "", zip = "", phone = "", type, desc = "", verif = "";
		String bg = "", bgLink = "", color = "", tagline = "", question = "";
		int id, points, simple;
		long twitter;
		double lat, lon;
		boolean promo;
		List<String> choices = new ArrayList<>();
	}
	// a claim (transaction)
	static class Tx {
		String pub, status, approved = "", rejected = "", text = "", challenge;
		Patron p;
		Biz b;
		int points, stars;
		boolean simple;
		Instant auto;
		byte[] photo;
		long seq;
	}

	// the data; every access holds DATA's lock
	static final Object DATA = new Object();
	static final Map<String, Patron> patrons = new LinkedHashMap<>();
	static final Map<String, Biz> biz = new LinkedHashMap<>();
	static final List<Tx> txs = new ArrayList<>();
	static final Map<String, String> tokens = new HashMap<>();
	static final List<Object> feedback = new ArrayList<>(), posts = new ArrayList<>(), shares = new ArrayList<>();
	static long seq;
	static int nextTx = 5001, nextCashOut = 1;

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		seed(Paths.get(a.length > 0 ? a[0] : "stubs/server/seed.txt"));
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(a.length > 1 ? a[1] : "stubs/server/server.p12")) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		int port = a.length > 2 ? Integer.parseInt(a[2]) : 443;
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx));
		s.setExecutor(Executors.newCachedThreadPool());
		s.createContext("/", Server::handle);
		s.start();
		System.out.println("stub rewards server listening on 127.0.0.1:" + port);
	}

	// ---- seed file: one record a line, fields split by '|' (see seed.txt)
	static void seed(Path f) throws IOException {
		for (String line : Files.readAllLines(f, UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] v = line.split("\\|", -1);
			switch (v[0]) {
			case "patron": {
				Patron p = new Patron();
				p.id = v[1]; p.key = v[2]; p.email = v[3]; p.pass = v[4]; p.name = v[5]; p.tw = v[6]; p.fb = v[7]; p.fs = v[8];
				p.paypal = v[9]; p.address = v[10]; p.city = v[11]; p.state = v[12]; p.zip = v[13]; p.ssn = v[14];
				p.balance = Integer.parseInt(v[15]); p.lifetime = Integer.parseInt(v[16]); p.cs = v[17];
				patrons.put(p.id, p);
				break;
			}
			case "place": {
				Biz b = newBiz("place", v[1], v[2], v[3], v[4], v[5]);
				b.a1 = v[6]; b.city = v[7]; b.state = v[8]; b.zip = v[9]; b.phone = v[10];
				b.lat = Double.parseDouble(v[11]); b.lon = Double.parseDouble(v[12]);
				b.simple = Integer.parseInt(v[13]); b.promo = v[14].equals("true"); b.twitter = Long.parseLong(v[15]);
				b.verif = v[16]; b.desc = v[17]; b.bg = v[18]; b.bgLink = v[19]; b.color = v[20];
				break;
			}
			case "product": {
				Biz b = newBiz("product", v[1], v[2], v[3], v[4], "product");
				b.twitter = Long.parseLong(v[5]); b.verif = v[6]; b.desc = v[7];
				break;
			}
			case "task": {
				Biz b = newBiz("task", "0", v[1], v[2], v[4], "task");
				b.tagline = v[3]; b.question = v[5]; b.choices = List.of(v[6].split(";"));
				break;
			}
			case "claim": {
				Tx t = newTx(v[1], patrons.get(v[2]), biz.get(v[3]), Integer.parseInt(v[5]));
				t.status = v[4];
				t.auto = Instant.now().plus(Duration.ofDays(Long.parseLong(v[6]))).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
				t.approved = v[7]; t.rejected = v[8];
				if (v[9].equals("y")) t.photo = image(t.pub, "jpg");
				break;
			}
			case "referral":
				patrons.get(v[1]).referrals.add(0, m("name", v[2], "location", v[3], "avatar", BASE + "/images/" + v[4], "points_earned", Integer.parseInt(v[5])));
				break;
			case "cashout":
				patrons.get(v[1]).cashOuts.add(0, m("id", Integer.parseInt(v[2]), "amount_in_cents", Integer.parseInt(v[3])));
				nextCashOut = Math.max(nextCashOut, Integer.parseInt(v[2]) + 1);
				break;
			case "follow":
				patrons.get(v[1]).follows.add(v[2]);
				break;
			default:
				throw new IOException("bad seed line: " + line);
			}
		}
	}

	static Biz newBiz(String kind, String id, String pub, String name, String points, String type) {
		Biz b = new Biz();
		b.kind = kind; b.id = Integer.parseInt(id); b.pub = pub; b.name = name; b.points = Integer.parseInt(points); b.type = type;
		biz.put(pub, b);
		return b;
	}

	static Tx newTx(String pub, Patron p, Biz b, int points) {
		Tx t = new Tx();
		t.pub = pub; t.p = p; t.b = b; t.points = points; t.seq = ++seq;
		txs.add(t);
		return t;
	}

	// ---- requests
	static class Req {
		String method, path, host;
		Map<String, String> q = new HashMap<>();
		byte[] photo;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "api.rewards-service.example");
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
			if (ct.startsWith("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			else if (body.length > 0) form(new String(body, UTF_8));
		}

		String get(String k) { return q.getOrDefault(k, "").trim(); }

		void form(String s) {
			if (s == null) return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		}

		static String dec(String s) {
			try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
		}

		// parts: headers, blank line, content, CRLF, next boundary; only the file part "photo" is kept
		void multipart(byte[] b, String boundary) {
			byte[] sep = ("--" + boundary).getBytes(ISO_8859_1);
			int i = find(b, sep, 0);
			while (i >= 0) {
				int start = i + sep.length + 2, next = find(b, sep, start);
				int he = find(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
				if (next < 0 || he < 0 || he > next) break;
				String head = new String(b, start, he - start, ISO_8859_1);
				byte[] val = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(head);
				String name = m.find() ? m.group(1) : "";
				if (head.toLowerCase().contains("filename=")) { if (name.equals("photo") && val.length > 0) photo = val; }
				else q.put(name, new String(val, UTF_8));
				i = next;
			}
		}

		static int find(byte[] b, byte[] p, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
				for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
				return i;
			}
			return -1;
		}
	}

	static class Reply {
		int code;
		String type, location;
		byte[] body;

		Reply(int code, String type, String body) { this(code, type, body.getBytes(UTF_8)); }
		Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = new Req(ex);
			synchronized (DATA) {
				approveDue();
				r = route(q);
			}
			if (r == null) r = new Reply(404, "text/plain", "Not found\n");
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", "Server error: " + e + "\n");
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + r.code);
		if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
	}

	// requests that carry patron_id and need a known patron
	static final Set<String> PATRON_API = Set.of("GET /api/businesses/search", "GET /api/products", "GET /api/tasks",
			"GET /api/rewards", "POST /api/patrons/cashout", "POST /api/patrons/more_info", "POST /api/rewards/challenge",
			"POST /api/feedback", "POST /api/patrons/holla", "POST /api/patrons/follow", "GET /api/patrons/relationship",
			"POST /api/transactions", "POST /api/transactions/share", "GET /api/notifications");

	static Reply route(Req r) throws Exception {
		String k = r.method + " " + r.path, path = r.path;
		Patron p = patrons.get(r.get("patron_id"));
		boolean productGet = k.startsWith("GET /api/products/") && path.length() > 14;
		if ((PATRON_API.contains(k) || productGet) && p == null) return json(err("Unknown patron"));
		switch (k) {
		case "POST /api/patrons/reauth": return reauth(r, p);
		case "GET /api/businesses/search": return search(r, p);
		case "GET /api/products": return json(ok("products", page(kind("product"), r).stream().map(b -> bizJson(b, null)).collect(Collectors.toList())));
		case "GET /api/tasks": return json(ok("tasks", page(kind("task"), r).stream().map(Server::taskJson).collect(Collectors.toList())));
		case "GET /api/rewards": return rewards(p);
		case "POST /api/patrons/cashout": return cashout(p);
		case "POST /api/patrons/more_info": return moreInfo(r, p);
		case "POST /api/rewards/challenge": return challenge(r, p);
		case "POST /api/feedback":
			if (r.get("text").isEmpty()) return json(err("Feedback text is required"));
			feedback.add(m("patron_id", p.id, "text", r.get("text")));
			return json(ok());
		case "POST /api/patrons/holla": return holla(r, p);
		case "POST /api/patrons/follow":
			if (!linked(p.tw)) return json(err("Twitter is not linked"));
			if (r.get("twitter_id").isEmpty()) return json(err("Missing twitter_id"));
			p.follows.add(r.get("twitter_id"));
			return json(ok());
		case "GET /api/patrons/relationship": return json(ok("relationship", m("followed_by", p.follows.contains(r.get("twitter_id")))));
		case "POST /api/transactions": return claim(r, p);
		case "POST /api/transactions/share": {
			Tx t = tx(r.get("transaction_id"));
			if (t == null || t.p != p) return json(err("Unknown transaction"));
			shares.add(m("transaction_id", t.pub, "text", r.get("text"), "twitter", bool(r.get("twitter")), "facebook", bool(r.get("facebook"))));
			return json(ok());
		}
		case "GET /api/notifications": {
			List<Object> n = new ArrayList<>(p.notes);
			p.notes.clear();
			return json(ok("notifications", n));
		}
		case "GET /webview/login": return loginPage(r.get("device_id"), "");
		case "POST /webview/login": {
			for (Patron x : patrons.values())
				if (x.email.equalsIgnoreCase(r.get("email")) && x.pass.equals(r.q.getOrDefault("password", ""))) {
					String t = UUID.randomUUID().toString().replace("-", "");
					tokens.put(t, x.id);
					return redirect("https://wereward.com/landing?token=" + t);
				}
			return loginPage(r.get("device_id"), "Wrong e-mail or password");
		}
		case "GET /landing": {
			Patron x = patrons.get(tokens.get(r.get("token")));
			if (x == null) return null;
			return html("Welcome", "<p>Welcome, " + h(x.name) + "</p>\n<code id=\"patron\">" + js(patronJson(x)) + "</code>");
		}
		case "GET /webview/account": return p == null ? null : accountPage(p);
		case "POST /webview/account":
			if (p == null) return null;
			p.paypal = r.get("paypal_address");
			return redirect("https://" + r.host + "/webview/account?patron_id=" + p.id);
		case "GET /webview/product_ads": {
			StringBuilder b = new StringBuilder();
			for (Biz x : kind("product")) b.append("<p><a href=\"wra://").append(h(x.pub)).append("\"><img src=\"").append(BASE).append("/images/biz_").append(h(x.pub)).append("_small.png\"> ").append(h(x.name)).append("</a></p>\n");
			return html("Products", b.toString());
		}
		case "GET /webview/poll": {
			Biz t = biz.get(r.get("public_id"));
			if (t == null || !t.kind.equals("task") || p == null) return null;
			StringBuilder b = new StringBuilder("<form id=\"f\" method=\"post\" action=\"/webview/poll\">\n<input type=\"hidden\" name=\"public_id\" value=\"" + h(t.pub) + "\">\n<input type=\"hidden\" name=\"patron_id\" value=\"" + h(p.id) + "\">\n<p>" + h(t.question) + "</p>\n");
			for (String c : t.choices) b.append("<p><label><input type=\"radio\" name=\"answer\" value=\"").append(h(c)).append("\"> ").append(h(c)).append("</label></p>\n");
			b.append("</form>\n<script>\nfunction submittable() { var a = document.getElementsByName('answer'); for (var i = 0; i < a.length; i++) if (a[i].checked) return 'true'; return 'false'; }\nfunction submit_answer() { document.getElementById('f').submit(); }\n</script>");
			return html(t.name, b.toString());
		}
		case "POST /webview/poll": {
			Biz t = biz.get(r.get("public_id"));
			String id = "error";
			if (t != null && t.kind.equals("task") && p != null && t.choices.contains(r.get("answer"))) {
				Tx x = newTx("t-" + nextTx++, p, t, t.points);
				x.status = "pending"; x.auto = in7days(); x.text = r.get("answer");
				id = x.pub;
			}
			return redirect("https://" + r.host + "/webview/poll_submitted?transaction_id=" + id);
		}
		case "GET /webview/poll_submitted": return html("Thank you", "<p>Thanks for your answer.</p>\n<p>Claim: <span id=\"transaction_id\">" + h(r.get("transaction_id")) + "</span></p>");
		case "GET /webview/transaction_complete": {
			Tx t = tx(r.get("public_id"));
			if (t == null) return null;
			return html("Claim received", "<p>Your claim at " + h(t.b.name) + " for " + t.points + " points is " + t.status + ".</p>" + (t.photo != null ? "\n<p><img src=\"" + claimUrl(t) + "\" width=\"120\"></p>" : ""));
		}
		case "GET /description": return describe(biz.get(r.get("id")));
		case "GET /citygrid":
			for (Biz b : biz.values()) if (!b.kind.equals("task") && r.get("id").equals("" + b.id)) return describe(b);
			return null;
		}
		if (!r.method.equals("GET")) return null;
		if (productGet) {
			Biz b = biz.get(path.substring(14));
			if (b == null || !b.kind.equals("product")) return json(err("Product not found"));
			return json(ok("product", bizJson(b, null)));
		}
		if (path.startsWith("/api/businesses/") && path.endsWith("/photos")) {
			Biz b = biz.get(path.substring(16, Math.max(16, path.length() - 7)));
			if (b == null || b.kind.equals("task")) return json(err("Unknown business"));
			List<Object> ph = new ArrayList<>();
			for (Tx t : newestFirst(x -> x.b == b && x.status.equals("approved") && x.photo != null)) ph.add(m("url", claimUrl(t)));
			return json(ok("photos", ph));
		}
		if (path.startsWith("/webview/people/")) {
			Biz b = biz.get(path.substring(16));
			if (b == null || b.kind.equals("task")) return null;
			StringBuilder s = new StringBuilder();
			for (Patron x : newestFirst(t -> t.b == b).stream().map(t -> t.p).distinct().collect(Collectors.toList()))
				s.append("<p><img src=\"").append(BASE).append("/images/avatar_").append(h(x.id)).append(".png\" width=\"32\"> ").append(h(x.name)).append("</p>\n");
			return html("People at " + b.name, s.length() == 0 ? "<p>Nobody has claimed here yet.</p>" : s.toString());
		}
		if (path.startsWith("/images/")) return image(path.substring(8));
		return null;
	}

	// ---- API replies
	static Reply reauth(Req r, Patron p) {
		if (p == null) return json(err("Unknown patron"));
		if (!p.key.equals(r.get("authentication_key"))) return json(err("Invalid authentication key"));
		return json(ok("patron", patronJson(p)));
	}

	static Reply search(Req r, Patron p) {
		double lat = dbl(r.get("latitude")), lon = dbl(r.get("longitude"));
		if (Double.isNaN(lat) || Double.isNaN(lon)) return json(err("Invalid coordinates"));
		double radius = r.get("radius").isEmpty() ? Double.MAX_VALUE : dbl(r.get("radius"));
		int count = r.get("count").isEmpty() ? Integer.MAX_VALUE : (int) dbl(r.get("count"));
		String query = r.get("query").toLowerCase(Locale.ROOT), cat = r.get("category");
		Map<Biz, Double> d = new HashMap<>();
		for (Biz b : kind("place")) d.put(b, miles(lat, lon, b.lat, b.lon));
		List<Biz> near = d.keySet().stream().filter(b -> d.get(b) <= radius).sorted(Comparator.comparing(d::get)).collect(Collectors.toList());
		Biz ad = near.stream().filter(b -> b.promo).findFirst().orElse(null);
		List<Biz> hits = near.stream().filter(b -> query.isEmpty() || (b.name + "\n" + b.type + "\n" + b.city).toLowerCase(Locale.ROOT).contains(query))
				.filter(b -> cat.isEmpty() || b.type.equalsIgnoreCase(cat)).collect(Collectors.toList());
		if (r.get("sort").equals("points")) hits.sort(Comparator.comparing((Biz b) -> -b.points));
		return json(ok("user_address", near.isEmpty() ? "Unknown location" : "Near " + near.get(0).a1 + ", " + near.get(0).city,
				"current_points", p.balance, "count_of_approved_bonuses", count(p, "approved"), "count_of_pending_bonuses", count(p, "pending"),
				"ad", ad == null ? null : m("image_url", BASE + "/images/biz_" + ad.pub + ".png", "business", bizJson(ad, d.get(ad))),
				"businesses", hits.stream().limit(Math.max(count, 0)).map(b -> bizJson(b, d.get(b))).collect(Collectors.toList())));
	}

	static Reply rewards(Patron p) {
		Map<String, Object> m = ok("current_points", p.balance, "lifetime_points", p.lifetime,
				"count_of_pending_bonuses", count(p, "pending"), "count_of_approved_bonuses", count(p, "approved"));
		for (String s : List.of("pending", "approved", "declined"))
			m.put(s, newestFirst(t -> t.p == p && t.status.equals(s)).stream().map(Server::rewardJson).collect(Collectors.toList()));
		m.put("referrals", p.referrals);
		m.put("cash_outs", p.cashOuts);
		return json(m);
	}

	static Reply cashout(Patron p) {
		List<String> e = new ArrayList<>();
		if (p.address.isEmpty()) e.add("An address is required to cash out");
		if (p.paypal.isEmpty()) e.add("A PayPal address is required to cash out");
		if (p.balance <= 0) e.add("Nothing to cash out");
		if (!e.isEmpty()) return json(status(e));
		Map<String, Object> c = m("id", nextCashOut++, "amount_in_cents", p.balance);
		p.cashOuts.add(0, c);
		p.balance = 0;
		return json(ok("current_points", 0, "cash_out", c));
	}

	static Reply moreInfo(Req r, Patron p) {
		String a = r.get("address"), c = r.get("city"), s = r.get("state"), z = r.get("zip"), n = r.get("ssnfein");
		List<String> e = new ArrayList<>();
		if (a.isEmpty() || c.isEmpty() || s.isEmpty() || z.isEmpty() || n.isEmpty()) e.add("All fields are required");
		if (!z.isEmpty() && !z.matches("\\d{5}")) e.add("The zip code must be 5 digits");
		if (!n.isEmpty() && n.length() != 11) e.add("The SSN/FEIN must be 11 characters");
		if (!e.isEmpty()) return json(status(e));
		p.address = a; p.city = c; p.state = s; p.zip = z; p.ssn = n;
		return json(ok());
	}

	static Reply challenge(Req r, Patron p) {
		Tx t = tx(r.get("public_id"));
		if (t == null || t.p != p) return json(err("Unknown reward"));
		if (!t.status.equals("declined")) return json(err("Only a declined reward can be challenged"));
		t.challenge = r.get("text");
		return json(ok());
	}

	static Reply holla(Req r, Patron p) {
		List<String> e = new ArrayList<>();
		if (r.get("text").isEmpty()) e.add("Text is required");
		if (bool(r.get("twitter")) && !linked(p.tw)) e.add("Twitter is not linked");
		if (bool(r.get("facebook")) && !linked(p.fb)) e.add("Facebook is not linked");
		if (bool(r.get("foursquare")) && !linked(p.fs)) e.add("Foursquare is not linked");
		if (!e.isEmpty()) return json(status(e));
		// The post is only appended to this in-memory list, and nothing is sent to Twitter,
		// Facebook or Foursquare, whatever the flags ask.
		posts.add(m("patron_id", p.id, "text", r.get("text"), "twitter", bool(r.get("twitter")), "facebook", bool(r.get("facebook")),
				"foursquare", bool(r.get("foursquare")), "referral", bool(r.get("referral"))));
		return json(ok());
	}

	static Reply claim(Req r, Patron p) {
		Biz b = biz.get(r.get("business_id"));
		String st = r.get("stars");
		int stars = st.isEmpty() ? 0 : (int) dbl(st);
		boolean geo = bool(r.get("geo_checkin")) && b != null && b.kind.equals("place");
		List<String> e = new ArrayList<>();
		if (b == null || b.kind.equals("task")) e.add("Unknown business");
		if (!st.isEmpty() && (!st.matches("\\d+") || stars > 5)) e.add("Stars must be between 0 and 5");
		if (geo && !(miles(dbl(r.get("latitude")), dbl(r.get("longitude")), b.lat, b.lon) <= 0.25))
			e.add("You must be within 0.25 mile of " + b.name + " to check in");
		if (!e.isEmpty()) return json(status(e));
		Tx t = newTx("t-" + nextTx++, p, b, geo ? b.simple : b.points);
		t.status = "pending"; t.auto = in7days(); t.simple = geo; t.stars = stars; t.text = r.get("text"); t.photo = r.photo;
		p.notes.add(m("message", "We received your claim at " + b.name, "index", 3));
		return json(ok("transaction", m("public_id", t.pub)));
	}

	// every pending claim whose date has passed becomes approved
	static void approveDue() {
		// Every pending claim is approved once its date has passed, checked at the start of each
		// request; nothing here ever declines a claim, so declined ones come only from the seed
		// file.
		Instant now = Instant.now();
		for (Tx t : txs)
			if (t.status.equals("pending") && !t.auto.isAfter(now)) {
				t.status = "approved";
				t.approved = "Automatically approved";
				t.p.balance += t.points;
				t.p.lifetime += t.points;
				t.p.notes.add(m("message", "Your claim at " + t.b.name + " was approved", "index", 3));
			}
	}

	// ---- objects
	static Map<String, Object> patronJson(Patron p) {
		return m("public_id", p.id, "authentication_key", p.key, "connection_ids", connections(p), "paypal_email", p.paypal,
				"referral_short_link", "https://wereward.com/r/" + p.id.replaceFirst("^p-", ""), "customer_service_id", p.cs,
				"has_address", !p.address.isEmpty(), "avatar", BASE + "/images/avatar_" + p.id + ".png",
				"count_of_pending_bonuses", "" + count(p, "pending"), "count_of_approved_bonuses", "" + count(p, "approved"),
				"current_points", p.balance, "lifetime_points", p.lifetime);
	}

	static Map<String, Object> connections(Patron p) {
		return m("twitter_user_id", p.tw, "facebook_user_id", p.fb, "foursquare_user_id", p.fs);
	}

	static Map<String, Object> bizJson(Biz b, Double dist) {
		String img = BASE + "/images/biz_" + b.pub;
		Map<String, Object> m = m("id", b.id, "public_id", b.pub, "name", b.name, "address1", b.a1, "address2", "", "address3", "",
				"city", b.city, "state_code", b.state, "country_code", "US", "zip", b.zip, "phone", b.phone, "short_description", b.desc,
				"latitude", b.lat, "longitude", b.lon, "wee_points", b.points, "wee_simple_points", b.simple, "wee_type", b.type,
				"wee_promotional", b.promo, "wee_no_promo", false, "wee_verification_message", b.verif,
				"photo_url", img + ".png", "photo_url_small", img + "_small.png", "photo_url_medium", img + "_medium.png", "photo_url_large", img + "_large.png",
				"permalink", "https://wereward.com/" + (b.kind.equals("place") ? "places/" : b.kind + "s/") + b.pub,
				"twitter_id", b.twitter, "twitter_enabled", b.twitter != 0, "wee_enhanced", !b.bg.isEmpty(),
				"wee_enhanced_profile_bg_image", b.bg.isEmpty() ? "" : BASE + "/images/" + b.bg, "wee_enhanced_profile_bg_link", b.bgLink,
				"wee_enhanced_profile_fg_floater_image", "", "wee_enhanced_profile_text_color", b.color);
		if (dist != null) m.put("distance", Math.round(dist * 1000) / 1000.0);
		return m;
	}

	static Map<String, Object> taskJson(Biz t) {
		return m("public_id", t.pub, "name", t.name, "tagline", t.tagline, "points", t.points,
				"photo_url", BASE + "/images/biz_" + t.pub + ".png", "photo_url_small", BASE + "/images/biz_" + t.pub + "_small.png");
	}

	static Map<String, Object> rewardJson(Tx t) {
		return m("public_id", t.pub, "type", t.b.kind.equals("place") ? 1 : 2, "point_value", t.points,
				"photo_url", t.photo != null ? claimUrl(t) : BASE + "/images/biz_" + t.b.pub + ".png",
				"approved_reason", t.approved, "reject_reason", t.rejected, "auto_approve_on", ISO.format(t.auto),
				"promotional", t.b.promo, "simple_checkin", t.simple, "business", bizJson(t.b, null));
	}

	// ---- pages
	static Reply loginPage(String device, String error) {
		return html("Sign in", (error.isEmpty() ? "" : "<p class=\"error\">" + h(error) + "</p>\n")
				+ "<form method=\"post\" action=\"/webview/login\">\n<input type=\"hidden\" name=\"device_id\" value=\"" + h(device) + "\">\n"
				+ "<p>E-mail <input type=\"email\" name=\"email\"></p>\n<p>Password <input type=\"password\" name=\"password\"></p>\n"
				+ "<p><input type=\"submit\" value=\"Sign in\"></p>\n</form>");
	}

	static Reply accountPage(Patron p) {
		return html("Your account", "<code id=\"patron\">" + js(m("connection_ids", connections(p), "paypal_address", p.paypal)) + "</code>\n"
				+ "<form method=\"post\" action=\"/webview/account\">\n<input type=\"hidden\" name=\"patron_id\" value=\"" + h(p.id) + "\">\n"
				+ "<p>PayPal address <input type=\"email\" name=\"paypal_address\" value=\"" + h(p.paypal) + "\"></p>\n"
				+ "<p><input type=\"submit\" value=\"Save\"></p>\n</form>\n<p><a href=\"wrmailto:invite\">Invite friends</a></p>");
	}

	static Reply describe(Biz b) {
		if (b == null || b.kind.equals("task")) return null;
		return html(b.name, "<h2>" + h(b.name) + "</h2>\n" + (b.a1.isEmpty() ? "" : "<p>" + h(b.a1 + ", " + b.city + ", " + b.state + " " + b.zip) + "</p>\n")
				+ "<p>" + h(b.desc) + "</p>\n<p>" + b.points + " points. " + h(b.verif) + "</p>");
	}

	static Reply image(String name) throws IOException {
		if (name.startsWith("claim_") && name.endsWith(".jpg")) {
			Tx t = tx(name.substring(6, name.length() - 4));
			return t == null || t.photo == null ? null : new Reply(200, "image/jpeg", t.photo);
		}
		if (!name.matches("(placeholder_business_image_small|(avatar|biz|bg)_[\\w.-]+)\\.png")) return null;
		return new Reply(200, "image/png", image(name, "png"));
	}

	// a small solid image, one colour per name
	static byte[] image(String name, String fmt) throws IOException {
		// Every image served, avatars and business photos included, is generated here as a 64x64
		// square filled with one colour taken from the low 24 bits of the name's hash, not a real
		// picture.
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) im.setRGB(x, y, name.hashCode() & 0xFFFFFF);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, fmt, o);
		return o.toByteArray();
	}

	// ---- helpers
	static List<Biz> kind(String k) { return biz.values().stream().filter(b -> b.kind.equals(k)).collect(Collectors.toList()); }

	static <T> List<T> page(List<T> l, Req r) {
		int pg = r.get("page").isEmpty() ? 1 : (int) dbl(r.get("page"));
		return pg < 1 || (pg - 1) * 10 >= l.size() ? List.of() : l.subList((pg - 1) * 10, Math.min(pg * 10, l.size()));
	}

	static Tx tx(String pub) { return txs.stream().filter(t -> t.pub.equals(pub)).findFirst().orElse(null); }

	static List<Tx> newestFirst(java.util.function.Predicate<Tx> f) {
		return txs.stream().filter(f).sorted(Comparator.comparing((Tx t) -> -t.seq)).collect(Collectors.toList());
	}

	static long count(Patron p, String status) { return txs.stream().filter(t -> t.p == p && t.status.equals(status)).count(); }

	static String claimUrl(Tx t) { return BASE + "/images/claim_" + t.pub + ".jpg"; }

	static Instant in7days() { return Instant.now().plus(Duration.ofDays(7)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS); }

	static boolean linked(String id) { return !id.isEmpty() && !id.equals("0"); }

	static boolean bool(String s) { return s.equalsIgnoreCase("true"); }

	static double dbl(String s) {
		try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
	}

	// great-circle distance in miles (haversine)
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dn / 2), 2);
		return 3958.75 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> status(List<String> errors) { return m("status", m("errors", errors)); }

	static Map<String, Object> err(String e) { return status(List.of(e)); }

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = status(List.of());
		m.putAll(m(kv));
		return m;
	}

	static Reply json(Map<String, Object> o) { return new Reply(200, "application/json", js(o)); }

	static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + h(title)
				+ "</title></head>\n<body>\n" + body + "\n</body></html>\n");
	}

	static Reply redirect(String url) {
		Reply r = new Reply(302, "text/html; charset=utf-8", "");
		r.location = url;
		return r;
	}

	static String h(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	// JSON text; non-ASCII, '<', '>', '&' and the second of two spaces are \\u escapes, so the
	// text is safe inside a page and survives the app's stripping of space runs
	static String js(Object o) {
		StringBuilder b = new StringBuilder();
		js(b, o);
		return b.toString();
	}

	static void js(StringBuilder b, Object o) {
		if (o == null) b.append("null");
		else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				js(b, e.getKey().toString());
				b.append(':');
				js(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object x : (Collection<?>) o) {
				b.append(sep);
				js(b, x);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			String s = o.toString();
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e || c == '<' || c == '>' || c == '&' || (c == ' ' && i > 0 && s.charAt(i - 1) == ' '))
					b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
