/*
 * Records activity on hosted games and runs a periodic idle reaper. init reads the timeout and
 * interval from filter parameters. It then schedules a KeepAliveThread on a single-threaded
 * scheduler, and that same object also serves as the thread factory. doFilter takes a game UUID
 * from the second path segment of each request and refreshes that game's keep-alive before passing
 * the request on. destroy shuts the scheduler down.
 */
package com.prilarex.cards.server.keepalive;

import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class KeepAliveFilter implements Filter {
    private static final Logger log = Logger.getLogger(KeepAliveFilter.class.getName());
    private transient ScheduledExecutorService keepAliveExecutor;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Both init parameters must be present as integers; a missing one gives parseInt a null,
        // and init fails with NumberFormatException.
        int gameIdleTimeoutMillis = Integer.parseInt(filterConfig.getInitParameter("gameIdleTimeoutMs"));
        int reapIntervalMs = Integer.parseInt(filterConfig.getInitParameter("reapIntervalMs"));

        log.log(Level.INFO, "Game keepalive set at {0} ms", gameIdleTimeoutMillis);
        log.log(Level.INFO, "Game keepalive reap interval set at {0} ms", reapIntervalMs);
        log.log(Level.INFO, "Starting idle reaper with interval {0}ms and timeout {1}ms", new Object[] {reapIntervalMs, gameIdleTimeoutMillis});

        KeepAliveThread keepAliveThread = new KeepAliveThread(filterConfig.getServletContext().getClassLoader(), gameIdleTimeoutMillis);
        keepAliveExecutor = Executors.newSingleThreadScheduledExecutor(keepAliveThread);
        // The first run waits one full interval and then repeats at that rate; for example, 60000
        // ms gives runs at 60 s, 120 s and so on.
        keepAliveExecutor.scheduleAtFixedRate(keepAliveThread, reapIntervalMs, reapIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        String pathInfo = request.getPathInfo();
        // The leading slash is dropped before splitting, so "/x/<uuid>/y" gives ["x", "<uuid>",
        // "y"] and index 1 holds the game id. A path with one segment skips the lookup. A second
        // segment that is not a UUID makes fromString throw IllegalArgumentException.
        String[] pathElements = pathInfo.substring(1).split("/");
        if (pathElements.length > 1) {
            UUID gameId = UUID.fromString(pathElements[1]);
            HostedGame game = CardServer.get(null).getHostedGame(gameId);
            // An unknown game id is ignored, and the request still continues down the chain.
            if (game != null) {
                game.getGameKeepAlive().keepGameAlive();
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        log.log(Level.INFO, "KeepAlive reaper shutting down.");
        // shutdown stops later scheduled runs, but a run already in progress completes.
        keepAliveExecutor.shutdown();
    }

}
