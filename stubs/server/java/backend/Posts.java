// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import backend.Store.Clasx;
import backend.Store.Comment;
import backend.Store.Kid;
import backend.Store.Post;
import backend.Store.Rel;
import backend.Store.School;
import backend.Store.User;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Growth records (note), class albums, notices (bulletin), homework tasks, cookbook, lessons, hints, web pages. */
class Posts {
	/** Homework templates: taid, title, summary. */
	static final String[][] TASKS = {
		{ "1", "亲子阅读", "和孩子一起读一本绘本，聊聊书里的故事。" },
		{ "2", "认识颜色", "找出家里红、黄、蓝三种颜色的物品，拍照分享。" },
		{ "3", "整理玩具", "请孩子自己把玩具分类放回原处。" },
	};
	static final int[] TASK_IMAGES = new int[TASKS.length];

	static void routes() throws Exception {
		for (int i = 0; i < TASKS.length; i++) TASK_IMAGES[i] = Chat.generated(0x4080c0 + i * 0x203000).id;

		// ---- growth records
		on("note/publish", r -> {
			User me = r.me();
			Kid k = Kids.mine(r, me, false);
			Post p = new Post();
			p.uid = me.uid;
			p.stid = k.stid;
			fill(p, r);
			p.id = db.id();
			db.notes.put(p.id, p);
			return ok(noteJson(p, r));
		});
		on("note/modify", r -> {
			Post p = note(r, true);
			fill(p, r);
			return ok(noteJson(p, r));
		});
		on("note/remove", r -> {
			db.notes.remove(note(r, true).id);
			return ok(null);
		});
		on("note/get", r -> {
			Post p = note(r, false);
			return ok(noteJson(p, r), obj("allowModify", owns(r.me(), p)));
		});
		on("note/favour", r -> {
			Post p = note(r, false);
			need(like(p, r.me()) == null, "已经赞过了");
			p.comments.add(comment(r.me(), ""));
			return ok(noteJson(p, r));
		});
		on("note/unfavour", r -> {
			Post p = note(r, false);
			p.comments.remove(like(p, r.me()));
			return ok(noteJson(p, r));
		});
		on("note/comment", r -> {
			Post p = note(r, false);
			need(r.s("content").length() > 0, "请输入评论内容");
			Comment c = comment(r.me(), r.s("content"));
			c.id = db.id();
			p.comments.add(c);
			return ok(noteJson(p, r));
		});
		on("note/listNotes", r -> {
			User me = r.me();
			Kid k = db.kidToRead(me, r);
			need(k != null, "请先添加孩子");
			boolean family = db.rel(me.uid, k.stid) != null;
			List<Post> l = new ArrayList<>();
			for (Post p : db.notes.values()) if (p.stid == k.stid && (family || p.status == 1)) l.add(p);
			l.sort(Comparator.comparing((Post p) -> p.shot).thenComparing(p -> p.id).reversed());
			List<JSONObject> out = new ArrayList<>();
			for (Post p : l) out.add(noteJson(p, r));
			return ok(page(out, r.i("page"), 10));
		});
		on("note/index", r -> {
			User me = r.me();
			Kid k = db.kidToRead(me, r);
			need(k != null, "请先添加孩子");
			Rel x = db.rel(me.uid, k.stid);
			if (x != null) {
				x.visitNum++;
				x.visited = Store.now();
			}
			return ok(obj("parentAmount", Math.min(5, db.relsOfKid(k.stid).size()), "banners", k.banners, "stid", k.stid));
		});
		on("note/listActiveNotes", r -> {
			User me = r.me();
			long since = me.seen.getOrDefault("active", 0L);
			me.seen.put("active", Store.now());
			JSONArray a = new JSONArray();
			for (Kid k : db.kidsOf(me)) for (Post p : db.notes.values()) {
				if (p.stid != k.stid) continue;
				JSONArray cs = new JSONArray();
				for (Comment c : p.comments) if (c.id > 0 && c.uid != me.uid && c.created >= since) cs.put(commentJson(c, p));
				if (cs.length() > 0) a.put(obj("nid", p.id, "stid", p.stid, "description", p.text, "video", p.video, "photos", p.photos, "comments", cs));
			}
			return ok(a);
		});
		on("note/import", r -> {
			User me = r.me();
			Kid k = Kids.mine(r, me, false);
			JSONArray in;
			try { in = new JSONArray(r.s("photos")); } catch (Exception e) { throw new Fail("参数格式错误"); }
			for (int i = 0; i < in.length(); i++) {
				JSONObject o = in.getJSONObject(i);
				Post p = new Post();
				p.id = db.id();
				p.uid = me.uid;
				p.stid = k.stid;
				p.shot = o.optString("shot").isEmpty() ? Store.time(Store.now()) : o.optString("shot");
				JSONObject m = db.media(o.getString("url"));
				if (o.optString("thumbnail").length() > 0) m.put("thumbnail", o.getString("thumbnail"));
				p.photos.put(m);
				db.notes.put(p.id, p);
			}
			return ok(null, obj("count", in.length()));
		});

		// ---- class albums
		on("album/publish", r -> {
			User me = r.me();
			Clasx c = db.needClass(me);
			Post p = new Post();
			p.uid = me.uid;
			p.cid = c.cid;
			p.scid = c.scid;
			fill(p, r);
			p.id = db.id();
			db.albums.put(p.id, p);
			return ok(albumJson(p));
		});
		on("album/modify", r -> {
			Post p = album(r, true);
			fill(p, r);
			return ok(albumJson(p));
		});
		on("album/remove", r -> {
			db.albums.remove(album(r, true).id);
			return ok(null);
		});
		on("album/get", r -> {
			Post p = album(r, false);
			return ok(albumJson(p), obj("allowFavour", like(p, r.me()) == null, "allowModify", owns(r.me(), p)));
		});
		on("album/favour", r -> {
			Post p = album(r, false);
			need(like(p, r.me()) == null, "已经赞过了");
			p.comments.add(comment(r.me(), ""));
			return ok(obj("count", albumJson(p).get("favourCount")));
		});
		on("album/comment", r -> {
			Post p = album(r, false);
			need(r.s("content").length() > 0, "请输入评论内容");
			Comment c = comment(r.me(), r.s("content"));
			c.id = db.id();
			p.comments.add(c);
			return ok(commentJson(c, p));
		});
		on("album/listComments", r -> {
			Post p = album(r, false);
			List<JSONObject> l = new ArrayList<>();
			for (Comment c : p.comments) if (c.id > 0) l.add(commentJson(c, p));
			return ok(page(l, r.i("page"), 10));
		});
		on("album/listAlbums", r -> {
			User me = r.me();
			Clasx c = db.needClass(me);
			me.seen.put("1:" + c.cid, Store.now());
			List<Post> l = new ArrayList<>();
			for (Post p : db.albums.values()) if (p.cid == c.cid && (r.i("lastPaid") <= 0 || p.id < r.i("lastPaid"))) l.add(0, p);
			JSONArray a = new JSONArray();
			int last = r.i("lastPaid");
			for (int i = 0; i < l.size() && i < 10; i++) {
				a.put(albumJson(l.get(i)));
				last = l.get(i).id;
			}
			return ok(a, obj("displayMore", l.size() > 10, "index", r.i("index") + 1, "lastPaid", last));
		});

		// ---- notices
		on("bulletin/publish", r -> {
			User me = r.me();
			need(Store.staff(me), "没有权限");
			Post p = new Post();
			p.uid = me.uid;
			p.scid = me.scid;
			if (r.i("forSchool") != 1) p.cid = db.needClass(me).cid;
			bulletin(p, r);
			p.id = db.id();
			p.readers.add(me.uid);
			db.bulletins.put(p.id, p);
			return ok(bulletinJson(p, me, r));
		});
		on("bulletin/modify", r -> {
			Post p = notice(r, true);
			bulletin(p, r);
			return ok(bulletinJson(p, r.me(), r));
		});
		on("bulletin/remove", r -> {
			db.bulletins.remove(notice(r, true).id);
			return ok(null);
		});
		on("bulletin/get", r -> {
			User me = r.me();
			Post p = notice(r, false);
			p.readers.add(me.uid);
			return ok(bulletinJson(p, me, r), obj("allowModify", owns(me, p)));
		});
		on("bulletin/listBulletins", r -> {
			User me = r.me();
			boolean school = r.i("forSchool") == 1;
			int scid = db.schoolOf(me), cid = school ? 0 : db.needClass(me).cid;
			need(scid > 0, "还没有加入学校");
			me.seen.put(school ? "8:" + scid : "2:" + cid, Store.now());
			List<JSONObject> l = new ArrayList<>();
			for (Post p : db.bulletins.values()) if (p.scid == scid && p.cid == cid) l.add(0, bulletinJson(p, me, r));
			return ok(page(l, r.i("page"), 10));
		});
		on("task/listTasks", r -> {
			User me = r.me();
			int cid = r.i("cid") > 0 ? db.cls(r.i("cid")).cid : db.needClass(me).cid;
			JSONArray a = new JSONArray();
			for (int i = 0; i < TASKS.length; i++) {
				String[] t = TASKS[i];
				String published = "", url = r.url("/web/task/" + t[0]);
				for (Post p : db.bulletins.values()) if (p.cid == cid && p.taid == num(t[0])) published = Store.time(p.created);
				a.put(obj("taid", num(t[0]), "title", t[1], "previewUrl", url, "published", published,
						"summary", obj("text", t[2], "image", r.url("/files/" + TASK_IMAGES[i] + ".jpg")),
						"weixin", obj("title", t[1], "content", t[2], "url", url)));
			}
			return ok(a);
		});

		// ---- cookbook (per school) and lessons (per class), published by the school's office
		on("cookbook/publish", r -> {
			User me = r.me();
			need(Store.staff(me), "没有权限");
			return ok(entry(db.meals, r, me, me.scid, 0));
		});
		on("cookbook/listCookbooks", r -> {
			User me = r.me();
			int scid = db.schoolOf(me);
			need(scid > 0, "还没有加入学校");
			me.seen.put("meal:" + scid, Store.now());
			return ok(entries(db.meals, scid, 0));
		});
		on("lesson/publish", r -> {
			User me = r.me();
			need(Store.staff(me), "没有权限");
			Clasx c = r.i("cid") > 0 ? db.cls(r.i("cid")) : db.needClass(me);
			need(c.scid == me.scid, "没有权限");
			return ok(entry(db.lessons, r, me, c.scid, c.cid));
		});
		on("lesson/listLessons", r -> {
			User me = r.me();
			Clasx c = db.needClass(me);
			me.seen.put("4:" + c.cid, Store.now());
			return ok(entries(db.lessons, c.scid, c.cid));
		});

		on("user/listHints", r -> {
			User me = r.me();
			JSONArray t1 = new JSONArray(), t2 = new JSONArray(), t4 = new JSONArray(), t8 = new JSONArray(), t16 = new JSONArray(), t128 = new JSONArray();
			for (Clasx c : db.classesOf(me)) {
				t1.put(obj("cid", c.cid, "num", fresh(db.albums, me, c.scid, c.cid, "1:")));
				t2.put(obj("cid", c.cid, "num", fresh(db.bulletins, me, c.scid, c.cid, "2:")));
				t4.put(obj("cid", c.cid, "num", fresh(db.lessons, me, c.scid, c.cid, "4:")));
				int joined = 0, pending = 0;
				for (Kid k : db.kidsIn(c.cid)) if (k.joined > me.seen.getOrDefault("16:" + c.cid, 0L) && db.rel(me.uid, k.stid) == null) joined++;
				for (Store.Gate g : db.gates.values()) if (g.cid == c.cid && g.status == 1) pending++;
				t16.put(obj("cid", c.cid, "num", joined));
				if (Store.staff(me)) t128.put(obj("cid", c.cid, "num", pending));
			}
			int scid = db.schoolOf(me);
			if (scid > 0) t8.put(obj("scid", scid, "num", fresh(db.meals, me, scid, 0, "meal:")));
			return ok(obj("1", t1, "2", t2, "4", t4, "8", t8, "16", t16, "128", t128));
		});
	}

