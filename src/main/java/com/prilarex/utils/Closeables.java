/*
 * Adapts a Socket to Closeable so it can be passed wherever a Closeable is closed; close closes
 * the socket.
 */
package com.prilarex.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class Closeables
{
    public static Closeable closeableFor(final Socket socket)
    {
        return new Closeable()
        {
            @Override
            public void close() throws IOException
            {
                socket.close();
            }
        };
    }
}
