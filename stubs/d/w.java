package d;

import java.util.concurrent.TimeUnit;

/**
 * Stands for OkHttp's OkHttpClient under its short name: x() newBuilder, a(request) newCall. Hands
 * on to okhttp3.OkHttpClient.
 */
public class w {
    final okhttp3.OkHttpClient client;

    public w() {
        this(new okhttp3.OkHttpClient());
    }

    w(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public a_2 x() {
        return new a_2(client.newBuilder());
    }

    public e_2 a(z request) {
        return new e_2(client.newCall(request.request));
    }

    /**
     * Stands for OkHttpClient.Builder: a(timeout, unit) connectTimeout, a() build.
     */
    public static class a_2 {
        private final okhttp3.OkHttpClient.Builder builder;

        a_2(okhttp3.OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public w a() {
            return new w(builder.build());
        }
    }
}
