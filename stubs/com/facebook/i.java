// Stands for Facebook's FacebookException under its mangled name.
package com.facebook;

public class i extends FacebookException {

    public i(String message) {
        super(message);
    }
}
