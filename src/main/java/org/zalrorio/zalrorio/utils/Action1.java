package org.zalrorio.zalrorio.utils;

/**
 * An action taking one argument.
 */
@FunctionalInterface
public interface Action1<T> {
    void call(T t);
}
