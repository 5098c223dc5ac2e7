package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.aldedor.android.KeepitApplication;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Implements handling of possible error responses
 */
public abstract class KeepitRequest extends Request {

  /**
   * Adds default timeout and retry settings, latency recording and global error handling to Volley
   * requests.
   */
  private Response.Listener listener;
  private String body;
  private Map headers;
  private Priority priority;
  private AuthHeaderProvider.AuthType authType;

  /**
   * Auth headers are built from authType, which also goes to the global error handler. The body
   * stays null until setBody is called.
   */
  public KeepitRequest(int method, String url, AuthHeaderProvider.AuthType authType, Priority priority, Response.Listener listener,
                       Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = listener;
    this.authType = authType;
    setHeaders(new AuthHeaderProvider(authType).deviceAuthHeaders());
    setPriority(priority);
    // 30 s timeout and zero retries, so a failure is delivered once. The backoff multiplier has no
    // effect with no retries.
    setRetryPolicy(new DefaultRetryPolicy(30000, 0,
      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  /**
   * @param method           - method
   * @param url              - request url
   * @param requestBody      - String to be sent in the request body
   * @param headers          - request headers
   * @param priority         - request priority
   * @param listener         - response callback
   * @param errorListener    - error listener
   */
  public KeepitRequest(int method, String url, String requestBody, Map headers, Priority priority, Response.Listener
    listener, Response.ErrorListener errorListener) {
    // This form leaves authType null for the error handler and uses the given headers as they
    // are.
    super(method, url, errorListener);
    body = requestBody;
    this.listener = listener;
    setHeaders(headers);
    setPriority(priority);
    setRetryPolicy(new DefaultRetryPolicy(30000, 0,
      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  private void setHeaders(Map headers) {
    this.headers = headers;
  }

  private void setPriority(Priority priority) {
    this.priority = priority;
  }

  /**
   * Delivers success with a null result. Subclasses override this to parse the body.
   */
  protected Response buildResponse(NetworkResponse response) {
    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
  }

  public void setBody(String body) {
    this.body = body;
  }

  @Override
  public void cancel() {
    super.cancel();
  }

  @Override
  public void deliverError(VolleyError error) {
    // The request's own error listener runs first, then the app-wide handler.
    super.deliverError(error);
    ErrorHandler.handleErrorFor(KeepitApplication.getAppContext(), error, authType);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void deliverResponse(Object response) {
    // Unchecked call: the listener must accept whatever buildResponse produced.
    listener.onResponse(response);
  }

  @Override
  public byte[] getBody() {
    try {
      // Encoded with Volley's params encoding. An unsupported encoding sends no body instead of
      // throwing.
      return body == null ? null : body.getBytes(getParamsEncoding());
    } catch (UnsupportedEncodingException uee) {
      return null;
    }
  }

  @Override
  public Map getHeaders() {
    return headers;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  /**
   * Stores the server latency and builds the response.
   *
   * @param response Response from the network
   * @return The parsed response
   */
  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    //save server latency
    AppPreferences.getInstance(KeepitApplication.getAppContext()).setServerLatency(response.networkTimeMs);
    // Runs on Volley's worker thread for every successful network response.
    return buildResponse(response);
  }

  @Override
  public Request setRequestQueue(RequestQueue requestQueue) {
    return super.setRequestQueue(requestQueue);
  }
}
