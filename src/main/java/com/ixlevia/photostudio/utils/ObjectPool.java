/*
 * Pairs a Vector of items with a fixed array of in-use flags, and hands out slot indices rather
 * than the items themselves. acquire marks the first free flag and returns its index, or blocks on
 * the pool's monitor until release clears a flag and calls notify. The flag array's length is
 * fixed by the constructor, while items are added separately through add and read with get(index).
 */
package com.ixlevia.photostudio.utils;

import java.util.Vector;

public class ObjectPool<T> {
    private final Vector<T> items;
    private final boolean[] inUse;

    public ObjectPool(int size) {
        items = new Vector<>(size);
        inUse = new boolean[size];
    }

    public void add(T item) {
        items.addElement(item);
    }

    public T get(int index) {
        return items.elementAt(index);
    }

    /**
     * Acquires a resource.
     * @return resource index.
     */
    public synchronized int acquire() {
        // -1 means no free slot has been found in this pass yet.
        int resourceIndex = -1;
        do {
            //search for a free resource
            for (int i = 0; i < inUse.length; i++) {
                if (!inUse[i]) {
                    inUse[i] = true;
                    resourceIndex = i;
                    break;
                }
            }

            if (resourceIndex == -1) {
                try {
                    if (AppConfig.isFullVersion) {
                        System.out.println("::::LOCK");
                    }

                    // wait() gives up the monitor so release can run; an interrupt is ignored and
                    // the loop simply scans again.
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        while (resourceIndex == -1);
        return resourceIndex;
    }

    public Vector<T> getItems() {
        return items;
    }

    /**
     * Releases a resource.
     * @param index resource index.
     */
    public synchronized void release(int index) {
        inUse[index]  = false;
        // Waking one waiter is enough because exactly one slot has just been freed.
        notify();
    }
}
