/*
 * Bridges CardServer events to WebSocket clients. Each connection's endpoint instance registers
 * with CardServer when opened and forwards messages through the async remote using
 * CardsMessageEncoder. It unregisters when the connection closes.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.websocket.api.CardsMessage;
import com.prilarex.cards.websocket.api.CardsMessageEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value="/cards-server/server/listen",
                encoders = CardsMessageEncoder.class)
public class CardServerListener {
    private static final Logger log = Logger.getLogger(CardServerListener.class.getName());
    private Session session;

    public CardServerListener() {
        log.log(Level.INFO, "CardServerListener constructed.");

        // Global initialization runs with the thread's context class loader each time an instance
        // is built, before its session opens.
        GlobalInit.init(Thread.currentThread().getContextClassLoader());
    }

    @OnOpen
    public void open(Session session) {
        log.log(Level.FINE, "Websocket listener registered for {0}", session.getId());
        this.session = session;
        CardServer.get().addListener(this);
    }

    /**
     * Depends on open having stored the session; sending is asynchronous, so this returns without
     * waiting for delivery.
     */
    void fireMessage(CardsMessage event) {
        session.getAsyncRemote().sendObject(event);
    }

    @OnClose
    public void onClose() {
        log.log(Level.FINE, "Websocket listener closed for {0}", session.getId());
        CardServer.get().removeListener(this);
    }
}
