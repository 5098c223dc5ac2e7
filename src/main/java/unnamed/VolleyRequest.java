/*
 * Volley request whose success value is the raw NetworkResponse, leaving the status, headers and
 * body for the listener to read. Both constructors pass their arguments straight to KeepitRequest:
 * one takes an auth type, the other a body and explicit headers.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import unnamed.AuthHeaderProvider.AuthType;

public class VolleyRequest extends KeepitRequest {
    public VolleyRequest(int method, String url, AuthType authType, Request.Priority priority, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, authType, priority, listener, errorListener);
    }

    public VolleyRequest(int method, String url, String requestBody, Map<String, String> headers, Request.Priority priority, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, headers, priority, listener, errorListener);
    }

    @Override
    protected Response<NetworkResponse> buildResponse(NetworkResponse response) {
        // parseCacheHeaders builds the cache entry from headers such as Cache-Control and ETag. A
        // no-cache or no-store response yields null, so it is not cached.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
