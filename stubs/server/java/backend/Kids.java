// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import backend.Store.Clasx;
import backend.Store.Kid;
import backend.Store.Rel;
import backend.Store.User;
import org.json.JSONArray;
import org.json.JSONObject;

/** Children, family relations, invite codes. */
class Kids {
	static void routes() {
		on("student/create", r -> {
			User me = r.me();
			need(r.s("name").length() > 0, "请输入孩子姓名");
			Kid k = new Kid();
			k.name = r.s("name");
			k.birthday = date(r.s("birthday"));
			k.gender = r.i("gender");
			boolean first = db.currentKid(me) == null;
			k.stid = db.id();
			db.kids.put(k.stid, k);
			bind(me, k, 1, r);
			if (first) me.curStid = k.stid;
			return ok(db.kidJson(k, me));
		});
		on("student/get", r -> {
			User me = r.me();
			Kid k = db.kidToRead(me, r);
			return ok(k == null ? null : db.kidJson(k, me));
		});
		on("student/modify", r -> {
			User me = r.me();
			Kid k = mine(r, me, true);
			if (r.s("name").length() > 0) k.name = r.s("name");
			if (r.s("birthday").length() > 0) k.birthday = date(r.s("birthday"));
			if (r.i("gender") > 0) k.gender = r.i("gender");
			return ok(db.kidJson(k, me));
		});
		on("student/changeAvatar", r -> {
			User me = r.me();
			Kid k = mine(r, me, false);
			need(r.s("avatar").length() > 0, "请选择头像");
			k.avatar = r.s("avatar");
			return ok(db.kidJson(k, me));
		});
		on("student/saveBanners", r -> {
			User me = r.me();
			Kid k = mine(r, me, false);
			k.banners = arr(r.list("banners"));
			return ok(db.kidJson(k, me));
		});
		on("student/listStudents", r -> {
			User me = r.me();
			db.currentKid(me);
			JSONArray a = new JSONArray();
			for (Kid k : db.kidsOf(me)) a.put(db.kidJson(k, me));
			return ok(a);
		});
		on("student/changeStudent", r -> {
			User me = r.me();
			Kid k = db.kid(r.i("stid"));
			need(db.rel(me.uid, k.stid) != null, "没有权限");
			me.curStid = k.stid;
			me.curCid = 0;
			return ok(db.kidJson(k, me));
		});
		on("student/code", r -> {
			User me = r.me();
			Kid k = mine(r, me, false);
			String code = code(k, r.i("update") == 1), url = r.url("/web/code/" + code);
			String text = me.name + "邀请您一起关注" + k.name + "的成长，下载应用后输入邀请码" + code + "加入家庭：" + url;
			return ok(obj("code", code, "sms", obj("content", text),
					"weixin", obj("title", k.name + "的成长记录", "content", text, "image", k.avatar, "url", url)));
		});
		on("student/listClassStudents", r -> {
			User me = r.me();
			Clasx c = db.needClass(me);
			me.seen.put("16:" + c.cid, Store.now());
			JSONArray a = new JSONArray();
			for (Kid k : db.kidsIn(c.cid)) {
				JSONObject o = obj("stid", k.stid, "name", k.name, "avatar", k.avatar, "gender", k.gender,
						"age", Store.age(k.birthday, Store.time(Store.now())), "cid", k.cid);
				if (r.i("needParents") == 1) o.put("parents", users(k));
				a.put(o);
			}
			return ok(a);
		});
		on("student/exitClass", r -> {
			User me = r.me();
			Kid k = db.kidParam(me, r);
			need(k != null && k.cid > 0, "孩子还没有加入班级");
			need(db.rel(me.uid, k.stid) != null || Store.staff(me), "没有权限");
			k.cid = 0;
			Schools.revoke(k);
			return ok(db.kidJson(k, me));
		});

		on("relation/bind", r -> {
			User me = r.me();
			Kid found = null;
			for (Kid k : db.kids.values()) if (r.s("code").equalsIgnoreCase(k.code)) found = k;
			need(found != null && r.s("code").length() > 0, "邀请码无效");
			need(db.rel(me.uid, found.stid) == null, "您已经是孩子的家人了");
			boolean first = db.currentKid(me) == null;
			bind(me, found, 2, r);
			if (first) me.curStid = found.stid;
			return ok(db.kidJson(found, me));
		});
		on("relation/get", r -> {
			User me = r.me();
			Kid k = db.kidParam(me, r);
			need(k != null, "请先添加孩子");
			int uid = r.i("uid") > 0 ? r.i("uid") : me.uid;
			Rel x = db.rel(uid, k.stid);
			JSONObject o = obj("uid", uid, "stid", k.stid);
			if (x != null) o.put("role", x.role).put("title", x.title).put("nickname", x.nickname);
			return ok(o);
		});
		on("relation/listUsers", r -> {
			User me = r.me();
			Kid k = db.kidParam(me, r);
			need(k != null, "请先添加孩子");
			return ok(users(k));
		});
		on("relation/modify", r -> {
			User me = r.me();
			Rel x = target(r, me);
			if (r.s("title").length() > 0) x.title = r.s("title");
			if (r.has("nickname")) x.nickname = r.s("nickname");
			if ((r.i("role") == 1 || r.i("role") == 2) && db.isAdmin(me, db.kid(x.stid))) x.role = r.i("role");
			return ok(null);
		});
		on("relation/unbind", r -> {
			User me = r.me();
			Rel x = target(r, me);
			db.rels.remove(x);
			User u = db.users.get(x.uid);
			if (u.curStid == x.stid) u.curStid = 0;
			return ok(null);
		});

		// Older screen: family of the current child.
		on("user/getFamily", r -> {
			User me = r.me();
			Kid k = db.currentKid(me);
			JSONArray users = new JSONArray(), kids = new JSONArray();
			for (Rel x : k == null ? new java.util.ArrayList<Rel>() : db.relsOfKid(k.stid)) {
				User u = db.users.get(x.uid);
				users.put(obj("uid", u.uid, "name", u.name, "avatar", u.avatar, "relation", x.title));
			}
			for (Kid o : db.kidsOf(me)) kids.put(obj("stid", o.stid, "name", o.name, "avatar", o.avatar));
			return ok(obj("users", users, "students", kids), obj("allowBuildFamily", k != null && db.isAdmin(me, k)));
		});
	}

