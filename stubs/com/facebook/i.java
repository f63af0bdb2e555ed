package com.facebook;

/**
 * Stand-in for Facebook's FacebookException under its mangled name.
 */
public class i extends FacebookException {

    public i(String message) {
        super(message);
    }
}
