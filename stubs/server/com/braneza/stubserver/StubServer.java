/*
 * Stand-in for the shop's server, which can't be had: a small HTTP server on the JDK that keeps
 * its state in memory, seeded from stubs/server/seed.json. It serves every address the app calls
 * under /ri (requests, pictures, the update package, help pages) and the version report of
 * Ri_TaskTimerService, and does the real work on its state. Start it with
 *   mvn -q test-compile exec:java [-Dexec.args=PORT]
 * and point the app at it with -Decmobile.server=http://127.0.0.1:PORT/ri
 * -Decmobile.report=http://127.0.0.1:PORT/code/versyn/versionUpdate.do
 */
package com.braneza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final Path DIR = Paths.get("stubs", "server");

	/** A refused request: its message goes back as the status' error_desc. */
	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	private final HttpServer http;
	public final String base;

	// the state, reloaded from the seed by reset()
	public JSONArray users;
	public JSONArray categories;
	public List<JSONObject> goods;
	public Map<String, JSONObject> auths;
	public JSONArray versions;
	public JSONObject help;
	public Map<String, byte[]> files;
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private int nextId;

	public StubServer(int port) throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		reset();
		http.createContext("/ri/", exchange -> handle(exchange, false));
		http.createContext("/code/versyn/versionUpdate.do", exchange -> handle(exchange, true));
		http.start();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server at " + server.base + "\n  -Decmobile.server=" + server.base
				+ "/ri -Decmobile.report=" + server.base + "/code/versyn/versionUpdate.do");
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void reset() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(DIR.resolve("seed.json")), StandardCharsets.UTF_8));
		users = seed.getJSONArray("users");
		categories = seed.getJSONArray("categories");
		versions = seed.getJSONArray("versions");
		help = seed.getJSONObject("help");
		goods = new ArrayList<JSONObject>();
		nextId = 100;
		JSONArray seedGoods = seed.getJSONArray("goods");
		for (int i = 0; i < seedGoods.length(); i++) {
			goods.add(seedGoods.getJSONObject(i).put("refreshDate", String.valueOf(nextId++)));
		}
		auths = new HashMap<String, JSONObject>();
		JSONArray seedAuths = seed.getJSONArray("auths");
		for (int i = 0; i < seedAuths.length(); i++) {
			auths.put(seedAuths.getJSONObject(i).getString("uid"), seedAuths.getJSONObject(i));
		}
		files = new HashMap<String, byte[]>();
		JSONObject seedFiles = seed.getJSONObject("files");
		for (Iterator<String> keys = seedFiles.keys(); keys.hasNext();) {
			String name = keys.next();
			files.put(name, Files.readAllBytes(DIR.resolve(seedFiles.getString(name))));
		}
		sessions.clear();
		reports.clear();
	}

	private void handle(HttpExchange exchange, boolean report) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> uploads = new HashMap<String, byte[]>();
			readQuery(exchange.getRequestURI().getRawQuery(), params);
			readBody(exchange, params, uploads);
			String path = exchange.getRequestURI().getPath().substring(report ? 0 : "/ri".length());
			if (report) {
				send(exchange, 200, "application/json", ok(versionReport(params)));
			} else if (path.equals("/mobile/help.php")) {
				String page = help.optString(params.get("id"), null);
				send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "not found" : page);
			} else if (exchange.getRequestMethod().equals("GET")) {
				byte[] file = files.get(path.substring(1));
				send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			} else {
				JSONObject request = new JSONObject(params.containsKey("json") ? params.get("json") : "{}");
				String reply;
				try {
					reply = ok(answer(path, request, uploads));
				} catch (Refused refused) {
					reply = new JSONObject().put("status", new JSONObject().put("succeed", 0).put("error_code", 1)
							.put("error_desc", refused.getMessage())).toString();
				}
				send(exchange, 200, "application/json", reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static String ok(Object data) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("succeed", 1)).put("data", data).toString();
	}

	private synchronized Object versionReport(Map<String, String> params) throws JSONException {
		reports.add(params);
		return new JSONObject().put("received", true);
	}

	private synchronized Object answer(String path, JSONObject request, Map<String, byte[]> uploads)
			throws JSONException, Refused {
		switch (path) {
		case "/riAppVersionInfo":
			for (int i = 0; i < versions.length(); i++) {
				JSONObject version = versions.getJSONObject(i);
				if (version.getInt("appType") == request.optInt("apptype")) {
					return new JSONObject(version.toString()).put("url_server", base + "/ri/" + version.getString("url_server"));
				}
			}
			throw new Refused("没有该应用的版本信息");
		case "/category":
			return categories;
		case "/user/signin":
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (user.getString("name").equals(request.optString("name"))
						&& user.getString("password").equals(request.optString("password"))) {
					String sid = Long.toHexString(Double.doubleToLongBits(Math.random()));
					sessions.put(user.getString("uid"), sid);
					JSONObject shown = new JSONObject(user.toString());
					shown.remove("password");
					return new JSONObject().put("session", new JSONObject().put("uid", user.getString("uid")).put("sid", sid))
							.put("user", shown);
				}
			}
			throw new Refused("用户名或密码错误");
		default:
			return userAnswer(path, request, signedIn(request), uploads);
		}
	}

	private String signedIn(JSONObject request) throws Refused {
		JSONObject session = request.optJSONObject("session");
		String uid = session == null ? "" : session.optString("uid");
		String sid = sessions.get(uid);
		if (sid == null || !sid.equals(session.optString("sid"))) {
			throw new Refused("请先登录");
		}
		return uid;
	}

	private Object userAnswer(String path, JSONObject request, String uid, Map<String, byte[]> uploads)
			throws JSONException, Refused {
		JSONObject auth = auths.get(uid);
		switch (path) {
		case "/riGoods/addGoods":
			JSONObject added = new JSONObject().put("goodsId", String.valueOf(nextId++)).put("uid", uid)
					.put("isTransfer", "1").put("goodsImg", "");
			goods.add(fillGoods(added, request));
			return new JSONObject().put("goodsId", added.getString("goodsId"));
		case "/riGoods/updateGoods":
			fillGoods(ownGoods(uid, request), request);
			return new JSONObject().put("goodsId", request.getString("goodsId"));
		case "/riGoods/goodsImgUpload":
			JSONObject pictured = ownGoods(uid, request);
			JSONArray names = new JSONArray();
			for (int i = 0; uploads.containsKey("img" + i); i++) {
				String name = "upload/goods/" + pictured.getString("goodsId") + "_" + i + ".png";
				files.put(name, uploads.get("img" + i));
				names.put(name);
			}
			if (names.length() == 0) {
				throw new Refused("没有收到图片");
			}
			pictured.put("goodsImg", names.getString(0));
			return new JSONObject().put("goodsId", pictured.getString("goodsId")).put("imgs", names);
		case "/riGoods/getGoodsByUserId":
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject one : goods) {
				if (one.getString("uid").equals(uid)) {
					mine.add(one);
				}
			}
			mine.sort((a, b) -> Integer.parseInt(b.optString("refreshDate")) - Integer.parseInt(a.optString("refreshDate")));
			JSONArray list = new JSONArray();
			for (JSONObject one : mine) {
				list.put(shown(one));
			}
			return list;
		case "/riGoods/getGoodsByGoodsId":
			return shown(ownGoods(uid, request));
		case "/riGoods/refreshDateById":
			JSONObject refreshed = ownGoods(uid, request);
			if (!"1".equals(refreshed.getString("isTransfer"))) {
				throw new Refused("下架商品不能刷新");
			}
			refreshed.put("refreshDate", String.valueOf(nextId++));
			return new JSONObject().put("goodsId", refreshed.getString("goodsId")).put("noticeInfo", "商品刷新成功,已排到最前");
		case "/riGoods/setIsTransferById":
			int isTransfer = request.optInt("isTransfer");
			if (isTransfer != 1 && isTransfer != 2) {
				throw new Refused("上下架状态不对");
			}
			JSONObject moved = ownGoods(uid, request).put("isTransfer", String.valueOf(isTransfer));
			return new JSONObject().put("goodsId", moved.getString("goodsId")).put("isTransfer", isTransfer);
		case "/riGoods/deleteGoodsById":
			goods.remove(ownGoods(uid, request));
			return new JSONObject().put("goodsId", request.getString("goodsId"));
		case "/authentic/getAuthByUserId":
			return auth == null ? new JSONArray() : new JSONArray().put(auth);
		case "/authentic/addAuthAndroid":
			if (auth != null && auth.getInt("authstatusCode") == 2) {
				throw new Refused("认证已通过,不能修改");
			}
			for (String field : new String[] {"area", "empNo", "empName"}) {
				if (request.optString(field).trim().isEmpty()) {
					throw new Refused("请补充完整信息");
				}
			}
			if (auth == null) {
				auth = new JSONObject().put("uid", uid).put("authid", nextId++).put("authimageurl", "");
			}
			if (uploads.containsKey("authimg")) {
				String name = "upload/auth/" + uid + "_" + nextId++ + ".png";
				files.put(name, uploads.get("authimg"));
				auth.put("authimageurl", "/" + name);
			} else if (auth.getString("authimageurl").isEmpty()) {
				throw new Refused("请上传工牌照片");
			}
			auths.put(uid, auth.put("area", request.getString("area")).put("empNo", request.getString("empNo"))
					.put("empName", request.getString("empName")).put("authstatusCode", 1).put("checkFailRes", ""));
			return new JSONObject().put("authid", auth.getInt("authid"));
		case "/authentic/deleteAuth":
			if (auth == null || auth.getInt("authid") != request.optInt("authid")) {
				throw new Refused("没有该认证信息");
			}
			auths.remove(uid);
			return new JSONObject();
		default:
			throw new Refused("未知的请求 " + path);
		}
	}

	private JSONObject ownGoods(String uid, JSONObject request) throws JSONException, Refused {
		for (JSONObject one : goods) {
			if (one.getString("goodsId").equals(request.optString("goodsId")) && one.getString("uid").equals(uid)) {
				return one;
			}
		}
		throw new Refused("商品不存在");
	}

	private JSONObject fillGoods(JSONObject one, JSONObject request) throws JSONException, Refused {
		if (categoryName(request.optString("catId")) == null) {
			throw new Refused("请选择分类");
		}
		double price;
		try {
			price = Double.parseDouble(request.optString("shopPrice"));
		} catch (NumberFormatException e) {
			throw new Refused("价格格式不对");
		}
		return one.put("catId", request.getString("catId")).put("goodsDesc", request.optString("goodsDesc"))
				.put("shopPrice", String.format(Locale.ROOT, "%.2f", price)).put("contact", request.optString("contact"))
				.put("refreshDate", String.valueOf(nextId++));
	}

	private String categoryName(String id) throws JSONException {
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).getString("id").equals(id)) {
				return categories.getJSONObject(i).getString("name");
			}
		}
		return null;
	}

	private JSONObject shown(JSONObject one) throws JSONException {
		return new JSONObject(one.toString()).put("markerPrice", one.getString("shopPrice"))
				.put("catName", categoryName(one.getString("catId")));
	}

	private static void readQuery(String query, Map<String, String> params) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Reads a url-encoded or multipart form into params, and its files into uploads. */
	private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> uploads)
			throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			readQuery(new String(body, StandardCharsets.ISO_8859_1), params);
			return;
		}
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] value = new byte[next - 2 - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, value, 0, value.length);
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			if (headers.contains("filename=")) {
				uploads.put(name, value);
			} else {
				params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
