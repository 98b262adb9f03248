/*
 * Servlet filter that decides from the request path and Basic credentials whether a request may
 * continue down the chain. For paths selected by requiresAuthentication, it decodes the
 * Authorization header into a user id and password and checks them against the user store. For
 * game and hosted-game paths it also looks up the addressed game to find the caller's player and
 * that player's state. An allowed request gets its principal in a session attribute while the
 * chain runs, and the session is invalidated afterwards; a refused request gets 401 with a
 * WWW-Authenticate challenge. Paths that need no authentication, and non-HTTP requests, go
 * straight through doTimedFilter.
 */
package com.prilarex.cards.server.security;

import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.GameLookup;
import com.prilarex.cards.server.HostedGameContext;
import com.prilarex.cards.server.PlayerPrincipal;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.platform.Platform;
import com.prilarex.utils.Pair;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter {

    /**
     * Session attribute under which downstream code finds the authenticated CardsPrincipal while
     * the chain runs.
     */
    public static final String PRINCIPAL_SESSION_ATTRIBUTE = "Principal";

    /**
     * Static and set only by the first init call, so all instances share it;
     * principalFromCredentials relies on init having run.
     */
    private static Platform platform;
    private static final Logger log = Logger.getLogger(AuthFilter.class.getName());
    private final UserStore userStore;
    private final GameLookup gameLookup;

    /**
     * Default constructor: the CardServer singleton is looked up when the user store or game lookup is needed.
     */
    public AuthFilter() {
        // Null fields make getUserStore and getGameLookup fall back to CardServer.get(null) on
        // every call.
        this.userStore = null;
        this.gameLookup = null;
    }

    /**
     * Constructor with an explicit user store and game lookup.
     *
     * @param userStore the user store to use to lookup credentials.
     */
    public AuthFilter(UserStore userStore, GameLookup gameLookup) {
        this.userStore = userStore;
        this.gameLookup = gameLookup;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (platform == null) {
            platform = ServiceLoader.load(Platform.class, filterConfig.getServletContext().getClassLoader()).iterator().next();
        }
    }

    private UserStore getUserStore() {
        return userStore != null ? userStore : CardServer.get(null).getUserStore();
    }

    private GameLookup getGameLookup() {
        return gameLookup != null ? gameLookup : CardServer.get(null);
    }

    /**
     * For "/users/<id>/report" the elements are users, <id>, report, so the request is exempt,
     * while "/users/<id>" needs authentication. Hosted-game paths need it unless they end in
     * /listen, and gameTypes paths need it only for non-GET methods; both require more than two
     * elements.
     */
    private boolean requiresAuthentication(String method, String pathInfo, String[] pathElements) {
        return
            // only access to reports is allowed without authentication
              ("users".equals(pathElements[0])
                    && !(pathElements.length == 3 && "report".equals(pathElements[2])))
            || "games".equals(pathElements[0])
            || (pathInfo.startsWith("/server/hostedGames/")
                && pathElements.length > 2
                && !pathInfo.endsWith("/listen"))
            || (pathInfo.startsWith("/server/gameTypes/")
                && pathElements.length > 2
                && !"GET".equals(method));
    }

    /**
     * A logged-out player may still join a game; see the state check in doFilter.
     */
    private static boolean isJoin(String pathInfo, String[] pathElements) {
        return pathInfo.startsWith("/games/") && pathElements.length==3 && "join".equals(pathElements[2]);
    }

    private static boolean isDeleteGame(String method, String pathInfo, String[] pathElements) {
        return pathInfo.startsWith("/server/hostedGames/") && pathElements.length == 3 && "DELETE".equals(method);
    }

    /**
     * User paths, join requests and gameTypes paths are admitted on an authenticated principal
     * alone, which doFilter uses when the caller has no player in the game.
     */
    private boolean doesNotRequirePlayerStatus(String method, String pathInfo, String[] pathElements) {
        return "users".equals(pathElements[0])
                || (pathElements.length == 3 && "join".equals(pathElements[2]))
                || (pathInfo.startsWith("/server/gameTypes/") && pathElements.length > 2);
    }

    /**
     * Message actions need at least five elements, e.g. games/<id>/messages/<x>/<y>, and pass the
     * player-state check whatever the state.
     */
    private boolean isMessageAction(String[] pathElements) {
        return pathElements.length > 4 && "games".equals(pathElements[0]) && "messages".equals(pathElements[2]);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            String pathInfo = request.getPathInfo();
            log.log(Level.FINE, "Validating request for {0}", pathInfo);
            String connectionHeader = request.getHeader("Connection");
            if (connectionHeader != null) {
                log.log(Level.FINER, "Request connection header: {0}", connectionHeader);
            }
            // A null pathInfo skips every check and falls through to the unauthenticated chain
            // call at the end.
            if (pathInfo != null) {
                // Dropping the leading slash makes "/games/<id>/join" split into games, <id>,
                // join, which the helpers index from zero.
                String[] pathElements = pathInfo.substring(1).split("/");
                String method = request.getMethod();
                if (requiresAuthentication(method, pathInfo, pathElements)) {
                    // no player is assumed until one is found in the addressed game
                    PlayerPrincipal player = null;
                    CardsPrincipal authenticatedPrincipal = null;
                    // A missing or non-Basic header yields null, leaving authenticatedPrincipal
                    // null, so the request is denied below.
                    Pair<UUID, String> credentials = principalFromCredentials(request.getHeader("Authorization"));
                    if(credentials != null) {
                        authenticatedPrincipal = getUserStore().getAuthenticatedPrincipal(credentials.first, credentials.second);
                    }
                    if ("games".equals(pathElements[0]) || (pathInfo.startsWith("/server/hostedGames/") && pathElements.length > 2)) {
                        try {
                            UUID gameId;
                            // The game id sits at index 1 for games paths and at index 2 for
                            // server/hostedGames paths.
                            if ("games".equals(pathElements[0])) {
                                gameId = UUID.fromString(pathElements[1]);
                            }
                            else {
                                gameId = UUID.fromString(pathElements[2]);
                            }
                            HostedGameContext hostedGame = getGameLookup().getHostedGame(gameId);
                            // An unknown game, or a caller who is not one of its players, leaves
                            // player null, so only doesNotRequirePlayerStatus can still admit the
                            // request.
                            if (hostedGame != null) {
                                try {
                                    player = hostedGame.getPlayer(authenticatedPrincipal);
                                } catch (NoSuchElementException e) {
                                    // ignore
                                }
                            }
                        } catch (IllegalArgumentException e) {

                            // A game id that does not parse as a UUID gets the same 401 challenge
                            // as failed credentials.
                            response.setHeader("WWW-Authenticate", "Basic realm=\"dorvolia\"");
                            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            return;
                        }
                    }
                    if (authenticatedPrincipal != null) {
                        if (player != null) {
                            // A player is admitted while playing or waiting to start. A logged-out
                            // player is admitted only to join or delete the hosted game. Any
                            // player is admitted for methods other than POST, PUT and DELETE, and
                            // for message actions.
                            if (PlayerState.PLAYING.equals(player.getState()) || PlayerState.WAITING_TO_START.equals(player.getState())
                                    || (PlayerState.LOGGED_OUT.equals(player.getState()) && (isJoin(pathInfo, pathElements) || isDeleteGame(method, pathInfo, pathElements)))
                                    || (!"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method))
                                    || isMessageAction(pathElements))
                             {
                                // The session carries the principal downstream only for this
                                // request; finally invalidates it even when the chain throws.
                                request.getSession().setAttribute(PRINCIPAL_SESSION_ATTRIBUTE, authenticatedPrincipal);
                                try {
                                    doTimedFilter(chain, request, servletResponse);
                                } finally {
                                    request.getSession().invalidate();
                                }
                                return;
                            }
                        }
                        else if (doesNotRequirePlayerStatus(method, pathInfo, pathElements)) {
                            request.getSession().setAttribute(PRINCIPAL_SESSION_ATTRIBUTE, authenticatedPrincipal);
                            try {
                                doTimedFilter(chain, request, servletResponse);
                            } finally {
                                request.getSession().invalidate();
                            }
                            return;
                        }
                    }
                    // Reached when credentials fail, or when the player and path checks above
                    // reject the request.
                    log.log(Level.INFO, "Access denied for {0}", pathInfo);
                    response.setHeader("WWW-Authenticate", "Basic realm=\"dorvolia\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
        }
        // Requests that need no authentication pass without any session principal.
        HttpServletRequest unwrappedRequest = (HttpServletRequest) servletRequest;
        doTimedFilter(chain, unwrappedRequest, servletResponse);
    }

    private static void doTimedFilter(FilterChain chain, HttpServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        // Elapsed wall-clock milliseconds around the chain call; anything over 50 ms is logged as
        // a warning with the method and path.
        long t1 = new Date().getTime();
        chain.doFilter(servletRequest, servletResponse);
        long t2 = new Date().getTime();
        if (t2 - t1 > 50) {
            log.log(Level.WARNING, "Request {0} {1} took {2}ms", new Object[] { servletRequest.getMethod(), servletRequest.getPathInfo(), t2 - t1 });
        }
    }

    @Override
    public void destroy() {
    }

    private Pair<UUID, String> principalFromCredentials(String encodedAuthzHeader) {
        if (encodedAuthzHeader != null && encodedAuthzHeader.startsWith("Basic ")) {
            // substring(5) keeps the space after "Basic", which trim removes before Base64
            // decoding.
            String s = encodedAuthzHeader.substring(5).trim();
            byte[] data = platform.util().base64().parseBase64Binary(s);
            // The decoded text must split into exactly two parts, e.g. "<uuid>:secret". A password
            // containing a colon gives more parts and an empty password gives one, so either way
            // the header is treated as absent.
            String[] parts = new String(data, StandardCharsets.UTF_8).split(":");
            if (parts.length == 2) {
                return Pair.of(UUID.fromString(parts[0]), parts[1]);
            }
        }
        return null;
    }
}
