/*
 * Runs account and session network calls against the API URL stored in AppPreferences. That URL
 * comes from a forced environment or from the email's domain, and Volley requests are then queued
 * for SSO, password reset, token creation, token update, user lookup and device-token deletion.
 * Login chains three steps: choose the server, POST a new device token with freshly generated
 * credentials, then GET /users with those credentials to store the user id. The device credentials
 * and user id live in the shared preferences, so token creation must succeed before any call that
 * reads them. Ending a session deletes the device token, then wipes the Realm database and the
 * preferences on a background thread.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AccountManager {

    public static final String TAG = "b4";

    /**
     * Only Device tokens get a lifetime, are stored after creation, are cleared on failure and are
     * deleted at session end; every switch here takes no action for Primary.
     */
    public enum TokenType {
        Primary,
        Device
    }

    /**
     * Holds the API URL, user id, device credentials and forced environment; every request URL in
     * this class is read from it.
     */
    private AppPreferences session;

    public AccountManager(){
        session = AppPreferences.getInstance( KeepitApplication.getAppContext() );
    }

    /**
     * Stores the specified {@code email} in the {@link AppPreferences}.
     *
     * @param email Text entered by user in the email field of the login UI.
     */
    public void storeEmail( String email ) {
        session.setEmail( email );
    }

    /**
     * Chains the API calls required to get to the user's id using the login screen's inputs.
     * <ol>
     *     <li>Set the app's backend using the input email (see {@link #updateServerEnvironment(String)}),</li>
     *     <li>Create a new Device token with random username and password strings (see {@link #createToken(String, String, TokenType, Pair, ResponseCallback)}),</li>
     *     <li>Get the User id using authorisation type Basic and the username and password created, by making a GET call to the server /users end point (see {@link #fetchUserId(ResponseCallback)}).</li>
     * </ol>
     * On success the returned XML stores the user id.
     *
     * @param email Text entered by user in the email field of the login UI.
     * @param password Text entered by user in the password field of the login UI.
     * @param completion Callback for result or error.
     */
    public void loginAndFetchUserId(String email, String password, final ResponseCallback completion) {
        updateServerEnvironment( email );

        // The typed email and password authenticate the POST, while the generated pair becomes the
        // new token's name and password and is stored only if the request succeeds.
        createToken( email, password, TokenType.Device, createCredentials(), new ResponseCallback() {

            @Override
            public void onResponse( Object response ) {
                // Runs only after saveTokens has stored the device credentials, which fetchUserId
                // sends as its Basic auth.
                fetchUserId(completion);
            }

            @Override
            public void onError( VolleyError error ) {
                // A failed token creation stops the chain, so no user id is fetched.
                completion.onError(error);
            }
        });
    }

    /**
     * Attempts SSO/login to the server.
     *
     * @param email Text representing user id of the currently logged in user.
     * @param completion Callback for result or error.
     * @param tag String that is used to track the request in queue.
     */
    public void loginWithSso( String email, final ResponseCallback completion, Object tag ) {
        // Must run before getApiUrl so the request goes to the server chosen for this email.
        updateServerEnvironment( email );

        String apiUrl = session.getApiUrl();
        String url = null;

        try {
            url = apiUrl + "/sso/login?uid=" + URLEncoder.encode(email, "UTF-8") + "&code=1";
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        // GET with no body and no extra headers; on success the raw response is passed straight to
        // the callback.
        PrioritizedStringRequest request = new PrioritizedStringRequest( Request.Method.GET, url, null,
                null,
                Request.Priority.IMMEDIATE,
                completion::onResponse,
                error -> forwardError(completion, error));

        KeepitApplication.getInstance().addToQueue(request, tag);
    }

    public void resetPassword( String email, final ResponseCallback completion, Object tag ) {
        updateServerEnvironment( email );

        String url = session.getApiUrl() + "/reset_pass";

        // The email is escaped before being spliced into the hand-built XML, so a character such
        // as & cannot break the body.
        final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<reset_pass><email>"+escapeXml(email)+"</email></reset_pass>";

        // Authenticated with Basic headers built from two fixed literals rather than from the
        // user's own credentials.
        VolleyRequest request = new VolleyRequest(
                Request.Method.POST,
                url,
                body,
                new AuthHeaderProvider()
                        .basicAuthHeaders("SIGNUP_USERNAME", "SIGNUP_PASSWORD"),
                Request.Priority.IMMEDIATE,
                completion::onResponse,
                error -> completion.onError(error)
        );

        KeepitApplication.getInstance().addToQueue(request, tag);
    }

    public void endSession() {
        // Both success and failure of the DELETE complete the stream through EmitterCallback, so
        // local data is wiped even when the server call fails; onNext and onError do nothing.
        observeTokenDeletion(TokenType.Device)
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new Observer<Boolean>() {

                    @Override
                    public void onSubscribe( Disposable disposable ) {

                    }

                    @Override
                    public void onNext( Boolean b ) {

                    }

                    @Override
                    public void onError( Throwable throwable ) {
                    }

                    @Override
                    public void onComplete() {
                        // This callback runs on the main thread, so the wipe is handed to a new
                        // thread instead of blocking here.
                        deleteRealmInBackground();
                    }
                } );
    }

    /**
     * Creates new access token for the user with the given {@code email} and {@code password}.
     * @param email
     * @param password
     * @param type
     * @param credentials
     * @param completion
     */
    public void createToken(String email, String password, TokenType type, Pair<String,String> credentials, final ResponseCallback completion) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        }
        catch ( ParserConfigurationException ex ) {
            ex.printStackTrace();
        }

        Document doc = dBuilder.newDocument();
        // The body is a token element with a fixed descr of Android, aname and apass from the
        // credentials pair, and for Device tokens a lifetime.
        Element rootElement = doc.createElement("token");
        doc.appendChild(rootElement);

        Element descrElement = doc.createElement("descr");
        descrElement.appendChild(doc.createTextNode("Android"));
        rootElement.appendChild(descrElement);

        Element anameElement = doc.createElement("aname");
        anameElement.appendChild(doc.createTextNode(credentials.first));
        rootElement.appendChild(anameElement);

        Element apassElement = doc.createElement("apass");
        apassElement.appendChild(doc.createTextNode(credentials.second));
        rootElement.appendChild(apassElement);

        String lifetime = null;
        // Primary leaves lifetime null, so no lifetime element is added.
        if(type == TokenType.Device)
        {
            lifetime = "P0Y6M0DT0H0M"; // 6 months
        }

        if ( lifetime != null )
        {
            Element lifetimeElement = doc.createElement( "lifetime" );
            lifetimeElement.appendChild( doc.createTextNode( lifetime ) );
            rootElement.appendChild( lifetimeElement );
        }

        String url = session.getApiUrl() + "/tokens";
        // On success saveTokens stores the pair before calling back; on failure clearTokens
        // removes any stored device credentials before forwarding the error.
        VolleyRequest request = new VolleyRequest(
                Request.Method.POST,
                url,
                XmlUtils.documentToString(doc),
                new AuthHeaderProvider()
                        .basicAuthHeaders(email, password),
                Request.Priority.IMMEDIATE,
                response -> saveTokens(type, credentials, completion, response),
                error -> clearTokens(type, completion, error)
        );

        KeepitApplication.getInstance().addToQueue(request);
    }

    public void updateToken( final ResponseCallback completion, String sname, String spass, Map<String, String> headers, Object tag ) {
        // The request is rejected only when both values are null; if one is null, only the other
        // element is sent, so spass alone gives a token_update holding just apass.
        if(sname == null && spass == null){
            completion.onError( new VolleyError("email and password are NULL") );
            return;
        }

        FilterState filterState = FilterState.getInstance();
        StringBuilder updateToken = new StringBuilder( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
        updateToken.append( "<token_update>" );
        if(sname != null){
            updateToken.append( "<aname>" ).append( escapeXml( sname ) ).append( "</aname>" );
        }
        if(spass != null){
            updateToken.append( "<apass>" ).append( escapeXml( spass ) ).append( "</apass>" );
        }
        updateToken.append( "</token_update>" );

        // The token is addressed by FilterState's current email value.
        String url = session.getApiUrl() + "/tokens/" + filterState.email;
        // The caller's headers are used as given; success reports true instead of the response
        // body, and failures are logged before being forwarded.
        VolleyRequest request = new VolleyRequest(
                Request.Method.PUT,
                url,
                updateToken.toString(),
                headers,
                Request.Priority.IMMEDIATE,
                response -> forwardSuccess(completion, response),
                error -> logUpdateTokenError(completion, error)
        );

        KeepitApplication.getInstance().addToQueue( request, tag );
    }

    /**
     * @return {@code true} if a forced server environment is stored.
     */
    public Boolean hasForcedEnvironment() {
        // When this is true, updateServerEnvironment ignores the email entirely.
        return session.getForceUseEnvironment() != null;
    }

    // Escapes XML special characters in text placed inside a hand-built XML body
    private static String escapeXml( String value ) {
        // TextUtils.htmlEncode turns <, >, &, ' and " into entities, so a&b becomes a&amp;b; null
        // is returned unchanged.
        return value == null ? null : TextUtils.htmlEncode( value );
    }

    private Observable<Boolean> observeTokenDeletion(TokenType type ) {
        // The DELETE is issued only on subscription, and the emitter is wrapped so that the stream
        // completes whichever way the request ends.
        return Observable.create( emitter -> requestTokenDeletion(type, emitter));
    }

    private void requestTokenDeletion( TokenType tokenType, ObservableEmitter<Boolean> emitter ) {
        deleteToken(new EmitterCallback(emitter), tokenType);
    }

    private void updateServerEnvironment( String email ) {
        // A forced environment overrides any email; with no forced value and a null email, the
        // stored API URL is left unchanged.
        if(hasForcedEnvironment()){
            session.setApiUrl( session.getForceUseEnvironment() );
        }
        else if ( email != null )
        {
            if ( email.endsWith( "@alpha.example" ) || email.endsWith( "@beta.example" ) || email.endsWith( "@gamma.example" ) || email.endsWith( "@delta.example" ) )
            {
                session.setApiUrl( ServerEnvironment.TEST.getUrl() );
            }
            else if ( email.endsWith( "@epsilon.example" ) )
            {
                session.setApiUrl( ServerEnvironment.DEV.getUrl() );
            }
            else
            {
                session.setApiUrl( ServerEnvironment.PROD_DK.getUrl() );
            }
        }
    }

    private Pair<String,String> createCredentials() {
        // Username and password come from two separate generator instances, so each call yields a
        // new pair for the token being created.
        String username = new RandomStringGenerator( 64 ).generate();
        String password = new RandomStringGenerator( 64 ).generate();

        return new Pair<>(username, password);
    }

    private void deleteToken(ResponseCallback completion, TokenType tokenType)
    {
        String apiUrl = session.getApiUrl();
        // The token is addressed by the stored user id and, for Device tokens, the stored device
        // username appended below.
        String url = apiUrl + "/users/" + session.getUserId() + "/tokens/";

        Response.Listener success = null;
        Response.ErrorListener failure = null;

        Map<String, String> headers = null;
        switch ( tokenType )
        {
            // Returning here means the callback is never invoked, so a stream built through
            // observeTokenDeletion would not complete.
            case Primary:
                // No request for primary tokens
                return;
            case Device:
                url += session.getDeviceUsername();

                // The device token authenticates its own deletion with the stored device
                // credentials.
                headers = new AuthHeaderProvider()
                        .basicAuthHeaders(session.getDeviceUsername(), session.getDevicePassword());

                success = (response) ->
                        completion.onResponse(response);

                failure = (error) ->
                        forwardFailure(completion, error);
                break;
        }

        PrioritizedStringRequest request = new PrioritizedStringRequest( Request.Method.DELETE, url, null,
                headers,
                Request.Priority.IMMEDIATE,
                success,
                failure);

        KeepitApplication.getInstance().addToQueue(request);
    }

    private static void forwardFailure(ResponseCallback completion, VolleyError error) {
        completion.onError(error);
    }

    private void fetchUserId( ResponseCallback completion ) {
        String apiUrl = session.getApiUrl();
        // GET /users is authenticated with the device credentials saved by saveTokens, and the
        // reply XML goes to saveUserId.
        String url = apiUrl + "/users";

        Response.Listener success = (response) ->
                saveUserId(completion, (String) response);

        Response.ErrorListener failure = (error) ->
                logUserIdError(completion, error);

        PrioritizedStringRequest request = new PrioritizedStringRequest( Request.Method.GET, url, null,
                new AuthHeaderProvider()
                                .basicAuthHeaders(session.getDeviceUsername(), session.getDevicePassword()),
                Request.Priority.IMMEDIATE,
                success,
                failure);

        KeepitApplication.getInstance().addToQueue(request);
    }

    private void deleteRealmInBackground()
    {
        // A new thread keeps the two-second sleep off the caller's thread, which is the main
        // thread when called from endSession.
        new Thread( this::deleteRealmAfterDelay ).start();
    }

    private void deleteRealmAfterDelay() {
        try
        {
            Thread.sleep( TimeUnit.SECONDS.toMillis( 2 ) );
            // Any exception from the sleep or the deletion is only printed.
            Realm.deleteRealm( KeepitBaseApplication.createRealmConfiguration() );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            // Placed in finally so session.clear runs even when sleeping or deleting the Realm
            // throws.
            session.clear();
        }
    }

    private static void forwardSuccess(ResponseCallback completion, NetworkResponse response){
        // The response is discarded; the callback receives true.
        completion.onResponse(true);
    }

    private static void forwardError(ResponseCallback completion, VolleyError error){
        completion.onError(error);
    }

    private void saveUserId( ResponseCallback completion, String xml ) {
        XmlTextExtractor extractor = new XmlTextExtractor();
        // The user id is whatever text the extractor returns from the /users reply.
        String user = extractor.extractText(xml);

        // When extraction yields null, no id is saved and the callback is not called; otherwise
        // the callback gets the full XML, not the id.
        if(user != null){
            session.setUserId(user);

            if(completion != null){
                completion.onResponse(xml);
            }
        }
    }

    private static void logUserIdError(ResponseCallback completion, VolleyError error) {
        Log.e("getUserIdFromServer", "onErrorResponse: " + error.getMessage(), error );

        if(completion != null){
            completion.onError(error);
        }
    }

    private void saveTokens(TokenType type, Pair<String,String> credentials, ResponseCallback completion, NetworkResponse response){
        // A null response stores nothing and does not call back; otherwise the callback receives
        // null rather than the response.
        if(response != null){
            switch ( type ) {
                case Primary:
                    break;
                case Device:
                    session.setDeviceUsername(credentials.first);
                    session.setDevicePassword(credentials.second);
                    break;
            }

            completion.onResponse(null);
        }
    }

    private void clearTokens(TokenType type, ResponseCallback completion, VolleyError error){
        switch ( type ) {
            case Primary:
                break;
            case Device:
                // Any previously stored device credentials are removed when creation of a Device
                // token fails.
                session.setDeviceUsername(null);
                session.setDevicePassword(null);
                break;
        }

        error.printStackTrace();
        completion.onError(error);
    }

    private static void logUpdateTokenError(ResponseCallback completion, VolleyError error){
        Log.e(TAG, "updateGeneralToken -> onErrorResponse: ", error);
        completion.onError(error);
    }

    public String buildBasicAuthHeader() {
        // Joins the device username and password as username:password and Base64-encodes the
        // result, with NO_WRAP keeping the header on one line; a null field appears as the text
        // null.
        String auth = session.getDeviceUsername() + ":" + session.getDevicePassword();
        byte[] data = auth.getBytes();
        auth = "Basic " + Base64.encodeToString( data, Base64.NO_WRAP );
        return auth;
    }
}
