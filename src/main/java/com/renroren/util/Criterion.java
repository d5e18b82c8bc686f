package com.renroren.util;

/**
 * A test on values, which can be joined with others
 */
public abstract class Criterion<T> {
    public abstract boolean test(T value);

    /**
     * A criterion no value matches
     */
    public static <T> Criterion<T> none() {
        return new Criterion<T>() {
            @Override
            public boolean test(T value) {
                return false;
            }
        };
    }

    /**
     * A criterion matching the values this one matches and, as well, those other matches
     */
    public Criterion<T> or(final Criterion<T> other) {
        final Criterion<T> self = this;
        return new Criterion<T>() {
            @Override
            public boolean test(T value) {
                return self.test(value) || other.test(value);
            }
        };
    }
}
