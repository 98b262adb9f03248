/*
 * Stream helpers: append wraps an OutputStream so that closing it only flushes and leaves the
 * underlying stream open, and readAll drains a channel into a byte array.
 */
package com.prilarex.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class IOUtils {
    public static OutputStream append(OutputStream out) {
        return new FilterOutputStream(out) {
            private boolean closed = false;

            // Forwards the array in one call instead of FilterOutputStream's default of writing
            // one byte at a time.
            @Override
            public void write(byte[] bytes, int i1, int i2) throws IOException {
                out.write(bytes, i1, i2);
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                out.write(bytes);
            }

            @Override
            public void write(int i) throws IOException {
                out.write(i);
            }

            @Override
            public void close() throws IOException {
                // Flushes only on the first close; later calls do nothing.
                if (!closed) flush();
                closed = true;
            }
        };
    }

    public static byte[] readAll(ByteChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (-1 != channel.read(buffer)) {
            // Copies the bytes read in this round, then rewind sets position back to zero; the
            // limit stays at capacity because the buffer is never flipped, so each read can refill
            // all 4096 bytes.
            bos.write(buffer.array(), 0, buffer.position());
            ((Buffer) buffer).rewind();
        }
        return bos.toByteArray();
    }
}
