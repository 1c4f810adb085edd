/*
 * Stand-in for the runtime server, the Tomcat that runs the runtime's web applications (runtime/UIServer, ...), which
 * the studio reaches on the port of apache-tomcat/conf/server.xml (the mobile emulator takes its pages from there).
 * It reads that server.xml and serves, on its first Connector's port, each Context whose docBase (relative to the
 * Host's webapps folder) exists, as a web application of Jetty.
 * Usage: java com.callavel.tools.RuntimeServer <apache-tomcat folder> (ide/start.sh starts it beside the studio).
 */
package com.callavel.tools;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuntimeServer {

	public static void main(String[] args) throws Exception {
		File tomcat = new File(args[0]);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tomcat, "conf/server.xml"));
		Element connector = (Element) doc.getElementsByTagName("Connector").item(0);
		Server server = new Server(Integer.parseInt(connector.getAttribute("port")));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		NodeList list = doc.getElementsByTagName("Context");
		for (int i = 0; i < list.getLength(); i++) {
			Element context = (Element) list.item(i);
			File docBase = tomcat.toPath().resolve("webapps").resolve(context.getAttribute("docBase")).normalize().toFile();
			if (docBase.isDirectory()) {
				contexts.addHandler(new WebAppContext(docBase.getPath(), context.getAttribute("path")));
			}
		}
		server.setHandler(contexts);
		server.start();
		System.out.println("运行时服务启动 port:" + connector.getAttribute("port"));
		server.join();
	}
}