	static int fresh(Map<Integer, Post> posts, User me, int scid, int cid, String kind) {
		long seen = me.seen.getOrDefault(kind + (cid > 0 ? cid : scid), 0L);
		int n = 0;
		for (Post p : posts.values()) if (p.scid == scid && p.cid == cid && p.uid != me.uid && p.created > seen) n++;
		return n;
	}

	/** A cookbook entry or lesson: its date (default today) and text. */
	static JSONObject entry(Map<Integer, Post> to, Req r, User me, int scid, int cid) throws Exception {
		need(r.s("content").length() > 0, "请输入内容");
		Post p = new Post();
		p.uid = me.uid;
		p.scid = scid;
		p.cid = cid;
		p.shot = r.s("date").isEmpty() ? Store.time(Store.now()).substring(0, 10) : r.s("date");
		p.text = r.s("content");
		p.id = db.id();
		to.put(p.id, p);
		return obj("id", p.id, "date", p.shot, "content", p.text);
	}

	/** A school's (cid 0) or a class's entries by date. */
	static JSONArray entries(Map<Integer, Post> from, int scid, int cid) throws Exception {
		List<Post> l = new ArrayList<>();
		for (Post p : from.values()) if (p.scid == scid && p.cid == cid) l.add(p);
		l.sort(Comparator.comparing((Post p) -> p.shot).thenComparing(p -> p.id));
		JSONArray a = new JSONArray();
		for (Post p : l) a.put(obj("id", p.id, "date", p.shot, "content", p.text));
		return a;
	}

