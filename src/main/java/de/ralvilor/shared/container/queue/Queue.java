package de.ralvilor.shared.container.queue;

import java.util.LinkedList;

/**
 * A plain first-in first-out queue of objects.
 */
public class Queue {

    private final LinkedList<Object> items = new LinkedList<Object>();

    public Queue() {
    }

    public void put(Object o) {
        items.addLast(o);
    }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public Object get() {
        return items.isEmpty() ? null : items.removeFirst();
    }

    public int size() {
        return items.size();
    }

    /**
     * The queued objects, head first; the queue itself is left as it is.
     */
    public Object[] toArray() {
        return items.toArray();
    }
}
