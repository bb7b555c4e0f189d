/*
 * Holds a single token string, stored once by the constructor in field t.
 */
package com.dorralia.raftr.api.entities.body;

public class TestTokenBody {

    private String t;

    public TestTokenBody(String token) {
        this.t = token;
    }
}