	/** The child named by stid or the current one; admin: only its guardian may act. */
	static Kid mine(Req r, User me, boolean admin) {
		Kid k = db.kidParam(me, r);
		need(k != null, "请先添加孩子");
		need(admin ? db.isAdmin(me, k) : db.rel(me.uid, k.stid) != null, "没有权限");
		return k;
	}

	/** The relation named by uid/stid (default: caller, current child); caller or guardian. */
	static Rel target(Req r, User me) {
		Kid k = db.kidParam(me, r);
		need(k != null, "请先添加孩子");
		Rel x = db.rel(r.i("uid") > 0 ? r.i("uid") : me.uid, k.stid);
		need(x != null, "不是孩子的家人");
		need(x.uid == me.uid || db.isAdmin(me, k), "没有权限");
		return x;
	}

	static void bind(User me, Kid k, int role, Req r) {
		Rel x = new Rel();
		x.uid = me.uid;
		x.stid = k.stid;
		x.role = role;
		x.title = r.s("title").isEmpty() ? "家人" : r.s("title");
		x.nickname = r.s("nickname").isEmpty() ? me.name : r.s("nickname");
		db.rels.add(x);
	}

	static JSONArray users(Kid k) throws Exception {
		JSONArray a = new JSONArray();
		for (Rel x : db.relsOfKid(k.stid)) {
			User u = db.users.get(x.uid);
			a.put(obj("uid", u.uid, "stid", k.stid, "name", u.name, "nickname", x.nickname, "title", x.title, "mobile", u.mobile,
					"avatar", u.avatar, "role", x.role, "visitNum", x.visitNum, "visited", Store.time(x.visited > 0 ? x.visited : x.created)));
		}
		return a;
	}

	static String code(Kid k, boolean renew) {
		while (k.code == null || renew) {
			String c = String.valueOf(100000 + db.rnd.nextInt(900000));
			renew = false;
			k.code = c;
			for (Kid o : db.kids.values()) if (o != k && c.equals(o.code)) k.code = null;
		}
		return k.code;
	}

	static String date(String s) {
		String[] p = s.trim().split("\\D+");
		need(p.length >= 3, "请选择生日");
		return String.format("%04d-%02d-%02d", num(p[0]), num(p[1]), num(p[2]));
	}
}
