// Stand-in for the app's backend, which can't be had here.
package backend;

import static backend.Server.*;

import backend.Store.Clasx;
import backend.Store.Msg;
import backend.Store.Upload;
import backend.Store.User;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/** Group chats (1 = a class's parents group, 2 = a school's teachers group) and uploads. */
class Chat {
	static final int PAGE = 20;

	static void routes() {
		on("chat/send", r -> {
			User me = r.me();
			Msg m = new Msg();
			m.type = r.i("type");
			if (m.type == 2) {
				need(Store.staff(me), "没有权限");
				m.scid = me.scid;
			} else {
				need(m.type == 1, "消息类型错误");
				Clasx c = db.needClass(me);
				m.cid = c.cid;
				m.scid = c.scid;
			}
			m.text = r.s("text");
			m.image = r.s("image");
			m.voice = r.s("voice");
			m.external = r.s("external");
			need(m.text.length() + m.image.length() + m.voice.length() > 0, "消息不能为空");
			return ok(obj("id", add(m, me).id, "sent", Store.time(m.sent)));
		});
		on("chat/revoke", r -> {
			User me = r.me();
			Msg m = null;
			for (Msg o : db.msgs) if (o.id == r.i("id") && o.forId == 0) m = o;
			need(m != null && m.uid == me.uid, "消息不存在");
			m.revoked = true;
			Msg d = new Msg();
			d.type = m.type;
			d.cid = m.cid;
			d.scid = m.scid;
			d.forId = m.id;
			return ok(obj("id", add(d, me).id));
		});
		on("chat/listMessages", r -> {
			User me = r.me();
			Set<Integer> cids = new HashSet<>();
			for (Clasx c : db.classesOf(me)) cids.add(c.cid);
			List<Msg> l = new ArrayList<>();
			for (Msg m : db.msgs) {
				if (me.delivered.contains(m.id) || m.uid == me.uid || m.revoked) continue;
				if (r.i("type") > 0 && m.type != r.i("type") || r.i("cid") > 0 && m.cid != r.i("cid")) continue;
				if (m.type == 1 ? !cids.contains(m.cid) || quiet(m, me) : !Store.staff(me) || m.scid != me.scid) continue;
				l.add(m);
			}
			JSONArray a = new JSONArray();
			for (int i = 0; i < l.size() && i < PAGE; i++) {
				Msg m = l.get(i);
				me.delivered.add(m.id);
				JSONObject o = obj("id", m.id, "type", m.type, "cid", m.cid, "uid", m.uid, "nickname", m.nickname, "avatar", m.avatar,
						"sent", Store.time(m.sent), "action", m.forId > 0 ? "DELETE" : "SEND");
				if (m.forId > 0) o.put("forId", m.forId);
				if (m.text != null && m.text.length() > 0) o.put("text", m.text);
				if (m.image != null && m.image.length() > 0) o.put("image", db.media(m.image));
				if (m.voice != null && m.voice.length() > 0) o.put("voice", obj("url", m.voice, "duration", duration(m.external)));
				if (m.external != null && m.external.length() > 0) o.put("external", m.external);
				a.put(o);
			}
			return ok(a, obj("index", l.size() > PAGE ? Math.max(r.i("index"), 1) + 1 : 0));
		});

		on("image/upload", r -> upload(r, "images", "jpg"));
		on("video/upload", r -> upload(r, "videos", "mp4"));
		on("voice/upload", r -> upload(r, "voices", "amr"));
	}

	static Msg add(Msg m, User me) {
		m.id = db.id();
		m.uid = me.uid;
		m.nickname = db.nickIn(me, m.cid);
		m.avatar = me.avatar;
		db.msgs.add(m);
		return m;
	}

	/** With the class's or school's flag "1" on, parents get only the staff's messages. */
	static boolean quiet(Msg m, User me) {
		User from = db.users.get(m.uid);
		Clasx c = db.classes.get(m.cid);
		boolean flag = c.actionFlag || db.schools.containsKey(c.scid) && db.schools.get(c.scid).actionFlag;
		return flag && me.role == 16 && from.role == 16 && m.forId == 0;
	}

	static int duration(String external) {
		try { return new JSONObject(external).optInt("duration"); } catch (Exception e) { return 0; }
	}

	/** Keeps each file of the field (images[0]...) and answers {key: {url, thumbnail, thumbnails}}. */
	static JSONObject upload(Req r, String field, String ext) throws Exception {
		r.me();
		JSONObject data = new JSONObject();
		for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
			if (!e.getKey().startsWith(field)) continue;
			Upload u = new Upload();
			u.data = e.getValue();
			u.type = r.types.get(e.getKey());
			u.ext = ext;
			u.thumb = field.equals("images") ? thumb(u.data) : field.equals("videos") ? poster() : null;
			u.id = db.id();
			db.uploads.put(u.id, u);
			JSONObject m = db.media(r.url("/files/" + u.id + "." + ext));
			data.put(String.valueOf(u.id), m.put("thumbnails", obj("480x480", m.getString("thumbnail"))));
		}
		need(data.length() > 0, "没有收到文件");
		return ok(data);
	}

	/** The image scaled to fit 480x480, or null when it can't be read. */
	static byte[] thumb(byte[] data) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
			if (in == null) return null;
			double f = Math.min(1, 480.0 / Math.max(in.getWidth(), in.getHeight()));
			BufferedImage out = new BufferedImage(Math.max(1, (int) (in.getWidth() * f)), Math.max(1, (int) (in.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), Color.WHITE, null);
			g.dispose();
			return jpeg(out);
		} catch (Exception e) {
			return null;
		}
	}

	/** A video's poster: a play sign on grey (no video decoder here). */
	static byte[] poster() throws Exception {
		BufferedImage img = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 480, 270);
		g.setColor(Color.WHITE);
		g.fillPolygon(new int[] { 210, 210, 280 }, new int[] { 95, 175, 135 }, 3);
		g.dispose();
		return jpeg(img);
	}

	/** A plain square image kept as an upload (task pictures). */
	static Upload generated(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 160, 160);
		g.dispose();
		Upload u = new Upload();
		u.id = db.id();
		u.type = "image/jpeg";
		u.ext = "jpg";
		u.data = u.thumb = jpeg(img);
		db.uploads.put(u.id, u);
		return u;
	}

	static byte[] jpeg(BufferedImage img) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}
}
