package d;

/**
 * Stands for OkHttp's Response under its short name. Holds the okhttp3.Response; close() closes it.
 */
public class ab implements java.io.Closeable {
    final okhttp3.Response response;

    ab(okhttp3.Response response) {
        this.response = response;
    }

    @Override
    public void close() {
        response.close();
    }
}
