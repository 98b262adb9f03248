/*
 * Hands work to the game executor and blocks the calling web thread until it finishes, turning
 * failures into WebApplicationException. A WebApplicationException thrown by the task itself is
 * rethrown unchanged, so the status the task chose reaches the client. Any other failure becomes a
 * 500. The Callable path also logs these failures; the Runnable path does not.
 */
package com.prilarex.cards.server;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

class WebExecutor
{
    private static final Logger log = Logger.getLogger(WebExecutor.class.getName());
    private final Executor gameExecutor;

    public WebExecutor(Executor gameExecutor)
    {
        this.gameExecutor = gameExecutor;
    }

    void execute(Runnable r) throws WebApplicationException
    {
        // Wrapping with a null result lets get() be used purely to wait for completion and surface
        // exceptions.
        FutureTask<Void> future = new FutureTask<>(r, null);
        gameExecutor.execute(future);
        try
        {
            // Blocks with no timeout until the game executor has run the task.
            future.get();
        }
        catch(InterruptedException e)
        {
            throw new WebApplicationException("Interrupted", Response.Status.INTERNAL_SERVER_ERROR);
        }
        catch(ExecutionException ex)
        {
            Throwable cause = ex.getCause();
            // Keeps the status set inside the task, such as 404 or 403, rather than masking it as
            // 500.
            if (cause instanceof WebApplicationException)
            {
                throw (WebApplicationException)cause;
            }
            throw new WebApplicationException("ExecutionException: ", cause, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    <T> T execute(Callable<T> c) throws WebApplicationException
    {
        // The Callable is wrapped so that its result comes back through the shared blocking path
        // below.
        return execute(new FutureTask<T>(c));
    }

    private <T> T execute(RunnableFuture<T> future) throws WebApplicationException
    {
        gameExecutor.execute(future);

        try
        {
            return future.get();
        }
        catch(InterruptedException ex)
        {
            log.log(Level.SEVERE, "Interrupted during execution: {0}", ex.getMessage());
            throw new WebApplicationException("Interrupted during execution.", Response.serverError().build());
        }
        catch(ExecutionException ex)
        {
            // The same unwrapping rule as the Runnable variant; other causes are logged at SEVERE
            // and wrapped as 500.
            if (ex.getCause() instanceof WebApplicationException)
                throw (WebApplicationException) ex.getCause();
            else
            {
                log.log(Level.SEVERE, "Exception during execution.", ex);
                throw new WebApplicationException("Exception during execution.", ex, Response.serverError().build());
            }
        }
    }

}
