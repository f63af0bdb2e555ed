package d;

import java.io.IOException;

/**
 * Stands for OkHttp's Callback under its short name: a(call, exception) onFailure, a(call, response)
 * onResponse.
 */
public interface f_2 {
    void a(e_2 call, IOException e);

    void a(e_2 call, ab response) throws IOException;
}
