/*
 * Links an element exposes so that intrusive lists can chain it to its neighbours.
 */
package com.prilarex.utils.linkedlist;

public interface LinkedListElement<E extends LinkedListElement<E>>
{
	public E getPrev();
	public E getNext();
	public void setPrev(E element);
	public void setNext(E element);
}