	/** Text plus either a video or photos, as publish/modify send them. */
	static void fill(Post p, Req r) throws Exception {
		p.text = r.s("description");
		p.height = r.s("height");
		p.weight = r.s("weight");
		if (r.has("status")) p.status = r.i("status") == 2 ? 2 : 1;
		p.shot = r.s("shot").isEmpty() ? Store.time(Store.now()) : r.s("shot");
		p.video = r.s("video").isEmpty() ? new JSONObject() : db.media(r.s("video"));
		p.photos = r.s("video").isEmpty() ? db.medias(r.list("photos")) : new JSONArray();
		need(p.text.length() > 0 || p.photos.length() > 0 || p.video.length() > 0, "内容不能为空");
	}

	static void bulletin(Post p, Req r) throws Exception {
		need(r.s("title").length() > 0, "请输入标题");
		p.title = r.s("title");
		p.text = r.s("content");
		if (r.has("taid")) p.taid = r.i("taid");
		if (p.taid == 0) p.photos = db.medias(r.list("images"));
	}

	static Comment comment(User u, String text) {
		Comment c = new Comment();
		c.uid = u.uid;
		c.content = text;
		return c;
	}

	static Comment like(Post p, User u) {
		for (Comment c : p.comments) if (c.id == 0 && c.uid == u.uid) return c;
		return null;
	}

