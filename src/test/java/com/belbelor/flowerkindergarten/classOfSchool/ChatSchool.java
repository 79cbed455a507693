/*
 * Builds, through backend calls only, the data the chat tests run on. A new school is made; its
 * leader lists the teacher, who signs up. The leader then creates a class with the teacher, and
 * two parents each add a child and ask to join, which the teacher allows. The constructor's order
 * is needed: the class needs the teacher's uid, and the joins need the class's cid. send and fetch
 * act as another member's device. ok throws on any reply whose message is not "success", so a
 * failed step stops the test at once.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fixture of the chat tests: a school signed up at the backend with a teacher, a class and two parents in it. */
class ChatSchool {
	static final String PW = "pw123456";

	/**
	 * The name ends in characters from index 7 of a new mobile, so each fixture's school gets its
	 * own name.
	 */
	final String name = "星星幼儿园" + Backend.newMobile().substring(7);
	final String leader = Backend.newMobile(), teacher = Backend.newMobile(), parent = Backend.newMobile(), parent2 = Backend.newMobile();
	final String leaderToken, teacherToken, parentToken, parent2Token;
	final int scid, teacherUid, cid;

	ChatSchool() throws Exception {
		scid = Backend.school(name, leader, PW);
		leaderToken = Backend.token(leader, PW);
		// The leader lists the teacher's mobile and name before the teacher signs up as a teacher.
		ok(Backend.post("/v1.7/user/import", "token", leaderToken, "role", "8",
				"users", "{\"0\":{\"mobile\":\"" + teacher + "\",\"name\":\"王老师\"}}"));
		Backend.signUp(teacher, PW, MyApplication.ROLE_TEACHER);
		teacherToken = Backend.token(teacher, PW);
		// The teacher's uid is read back because creating the class needs it in uids[0].
		teacherUid = ok(Backend.post("/v1.7/user/get", "token", teacherToken)).getJSONObject("data").getInt("uid");
		cid = ok(Backend.post("/v1.7/clasx/create", "token", leaderToken, "name", "大一班", "uids[0]", "" + teacherUid))
				.getJSONObject("data").getInt("cid");
		parentToken = parentInClass(parent, "小明", "妈妈");
		parent2Token = parentInClass(parent2, "小红", "爸爸");
	}

	/** A parent signs up, adds a child and asks to join the class; the teacher lets the child in. */
	private String parentInClass(String mobile, String child, String title) throws Exception {
		Backend.signUp(mobile, PW, MyApplication.ROLE_PARENT);
		String token = Backend.token(mobile, PW);
		// The child's name and title are later shown together as the sender, e.g. "小红" and "爸爸"
		// give "小红爸爸".
		ok(Backend.post("/v1.7/student/create", "token", token, "name", child, "birthday", "2020-03-01", "gender", "1",
				"title", title, "nickname", ""));
		joinClass(token);
		return token;
	}

	/** The teacher takes the parent's child out of the class. */
	void leaveClass(String token) throws Exception {
		// The parent's own student record gives the stid the teacher needs to remove the child.
		int stid = ok(Backend.post("/v1.7/student/get", "token", token)).getJSONObject("data").getInt("stid");
		ok(Backend.post("/v1.7/student/exitClass", "token", teacherToken, "stid", "" + stid));
	}

	/** The parent asks again for the child to join the class; the teacher lets it in. */
	void joinClass(String token) throws Exception {
		// Joining takes two steps: the parent opens a gate request for the class, and the teacher
		// passes it by its cgid.
		int cgid = ok(Backend.post("/v1.7/gate/create", "token", token, "cid", "" + cid)).getJSONObject("data").getInt("cgid");
		ok(Backend.post("/v1.7/gate/pass", "token", teacherToken, "cgid", "" + cgid));
	}

	/** The name a user signed up with (Backend.signUp). */
	static String nameOf(String mobile) {
		// The last four characters of the mobile, e.g. a mobile ending 1234 gives "用户1234".
		return "用户" + mobile.substring(mobile.length() - 4);
	}

	/** A message sent by another member's device. */
	JSONObject send(String token, int type, String text) throws Exception {
		// Type 1 is the class's parents' group and type 2 the school's teachers' group, as the
		// tests use them; external always carries a duration of 0.
		return ok(Backend.post("/v1.7/chat/send", "token", token, "type", "" + type, "text", text, "external", "{\"duration\":0}"));
	}

	/** What another member's device fetches: the messages new to it. */
	static JSONArray fetch(String token, int type) throws Exception {
		// Each call returns only what arrived since the last call for that token, so tests can
		// check one step's messages at a time.
		return ok(Backend.post("/v1.7/chat/listMessages", "token", token, "type", "" + type)).getJSONArray("data");
	}

	/** The classes the user sees (the list ClassListActivity is given). */
	static JSONArray classes(String token) throws Exception {
		return ok(Backend.post("/v1.7/clasx/listClasses", "token", token)).getJSONArray("data");
	}

	static JSONObject ok(JSONObject r) {
		// A reply without a message, or with any other message, also throws, carrying the whole
		// reply.
		if (!"success".equals(r.optString("message"))) {
			throw new IllegalStateException(r.toString());
		}
		return r;
	}
}
