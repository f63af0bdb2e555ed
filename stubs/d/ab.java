package d;

/**
 * Stands for OkHttp's Response under its short name. Holds the okhttp3.Response.
 */
public class ab {
    final okhttp3.Response response;

    ab(okhttp3.Response response) {
        this.response = response;
    }
}
