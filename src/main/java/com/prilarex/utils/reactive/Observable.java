/*
 * Keeps a list of observers of T or of a supertype of T, added with subscribe and removed with
 * unsubscribe.
 */
package com.prilarex.utils.reactive;

import com.prilarex.utils.SinglyLinkedList;

/**
 * An observable sequence.
 */
public class Observable<T>
{
    private SinglyLinkedList<Observer<? super T>> observers = new SinglyLinkedList<Observer<? super T>>();

    public void subscribe(Observer<? super T> o)
    {
        observers.add(o);
    }

    public void unsubscribe(Observer<? super T> o)
    {
        observers.remove(o);
    }

    /**
     * Keeps only the most recent value passed to onNext, overwriting the previous one.
     */
    private static class Latest<T> implements Observer<T>
    {

        private T value;

        @Override
        public void onNext(T value)
        {
            this.value = value;
        }
    }
}
