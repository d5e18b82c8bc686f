package com.bridemex.radarbot;

public interface Constants {

    /**
     * Interface fields are implicitly public static final, so this is always null.
     */
    String defaultValue = null;

}
