package com.calroren.sdk.log;

import d.ab;
import d.e_2;
import d.f_2;

import java.io.IOException;

/**
 * Ignores a failure and closes a response, so that its connection goes back to the pool.
 * LogglyLogger.send uses this when it is given no callback.
 */
public class EmptyCallback implements f_2 {
    @Override
    public void a(e_2 call, IOException e) {

    }

    @Override
    public void a(e_2 call, ab response) throws IOException {
        response.close();
    }
}
