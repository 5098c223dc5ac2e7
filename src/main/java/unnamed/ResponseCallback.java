/*
 * Callers hand one in with a request: onResponse carries the parsed value, and onError the Volley
 * failure.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Receives the outcome of one server request: the parsed result, or the Volley error.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onError(VolleyError error);
}
