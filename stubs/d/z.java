package d;

/**
 * Stands for OkHttp's Request under its short name. Hands on to okhttp3.Request.
 */
public class z {
    final okhttp3.Request request;

    z(okhttp3.Request request) {
        this.request = request;
    }

    /**
     * Stands for Request.Builder: a(url) url, a(body) post, b(name, value) addHeader, a() build.
     */
    public static class a_2 {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        public a_2 a(aa body) {
            builder.post(body.body);
            return this;
        }

        public a_2 b(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public z a() {
            return new z(builder.build());
        }
    }
}
