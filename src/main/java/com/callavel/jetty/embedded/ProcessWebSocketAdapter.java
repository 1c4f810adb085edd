/*
 * Web socket endpoint for the process designer page that works both as a blocking request-reply
 * channel and as an event receiver. aynSend records the calling thread in waiter and waits on it.
 * onWebSocketText treats any message arriving while waiter is set as the reply, storing it in
 * lastResponse and waking the sender. Other messages are parsed as JSON events and routed to the
 * ProcessDesignerComposite registered for their filePath, whose callback sends the response map
 * back over the same socket.
 */
package com.callavel.jetty.embedded;

import com.callavel.studio.ui.editors.xui.designpanel.IBrowserEventCallback;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.JSONUtil;
import com.callavel.ui.editors.process.ProcessDesignerComposite;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.symelin.browser.BrowseEvent;

public class ProcessWebSocketAdapter extends WebSocketAdapter {
    /**
     * Non-null only while a send is waiting for its reply; it is also the monitor that both
     * methods lock on.
     */
    Thread waiter;
    String lastResponse;

    /**
     * Returns the reply text, or null if the socket is not connected or no message arrived within
     * 3000 ms.
     */
    public String aynSend(String data) {
        if (isConnected()) {
            try {
                lastResponse = null;
                System.out.println(this + "===sendData:" + data + "===");
                waiter = Thread.currentThread();

                getRemote().sendString(data);

                if (waiter != null) {
                    synchronized (waiter) {
                        try {
                            if (waiter != null) {
                                waiter.wait(3000);
                                waiter = null;
                            }
                        } catch (java.lang.InterruptedException e) {
                            e.printStackTrace();
                        }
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
    public void onWebSocketText(String data) {
        if (isConnected()) {
            if (waiter != null) {
                System.out.println(this + "===receiveData:" + data);
              
                // Stored before notifying, so the woken sender finds it when it returns.
                this.lastResponse = data;
                synchronized (waiter) {
                    if (waiter != null) {
                        waiter.notifyAll();
                    }
                }
            } else {
                System.out.println("message:" + data);
                Object message = JSONUtil.deserialize(data);
                if (message instanceof Map) {
                    final Map<String, Object> eventMap = (Map) message;
                    // Only maps with an eventType key are dispatched; other JSON is logged and
                    // dropped.
                    if (eventMap.get("eventType") != null) {
                        BrowseEvent event = new BrowseEvent();
                        event.getResponseMap().putAll(eventMap);
                        event.setEventData(data);

                        String filePath = (String) eventMap.get("filePath");
                        if (filePath != null && !filePath.equals("")) {
                            ProcessDesignerComposite designer = ProcessDesignerComposite.getInstance(filePath);
                            if (designer != null) {
                                // Hands this adapter to the designer before the event is
                                // dispatched to it.
                                designer.setWebsocketApdater(this);
                                designer.onBrowserEvent(event, new IBrowserEventCallback() {
                                    @Override
                                    public void execute(BrowseEvent event) {
                                        try {
                                            System.out.println("event finish:"+event.getEventDataMap());
                                            getRemote().sendString(JSONUtil.serialize(event.getResponseMap()));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                                eventMap.putAll(event.getResponseMap());
                            }
                        }
                    }
                }
            }
        } else {
            // Text received on a disconnected session goes only to the console view.
            ConsoleView.println("websocket没有连接！");
        }
    }
}
