package com.bridemex.radarbot;

public interface Constants {

    /**
     * A routing web service URL that overrides the remote one; null leaves the remote one in use.
     * Interface fields are implicitly public static final, so this is always null.
     */
    String ROUTING_URL_OVERRIDE = null;

}
