/*
 * Holds two public, mutable strings as a plain pair with no behavior.
 */
package com.bridemex.radarbot.data;

public class LabelPair {
    public String first;
    public String second;
}
