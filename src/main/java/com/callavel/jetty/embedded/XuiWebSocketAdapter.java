/*
 * Two-way WebSocket channel between the studio and designer browser pages. In one direction,
 * sendString pushes text to the page and may block the calling thread up to three seconds for a
 * "return:" reply. In the other, onWebSocketText gets each incoming message and either hands it to
 * that blocked sender through the shared waiter and lastResponse fields, or passes it to an open
 * `.w` designer. Otherwise it runs a Java method on the SWT thread and answers "return:" plus the
 * callback value. Connections are closed at once when their origin fails the same check the HTTP
 * servlet uses.
 */
package com.callavel.jetty.embedded;

import com.callavel.designer.util.JsCallJavaUtil;
import com.callavel.studio.ui.editors.util.XuiDataModelManager;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.designpanel.IBrowserEventCallback;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.swt.widgets.Display;
import org.symelin.browser.BrowseEvent;

public class XuiWebSocketAdapter extends WebSocketAdapter {
    /**
     * The thread blocked in sendString waiting for a reply; non-null means a request is
     * outstanding, and it is also the monitor used for wait and notify.
     */
    Thread waiter;
    /**
     * Payload of the latest reply, with its "return:" prefix removed; cleared before each send.
     */
    String lastResponse;

    /**
     * Returns null when not connected or while another send is still waiting. With notWaite true
     * no reply is awaited. Otherwise the caller blocks until a reply or the timeout, and gets the
     * reply or null. A send IOException is rethrown unchecked.
     */
    public String sendString(String data, boolean notWaite) {
        if (isConnected()) {
            if (waiter != null) {
                return null;
            }

            try {
                lastResponse = null;
                LogUtil.debug("发送到浏览器数据:" + data);
                getRemote().sendString(data);
                if (!notWaite) {
                    waiter = Thread.currentThread();
                    synchronized (waiter) {
                        try {
                            if (waiter != null) {
                                // Wakes on notifyAll from onWebSocketText or after 3000 ms. waiter
                                // is cleared either way so the next send is allowed.
                                waiter.wait(3000);
                            }
                        } catch (java.lang.InterruptedException e) {
                            e.printStackTrace();
                        }
                        waiter = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return lastResponse;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        // The connection is first accepted by the superclass, then closed with POLICY_VIOLATION if
        // its origin is not the studio's.
        super.onWebSocketConnect(session);
        if (!XuiAjaxServelet.isStudioOrigin(session.getUpgradeRequest().getOrigin())) {// 只接受studio自己的页面
            session.close(StatusCode.POLICY_VIOLATION, null);
        }
    }

    @Override
    public void onWebSocketText(String data) {
        try {
            // "return:" is 7 characters long, hence substring(7). A reply arriving when no sender
            // is waiting falls through and is handled as a request.
            boolean isReturn = data.startsWith("return:");
            if (isReturn) {
                data = data.substring(7);
                LogUtil.debug("接收浏览器返回数据:" + data);
            } else {
                LogUtil.debug("接收浏览器请求数据:" + data);
            }

            if (isReturn && waiter != null) {
                LogUtil.debug(
                        "--------------------------------------------------------------------------------");

                // lastResponse is set before the notify so the woken sender reads this reply.
                lastResponse = data;
                synchronized (waiter) {
                    waiter.notifyAll();
                }
                return;

            }
            LogUtil.debug("--------------------------------------------------------------------------------");

            Object message = JSONUtil.deserialize(data);
            if (message instanceof Map) {
                final Map<String, Object> eventMap = (Map) message;
                // Messages with neither event nor methodName are dropped.
                if (eventMap.get("event") == null && eventMap.get("methodName") == null) {
                    return;
                }
                String filePath = (String) eventMap.get("filePath");
                // With an open designer, the event goes to the designer and its callback sends the
                // response map as "return:" JSON. The method then returns, so no Java method is
                // run on this path.
                if (filePath != null && !filePath.equals("") && filePath.toLowerCase().endsWith(".w")) {
                    XuiDataModel xuiDataModel = XuiDataModelManager.getXuiDataMode(filePath);
                    if (xuiDataModel != null && xuiDataModel.getDesigner() != null) {
                        BrowseEvent event = new BrowseEvent();
                        event.getResponseMap().putAll(eventMap);
                        event.setEventDataMap(eventMap); 
                        xuiDataModel.getDesigner().onBrowserEvent(event, XuiWebSocketAdapter.this,new IBrowserEventCallback() {
                            @Override
                            public void execute(BrowseEvent event) {
                                try {
                                    LogUtil.debug("返回到浏览器数据:" + event.getEventDataMap());
                                    getRemote().sendString("return:" + JSONUtil.serialize(event.getResponseMap()));

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        eventMap.putAll(event.getResponseMap());
                        return;
                    } else if(xuiDataModel != null) {
                        // A model without a designer is treated like the servlet does: the d_id
                        // element and the model are put into eventMap for the Java method.
                        String designId = (String) eventMap.get("d_id");
                        if (designId != null && !designId.equals("")) {
                            eventMap.put("currentXuiElement", xuiDataModel.findElementByDesignId(designId));
                        }
                        eventMap.put("xuiDataModel", xuiDataModel);
                    }
                }
                // asyncExec queues the call on the SWT thread, so this WebSocket thread does not
                // wait. The method's return value is discarded; only the callback string goes
                // back.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        String className = (String) eventMap.get("className");
                        Object methodName = eventMap.get("methodName");

                        if (className == null || className.equals("")) {// 不需要得到java进行处理。
                            return;
                        }

                        String javaModelPath = (String) eventMap.get("javaModelPath");
                        if (javaModelPath == null) {
                            javaModelPath = "/system/components/designerCommon";
                        }
                        // A path outside the UI directory is dropped without any reply to the
                        // page.
                        if (!XuiAjaxServelet.isInUIPath(javaModelPath)) {
                            return;
                        }
                        JsCallJavaUtil.executeJavaMethod(StudioConfig.getUIPath() + javaModelPath, className, methodName.toString(), eventMap);
                        String callback = (String) eventMap.get("callback");
                        if(callback != null) {
                            try {
                                getRemote().sendString("return:" + callback);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception ext) {
            // Any failure while handling a message is reported in the studio console instead of
            // reaching the WebSocket layer.
            ConsoleView.println("error:" + ext.getMessage());
            ext.printStackTrace();
        }

    }
}
