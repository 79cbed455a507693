// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory data; every access holds the Store's lock (see Server.serve). */
class Store {
	static class User {
		int uid, role = 16, scid, gender, curCid, curStid;
		String mobile, password, name = "", avatar = "", activated;
		Set<Integer> ban = new TreeSet<>(), delivered = new HashSet<>();
		Map<String, Long> seen = new HashMap<>();
	}
	static class School {
		int scid, type, province, city, county;
		String name, address = "", tel = "", description = "", website = "", email = "", contacts = "", regCode;
		boolean actionFlag;
		JSONArray photos = new JSONArray();
		long created = now();
	}
	static class Clasx {
		int cid, scid;
		String name;
		List<Integer> teachers = new ArrayList<>();
		boolean stopped, actionFlag;
	}
	static class Kid {
		int stid, cid, gender;
		String name, birthday, avatar = "", code;
		long joined;
		JSONArray banners = new JSONArray();
	}
	static class Rel {
		int uid, stid, role, visitNum;
		String title, nickname;
		long visited, created = now();
	}
	static class Gate {
		int cgid, stid, cid, uid, status = 1;
		long created = now();
	}
	/** A growth record, album post, notice, cookbook entry or lesson. */
	static class Post {
		int id, uid, stid, cid, scid, taid, status = 1;
		String title = "", text = "", height = "", weight = "", shot;
		JSONObject video = new JSONObject();
		JSONArray photos = new JSONArray();
		List<Comment> comments = new ArrayList<>();
		Set<Integer> readers = new HashSet<>();
		long created = now();
	}
	/** id 0 = a like. */
	static class Comment {
		int id, uid;
		String content;
		long created = now();
	}
	static class Msg {
		int id, type, cid, scid, uid, forId;
		String nickname, avatar, text, image, voice, external;
		boolean revoked;
		long sent = now();
	}
	static class Upload {
		int id;
		String type, ext;
		byte[] data, thumb;
	}

	int seq = 100;
	final Random rnd = new Random();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<Integer, School> schools = new LinkedHashMap<>();
	final Map<Integer, Clasx> classes = new LinkedHashMap<>();
	final Map<Integer, Kid> kids = new LinkedHashMap<>();
	final List<Rel> rels = new ArrayList<>();
	final Map<Integer, Gate> gates = new LinkedHashMap<>();
	final Map<Integer, Post> notes = new LinkedHashMap<>(), albums = new LinkedHashMap<>(), bulletins = new LinkedHashMap<>();
	/** The school's cookbook entries and the classes' lessons: a date (shot) and a text each. */
	final Map<Integer, Post> meals = new LinkedHashMap<>(), lessons = new LinkedHashMap<>();
	final List<Msg> msgs = new ArrayList<>();
	final Map<Integer, Upload> uploads = new HashMap<>();
	final Map<String, String> sms = new HashMap<>(), lastSms = new HashMap<>();
	final Set<String> devices = new HashSet<>();
	JSONObject districts = new JSONObject();

	int id() { return ++seq; }

	void load(Path p) throws Exception {
		if (Files.exists(p)) districts = new JSONObject(Files.readString(p));
	}

	static long now() { return System.currentTimeMillis(); }

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static String time(long ms) {
		return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
	}

	/** Age at a date, e.g. "3岁2个月"; birthday and at start with yyyy-MM-dd. */
	static String age(String birthday, String at) {
		try {
			Period p = Period.between(LocalDate.parse(birthday.substring(0, 10)), LocalDate.parse(at.substring(0, 10)));
			if (p.isNegative()) return "";
			if (p.getYears() > 0) return p.getYears() + "岁" + (p.getMonths() > 0 ? p.getMonths() + "个月" : "");
			return p.getMonths() > 0 ? p.getMonths() + "个月" : p.getDays() + "天";
		} catch (Exception e) {
			return "";
		}
	}

	// ---- SMS stand-in

	String sendSms(String mobile, String key, String text) {
		sms.put(mobile + "/" + key, text);
		lastSms.put(mobile, text);
		System.out.println("SMS " + mobile + " " + text);
		return text;
	}

	void checkSms(String mobile, String template, String code) {
		need(code.length() > 0 && code.equals(sms.get(mobile + "/" + template)), "验证码错误");
		sms.remove(mobile + "/" + template);
	}

