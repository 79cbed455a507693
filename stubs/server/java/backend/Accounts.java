// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import backend.Store.Kid;
import backend.Store.User;
import java.util.Iterator;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/** Devices, SMS codes, accounts, tokens, districts, share texts. */
class Accounts {
	static void routes() {
		on("client/init", r -> {
			db.devices.add(r.s("deviceId"));
			return ok(null);
		});
		on("client/listDistricts", r -> ok(db.districts));
		on("client/share", r -> {
			String url = r.url("/web/app/0");
			return ok(obj("teacher_to_parent", obj(
					"weixin", obj("title", "邀请您加入班级", "content", "老师邀请您下载应用，一起记录孩子的成长。", "url", url),
					"sms", obj("content", "老师邀请您下载应用，一起记录孩子的成长：" + url))));
		});
		on("token/sendSMSCode", r -> {
			String m = mobile(r), t = r.s("template");
			User u = db.byMobile(m);
			if (t.equals("4")) need(u != null, "该手机号未注册");
			else need(u == null || u.activated == null, "该手机号已注册");
			db.sendSms(m, t, String.valueOf(1000 + db.rnd.nextInt(9000)));
			return ok(null);
		});
		on("user/signin", r -> {
			String m = mobile(r);
			need(r.s("password").length() > 0, "请输入密码");
			User u = db.byMobile(m);
			need(u == null || u.activated == null, "该手机号已注册");
			db.checkSms(m, "3", r.s("smsCode"));
			if (u == null) {
				u = newUser(m, r.s("name"), r.i("role") == 4 || r.i("role") == 8 ? r.i("role") : 16);
				u.gender = r.i("gender");
			} else if (r.s("name").length() > 0) {
				u.name = r.s("name");
			}
			u.password = r.s("password");
			u.activated = Store.time(Store.now());
			return ok(obj("uid", u.uid));
		});
		on("user/resetPasswd", r -> {
			String m = mobile(r);
			User u = db.byMobile(m);
			need(u != null, "该手机号未注册");
			need(r.s("password").length() > 0, "请输入密码");
			db.checkSms(m, "4", r.s("smsCode"));
			u.password = r.s("password");
			if (u.activated == null) u.activated = Store.time(Store.now());
			return ok(null);
		});
		on("token/get", r -> {
			User u = db.byMobile(r.s("mobile"));
			need(u != null && u.password != null && u.password.equals(r.s("password")), "手机号或密码错误");
			String token = UUID.randomUUID().toString().replace("-", "");
			db.sessions.put(token, u.uid);
			return ok(obj("token", token, "uid", u.uid));
		});
		on("token/destroy", r -> {
			r.me();
			db.sessions.remove(r.s("token"));
			return ok(null);
		});
		on("user/get", r -> ok(db.userJson(r.me())));
		on("user/modify", r -> {
			User u = r.me();
			if (r.s("name").length() > 0) u.name = r.s("name");
			if (r.s("gender").length() > 0) u.gender = r.i("gender");
			if (r.s("avatar").length() > 0) u.avatar = r.s("avatar");
			if (r.s("password").length() > 0) u.password = r.s("password");
			return ok(db.userJson(u));
		});
		on("user/find", r -> {
			r.me();
			JSONArray a = new JSONArray();
			for (String id : r.list("uids")) {
				User u = db.users.get(num(id));
				if (u != null) a.put(db.userJson(u));
			}
			return ok(a);
		});
		on("user/setNotify", r -> {
			User u = r.me();
			JSONObject n = r.json("notify");
			for (Iterator<String> it = n.keys(); it.hasNext();) {
				String k = it.next();
				if (n.getBoolean(k)) u.ban.remove(num(k));
				else u.ban.add(num(k));
			}
			return ok(db.userJson(u));
		});
		on("user/invite", r -> {
			User u = r.me();
			Kid k = db.currentKid(u);
			need(k != null, "请先添加孩子");
			String m = mobile(r);
			db.sendSms(m, "invite", Kids.code(k, false));
			return ok(null);
		});
	}

	static String mobile(Req r) {
		need(r.s("mobile").matches("\\d{5,18}"), "手机号码格式不正确");
		return r.s("mobile");
	}

	static User newUser(String mobile, String name, int role) {
		User u = new User();
		u.uid = db.id();
		u.mobile = mobile;
		u.name = name;
		u.role = role;
		db.users.put(u.uid, u);
		return u;
	}
}
