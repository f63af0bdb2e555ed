package com.calroren.sdk.log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Ignores a failure and closes a response, so that its connection goes back to the pool.
 * LogglyLogger.send uses this when it is given no callback.
 */
public class EmptyCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        response.close();
    }
}
