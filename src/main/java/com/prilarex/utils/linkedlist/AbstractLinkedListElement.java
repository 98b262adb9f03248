/*
 * Base list element whose Java serialization writes a whole chain in a loop rather than through
 * nested link fields. The link fields go out as null, and only the outermost write on a thread,
 * detected through the reentered ThreadLocal, appends a version byte, each following element and a
 * null terminator; readObject reads these back and restores prev and next along the chain.
 */
package com.prilarex.utils.linkedlist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AbstractLinkedListElement<E extends AbstractLinkedListElement<E>> implements LinkedListElement<E>, Serializable
{
    private static final int STREAM_CURRENT_VERSION = 1;
    private static final int STREAM_VERSION_LEGACY = 0;



    private static final long serialVersionUID = 1L;

    /**
     * When set to true on the reading thread, the stream is treated as legacy version 0 and no
     * chain is read.
     */
    public static final ThreadLocal<Boolean> androidLegacyStream = new ThreadLocal<Boolean>();
    private static ThreadLocal<Boolean> reentered = new ThreadLocal<Boolean>();
    protected E next, prev;

    public E getPrev() {
        return prev;
    }

    public void setPrev(E prev) {
        this.prev = prev;
    }

    public E getNext() {
        return next;
    }

    public void setNext(E next) {
        this.next = next;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        int version;
        Boolean androidLegacyStreamVersionHint = androidLegacyStream.get();
        if (androidLegacyStreamVersionHint != null && androidLegacyStreamVersionHint.booleanValue())
        {
            version = STREAM_VERSION_LEGACY;
        }
        else
        {
            // Nested elements wrote no version byte, so their read finds none and skips relinking;
            // only the top element rebuilds the chain.
            version = stream.read();
        }
        if (version > STREAM_VERSION_LEGACY)
        {
            if (version > STREAM_CURRENT_VERSION)
            {
                throw new IOException("Unable to read newer version of the stream.");
            }
            E currentElement = (E)this, prevElement = null;
            do
            {
                currentElement.prev = prevElement;
                currentElement.next = (E)stream.readObject();
                prevElement = currentElement;
                currentElement = currentElement.next;
            } while (currentElement != null);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Writes the declared fields at their default values, so next and prev go out as null and
        // the chain is not serialized recursively.
        oos.putFields();
        oos.writeFields();
        if (reentered.get() == null)
        {
            reentered.set(Boolean.TRUE);
            try
            {
                oos.write(1);
                // Starts at next, so the predecessors of the element being written are not
                // included.
                for (E currentElement = next; currentElement != null; currentElement = currentElement.next)
                {
                    oos.writeObject(currentElement);
                }
                oos.writeObject(null);
            }
            finally
            {
                // Cleared in finally so that a failed write does not leave the thread marked.
                reentered.remove();
            }
        }
    }
}
