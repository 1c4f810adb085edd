/*
 * Serves the designer's browser pages over HTTP. GET and POST share one handler, which rejects
 * callers whose Origin is not the studio's own and parses the "params" JSON. It then either closes
 * a web dialog on the SWT thread or runs a named Java method from a model directory under the UI
 * path via JsCallJavaUtil. For `.w` files the open designer model and an element are added to the
 * request map before that call, and the method's result is written back as JSON. The origin check
 * and the UI-path check are static so the WebSocket adapter can reuse them.
 */
package com.callavel.jetty.embedded;

import com.alibaba.fastjson.JSONObject;
import com.callavel.designer.util.JsCallJavaUtil;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.ui.editors.util.XuiDataModelManager;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.swt.widgets.Display;

public class XuiAjaxServelet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        doServer(req, resp);

    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        doServer(req, resp);
    }

    /**
     * Checks run in a fixed order: the origin is checked first, the CORS header then echoes only
     * an accepted origin, and only after that is "params" read. A params value starting with
     * "error:" ends the request with an empty body.
     */
    public void doServer(HttpServletRequest req, HttpServletResponse resp) {
        String origin = req.getHeader("Origin");
        if (!isStudioOrigin(origin)) {// 只接受studio自己的页面
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (origin != null) {
            resp.addHeader("Access-Control-Allow-Origin", origin);
        }
        String reqdata = req.getParameter("params");
        resp.setCharacterEncoding("UTF-8");
        if (reqdata != null && reqdata.trim().startsWith("error:")) {
            return;
        }
        System.out.println("ajaxdo:" + reqdata);
        // reqMap holds the caller's fields and, below, the objects this method adds
        // (currentXuiElement, xuiDataModel), and is passed whole to the invoked Java method.
        Map reqMap = (Map) JSONUtil.deserialize(reqdata);
        String filePath = (String) reqMap.get("filePath");
        String className = (String) reqMap.get("className");
        // Only action "closeDialog" has an effect here. syncExec runs the close on the SWT UI
        // thread and holds this request thread until it is done.
        if (className == null || className.equals("")) {// 回调模式，不需要得到java进行处理。
            String action = (String) reqMap.get("action");
            if ("closeDialog".equals(action)) {
                String pageId = (String) reqMap.get("pageId");
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        WebDialog.closeDlg(pageId);
                    }
                });
            }
            return;
        }

        // The first selected element is stored first and a non-empty d_id then overwrites it, so
        // an element found by design id wins over the selection.
        if (filePath != null && filePath.toLowerCase().endsWith(".w")) {
            XuiDataModel xuiDataModel = XuiDataModelManager.getXuiDataMode(filePath);
            List selects = xuiDataModel.getDesigner().getSelections();

            if (selects.size() > 0) {
                reqMap.put("currentXuiElement", selects.get(0));
            }
            String designId = (String) reqMap.get("d_id");
            if (designId != null && !designId.equals("")) {
                reqMap.put("currentXuiElement", xuiDataModel.findElementByDesignId(designId));
            }
            reqMap.put("xuiDataModel", xuiDataModel);
        }

        String methodName = (String) reqMap.get("methodName");
        String javaModelPath = (String) reqMap.get("javaModelPath");
        if (javaModelPath == null) {
            javaModelPath = "/system/components/designerCommon";
        }
        // The check happens before anything runs. A path such as "/../x" canonicalizes outside the
        // UI directory and gets 403 instead of a method call.
        if (!isInUIPath(javaModelPath)) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String data = JsCallJavaUtil.executeJavaMethod(StudioConfig.getUIPath() + javaModelPath, className, methodName, reqMap);

        try {
            System.out.println("ajaxrequest:" + data);
            // Results that are not a JSON object or array are wrapped, e.g. ok becomes
            // {"$data":"ok"}, so the client always parses JSON.
            if (!data.trim().startsWith("{") && !data.trim().startsWith("[")) {
                JSONObject o = new JSONObject();
                o.put("$data", data);
                data = o.toJSONString();
            }

            resp.getWriter().println(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求来自studio自己的页面：本机、运行时的页面，或studio打开的本地文件(file://)；不是浏览器发出的请求没有Origin
     */
    static boolean isStudioOrigin(String origin) {
        if (origin == null || origin.equals("file://")) {
            return true;
        }
        try {
            String host = new URI(origin).getHost();
            return host != null && (host.equals("127.0.0.1") || host.equals("localhost") || host.equals(new URI(StudioConfig.getRuntimeBaseUrl()).getHost()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * java所在的模型路径须在UI目录内
     */
    public static boolean isInUIPath(String javaModelPath) {
        try {
            // Canonical paths resolve ".." segments. The trailing separator keeps a sibling such
            // as uiPath + "2" from matching as a prefix, and it also makes the UI directory itself
            // fail.
            String uiPath = new File(StudioConfig.getUIPath()).getCanonicalPath();
            return new File(uiPath + javaModelPath).getCanonicalPath().startsWith(uiPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
