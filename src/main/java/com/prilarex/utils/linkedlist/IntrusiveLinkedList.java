/*
 * Doubly linked list that keeps no nodes of its own: the links live in the elements through
 * LinkedListElement, and the list tracks only head and tail. Adding overwrites an element's links,
 * removing and swapping relink its neighbours, and size and get walk from head, so they take time
 * proportional to the length. An element has a single pair of links, so it can belong to only one
 * list at a time.
 */
package com.prilarex.utils.linkedlist;

import com.prilarex.utils.empty.Emptyable;

import java.io.Serializable;
import java.util.Iterator;

/**
 * <p>A list of elements which link to each other rather than mixing in
 * element structure with list structure.</p>
 *
 * <p>This implementation is immediately aware of whether it is empty.</p>
 */
public class IntrusiveLinkedList<E extends LinkedListElement<E>>
        implements Emptyable, Serializable, Iterable<E>
{
    private static final long serialVersionUID = 1L;
    private E head, tail;

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            E next = head;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public E next() {
                E nextElement = next;
                // The successor is captured before the element is returned, so removing the
                // returned element afterwards does not disturb the walk.
                next = nextElement.getNext();
                return nextElement;
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return head == null;
    }

    public void add(E e) {
        addLast(e);
    }

    public void addFirst(E e) {
        if (head != null) {
            assert tail != null;
            e.setNext(head);
            head.setPrev(e);
            e.setPrev(null);
        } else {
            assert tail == null;
            tail = e;
            e.setPrev(null);
            e.setNext(null);
        }
        head = e;
    }

    public void addLast(E e) {
        if (tail != null) {
            tail.setNext(e);
            e.setPrev(tail);
            e.setNext(null);
            tail = e;
        } else {
            assert head == null;
            head = e;
            tail = e;
            e.setPrev(null);
            e.setNext(null);
        }
    }

    public int size() {
        int n = 0;
        for (E e = head; e != null; e = e.getNext()) {
            ++n;
        }
        return n;
    }

    public E get(int i) {
        E e;
        // Counts i down while walking: get(2) on a, b, c reaches c with i at 0, while a negative i
        // or one past the end falls through to the exception.
        for (e = head; e != null && i >= 0; --i, e = e.getNext()) {
            if (i == 0) {
                return e;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public E peekLast() {
        return tail;
    }

    public E peekFirst() {
        return head;
    }

    public void clear() {
        // Only forgets head and tail; the former elements keep their links to each other.
        head = tail = null;
    }

    /**
     * Swaps the positions of two elements of this list, adjacent or not, in either argument order.
     * For a, b, c, swap(a, b) finds beforeSecond equal to a and redirects it to b, so b.next
     * becomes a, then c.prev becomes a and head becomes b, and afterFirst equal to b is redirected
     * to a, giving b, a, c.
     */
    public void swap(E first, E second) {
        E beforeFirst = first.getPrev(), afterFirst = first.getNext();
        E beforeSecond = second.getPrev(), afterSecond = second.getNext();
        if (beforeSecond == null) {
            head = first;
        } else {
            if (beforeSecond == first) {
                beforeSecond = second;
            }
            beforeSecond.setNext(first);
        }
        first.setPrev(beforeSecond);
        if (afterSecond == null) {
            tail = first;
        } else {
            if (afterSecond == first) {
                afterSecond = second;
            }
            afterSecond.setPrev(first);
        }
        first.setNext(afterSecond);
        if (beforeFirst == null) {
            head = second;
        } else {
            if (beforeFirst == second) {
                beforeFirst = first;
            }
            beforeFirst.setNext(second);
        }
        second.setPrev(beforeFirst);
        if (afterFirst == null) {
            tail = second;
        } else {
            if (afterFirst == second) {
                afterFirst = first;
            }
            afterFirst.setPrev(second);
        }
        second.setNext(afterFirst);
    }

    public E remove(E e) {
        // The removed element's own prev and next are left as they were; the add methods overwrite
        // them when the element is added again.
        E before = e.getPrev(), after = e.getNext();

        if (before != null) {
            before.setNext(after);
        } else {
            head = after;
        }
        if (after != null) {
            after.setPrev(before);
        } else {
            tail = before;
        }
        return e;
    }
}
