package d;

/**
 * Stands for OkHttp's MediaType under its short name: a(string) parse. Hands on to
 * okhttp3.MediaType.
 */
public class u {
    final okhttp3.MediaType mediaType;

    u(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static u a(String mediaType) {
        return new u(okhttp3.MediaType.parse(mediaType));
    }
}
