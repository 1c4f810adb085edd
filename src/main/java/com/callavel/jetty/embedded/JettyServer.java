/*
 * Starts two embedded Jetty servers, each on its own thread. One serves the ajax endpoint and two
 * web socket endpoints; the other hosts the UI web application from the configured war path and
 * context. Each port is chosen lazily on first request and then cached in a static field, so
 * getPort and getUIServerPort return the same value to the servers and to any other caller. The
 * server threads block in join until their server stops, and startup failures are only printed.
 */
package com.callavel.jetty.embedded;

import com.callavel.studio.util.StudioConfig;

import java.util.Random;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class JettyServer {
    static Integer port = null;
    static Integer uiServerPort = null;

    /**
     * Builds a five-digit port from the prefix plus four random digits in 0..8; for example,
     * prefix 5 and digits 0,3,7,2 give 50372, so prefix 5 stays within 50000..58888. A port is
     * accepted only if a ServerSocket can be opened and closed on it; otherwise the method retries
     * recursively.
     */
    private static synchronized Integer createPort(String prefix) {
        StringBuffer portStr = new StringBuffer();

        for (int i = 0; i < 4; i++) {
            portStr.append(new Random().nextInt(9));
        }

        Integer curPort = Integer.parseInt(prefix + portStr.toString());
        // 随机端口已被占用时另取一个
        try {
            new java.net.ServerSocket(curPort).close();
        } catch (java.io.IOException e) {
            return createPort(prefix);
        }
        return curPort;

    }

    public static void start() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // getPort fills the static port field before the log line below prints it.
                    Server server = new Server(getPort());

                    ServletHandler servletHandler = new ServletHandler();
                    server.setHandler(servletHandler);
                    servletHandler.addServletWithMapping(XuiAjaxServelet.class, "/xuiajax.do");
                    servletHandler.addServletWithMapping(XuiWebSocketServlet.class, "/xuiwebsocket.do");
                    servletHandler.addServletWithMapping(ProcessWebSocketServlet.class, "/processwebsocket.do");

                    server.start();
                    System.out.println("启动websocket服务，port:" + port);
                    server.join();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    Server server = new Server(getUIServerPort());
                    // Set before the web application starts, so the studio system property is
                    // already present when the application's code runs.
                    System.setProperty("studio", "true");

                    WebAppContext root = new WebAppContext();
                    System.out.println("UIServerContextPath:" + StudioConfig.getUIServerContextPath());
                    root.setContextPath("/" + StudioConfig.getUIServerContextPath());

                    root.setWar(StudioConfig.getUIServerPath());
                    server.setHandler(root);
                    System.out.println("启动UIServer服务 port:" + uiServerPort);
                    server.start();
                    server.join();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Synchronized on the class, as are createPort and getUIServerPort, so concurrent first calls
     * all get the same port.
     */
    synchronized public static Integer getPort() {
        if (port == null) {
            port = createPort("5");
        }
        return port;
    }

    synchronized public static Integer getUIServerPort() {
        if (uiServerPort == null) {
            uiServerPort = createPort("4");
        }
        return uiServerPort;
    }

    public static void main(String[] agrs) throws Exception {
        start();
    }

    public static class ProcessWebSocketServlet extends WebSocketServlet {

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(0);// 设计页面空闲时不断开(Jetty默认300秒)
            factory.register(ProcessWebSocketAdapter.class);
        }

    }

    public static class PropertyWebSocketServlet extends WebSocketServlet {

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.register(ProcessWebSocketAdapter.class);
        }

    }

    public static class XuiWebSocketServlet extends WebSocketServlet {

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(0);// 设计页面空闲时不断开(Jetty默认300秒)
            factory.register(XuiWebSocketAdapter.class);
        }

    }

}
