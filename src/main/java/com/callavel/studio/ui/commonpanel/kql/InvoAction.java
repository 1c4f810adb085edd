/*
 * Talks to BusinessServer through HTTP form posts. Login stores a session id and its cookies.
 * invokeActionByKSQL runs an action under that id and turns the JSON reply into a DataSet. logout
 * ends the session. post sends each request, and read returns the body or throws with the server's
 * error text.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callavel.studio.data.DataSet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用运行时 BusinessServer 的 action（KSQL测试查询用）。
 * 
 * 与 BusinessServer 的约定（HTTP POST，表单参数 UTF-8 编码）：
 * <ul>
 * <li>{bizServerURL}/login：username、password、ip、sysDatabase；成功时返回 200，内容为会话标识(tokenId)，
 * 会话 cookie 由 Set-Cookie 带回；失败时返回非 200，内容为错误信息</li>
 * <li>{bizServerURL}/action：process、action、bsessionid 及 action 参数（ksql、dataModel）；请求带登录得到的 cookie；
 * 返回 JSON：{"columns":["列名",...],"rows":[[值,...],...]}，失败时返回非 200，内容为错误信息</li>
 * <li>{bizServerURL}/logout：bsessionid，带 cookie</li>
 * </ul>
 */
public class InvoAction {
	private String bizServerURL;
	private String ip;
	private String sysDatabase;
	/**
	 * Holds the session id from the last successful Login; it is sent as bsessionid and cleared by
	 * logout.
	 */
	private String tokenId;
	// tokenId -> 登录得到的 cookie
	private Map<String, String> cookieMap = new HashMap<String, String>();

	public void setBizServerURL(String bizServerURL) {
		this.bizServerURL = bizServerURL;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setSysDatabase(String sysDatabase) {
		this.sysDatabase = sysDatabase;
	}

	/**
	 * Returns the live map; callers take the cookie for a token from it and pass that cookie to
	 * invokeActionByKSQL.
	 */
	public Map getCookieMap() {
		return cookieMap;
	}

	/**
	 * 登录，返回会话标识；登录的 cookie 按会话标识存入 cookieMap
	 */
	public String Login(String username, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("ip", ip);
		params.put("sysDatabase", sysDatabase);
		HttpURLConnection conn = post("/login", params, null);
		// read throws on a non-200 reply, so tokenId and the cookie are stored only after a
		// successful login.
		String result = read(conn);

		tokenId = result.trim();
		StringBuffer cookie = new StringBuffer();
		List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String c : setCookies) {
				if (cookie.length() > 0) {
					cookie.append("; ");
				}
				// Keeps only the name=value part of each Set-Cookie: "sid=abc; Path=/" becomes
				// sid=abc, and two cookies join as "a=1; b=2".
				cookie.append(c.split(";")[0]);
			}
		}
		cookieMap.put(tokenId, cookie.toString());
		return tokenId;
	}

	/**
	 * 以 ksql 为参数执行 process 下的 action，返回查询结果
	 */
	public DataSet invokeActionByKSQL(String ksql, String process, String action, String dataModel, String cookie)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("process", process);
		params.put("action", action);
		// tokenId comes from this object's last Login, while the cookie comes from the caller.
		// post leaves a null tokenId or a null dataModel out of the body.
		params.put("bsessionid", tokenId);
		params.put("ksql", ksql);
		params.put("dataModel", dataModel);
		String result = read(post("/action", params, cookie));

		JSONObject json = JSON.parseObject(result);
		DataSet ds = new DataSet();
		JSONArray columns = json.getJSONArray("columns");
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.getString(i);
			// Every column is typed as string with length 120, whatever the server sent.
			ds.addColumn(name, name, "string").setLength(120);
		}
		JSONArray rows = json.getJSONArray("rows");
		for (int i = 0; i < rows.size(); i++) {
			JSONArray row = rows.getJSONArray(i);
			Object[] values = new Object[columns.size()];
			// Reads as many values per row as there are columns. A null becomes an empty string,
			// and any other value becomes its toString.
			for (int j = 0; j < values.length; j++) {
				Object v = row.get(j);
				values[j] = v == null ? "" : v.toString();
			}
			ds.addRecord(values);
		}
		return ds;
	}

	public void logout() throws Exception {
		if (tokenId == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("bsessionid", tokenId);
		// The token and cookie are dropped only after read succeeds; an error reply throws and
		// leaves the session state as it was.
		read(post("/logout", params, cookieMap.get(tokenId)));
		cookieMap.remove(tokenId);
		tokenId = null;
	}

	private HttpURLConnection post(String path, Map<String, String> params, String cookie) throws Exception {
		StringBuffer body = new StringBuffer();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Null values are skipped. Names and values are form-encoded in UTF-8, so "a b" is
			// sent as a+b.
			if (e.getValue() == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append("&");
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(bizServerURL + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (cookie != null && !cookie.equals("")) {
			conn.setRequestProperty("Cookie", cookie);
		}
		// The body is written here; the response is read later, by read.
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return conn;
	}

	// 读出返回内容；非 200 时以返回内容为错误信息抛出
	private String read(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// The error stream can be null, which leaves an empty body. A non-200 reply then throws a
		// generic message carrying the status code.
		InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
		}
		String text = new String(buf.toByteArray(), "UTF-8");
		if (code != HttpURLConnection.HTTP_OK) {
			throw new Exception(text.trim().equals("") ? "BusinessServer 返回错误 " + code : text.trim());
		}
		return text;
	}
}
