// Stand-in for authlib, written for this project (see README).
package com.mojang.authlib.properties;

public class Property {
    private final String value;

    public Property(String name, String value) { this.value = value; }

    public String getValue() { return value; }
}
