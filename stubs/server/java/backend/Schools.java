// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import backend.Store.Clasx;
import backend.Store.Gate;
import backend.Store.Kid;
import backend.Store.Rel;
import backend.Store.School;
import backend.Store.User;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Schools, classes, staff and join requests (gates). */
class Schools {
	static void routes() {
		on("school/create", r -> {
			String m = Accounts.mobile(r);
			need(r.s("name").length() > 0, "请输入学校名称");
			need(r.s("uName").length() > 0, "请输入姓名");
			need(r.s("password").length() > 0, "请输入密码");
			need(r.s("regCode").length() > 0, "请输入邀请码");
			User u = db.byMobile(m);
			need(u == null || u.activated == null && u.role != 16, "该手机号已注册");
			db.checkSms(m, "2", r.s("smsCode"));
			School s = new School();
			s.scid = db.id();
			s.name = r.s("name");
			s.type = r.i("type");
			s.province = r.i("province");
			s.city = r.i("city");
			s.county = r.i("county");
			s.regCode = r.s("regCode");
			s.address = db.district(s.province) + db.district(s.city) + db.district(s.county);
			db.schools.put(s.scid, s);
			if (u == null) u = Accounts.newUser(m, r.s("uName"), 4);
			u.role = 4;
			u.name = r.s("uName");
			u.scid = s.scid;
			u.password = r.s("password");
			u.activated = Store.time(Store.now());
			return ok(obj("scid", s.scid, "uid", u.uid));
		});
		on("school/get", r -> {
			User me = r.me();
			int scid = r.i("stid") > 0 ? db.schoolOfKid(db.kidParam(me, r)) : db.schoolOf(me);
			need(db.schools.containsKey(scid), "还没有加入学校");
			return ok(db.schoolJson(db.schools.get(scid), r));
		});
		on("school/modify", r -> {
			School s = mySchool(r);
			if (r.has("photos")) {
				JSONObject p = r.json("photos");
				JSONArray urls = p.optJSONArray("images"), images = new JSONArray();
				for (int i = 0; urls != null && i < urls.length(); i++) images.put(db.media(urls.getString(i)));
				JSONObject e = obj("category", p.optString("category"), "text", p.optString("text"), "images", images);
				JSONArray out = new JSONArray();
				for (int i = 0; i < s.photos.length(); i++)
					if (!s.photos.getJSONObject(i).optString("category").equals(p.optString("category"))) out.put(s.photos.get(i));
				s.photos = out.put(e);
			} else {
				need(r.s("name").length() > 0, "请输入学校名称");
				s.name = r.s("name");
				if (r.has("province")) s.province = r.i("province");
				if (r.i("city") > 0) s.city = r.i("city");
				if (r.i("county") > 0) s.county = r.i("county");
				if (r.i("type") > 0) s.type = r.i("type");
				if (r.has("address")) s.address = r.s("address");
				if (r.has("tel")) s.tel = r.s("tel");
				if (r.has("description")) s.description = r.s("description");
				if (r.has("url")) s.website = r.s("url");
				if (r.has("contacts")) s.contacts = r.s("contacts");
				if (r.has("email")) s.email = r.s("email");
			}
			return ok(db.schoolJson(s, r));
		});
		on("school/listSchools", r -> {
			r.me();
			List<JSONObject> l = new ArrayList<>();
			for (School s : db.schools.values()) {
				if (!s.name.contains(r.s("keyword")) || r.i("province") > 0 && s.province != r.i("province")
						|| r.i("city") > 0 && s.city != r.i("city") || r.i("county") > 0 && s.county != r.i("county")) continue;
				l.add(obj("scid", s.scid, "name", s.name, "address", s.address));
			}
			return ok(page(l, r.i("page"), 10));
		});
		on("school/setActionFlag", r -> {
			School s = mySchool(r);
			s.actionFlag = r.json("flag").optBoolean("1");
			return ok(db.schoolJson(s, r));
		});

		on("clasx/create", r -> {
			School s = mySchool(r);
			need(r.s("name").length() > 0, "请输入班级名称");
			Clasx c = new Clasx();
			c.cid = db.id();
			c.scid = s.scid;
			c.name = r.s("name");
			c.teachers = teachers(s.scid, r.list("uids"));
			db.classes.put(c.cid, c);
			return ok(db.classJson(c));
		});
		on("clasx/modify", r -> {
			Clasx c = myClass(r);
			need(r.s("name").length() > 0, "请输入班级名称");
			c.name = r.s("name");
			return ok(db.classJson(c));
		});
		on("clasx/authTeachers", r -> {
			Clasx c = myClass(r);
			c.teachers = teachers(c.scid, r.list("uids"));
			return ok(db.classJson(c));
		});
		on("clasx/setActionFlag", r -> {
			Clasx c = myClass(r);
			c.actionFlag = r.json("flag").optBoolean("1");
			return ok(db.classJson(c));
		});
		on("clasx/stop", r -> {
			Clasx c = myClass(r);
			c.stopped = true;
			for (Kid k : db.kidsIn(c.cid)) k.cid = 0;
			return ok(null);
		});
		on("clasx/listClasses", r -> {
			User me = r.me();
			JSONArray a = new JSONArray();
			List<Clasx> l = db.classesOf(me);
			if (r.i("scid") > 0) {
				l = new ArrayList<>();
				for (Clasx c : db.classes.values()) if (c.scid == r.i("scid") && !c.stopped) l.add(c);
			}
			for (Clasx c : l) a.put(db.classJson(c));
			return ok(a);
		});
		on("clasx/get", r -> ok(db.classJson(db.needClass(r.me()))));
		on("clasx/changeClass", r -> {
			User me = r.me();
			Clasx c = db.cls(r.i("cid"));
			need(db.classesOf(me).contains(c), "没有权限");
			me.curCid = c.cid;
			return ok(db.classJson(c));
		});

		on("user/import", r -> {
			School s = mySchool(r);
			int role = r.i("role") == 4 ? 4 : 8, n = 0;
			JSONObject users = r.json("users");
			for (Iterator<String> it = users.keys(); it.hasNext();) {
				JSONObject o = users.optJSONObject(it.next());
				String m = o == null ? "" : o.optString("mobile").replaceAll("[^0-9]", "");
				if (!m.matches("\\d{5,18}")) continue;
				User u = db.byMobile(m);
				if (u == null) u = Accounts.newUser(m, o.optString("name"), role);
				else if (u.role == 16 || u.scid > 0 && u.scid != s.scid) continue;
				u.role = role;
				u.scid = s.scid;
				if (u.name.isEmpty()) u.name = o.optString("name");
				n++;
			}
			need(n > 0 || users.length() == 0, "没有可导入的成员（手机号无效或已属于其他学校）");
			return ok(null, obj("count", n));
		});
		on("user/listManagers", r -> {
			int scid = db.schoolOf(r.me());
			need(scid > 0, "还没有加入学校");
			return ok(obj("4", members(db.staffOf(scid, 4)), "8", members(db.staffOf(scid, 8))));
		});
		on("user/listTeachers", r -> {
			int scid = db.schoolOf(r.me());
			JSONObject o = new JSONObject();
			for (String id : r.list("cids")) {
				List<User> l = new ArrayList<>();
				Clasx c = db.classes.get(num(id));
				if (c != null && c.scid == scid) for (int t : c.teachers) l.add(db.users.get(t));
				o.put(id, members(l));
			}
			return ok(o);
		});
		on("user/dismiss", r -> {
			User me = r.me(), u = db.user(r.i("uid"));
			need(me.role == 4 && me.scid > 0, "没有权限");
			need(u.scid == me.scid && u != me, "不能删除该成员");
			u.scid = 0;
			for (Clasx c : db.classes.values()) c.teachers.remove(Integer.valueOf(u.uid));
			return ok(null);
		});

		on("gate/create", r -> {
			User me = r.me();
			Kid k = db.kidParam(me, r);
			need(k != null && db.rel(me.uid, k.stid) != null, "请先添加孩子");
			Clasx c = db.cls(r.i("cid"));
			need(k.cid == 0, "孩子已经加入班级");
			revoke(k);
			Gate g = new Gate();
			g.cgid = db.id();
			g.stid = k.stid;
			g.cid = c.cid;
			g.uid = me.uid;
			db.gates.put(g.cgid, g);
			return ok(gateJson(g));
		});
		on("gate/getByStudent", r -> {
			Kid k = db.kidParam(r.me(), r);
			Gate g = null;
			for (Gate o : db.gates.values()) if (k != null && o.stid == k.stid && o.status == 1) g = o;
			return ok(g == null ? JSONObject.NULL : gateJson(g));
		});
		on("gate/revoke", r -> {
			Kid k = db.kidParam(r.me(), r);
			if (k != null) revoke(k);
			return ok(null);
		});
		on("gate/listClassGates", r -> {
			User me = r.me();
			need(Store.staff(me), "没有权限");
			Clasx c = db.needClass(me);
			List<JSONObject> l = new ArrayList<>();
			for (Gate g : db.gates.values()) if (g.cid == c.cid && g.status != 4) l.add(0, gateJson(g));
			return ok(arr(l));
		});
		on("gate/pass", r -> decide(r, 2));
		on("gate/reject", r -> decide(r, 3));
	}

