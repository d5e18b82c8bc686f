package com.renroren.util;

/**
 * Receives two values
 */
public interface PairConsumer<A, B> {
    void accept(A first, B second);
}