	// ---- lookups

	User byMobile(String m) {
		for (User u : users.values()) if (m.equals(u.mobile)) return u;
		return null;
	}

	User user(int uid) { User u = users.get(uid); need(u != null, "用户不存在"); return u; }
	Kid kid(int stid) { Kid k = kids.get(stid); need(k != null, "孩子不存在"); return k; }
	Clasx cls(int cid) { Clasx c = classes.get(cid); need(c != null && !c.stopped, "班级不存在"); return c; }

	Rel rel(int uid, int stid) {
		for (Rel r : rels) if (r.uid == uid && r.stid == stid) return r;
		return null;
	}

	List<Rel> relsOfKid(int stid) {
		List<Rel> l = new ArrayList<>();
		for (Rel r : rels) if (r.stid == stid) l.add(r);
		return l;
	}

	List<Kid> kidsOf(User u) {
		List<Kid> l = new ArrayList<>();
		for (Rel r : rels) if (r.uid == u.uid && kids.containsKey(r.stid)) l.add(kids.get(r.stid));
		return l;
	}

	List<Kid> kidsIn(int cid) {
		List<Kid> l = new ArrayList<>();
		for (Kid k : kids.values()) if (k.cid == cid && cid > 0) l.add(k);
		return l;
	}

	static boolean staff(User u) { return (u.role == 4 || u.role == 8) && u.scid > 0; }

	List<User> staffOf(int scid, int role) {
		List<User> l = new ArrayList<>();
		for (User u : users.values()) if (u.scid == scid && scid > 0 && u.role == role) l.add(u);
		return l;
	}

	/** The classes a user belongs to: leader all of the school, teacher own, parent the children's. */
	List<Clasx> classesOf(User u) {
		List<Clasx> l = new ArrayList<>();
		for (Clasx c : classes.values()) {
			if (c.stopped) continue;
			boolean in = u.role == 4 ? c.scid == u.scid : u.role == 8 ? c.teachers.contains(u.uid) && c.scid == u.scid : false;
			if (u.role == 16) for (Kid k : kidsOf(u)) in |= k.cid == c.cid;
			if (in) l.add(c);
		}
		return l;
	}

	Kid currentKid(User u) {
		List<Kid> l = kidsOf(u);
		for (Kid k : l) if (k.stid == u.curStid) return k;
		if (l.isEmpty()) return null;
		u.curStid = l.get(0).stid;
		return l.get(0);
	}

	Clasx currentClass(User u) {
		List<Clasx> l = classesOf(u);
		for (Clasx c : l) if (c.cid == u.curCid) return c;
		Kid k = u.role == 16 ? currentKid(u) : null;
		if (k != null && k.cid > 0 && classes.containsKey(k.cid) && !classes.get(k.cid).stopped) return classes.get(k.cid);
		return l.isEmpty() ? null : l.get(0);
	}

	Clasx needClass(User u) {
		Clasx c = currentClass(u);
		need(c != null, "还没有加入班级");
		return c;
	}

	/** The school of a staff member, or of a parent's current child. */
	int schoolOf(User u) {
		if (u.role != 16) return u.scid;
		Kid k = currentKid(u);
		if (k != null && k.cid > 0 && classes.containsKey(k.cid)) return classes.get(k.cid).scid;
		for (Kid o : kidsOf(u)) if (o.cid > 0 && classes.containsKey(o.cid)) return classes.get(o.cid).scid;
		return 0;
	}

	int schoolOfKid(Kid k) { return k.cid > 0 && classes.containsKey(k.cid) ? classes.get(k.cid).scid : 0; }

	/** The child named by stid (must be visible), else the current one (may be null). */
	Kid kidParam(User me, Req r) {
		if (r.i("stid") <= 0) return currentKid(me);
		Kid k = kid(r.i("stid"));
		need(rel(me.uid, k.stid) != null || staff(me) && schoolOfKid(k) == me.scid, "没有权限");
		return k;
	}

	/** As kidParam; a parent whose own child is in the child's class may read it too. */
	Kid kidToRead(User me, Req r) {
		Kid k = kids.get(r.i("stid"));
		return k != null && classmate(me, k) ? k : kidParam(me, r);
	}

	boolean classmate(User u, Kid k) {
		for (Kid o : kidsOf(u)) if (o.cid > 0 && o.cid == k.cid) return true;
		return false;
	}

