/*
 * Websocket endpoint for one hosted game. On open it binds to the game by id and registers itself
 * as a listener. Each text message is then treated as a "playerId:password" login attempt. After a
 * successful login, the login response and the player's connection notice run on the game's
 * executor; on close the socket unregisters and sends the disconnect notice through the same
 * executor. Outgoing messages are sent asynchronously through CardsMessageEncoder.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.websocket.api.CardsCloseCode;
import com.prilarex.cards.websocket.api.CardsMessage;
import com.prilarex.cards.websocket.api.CardsMessageEncoder;
import com.prilarex.cards.websocket.api.LoginResponseMessage;
import com.prilarex.utils.MoreStrings;
import com.prilarex.utils.executors.TransientRunnable;

import java.io.IOException;
import java.security.Principal;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

/**
 * A websocket listening for changes in the hosted game.
 */

@ServerEndpoint(
        encoders = {CardsMessageEncoder.class},
        value = "/cards-server/server/hostedGames/{gameId}/listen")
public class HostedGameListener {
    // Idle limit for the session: the container closes it after 20 seconds with no traffic.
    private static final long WEBSOCKET_TIMEOUT_MS = 20_000;
    private static final Logger logger = Logger.getLogger(HostedGameListener.class.getName());
    // Stays null if open rejects the game id, which is why onClose checks it.
    private HostedGame game;
    private Session session;
    // Non-null only while a player is logged in through this socket. It decides whether onClose
    // sends a disconnect notice, and getPrinicipal returns it.
    private CardsPrincipal loggedInPrincipal;

    @OnOpen
    public void open(final Session session, @PathParam("gameId") String gameId) {
        // Runs before anything is encoded, so CardsMessageEncoder sees the bound packages.
        GlobalInit.init(Thread.currentThread().getContextClassLoader());
        session.setMaxIdleTimeout(WEBSOCKET_TIMEOUT_MS);
        // get the hosted game context
        // if the game doesn't exist, close the websocket as a bad request
        game = CardServer.get().getHostedGame(UUID.fromString(gameId));

        // Exceptions thrown from an @OnOpen method reach onError, which closes the session with
        // this exception's BAD_REQUEST reason. A malformed id that fails in UUID.fromString
        // instead closes the session with UNEXPECTED_CONDITION.
        if (game == null) {
            logger.log(Level.WARNING, "Invalid game ID requested for websocket: {0}", gameId);
            throw new CardsWebSocketException(CardsCloseCode.BAD_REQUEST, "Invalid game ID");
        }
        this.session = session;
        logger.log(Level.INFO, "Opening listener websocket for {0}", gameId);
        game.addListener(this);
    }

    @OnMessage
    public void onMessage(final String message) {
        // Only the first two colon-separated parts are used. A message with no colon gets no reply
        // at all.
        String[] usernameAndPassword = message.split(":");
        if (usernameAndPassword.length >= 2) {
            String username = usernameAndPassword[0];
            String password = usernameAndPassword[1];

            final PlayerPrincipal player = game.getPlayer(UUID.fromString(username));
            if (player != null) {
                final LoginResponseMessage response = new LoginResponseMessage();
                // Both outcomes reply on the game executor, so the response is ordered with other
                // game work. On success the response is sent before onConnected runs.
                if (CardServer.get().getUserStore().isPasswordValid(player.getPrincipal(), password)) {
                    logger.log(Level.INFO, "Logged in player {0}", player.getId());
                    // Set on the websocket thread before the executor task runs, so a close that
                    // arrives in between still sends the disconnect notice.
                    loggedInPrincipal = player.getPrincipal();
                    response.setLoggedIn(true);
                    game.getGameExecutor().execute(new TransientRunnable() {
                        @Override
                        public void run() {
                            fireMessage(response);
                            player.onConnected(game.getGame(), HostedGameListener.this);
                        }
                    });
                } else {
                    response.setLoggedIn(false);
                    game.getGameExecutor().execute(new TransientRunnable() {
                        @Override
                        public void run() {
                            fireMessage(response);
                        }
                    });
                }
            }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        if (game != null) {
            // reason may be null, in which case a fixed placeholder phrase is logged.
            logger.log(Level.INFO, "Closing listener websocket for {0} because {1}", new Object[]{game.getId(), reason == null ? "NO REASON" : reason.getReasonPhrase()});
            game.removeListener(this);

            // Only a logged-in socket notifies its player. If the game no longer has that player,
            // NoSuchElementException skips the notice.
            if (loggedInPrincipal != null) {
                try {
                    final Player player = game.getPlayer(loggedInPrincipal);
                    game.getGameExecutor().execute(new TransientRunnable() {
                        @Override
                        public void run() {
                            player.onDisconnected(game.getGame(), HostedGameListener.this);
                        }
                    });
                } catch (NoSuchElementException e) {

                }

            }
        }
    }

    void fireMessage(CardsMessage event) {
        // Non-blocking send; the returned Future is not awaited, so delivery failures are not seen
        // here.
        session.getAsyncRemote().sendObject(event);
    }

    @OnError
    public void onError(Session session, Throwable t) {
        logger.log(Level.WARNING, "Caught error on websocket: {0}", t.getMessage());
        try {
            if (t instanceof CardsWebSocketException){
                session.close(((CardsWebSocketException)t).getReason());
            } else {
                // A websocket close reason is limited to 123 bytes, so the exception message is
                // cut to 120 before closing.
                session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, MoreStrings.truncateToUTF8Chars(t.getMessage(), 120)));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }


    Principal getPrinicipal() {
        return loggedInPrincipal;
    }

    // Clears the login without closing the socket. A later onClose then sends no disconnect
    // notice.
    void logOut() {
        if (loggedInPrincipal != null) {
            logger.log(Level.INFO, "Logged player {0} out of websocket", new Object[]{loggedInPrincipal.getId()});
        }
        loggedInPrincipal = null;
    }
}
