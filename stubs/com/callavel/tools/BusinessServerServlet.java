/*
 * Stand-in for the runtime's business server (the BusinessServer web application, not in this project), with only the calls
 * that the studio's KSQL test run makes (see InvoAction): /login checks the runtime user of its web.xml and opens a session,
 * /action runs the action queryDataTestAction of /SA/OPM/system/systemProcess, /logout closes the session. The query runs as
 * the runtime does it, plainly: the KSQL's concepts (from and each join; optional join is a left join) and relations become the
 * tables and fields of the concepts' mappings in the query's data model (model folder beside the runtime folder), and the SQL runs
 * over JDBC on the data source that the model's db.config.m names, a Resource of the /BusinessServer Context of apache-tomcat/conf/server.xml. Answers
 * {"columns":[...],"rows":[[...],...]}. Declared in the sample's runtime/BusinessServer/WEB-INF/web.xml.
 */
package com.callavel.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BusinessServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Pattern FROM = Pattern.compile("(?i)\\b(from|(?:optional\\s+)?join)\\s+(\\w+)(?:\\s+(?:as\\s+)?(?!where\\b|order\\b|group\\b|limit\\b|optional\\b|join\\b|on\\b)(\\w+))?");

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain;charset=UTF-8");
		String call = request.getPathInfo();
		HttpSession session = request.getSession(false);
		try {
			if ("/login".equals(call)) {
				if (!getInitParameter("username").equals(request.getParameter("username"))
						|| !getInitParameter("password").equals(request.getParameter("password"))) {
					fail(response, HttpServletResponse.SC_FORBIDDEN, "登录名或密码错误");
					return;
				}
				session = request.getSession(true);
				session.setAttribute("user", request.getParameter("username"));
				response.getWriter().write(session.getId());
			} else if (session == null || !session.getId().equals(request.getParameter("bsessionid"))) {
				fail(response, HttpServletResponse.SC_FORBIDDEN, "没有登录");
			} else if ("/logout".equals(call)) {
				session.invalidate();
			} else if ("/action".equals(call) && "/SA/OPM/system/systemProcess".equals(request.getParameter("process"))
					&& "queryDataTestAction".equals(request.getParameter("action"))) {
				response.setContentType("application/json;charset=UTF-8");
				response.getWriter().write(query(request.getParameter("ksql"), request.getParameter("dataModel")).toJSONString());
			} else {
				fail(response, HttpServletResponse.SC_NOT_FOUND, call + " " + request.getParameter("action"));
			}
		} catch (Exception e) {
			fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	// InvoAction以返回的内容为错误信息
	private static void fail(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.getWriter().write(message);
	}

	private JSONObject query(String ksql, String dataModel) throws Exception {
		File root = new File(getServletContext().getRealPath("/"), "../..");
		File module = new File(root, "model" + dataModel);
		// from和各join的概念换成映射的表(optional join是left join)，各别名的关系换成字段
		Map<String, Map<String, String>> aliases = new LinkedHashMap<String, Map<String, String>>();
		List<String> parts = new ArrayList<String>();
		Matcher from = FROM.matcher(ksql);
		int last = 0;
		while (from.find()) {
			String concept = from.group(2);
			String alias = from.group(3) == null ? concept : from.group(3);
			Map<String, String> fields = new HashMap<String, String>();
			String table = mapping(module, concept, fields);
			aliases.put(alias, fields);
			parts.add(ksql.substring(last, from.start()));
			parts.add(from.group(1).toLowerCase().replaceAll("optional\\s+", "left ") + " " + table + " " + alias);
			last = from.end();
		}
		if (aliases.isEmpty())
			throw new Exception("KSQL没有from: " + ksql);
		parts.add(ksql.substring(last));
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			// 单数位置是换好的from、join，其余的KSQL中各别名的关系换成字段
			if (i % 2 == 0)
				for (Map.Entry<String, Map<String, String>> a : aliases.entrySet())
					part = fields(part, a.getKey(), a.getValue().get(""), a.getValue());
			sql.append(part);
		}
		return run(sql.toString(), dataSource(module));
	}

	// 概念的映射：表、主键字段(放在""下)、关系到字段；没有写映射的概念(只有store)表名是概念名，字段名是关系名
	private static String mapping(File module, String concept, Map<String, String> fields) throws Exception {
		String table = concept;
		fields.put("", "fID");
		for (File f : module.listFiles()) {
			if (!f.getName().endsWith(".mapping.m"))
				continue;
			NodeList mappings = parse(f).getElementsByTagName("mapping");
			for (int i = 0; i < mappings.getLength(); i++) {
				Element mapping = (Element) mappings.item(i);
				if (!concept.equals(mapping.getAttribute("concept")))
					continue;
				Element t = (Element) mapping.getElementsByTagName("table").item(0);
				table = t.getAttribute("name");
				fields.put("", ((Element) t.getElementsByTagName("key").item(0)).getAttribute("field"));
				NodeList items = t.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++)
					fields.put(((Element) items.item(j)).getAttribute("relation"), ((Element) items.item(j)).getAttribute("field"));
			}
		}
		return table;
	}

	// 别名.关系 换成 别名.字段，单独的别名是概念的主键
	private static String fields(String part, String alias, String key, Map<String, String> fields) {
		StringBuffer sb = new StringBuffer();
		Matcher m = Pattern.compile("\\b" + alias + "\\b(?:\\.(\\w+|\\*))?").matcher(part);
		while (m.find()) {
			String rel = m.group(1);
			String field = rel == null ? key : fields.containsKey(rel) ? fields.get(rel) : rel;
			m.appendReplacement(sb, Matcher.quoteReplacement(alias + "." + field));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// db.config.m的数据源(java:comp/env/NAME)是server.xml中/BusinessServer的Resource NAME
	private Element dataSource(File module) throws Exception {
		NodeList configs = parse(new File(module, "db.config.m")).getElementsByTagName("config");
		String name = "";
		for (int i = 0; i < configs.getLength(); i++) {
			Element c = (Element) configs.item(i);
			if ("dataSource".equals(c.getAttribute("name")))
				name = c.getAttribute("value").replace("java:comp/env/", "");
		}
		NodeList resources = parse(new File(getServletContext().getRealPath("/"), "../../apache-tomcat/conf/server.xml")).getElementsByTagName("Resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Element r = (Element) resources.item(i);
			if (name.equals(r.getAttribute("name")) && "/BusinessServer".equals(((Element) r.getParentNode()).getAttribute("path")))
				return r;
		}
		throw new Exception("数据源" + name + "不存在");
	}

	private JSONObject run(String sql, Element ds) throws Exception {
		Class.forName(ds.getAttribute("driverClassName"));
		Connection conn = DriverManager.getConnection(ds.getAttribute("url"), ds.getAttribute("username"), ds.getAttribute("password"));
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			JSONObject result = new JSONObject();
			JSONArray columns = new JSONArray();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				columns.add(rs.getMetaData().getColumnLabel(i));
			JSONArray rows = new JSONArray();
			while (rs.next()) {
				JSONArray row = new JSONArray();
				for (int i = 1; i <= columns.size(); i++)
					row.add(rs.getString(i));
				rows.add(row);
			}
			result.put("columns", columns);
			result.put("rows", rows);
			return result;
		} finally {
			conn.close();
		}
	}

	private static org.w3c.dom.Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}
}