	static JSONObject decide(Req r, int status) throws Exception {
		User me = r.me();
		Gate g = db.gates.get(r.i("cgid"));
		need(g != null, "申请不存在");
		Clasx c = db.cls(g.cid);
		need(Store.staff(me) && me.scid == c.scid, "没有权限");
		need(g.status == 1, "申请已处理");
		if (status == 2) {
			Kid k = db.kid(g.stid);
			need(k.cid == 0, "孩子已经加入班级");
			revoke(k);
			k.cid = c.cid;
			k.joined = Store.now();
		}
		g.status = status;
		return ok(gateJson(g));
	}

	static void revoke(Kid k) {
		for (Gate g : db.gates.values()) if (g.stid == k.stid && g.status == 1) g.status = 4;
	}

	static JSONObject gateJson(Gate g) throws Exception {
		Kid k = db.kids.get(g.stid);
		Clasx c = db.classes.get(g.cid);
		School s = db.schools.get(c.scid);
		User u = db.users.get(g.uid);
		Rel rel = db.rel(g.uid, g.stid);
		return obj("cgid", g.cgid, "status", g.status, "stid", g.stid, "cid", g.cid, "name", k == null ? "" : k.name,
				"title", rel == null ? "" : rel.title, "nickname", u.name, "mobile", u.mobile, "created", Store.time(g.created),
				"school", obj("scid", s.scid, "name", s.name), "class", obj("cid", c.cid, "name", c.name));
	}

	static School mySchool(Req r) {
		User me = r.me();
		need(Store.staff(me) && db.schools.containsKey(me.scid), "没有权限");
		return db.schools.get(me.scid);
	}

	static Clasx myClass(Req r) {
		School s = mySchool(r);
		Clasx c = db.cls(r.i("cid"));
		need(c.scid == s.scid, "没有权限");
		return c;
	}

	static List<Integer> teachers(int scid, List<String> uids) {
		List<Integer> l = new ArrayList<>();
		for (String id : uids) {
			User u = db.users.get(num(id));
			if (u != null && u.scid == scid && Store.staff(u) && !l.contains(u.uid)) l.add(u.uid);
		}
		return l;
	}

	static JSONArray members(List<User> l) throws Exception {
		JSONArray a = new JSONArray();
		for (User u : l) a.put(db.userJson(u));
		return a;
	}
}