	/** Author, the child's guardian (records) or the school's leader (albums, notices). */
	static boolean owns(User u, Post p) {
		if (p.uid == u.uid) return true;
		if (p.stid > 0) return db.kids.containsKey(p.stid) && db.isAdmin(u, db.kids.get(p.stid));
		return u.role == 4 && u.scid == p.scid;
	}

	static Post note(Req r, boolean owner) {
		User me = r.me();
		Post p = db.notes.get(r.i("nid"));
		need(p != null, "记录不存在或已删除");
		Kid k = db.kids.get(p.stid);
		need(db.rel(me.uid, p.stid) != null || p.status == 1 && k != null && (Store.staff(me) && db.schoolOfKid(k) == me.scid || db.classmate(me, k)), "没有权限");
		need(!owner || owns(me, p), "没有权限");
		return p;
	}

	static Post album(Req r, boolean owner) {
		User me = r.me();
		Post p = db.albums.get(r.i("paid"));
		need(p != null, "相册不存在或已删除");
		need(db.classesOf(me).contains(db.classes.get(p.cid)), "没有权限");
		need(!owner || owns(me, p), "没有权限");
		return p;
	}

	static Post notice(Req r, boolean owner) {
		User me = r.me();
		Post p = db.bulletins.get(r.i("bid"));
		need(p != null, "通知不存在或已删除");
		need(p.cid == 0 ? db.schoolOf(me) == p.scid : db.classesOf(me).contains(db.classes.get(p.cid)), "没有权限");
		need(!owner || owns(me, p), "没有权限");
		return p;
	}

	/** The name shown for a user next to a child: the family nickname, else the user's name. */
	static String nick(User u, int stid) {
		Rel x = db.rel(u.uid, stid);
		return x != null && !x.nickname.isEmpty() ? x.nickname : u.name;
	}

