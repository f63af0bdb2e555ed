package d;

import java.io.IOException;

/**
 * Stands for OkHttp's Call under its short name: a(callback) enqueue. Hands on to okhttp3.Call.
 */
public class e_2 {
    private final okhttp3.Call call;

    e_2(okhttp3.Call call) {
        this.call = call;
    }

    public void a(final f_2 callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.a(e_2.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.a(e_2.this, new ab(response));
            }
        });
    }
}
