package com.dorralia.raftr.api.entities;

import java.io.Serializable;

/**
 * A member group of a community (student, alumni, staff, ...). Java, because Kotlin callers use
 * its getter calls.
 */
public class Demographic implements Serializable {

    private int pk;
    private String name;

    public int getPk() { return pk; }
    public String getName() { return name; }
}
