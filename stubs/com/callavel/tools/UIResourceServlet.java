/*
 * Stand-in for the page service of the runtime's UIServer web application (runtime/UIServer, not in this project):
 * it answers /UI2/... and /$v/UI2/... (the version segment "$v" that the emulator's URLs carry) with the file of the
 * model's UI folder (model/UI2, beside the runtime folder). The runtime renders .w forms into pages; here a .w file
 * goes out as it is, as HTML. Declared in the sample's runtime/UIServer/WEB-INF/web.xml.
 */
package com.callavel.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UIResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		if (path.startsWith("/$v/")) {
			path = path.substring(3);
		}
		File file = new File(getServletContext().getRealPath("/") + "/../../model" + path);
		if (!file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		String type = file.getName().endsWith(".w") ? "text/html;charset=UTF-8" : getServletContext().getMimeType(file.getName());
		response.setContentType(type == null ? "application/octet-stream" : type);
		InputStream in = new FileInputStream(file);
		OutputStream out = response.getOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
	}
}
