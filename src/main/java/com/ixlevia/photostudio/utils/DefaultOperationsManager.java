/*
 * Concrete OperationsManager with an empty no-argument constructor, so all behavior is inherited
 * from the superclass.
 */
package com.ixlevia.photostudio.utils;

public class DefaultOperationsManager extends OperationsManager {
    public DefaultOperationsManager() {
    }
}
