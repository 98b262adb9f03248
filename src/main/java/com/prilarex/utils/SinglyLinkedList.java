/*
 * Collection kept as a chain of links behind a fixed sentinel link. add pushes each value at the
 * head, so iteration yields the newest value first, and size walks the whole chain.
 */
package com.prilarex.utils;

import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.Iterator;

public class SinglyLinkedList<T> extends AbstractCollection<T> {

    /**
     * Sentinel with no value; its next is the first real link, or null when empty, so clear and
     * isEmpty only touch this reference.
     */
    private final Link<T> beforeFirst = new Link<>();

    @Override
    public boolean add(T t) {
        // After add(a) then add(b) the chain is sentinel, b, a, so the iterator returns b and then
        // a.
        Link<T> newLink = new Link<>();
        newLink.next = beforeFirst.next;
        newLink.value = t;
        beforeFirst.next = newLink;
        return true;
    }

    @Override
    public void clear() {
        beforeFirst.next = null;
    }

    @Override
    public boolean isEmpty() {
        return beforeFirst.next == null;
    }

    @Override
    public int size() {
        // Counts by walking every link, so it costs time in proportion to the length.
        return Iterators.size(iterator());
    }

    @Override
    public Iterator<T> iterator() {
        return new IteratorImpl<>(beforeFirst);
    }

    private static class IteratorImpl<T> implements Iterator<T> {

        /**
         * The link whose value was last returned, or the sentinel before the first next call; next
         * reads from current.next.
         */
        private Link<T> current;
        private Link<T> prev;

        public IteratorImpl(Link<T> current) {
            this.current = current;
        }

        @Override
        public boolean hasNext() {
            return current != null && current.next != null;
        }

        @Override
        public T next() {
            T t = current.next.value;
            prev = current;
            current = current.next;
            return t;
        }

        @Override
        public void remove() {
            // Points the predecessor past the removed link and steps current back, so the
            // following next still reaches the link after it.
            prev.next = current.next;
            current = prev;
            prev = null;
        }
    }

    private static class Link<T> {
        Link<T> next;
        T value;
    }
}
