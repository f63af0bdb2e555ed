package d;

/**
 * Stands for OkHttp's RequestBody under its short name: a(type, content) create. Hands on to
 * okhttp3.RequestBody.
 */
public class aa {
    final okhttp3.RequestBody body;

    aa(okhttp3.RequestBody body) {
        this.body = body;
    }

    public static aa a(u contentType, String content) {
        return new aa(okhttp3.RequestBody.create(content, contentType.mediaType));
    }
}