	static JSONObject commentJson(Comment c, Post p) throws Exception {
		User u = db.users.get(c.uid);
		return obj("ncid", c.id, "pcid", c.id, "uid", u.uid, "nickname", p.stid > 0 ? nick(u, p.stid) : db.nickIn(u, p.cid),
				"avatar", u.avatar, "content", c.content, "created", Store.time(c.created), "nid", p.id, "paid", p.id);
	}

	static int[] counts(Post p) {
		int[] n = new int[2];
		for (Comment c : p.comments) n[c.id > 0 ? 1 : 0]++;
		return n;
	}

	static JSONObject noteJson(Post p, Req r) throws Exception {
		Kid k = db.kids.get(p.stid);
		User a = db.users.get(p.uid);
		JSONArray cs = new JSONArray();
		for (Comment c : p.comments) cs.put(commentJson(c, p));
		return obj("nid", p.id, "stid", p.stid, "uid", p.uid, "description", p.text, "height", p.height, "weight", p.weight,
				"shot", p.shot, "status", p.status, "video", p.video, "photos", p.photos, "comments", cs,
				"commentCount", counts(p)[1], "favourCount", counts(p)[0], "updater", nick(a, p.stid), "avatar", a.avatar,
				"age", Store.age(k.birthday, p.shot), "created", Store.time(p.created),
				"share", obj("title", k.name + "的成长记录", "content", p.text.isEmpty() ? k.name + "的成长记录" : p.text, "url", r.url("/web/note/" + p.id)));
	}

	static JSONObject albumJson(Post p) throws Exception {
		User a = db.users.get(p.uid);
		return obj("paid", p.id, "cid", p.cid, "uid", p.uid, "description", p.text, "nickname", db.nickIn(a, p.cid), "avatar", a.avatar,
				"created", Store.time(p.created), "video", p.video, "photos", p.photos, "favourCount", counts(p)[0], "commentCount", counts(p)[1]);
	}

	static JSONObject bulletinJson(Post p, User me, Req r) throws Exception {
		User a = db.users.get(p.uid);
		List<Kid> kids = new ArrayList<>();
		for (Clasx c : db.classes.values()) if (c.scid == p.scid && (p.cid == 0 || c.cid == p.cid)) kids.addAll(db.kidsIn(c.cid));
		int read = 0;
		for (Kid k : kids) for (Rel x : db.relsOfKid(k.stid)) if (p.readers.contains(x.uid)) { read++; break; }
		JSONObject o = obj("bid", p.id, "scid", p.scid, "cid", p.cid, "taid", p.taid, "title", p.title, "content", p.text,
				"nickname", a.name, "avatar", a.avatar, "created", Store.time(p.created), "images", p.photos,
				"read", p.readers.contains(me.uid), "studentRead", read, "studentTotal", kids.size(), "allowModify", owns(me, p));
		if (p.taid > 0) o.put("url", r.url("/web/bulletin/" + p.id));
		if (p.cid > 0) o.put("name", db.classes.get(p.cid).name);
		return o;
	}

	/** Web pages the app opens or shares: school, note, task, homework notice (bulletin), code, app. */
	static String web(String path, Req r) {
		String[] p = (path + "/0").split("/");
		String title = "幼儿园", body = "下载应用，记录孩子的成长。";
		int id = num(p[1]);
		if (p[0].equals("school") && db.schools.containsKey(id)) {
			School s = db.schools.get(id);
			title = s.name;
			body = s.description + " " + s.address + " " + s.tel;
		} else if (p[0].equals("note") && db.notes.containsKey(id)) {
			Post n = db.notes.get(id);
			title = db.kids.get(n.stid).name + "的成长记录";
			body = n.text;
		} else if (p[0].equals("task") && id > 0 && id <= TASKS.length) {
			title = TASKS[id - 1][1];
			body = TASKS[id - 1][2];
		} else if (p[0].equals("bulletin") && db.bulletins.containsKey(id) && db.bulletins.get(id).taid > 0
				&& db.bulletins.get(id).taid <= TASKS.length) {
			Post b = db.bulletins.get(id);
			title = b.title;
			body = TASKS[b.taid - 1][1] + "：" + TASKS[b.taid - 1][2] + " 作业要求：" + b.text + " —— "
					+ db.users.get(b.uid).name + " " + Store.time(b.created);
		} else if (p[0].equals("code")) {
			body = "邀请码：" + p[1] + "。" + body;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1><p>" + esc(body) + "</p></body></html>";
	}

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