	boolean isAdmin(User u, Kid k) {
		Rel r = rel(u.uid, k.stid);
		return r != null && r.role == 1;
	}

	String district(int did) {
		for (java.util.Iterator<String> it = districts.keys(); it.hasNext();) {
			JSONArray a = districts.optJSONArray(it.next());
			for (int i = 0; a != null && i < a.length(); i++)
				if (a.optJSONObject(i).optInt("did") == did) return a.optJSONObject(i).optString("dName");
		}
		return "";
	}

	// ---- uploads

	static final Pattern FILE_URL = Pattern.compile("/files/(\\d+)\\.\\w+$");

	Upload file(String name) {
		Matcher m = Pattern.compile("^(\\d+)(_t)?\\.\\w+$").matcher(name);
		return m.find() ? uploads.get(Integer.parseInt(m.group(1))) : null;
	}

	/** {url, thumbnail} for a url the app got from an upload. */
	JSONObject media(String url) throws Exception {
		Matcher m = FILE_URL.matcher(url);
		String thumb = url;
		if (m.find()) {
			Upload u = uploads.get(Integer.parseInt(m.group(1)));
			if (u != null && u.thumb != null) thumb = url.substring(0, m.start()) + "/files/" + u.id + "_t.jpg";
		}
		return obj("url", url, "thumbnail", thumb);
	}

	JSONArray medias(List<String> urls) throws Exception {
		JSONArray a = new JSONArray();
		for (String s : urls) if (s.length() > 0) a.put(media(s));
		return a;
	}

	// ---- views shared by several areas

	JSONObject userJson(User u) throws Exception {
		JSONObject o = obj("uid", u.uid, "id", u.uid, "mobile", u.mobile, "name", u.name, "nickname", u.name,
				"gender", u.gender, "avatar", u.avatar, "role", u.role, "scid", u.scid, "banNotify", arr(u.ban));
		o.put("activated", u.activated);
		return o;
	}

	JSONObject kidJson(Kid k, User viewer) throws Exception {
		Rel r = rel(viewer.uid, k.stid);
		int notes = 0;
		for (Post p : this.notes.values()) if (p.stid == k.stid) notes++;
		JSONObject o = obj("stid", k.stid, "name", k.name, "birthday", k.birthday, "gender", k.gender, "avatar", k.avatar,
				"age", age(k.birthday, time(now())), "cid", k.cid, "scid", schoolOfKid(k), "role", r != null ? r.role : 0,
				"title", r != null ? r.title : "", "noteNum", notes, "isActive", viewer.curStid == k.stid, "banners", k.banners);
		if (k.cid > 0 && classes.containsKey(k.cid)) o.put("className", classes.get(k.cid).name);
		return o;
	}

	JSONObject classJson(Clasx c) throws Exception {
		return obj("cid", c.cid, "scid", c.scid, "name", c.name, "actionFlag", arr(List.of(c.actionFlag ? 1 : 0)),
				"memberCount", kidsIn(c.cid).size(), "teacherCount", c.teachers.size());
	}

	JSONObject schoolJson(School s, Req r) throws Exception {
		int classes = 0, students = 0;
		for (Clasx c : this.classes.values()) if (c.scid == s.scid && !c.stopped) { classes++; students += kidsIn(c.cid).size(); }
		String url = r.url("/web/school/" + s.scid);
		return obj("scid", s.scid, "name", s.name, "type", s.type, "province", s.province, "city", s.city, "county", s.county,
				"address", s.address, "tel", s.tel, "description", s.description, "website", s.website, "email", s.email,
				"contacts", s.contacts, "photos", s.photos, "actionFlag", arr(List.of(s.actionFlag ? 1 : 0)),
				"weixin", obj("title", s.name, "content", s.description.isEmpty() ? s.name + "欢迎您" : s.description, "url", url),
				"shareUrl", url, "classCount", classes, "teacherCount", staffOf(s.scid, 8).size(), "studentCount", students,
				"created", time(s.created));
	}

	/** A short name for a user in a class: "<child><title>" for parents, else the name. */
	String nickIn(User u, int cid) {
		if (u.role == 16) for (Kid k : kidsOf(u)) if (k.cid == cid || cid == 0) return k.name + rel(u.uid, k.stid).title;
		return u.name;
	}
}
