package com.ixlevia.photostudio.utils;

import java.util.Vector;

/**
 * Класс для хранения коллекции объектов.
 */
public class FixedCapacityList<T> {
    private final boolean[] flags;
    private final Vector<T> items;

    /**
     * Создает новый объект FixedCapacityList с заданной начальной вместимостью.
     * @param capacity начальная вместимость
     */
    public FixedCapacityList(int capacity) {
        // Capacity only sizes the initial Vector and flags. add can grow the Vector past it, while
        // flags keeps its length.
        items = new Vector<>(capacity);
        flags = new boolean[capacity];
    }

    /**
     * Добавляет объект в конец коллекции.
     * @param item объект для добавления
     */
    public void add(T item) {
        items.addElement(item);
    }

    public int size() {
        return items.size();
    }
}
