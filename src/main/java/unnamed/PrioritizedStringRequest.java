/*
 * A Volley string request that carries a raw text body, optional replacement headers and a queue
 * priority chosen by the caller. The constructor stores these and sets a single-attempt retry
 * policy, and the overridden getters hand the values to Volley when the request runs. Errors reach
 * the error listener first and then the app-wide ErrorHandler. Several overrides only call the
 * superclass.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.aldedor.android.KeepitApplication;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class PrioritizedStringRequest extends StringRequest {

    private String body;
    private Map headers;
    private Request.Priority priority;

    @Override
    protected void deliverResponse(final String response) {
        super.deliverResponse(response);
    }

    public PrioritizedStringRequest(final int method, final String url, final String body, final Map headers, final Request.Priority priority, final Response.Listener listener, final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
        // A null map leaves the field null, so getHeaders falls back to Volley's default headers.
        if (headers != null) {
            this.setHeaders(headers);
        }
        // A 30000 ms timeout with 0 retries means each request is sent once, and a timeout is
        // reported as an error without a second attempt.
        this.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.setPriority(priority);
    }

    public void setHeaders(final Map headers) {
        this.headers = headers;
    }

    public void setPriority(final Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void deliverError(final VolleyError volleyError) {
        // The caller's error listener runs before ErrorHandler sees the same error, using the
        // application context.
        super.deliverError(volleyError);
        ErrorHandler.handleError(KeepitApplication.getAppContext(), volleyError);
    }

    @Override
    public byte[] getBody() {
        byte b[] = null;
        try {
            // The body is encoded with Volley's params encoding. A null body, or an encoding the
            // platform rejects, makes this return null.
            b = this.body != null ? this.body.getBytes(this.getParamsEncoding()) : null;
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            b = null;
        }
        return b;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        if (this.headers == null) {
            return super.getHeaders();
        }
        return this.headers;
    }

    @Override
    public Request.Priority getPriority() {
        return this.priority;
    }

    @Override
    protected Response parseNetworkResponse(final NetworkResponse networkResponse) {
        return super.parseNetworkResponse(networkResponse);
    }

    @Override
    public Request setRequestQueue(final RequestQueue mRequestQueue) {
        return super.setRequestQueue(mRequestQueue);
    }
}
