package com.lanteria.material.utils;

/**
 * Decides whether an item of a query belongs in a filtered list.
 */
public interface ItemComparator<T> {

    boolean includeItem(T item);
}
