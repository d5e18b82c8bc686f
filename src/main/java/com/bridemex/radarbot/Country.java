package com.bridemex.radarbot;

/**
 * A country the app has a radar database for: its code (the db/<code> folder) and display name.
 */
public class Country {
    public final String code;
    public final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
