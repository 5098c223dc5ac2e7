/*
 * Wraps the backup server's REST calls for this Android device. Each public method builds a URL
 * from the session's API base URL and user id, queues a Volley request with device authentication,
 * and passes the parsed XML result or the error to a ResponseCallback. Several flows also mirror
 * results into a Realm database: search results, folder listings, shares with their linked items,
 * favourites and unsent log records. Registration is a chain: list the devices, probe each Android
 * device's system_uuid attribute against this phone's Android ID, and create a new device only
 * when none matches. A backup run calls onBackupStarting, then setUploadedBytes and
 * onBackupStarted; the status, info and filter reports each return without sending when the
 * session has no device id.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.aldedor.android.KeepitApplication;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AuthHeaderProvider.AuthType;

public class DeviceSyncClient {
    private static final String TAG = "DeviceSyncClient";
    /**
     * Session store that supplies the API base URL, user id and device id each time a request is
     * built, so a change there affects the next request. SystemUuidMatcher reaches this
     * package-private field through the client to store a matched device id.
     */
    AppPreferences session = AppPreferences.getInstance(KeepitApplication.getAppContext());
    /**
     * Holds the last resources parsed by fetchResourcesById. It starts as a fresh instance, so
     * getResources has a value before the first fetch completes.
     */
    private KeepitResources resources = new KeepitResources();
    /**
     * Set by setUploadedBytes and sent as the progress figure when onBackupStarted reports
     * UPLOADING.
     */
    private long uploadedBytes;

    /**
     * Lists the user's shares as a RealmList<Share>. updatePublicLinks is the caller here, and it
     * then syncs the list into Realm.
     */
    private void getPublicLinks(final ResponseCallback callback, Object tag) {
        String url = session.getApiUrl() + "/share";

        KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
                response -> callback.onResponse(response),
                error -> notifyPublicLinksError(callback, error)) {
            @Override
            protected Response<RealmList<Share>> buildResponse(NetworkResponse response) {

                ShareListParser parser = new ShareListParser();
                RealmList<Share> list = null;

                try {
                    // A parse failure becomes a ParseError, so Volley routes it to
                    // notifyPublicLinksError and onResponse is not called.
                    list = parser.parse(new ByteArrayInputStream((response.data)));
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, "getPublicLinks -> parseNetworkResponseImpl: could not pars response", e);
                    return Response.error(new ParseError(e));
                }

                // parseCacheHeaders builds Volley's cache entry from the response headers, so
                // caching follows the server's Cache-Control and ETag values. Every request in
                // this class returns its result this way.
                return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        KeepitApplication.getInstance().addToQueue(request, tag);
    }

	/**
	 * Takes the new device id from the last path segment of the Location header. For example
	 * ".../devices/abc" gives "abc".
	 */
	private static void onSystemDeviceCreated(ResponseCallback callback, final NetworkResponse response) {
        String location = response.headers.get("location");
        callback.onResponse(location.substring(location.lastIndexOf("/") + 1, location.length()));
    }
	
	/**
	 * The notify…Error helpers log under the name of the call they serve and pass the VolleyError
	 * on. The log… and ignore… helpers serve fire-and-forget PUTs, whose outcome only reaches the
	 * log.
	 */
	private static void notifyFavouriteAddError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "addFavourite -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyFavouriteRemoveError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "removeFavourite -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	/**
	 * Empty success handler: uploading the token needs no follow-up.
	 */
	private static void ignoreApnsTokenResponse(NetworkResponse response) {
	}
	
	private static void notifySystemDeviceCreateError(ResponseCallback callback, VolleyError error) {
		callback.onError(error);
		Log.e(TAG, "createNewSystemDevice -> onErrorResponse: ", error);
	}
	
	private static void logApnsTokenError(VolleyError error) {
		Log.e(TAG, "setDeviceAPNSToken -> onErrorResponse: ", error);
	}
	
	private static void logCustomDataFilterError(VolleyError error) {
		Log.e(TAG, "sendCustomDataFilter -> onErrorResponse: ", error);
	}
	
	private static void ignoreCustomDataFilterResponse(final NetworkResponse response) {
	}

	private static void notifyLoadFolderError(FolderCallback callback, VolleyError error) {
		Log.e(TAG, "loadFolder: ", error);
		callback.onError(error);
	}

	/**
	 * Accepts a null callback, as getDeviceHealth allows one. Most other helpers call their
	 * callback unconditionally.
	 */
	private static void notifyDeviceHealthError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceHealth -> onErrorResponse: ", error);
		if (callback != null)
			callback.onError(error);
	}

	private static void notifySearchError(FolderCallback callback, VolleyError error) {
		Log.e(TAG, "search -> onErrorResponse: ", error);
		callback.onError(error);
	}

	private static void notifyDevicesError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDevices -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyMailBoxContentError(ResponseCallback callback, VolleyError error){
		Log.e(TAG, "getMailBoxContent -> onErrorResponse: ", error);
		callback.onError(error);
	}

	private static void notifyMailHtmlError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getMailHtmlContent -> onErrorResponse: ", error);
		callback.onError(error);
	}

	private static void notifyPublicLinkDeleteError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "deletePublicLink -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyPublicLinksError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getPublicLinks -> onErrorResponse: ", error);
        callback.onError(error);
    }

    private static void notifyMailBoxListError(ResponseCallback callback, VolleyError error){
		Log.e(TAG, "getMailBoxList -> onErrorResponse: ", error);
		callback.onError(error);
	}

	/**
	 * Receives the String that HealthXmlParser produced. The cast in getDeviceHealth's listener
	 * relies on buildResponse returning a String.
	 */
	private static void notifyDeviceHealth(ResponseCallback callback, String value) {
		if (callback != null)
			callback.onResponse(value);
	}

	private static void logResourcesError(VolleyError error) {
		Log.e(TAG, "getResources -> onErrorResponse: ", error);
	}

	private static void logDeviceInfoError(VolleyError error) {
		Log.e(TAG, "sendDeviceInfo -> onErrorResponse: ", error);
	}

	private static void ignoreDeviceInfoResponse(final NetworkResponse response) {
	}
	
	private static void notifyDeviceAttributeError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceAttribute -> onErrorResponse: ", error);
		if (callback != null)
			callback.onError(error);
	}
	
	private static void notifyAttributeValue(ResponseCallback callback, String value) {
		if (callback != null)
			callback.onResponse(value);
	}
	
	private static void notifyAttributeError(String attribute, ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "setDeviceAttribute \"" + attribute + "\" -> onErrorResponse: ", error);
		if (callback != null)
			callback.onError(error);
	}
	
	/**
	 * Passes the raw NetworkResponse on; the PUT's body is not read.
	 */
	private static void notifyAttributeSuccess(ResponseCallback callback, NetworkResponse response) {
		if (callback != null)
			callback.onResponse(response);
	}
	
	private static void notifyHistoryCountError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceHistoryCount -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyHistoryRangeError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceHistoryRange -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyDeviceStatusSuccess(ResponseCallback callback, NetworkResponse response) {
		if (callback != null)
			callback.onResponse(response);
	}

	private static void notifyDeviceStatusError(ResponseCallback callback, VolleyError error) {
		if (callback != null)
			callback.onError(error);
		Log.e(TAG, "sendDeviceStatus -> onErrorResponse: ", error);
	}
	
	private static void notifyAccountInfoError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getAccountInfo -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyAccountUpdateError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "updateAccountInfo -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	/**
	 * Reports plain true; the PUT's response is ignored.
	 */
	private static void notifyAccountUpdated(ResponseCallback callback, NetworkResponse response) {
		callback.onResponse(true);
	}
	
	private static void notifyHistoryFirstError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceHistoryFirst -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	private static void notifyHistoryLatestError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDeviceHistoryLatest -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	/**
	 * An update has no result to return, so the callback gets null.
	 */
	private static void notifyPublicLinkUpdated(final ResponseCallback callback, final NetworkResponse response) {
        callback.onResponse(null);

    }

    private static void notifyPublicLinkUpdateError(ResponseCallback callback, VolleyError error) {
        Log.e(TAG, "updatePublicLink -> onErrorResponse: ", error);
        callback.onError(error);
    }

	private static void notifyPublicLinkCreateError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "createPublicLink -> onErrorResponse: ", error);
		callback.onError(error);
	}

	private static void notifyPublicLinkCreated(ResponseCallback callback, NetworkResponse response) {
		callback.onResponse(null);
	}
	
	/**
	 * FileDownloadTask reports null on failure. That becomes a generic VolleyError, so callers
	 * handle download failures through onError, the same way as network errors.
	 */
	private static void notifyDownloadedFile(final ResponseCallback callback, final String result) {
		if (result == null)
			callback.onError(new VolleyError("error download file"));
		else
			callback.onResponse(result);
	}
	
	/**
	 * At start, refreshes the cached resources when a user is logged in, so the entitlements are
	 * known before the screens ask for them.
	 */
	public void init() {
		// Without a user id the resources URL would contain "null", so nothing is fetched before
		// login.
		if (session.getUserId() != null)
			fetchResourcesQuietly(null);
	}

	/**
	 * Same fetch with no tag. The parsed value also replaces the cached resources.
	 */
	public void fetchResources(ResponseCallback callback) {
		fetchResourcesById(callback, null);
	}
	
	public void fetchResourcesById(ResponseCallback callback, String tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/resources";
		
		KeepitRequest request = new KeepitRequest(
		  Request.Method.GET,
		  url, 
		  AuthType.DEVICE,
		  Priority.IMMEDIATE,
		  response -> callback.onResponse(response),
		  DeviceSyncClient::logResourcesError) {
			@Override
			protected Response<KeepitResources> buildResponse(NetworkResponse response) {
				ResourcesParser parser = new ResourcesParser();
				KeepitResources value = null;
				
				try {
					value = parser.parse(new ByteArrayInputStream((response.data)));
					// The cache is updated during parsing, before the callback runs, so
					// getResources already returns the new value when onResponse arrives. A parse
					// failure skips this line and keeps the old value.
					setResources(value);
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getResources -> run: could not pars response", e);
					
					return Response.error(new ParseError(e));
				}
				
				return Response.success(value, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		KeepitApplication.getInstance().addToQueue(request, tag);
	}

	public void refreshResources() {
		// Fire-and-forget refresh whose only lasting effect is the cached resources.
		fetchResourcesQuietly("");
	}

	public void fetchResourcesQuietly(String tag) {
		// Both methods are empty because the useful effect, setResources, happens while the
		// response is parsed. Errors never reach this callback anyway.
		fetchResourcesById(new ResponseCallback<KeepitResources>() {
			@Override
			public void onError(VolleyError error) {

			}

			@Override
			public void onResponse(KeepitResources response) {
				// Already cached
			}
		}, tag);
	}
	
	public void getMailHtml(ResponseCallback callback, final MailItem item, Object tag) {
		// The item's own path plus the ":email" suffix forms the address. The body comes back as
		// text.
		String url = session.getApiUrl() + item.getUrl() + ":email";
		KeepitRequest req = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL, response -> callback.onResponse(response), error -> notifyMailHtmlError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				String result;
				try {
					// The body is decoded as UTF-8 whatever the headers say. The fallback to the
					// platform charset can only run if UTF-8 were unsupported, and Java requires
					// every platform to support it.
					result = new String(response.data, "UTF-8");

				} catch (java.io.UnsupportedEncodingException e) {
					result = new String(response.data);
				}

				return Response.success(result, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		KeepitApplication.getInstance().addToQueue(req, tag);
	}
	
	@SuppressLint("HardwareIds")
	public String getAndroidId() {
		return Secure.getString(KeepitApplication.getAppContext().getContentResolver(),
		  Secure.ANDROID_ID);
	}
	
	/**
	 * Lists the devices and lets SystemUuidScanner probe them on a thread of its own. The callback
	 * gets Integer 1 when one matches this phone and 0 otherwise; on a match, the guid is already
	 * in the session by then.
	 */
	public void findSystemUuid(final ResponseCallback callback) {
		
		getDevices(new SystemUuidScanner(this, callback), null);
		
	}

	/**
	 * Reuses a matching device entry or creates a new one named after Build.MODEL, starting at
	 * retry index 0. The callback gets null when an existing entry was adopted, or the new device
	 * id when one was created.
	 */
	public void registerDevice(final ResponseCallback callback) {
		findSystemUuid(new ResponseCallback<Integer>() {
			@Override
			public void onError(VolleyError error) {
				callback.onError(error);
			}

			@Override
			public void onResponse(Integer found) {
				// A value of 1 means SystemUuidMatcher has already stored the match's guid as the
				// device id, so nothing is created.
				if (found.intValue() == 1)
					callback.onResponse(null);
				else
					createAndroidDevice(new ResponseCallback<String>() {
						@Override
						public void onError(VolleyError error) {
							callback.onError(error);
						}

						@Override
						public void onResponse(String deviceId) {
							callback.onResponse(deviceId);
						}
					}, Build.MODEL, 0);
			}
		});
	}

	/**
	 * Fetches the user's devices as a RealmList<Device>. findSystemUuid and getSharedFilesFolder
	 * both start here with a null tag.
	 */
	public void getDevices(ResponseCallback callback, String tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices";
		
		KeepitRequest request = new KeepitRequest(
		  Request.Method.GET,
		  url,
		  AuthType.DEVICE,
		  Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyDevicesError(callback, error)) {
			@Override
			protected Response<RealmList<Device>> buildResponse(NetworkResponse response) {
				DriveListParser parser = new DriveListParser();
				RealmList<Device> list = null;
				
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDevices: could not pars response", e);
					
					return Response.error(new ParseError(e));
				}
				
				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Returns the value from the last successful fetch; it never starts a fetch itself.
	 */
	public KeepitResources getResources() {
		return resources;
	}

	private void setResources(KeepitResources res) {
		resources = res;
	}
	
	private static void notifyDevicePeersError(ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "getDevicePeers -> onErrorResponse: ", error);
		callback.onError(error);
	}
	
	/**
	 * Lists the peers of one device at HIGH priority. The parsed List<RemoteItem> goes straight to
	 * the callback.
	 */
	public void getDevicePeers(ResponseCallback callback, String deviceId, String tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/peers";
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.HIGH,
		  response -> callback.onResponse(response),
		  error -> notifyDevicePeersError(callback, error)) {
			@Override
			protected Response<List<RemoteItem>> buildResponse(NetworkResponse response) {
				PeersParser parser = new PeersParser();
				List<RemoteItem> list = null;
				
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDevicePeers: could not pars response", e);
					
					return Response.error(new ParseError(e));
				}
				
				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Plain search: results go to the callback and Realm is not touched.
	 */
	public void search(ListQuery query, FolderCallback callback, Object tag) {
		
		searchDevices(query, callback, false, false, tag);
	}

	/**
	 * Search that also writes the results into Realm under the query's device, snapshot hash and
	 * root path before Volley delivers them. The flag goes to storeSearchResults, where false
	 * deletes the rows already cached for that folder and true keeps them.
	 */
	public void searchAndCache(ListQuery query, FolderCallback callback, boolean removeAlreadyCachedItems, Object tag) {

		searchDevices(query, callback, true, removeAlreadyCachedItems, tag);
	}
	
	public void getMailBoxList(ResponseCallback callback, String tag){
		// Mailbox list for the current user. The result is a List<MailItem> from MailboxParser.
		String url = session.getApiUrl() + "/bl/mailbox/" + session.getUserId();

		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyMailBoxListError(callback, error)) {
			@Override
			protected Response<List<MailItem>> buildResponse(NetworkResponse response) {
				MailboxParser parser = new MailboxParser();
				List<MailItem> list = null;

				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				} catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getMailBoxList -> parseNetworkResponseImpl: could not pars response", e);
					return Response.error(new ParseError(e));
				}

				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request, tag);
	}

	/**
	 * Fetches one mailbox entry by id and returns its body as a UTF-8 string, like getMailHtml.
	 */
	public void getMailBoxContent(ResponseCallback callback, String mailId, String tag){
		String url = session.getApiUrl() + "/bl/mailbox/" + session.getUserId() + "/" + mailId;

		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyMailBoxContentError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				String result = null;

				try {
					result = new String(response.data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					result = new String(response.data);
				}

				return Response.success(result, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Runs synchronously on the calling thread. Every cached item is scoped by q.snapshotHash, the
	 * backup the caller shows: a run's partial and complete snapshots can share q.snapTime.
	 */
	private void cacheSearchResults(RealmList<MailItem> response, ListQuery q, FolderCallback callback, boolean removeAlreadyCachedItems) {
		// Opens and closes a Realm instance on the calling thread, which is Volley's network
		// thread here. executeTransaction runs synchronously and returns before the instance is
		// closed.
		try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			String hash = q.snapshotHash;
			realm.executeTransaction(r -> storeSearchResults(q, hash, removeAlreadyCachedItems, response, callback, r));
		}
	}
	
	private static void storeSearchResults(ListQuery q, String hash, boolean removeAlreadyCachedItems, RealmList<MailItem> response, FolderCallback callback, Realm realm) {
		// Selects the rows already cached directly under this folder for the same device and
		// snapshot.
		RealmResults<MailItem> old = realm.where(MailItem.class)
		  .equalTo("deviceId", q.device)
		  .equalTo("snapshotHash", hash)
		  .equalTo("parentPath", q.pathRoot)
		  .findAll();
		// The old rows are removed only when removeAlreadyCachedItems is false. When it is true
		// they stay, and the new rows are added beside them.
		if (old.size() > 0 && !removeAlreadyCachedItems)
			old.deleteAllFromRealm();
		// The folder row is matched on its own path, not on parentPath. It is created when missing
		// so the new items have a parent.
		MailItem parent = realm.where(MailItem.class).equalTo("deviceId", q.device).equalTo("snapshotHash", hash)
		  .equalTo("isFolder", true).equalTo("path", q.pathRoot).findFirst();
		if (parent == null) {
			parent = realm.createObject(MailItem.class);
			parent.setFolder(true);
			parent.setIsFavorite(false);
			parent.setDeviceId(q.device);
			parent.setSnapshotHash(hash);
			parent.setPath(q.pathRoot);
			// A folder row created here has no parent of its own.
			parent.setParent(null);
		}
		
		// Each result gets the query's hash, parent and parentPath before addItems, so later cache
		// queries by snapshotHash and parentPath find it.
		for (MailItem i : response) {
			i.setSnapshotHash(hash);
			i.setParent(parent);
			i.setParentPath(q.pathRoot);
		}
		parent.addItems(response);
		// Called inside the write transaction, on the same thread, before the Response is
		// returned. The callback's onResponse comes only later, when Volley delivers the result.
		callback.onFolderLoaded(response);
	}

	/**
	 * Finds the listing entry for one share. It loads the share's parent folder from the server,
	 * takes the entry whose path equals the share's path and stores it in results under the
	 * share's guid. It runs on refreshFavouriteItems' pool and blocks its pool thread while it
	 * waits.
	 */
	private class FolderMatchTask implements Runnable {
		Object tag;
		Map<String, MailItem> results;
		Share item;
		
		FolderMatchTask(Map<String, MailItem> results, Share item, Object tag) {
			this.item = item;
			this.tag = tag;
			this.results = results;
		}
		
		@Override
		public void run() {
			matchFolder();
		}
		
		private void matchFolder() {
			// Starts with zero permits, so tryAcquire below waits until onError or onResponse
			// releases one.
			final Semaphore semaphore = new Semaphore(0);

			String parentFolder = parentPath();
			String deviceId = item.getDeviceId();
			String snapshotHash = item.getSnapshotHash();
			
			// A share without a snapshot points at the device's latest backup, read from the
			// cached Device row. If that row or its latest backup is missing, snapshotHash stays
			// null.
			if (snapshotHash == null) {
				try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
					Device device = realm.where(Device.class).equalTo("guid", deviceId).findFirst();
					if (device != null && device.getBackupLatest() != null)
						snapshotHash = device.getBackupLatest().getHash();
				}
			}

			// Only onError and onResponse release the semaphore. getFolderContents reports only
			// through those two, so the other methods can stay empty.
			FolderCallback callback = new FolderCallback() {
				@Override
				public void onError(VolleyError error) {
					// Skip on error
					semaphore.release();
				}
				
				@Override
				public void onFolderLoaded(RealmList<MailItem> result) {}
				
				@Override
				public void onLoadCount(int totalCount) {}
				
				@Override
				public void onProgress(int progress) {}
				
				@Override
				public void onResponse(RealmList<MailItem> list) {
					
					// The first entry with exactly the share's path wins. If nothing matches, this
					// guid gets no entry in results and the share stays unlinked this round.
					for (MailItem item : list)
						if (item.getPath().equals(FolderMatchTask.this.item.getPath())) {
							results.put(FolderMatchTask.this.item.getGuid(), item);
							
							break;
						}
					
					semaphore.release();
				}
			};

			// The request is started from this pool thread. The wait below keeps the task, and
			// with it the pool's termination, open until an answer arrives.
			getFolderContents(callback, deviceId, snapshotHash, parentFolder, tag);

			try {
				// Waits at most one minute. On timeout the task ends without a match; the boolean
				// result is not checked.
				semaphore.tryAcquire(1, TimeUnit.MINUTES);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns the parent folder with a trailing slash. "/a/b/c" gives "/a/b/"; "/a/b/c/" first
		 * loses its final slash and also gives "/a/b/"; "/a" gives "/"; a path with no slash gives
		 * "".
		 */
		private String parentPath() {
			String path = item.getPath();
			int index = path.lastIndexOf("/"); //finding the last occurance of "/"
			if (path.endsWith("/")) {
				path = path.substring(0, index);//excluding the last occurance of "/"
				index = path.lastIndexOf("/");//finding the last occurance of "/"
			}
			return path.substring(0, ++index);                //including the last occurance of "/"
		}
	}
	
	/**
	 * Callback for folder and search loads: onResponse carries the parsed list and onFolderLoaded
	 * reports the list once it is in Realm. No code here calls onLoadCount or onProgress;
	 * AtomFeedParser is handed the callback itself.
	 */
	public interface FolderCallback extends ResponseCallback<RealmList<MailItem>> {

		void onLoadCount(int loadCount);

		void onProgress(int progress);

		void onFolderLoaded(RealmList<MailItem> response);
	}

	/**
	 * Runs as the success callback of cacheFolderAsync's write, after the rows are committed.
	 */
	private static void notifyFolderLoaded(FolderCallback callback, final RealmList<MailItem> items) {
		callback.onFolderLoaded(items);
	}

	/**
	 * Queues the write on Realm's background executor and returns at once. Realm runs the success
	 * callback later on this thread's looper.
	 */
	private void cacheFolderAsync(RealmList<MailItem> response, String deviceId, String snapshotHash, String path, FolderCallback callback) {
		try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			realm.executeTransactionAsync(r -> storeFolder(deviceId, snapshotHash, path, response, r),
			  () -> notifyFolderLoaded(callback, response));
		}
	}

	/**
	 * Replaces the cached listing of one folder: every row whose parentPath is path is deleted,
	 * then the fresh list is added under the folder row, which is created when missing. Unlike
	 * storeSearchResults, it always deletes and sets only each item's parent.
	 */
	private static void storeFolder(String deviceId, String snapshotHash, String path, RealmList<MailItem> response, Realm realm) {
		RealmResults<MailItem> old = realm.where(MailItem.class)
		  .equalTo("deviceId", deviceId)
		  .equalTo("snapshotHash", snapshotHash)
		  .equalTo("parentPath", path)
		  .findAll();
		if (old.size() > 0)
			old.deleteAllFromRealm();
		MailItem parent = realm.where(MailItem.class).equalTo("deviceId", deviceId).equalTo("snapshotHash", snapshotHash)
		  .equalTo("isFolder", true).equalTo("path", path).findFirst();
		if (parent == null) {
			parent = realm.createObject(MailItem.class);
			parent.setFolder(true);
			parent.setIsFavorite(false);
			parent.setDeviceId(deviceId);
			parent.setSnapshotHash(snapshotHash);
			parent.setPath(path);
			parent.setParent(null);
		}
		for (MailItem i : response)
            i.setParent(parent);
		parent.addItems(response);
	}

	/**
	 * Attaches listing items to shares that have none yet. Root shares are linked directly from
	 * the device row in Realm; the others go to FolderMatchTasks, at most five at a time, and
	 * awaitAndLinkItems links their matches afterwards.
	 */
	private void refreshFavouriteItems(RealmList<Share> list, Object tag) {
		try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			// Several pool threads write to this map, hence the synchronized wrapper. Keys are
			// share guids and values are the matched items.
			Map<String, MailItem> results = Collections.synchronizedMap(new HashMap<>());
			ExecutorService executor = Executors.newFixedThreadPool(5);
			for (Share item : list) {
				// Called after syncPublicLinks has committed, so new shares are already stored. A
				// share with no stored row, or one whose item is already set, is skipped.
				Share old = realm.where(Share.class).equalTo("guid", item.getGuid()).isNull("item").findFirst();
				
				if (old == null)
					continue;
				
				// A root share has no parent folder to list, so its item is built from the device
				// row rather than looked up on the server.
				if (item.getPath().equals("/")) {
					String guid = item.getGuid();
					realm.executeTransactionAsync(r -> linkRootItem(guid, r));
					
					continue;
				}
				
				executor.submit(new FolderMatchTask(results, item, tag));
			}
			
			// Stops the pool from accepting new tasks but lets the submitted ones finish. It does
			// not wait.
			executor.shutdown();
			// The wait for the pool (up to five minutes) happens on a thread of its own rather than
			// here, and outside any Realm write transaction.
			new Thread(() -> awaitAndLinkItems(executor, results)).start();
		}
	}
	
	/**
	 * Waits for the folder matches, then attaches each found item to its share in one write
	 * transaction, so no other Realm write waits for the matches. Matches that finish after the
	 * timeout are not linked this round.
	 */
	private static void awaitAndLinkItems(ExecutorService executor, Map<String, MailItem> results) {
		try {
			// Returns when every task has ended or five minutes have passed. The boolean result is
			// not checked, so whatever is in results at that point gets linked.
			executor.awaitTermination(5, TimeUnit.MINUTES);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try (Realm instance = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			instance.executeTransaction(realm -> {
				for (Map.Entry<String, MailItem> entry : results.entrySet()) {
					// The stored share is read by guid inside this transaction. A share deleted in
					// the meantime is skipped.
					Share item = realm.where(Share.class).equalTo("guid", entry.getKey()).findFirst();
					MailItem value = entry.getValue();
					if (item == null)
						continue;

					// The matched item takes the share's device id and snapshot hash, so it is
					// scoped like the share before it is copied into Realm and attached.
					value.setDeviceId(item.getDeviceId());
					value.setSnapshotHash(item.getSnapshotHash());
					item.setItem(realm.copyToRealm(value));
				}
			});
		}
	}

	/**
	 * Runs inside an async write transaction. The share is read again there by guid and linked
	 * only if it still exists.
	 */
	private void linkRootItem(String guid, Realm realm) {
		Share share = realm.where(Share.class).equalTo("guid", guid).findFirst();
		if (share != null)
			linkItemToDevice(realm, share);
	}

	/**
	 * Without a device row, the share's item is set to null. Otherwise the share takes the device
	 * name as its title and points at a bare folder item (no name, title, parent or URL) for its
	 * path, device and snapshot. An existing one is reused, so repeated refreshes add no
	 * duplicates.
	 */
	private void linkItemToDevice(Realm realm, Share share) {
		Device device = realm.where(Device.class).equalTo("guid", share.getDeviceId()).findFirst();
		MailItem item;
		if (device == null) {
			item = null;
		} else {
			share.setTitle(device.getName());
			MailItem existing = realm.where(MailItem.class).isNull("name").isNull("title").isNull("parent").isNull("url")
			  .equalTo("path", share.getPath()).equalTo("deviceId", share.getDeviceId())
			  .equalTo("snapshotHash", share.getSnapshotHash()).findFirst();
			if (existing != null) {
				share.setItem(existing);
				return;
			}
			MailItem folder = new MailItem();
			folder.setPath(share.getPath());
			folder.setFolder(true);
			folder.setDeviceId(share.getDeviceId());
			folder.setSnapshotHash(share.getSnapshotHash());
			item = realm.copyToRealm(folder);
		}
		share.setItem(item);
	}
	
	private void cachePublicLinksAsync(RealmList<Share> response, Object tag) {
		try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			// The success callback starts matching items only after the share rows are committed,
			// because refreshFavouriteItems reads those rows.
			realm.executeTransactionAsync(r -> syncPublicLinks(response, r), () -> reloadFavourites(response, tag));
		}
	}

	private static void syncPublicLinks(RealmList<Share> response, Realm realm) {
		// Makes unmanaged copies of all stored shares. removeAll then drops every copy equal to a
		// share in the response, by Share.equals, which leaves only the shares the server no
		// longer lists.
		List<Share> toRemove = realm.copyFromRealm(realm.where(Share.class).findAll());
		// Delete removed
		toRemove.removeAll(response);
		for (Share s : toRemove) {
			Share fav = realm.where(Share.class).equalTo("guid", s.getGuid()).findFirst();
			if (fav != null)
				fav.deleteFromRealm();
		}
		// Add new ones;
		for (Share s : response) {
			Share item = realm.where(Share.class).equalTo("guid", s.getGuid()).findFirst();
			// A share not stored yet is copied in whole.
			if (item == null)
				realm.copyToRealmOrUpdate(s);
			else {
				// An existing share is changed only when its expires or password differs. Its
				// other stored fields, including the linked item, are kept.
				Share fav = realm.where(Share.class).equalTo("guid", s.getGuid())
						.beginGroup().notEqualTo("expires", s.getExpires())
						.or()
						.notEqualTo("password", s.getPassword())
						.endGroup()
						.findFirst();
				if (fav != null) {
					fav.setExpires(s.getExpires());
					fav.setPassword(s.getPassword());
				}
			}
		}
	}
	
	private void reloadFavourites(RealmList<Share> response, final Object tag) {
		// Start loading favourites associated items
		refreshFavouriteItems(response, tag);
	}

	/**
	 * Both search and searchAndCache build this request; the cache flag decides whether the
	 * results go into Realm before delivery.
	 */
	private void searchDevices(ListQuery query, final FolderCallback callback, boolean cache, boolean removeAlreadyCachedItems, Object tag) {
		String url = null;
		try {
			// ListQuery supplies the query string that follows "bsearch?".
			url = session.getApiUrl() + "/users/" + session.getUserId() + "/bsearch?" + query.buildQuery();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.HIGH,
		  response -> callback.onResponse((RealmList<MailItem>) response),
		  error -> notifySearchError(callback, error)) {
			@Override
			protected Response<RealmList<MailItem>> parseNetworkResponse(NetworkResponse response) {
				// The parser is given the caller's callback.
				AtomFeedParser parser = new AtomFeedParser(callback);
				RealmList<MailItem> list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "search -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}
                
				// The write finishes before the Response is returned, so the rows are in Realm
				// when onResponse runs.
				if (cache)
					cacheSearchResults(list, query, callback, removeAlreadyCachedItems);

				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
	
		KeepitApplication.getInstance().addToQueue(request, tag);
		
	}

	/**
	 * Lists one folder of one backup snapshot. FolderParser is built with the request's path,
	 * device id and snapshot hash.
	 */
	public void getFolderContents(FolderCallback callback, final String deviceId, final String snapshotHash, final String path, Object tag) {

		String encodedPath = null;
		try {
			// The whole path is encoded as one segment, slashes included: "/Photos/a b" becomes
			// "%2FPhotos%2Fa+b".
			encodedPath = URLEncoder.encode(path, "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/history/"
		  + snapshotHash + "/root/" + encodedPath;

		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.HIGH,
		  response -> callback.onResponse((RealmList<MailItem>) response),
		  error -> notifyLoadFolderError(callback, error)) {
			@Override
			protected Response<RealmList<MailItem>> buildResponse(NetworkResponse response) {
				FolderParser parser = new FolderParser(path, deviceId, snapshotHash);
				RealmList<MailItem> list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "loadFolder: could not pars response", e);
					return Response.error(new ParseError(e));
				}

				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request, tag);
	}

	/**
	 * Loads a folder and replaces its cached listing. The caller gets onResponse with the list
	 * and, once the Realm write commits, onFolderLoaded.
	 */
	public void updateFolder(final FolderCallback callback, final String deviceId, final String snapshotHash, final String path, Object tag) {
		getFolderContents(new FolderCallback() {
			@Override
			public void onLoadCount(int loadCount) {}

			@Override
			public void onProgress(int progress) {}

			@Override
			public void onFolderLoaded(RealmList<MailItem> response) {
				callback.onFolderLoaded(response);
			}

			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "updateFolder: ", error);
				callback.onError(error);
			}

			@Override
			public void onResponse(RealmList<MailItem> response) {
				// Passing this wrapper, not the caller's callback, routes the write's completion
				// through onFolderLoaded above. onResponse reaches the caller right after the
				// write is queued, and onFolderLoaded follows once the write has committed.
				cacheFolderAsync(response, deviceId, snapshotHash, path, this);
				callback.onResponse(response);
			}
		}, deviceId, snapshotHash, path, tag);
	}


	/**
	 * Reports the string from HealthXmlParser. The callback may be null, and the request is queued
	 * without a tag.
	 */
	public void getDeviceHealth(final String deviceId, final ResponseCallback callback) {

		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/health";

		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  value -> notifyDeviceHealth(callback, (String) value),
		  error -> notifyDeviceHealthError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				HealthXmlParser parser = new HealthXmlParser();
				String list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDeviceHealth -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}

				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request);
	}
	
	/**
	 * FileDownloadTask receives the name, the URL and the size as strings, in that order. The
	 * result is passed on through notifyDownloadedFile.
	 */
	public void download(final ResponseCallback<String> callback, final MailItem item, final Activity activity) {
		FileDownloadTask task = new FileDownloadTask(activity);
		task.setListener(result -> notifyDownloadedFile(callback, result));
		task.execute(item.getName(), item.getUrl(), String.valueOf(item.getSize()));
	}
	
	/**
	 * Reads the user's contact resource and returns it as a FilterState parsed by ContactParser.
	 */
	public void getAccountInfo(ResponseCallback callback, String tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/contacts/p";
		
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyAccountInfoError(callback, error)) {
			@Override
			protected Response<FilterState> buildResponse(NetworkResponse response) {
				setResources(resources);
				ContactParser parser = new ContactParser();
				FilterState filter = null;
				
				try {
					filter = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getAccountInfo -> run: could not pars response", e);
					
					return Response.error(new ParseError(e));
				}
				
				return Response.success(filter, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Sends the contact fields held in the FilterState singleton, not values passed in, so callers
	 * update that instance first. On success the callback gets true.
	 */
	public void updateAccountInfo(ResponseCallback callback, Object tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/contacts/p";

		FilterState contact = FilterState.getInstance();

        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
          "<contact><fullname>" + escapeXml(contact.fullName) + "</fullname><email>" + escapeXml(contact.email) + "</email><phone>" + escapeXml(contact.phone) + "</phone><language>" + escapeXml(contact.language) + "</language></contact>";
		
		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.IMMEDIATE,
		  response -> notifyAccountUpdated(callback, response),
		  error -> notifyAccountUpdateError(callback, error));
		
		request.setBody(xml);
		
		KeepitApplication.getInstance().addToQueue(request, tag);
	}

	/**
	 * htmlEncode escapes &, <, >, " and ', so "a<b" becomes "a&lt;b". A null value becomes the
	 * text "null".
	 */
	private static String escapeXml(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	/**
	 * Returns the latest backup record list for one device, parsed with that device id.
	 */
	public void getDeviceHistoryLatest(ResponseCallback callback, final String deviceId, Object tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/history/latest";
		
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyHistoryLatestError(callback, error)) {
			@Override
			protected Response<RealmList<BackupRecord>> buildResponse(NetworkResponse response) {
				BackupHistoryParser parser = new BackupHistoryParser(deviceId);
				RealmList<BackupRecord> list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDeviceHistoryLatest -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}

				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Sends the range as an XML body in a PUT; the reply lists the matching backup records.
	 */
	public void getDeviceHistoryRange(final String deviceId, SearchRange range, ResponseCallback callback) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/history/range";
		
		KeepitRequest request = new KeepitRequest(Request.Method.PUT, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyHistoryRangeError(callback, error)) {
			@Override
			protected Response<RealmList<BackupRecord>> buildResponse(NetworkResponse response) {
				BackupHistoryParser parser = new BackupHistoryParser(deviceId);
				RealmList<BackupRecord> list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDeviceHistoryRange -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}
				
				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		request.setBody(range.toXml());
		
		KeepitApplication.getInstance().addToQueue(request);
	}

	/**
	 * Same range body as getDeviceHistoryRange, but the reply is parsed to a single Long count.
	 */
	public void getDeviceHistoryCount(ResponseCallback callback, SearchRange range, final String deviceId) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/history/count";
		
		KeepitRequest request = new KeepitRequest(Request.Method.PUT, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyHistoryCountError(callback, error)) {
			@Override
			protected Response<Long> buildResponse(NetworkResponse response) {
				HistoryCountParser parser = new HistoryCountParser();
				long count;
				try {
					count = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDeviceHistoryCount -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}

				return Response.success(count, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		request.setBody(range.toXml());
		
		KeepitApplication.getInstance().addToQueue(request);
	}

	
	/**
	 * Returns the first backup record list for one device, queued without a tag.
	 */
	public void getDeviceHistoryFirst(ResponseCallback callback, final String deviceId) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/history/first";
		
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyHistoryFirstError(callback, error)) {
			@Override
			protected Response<RealmList<BackupRecord>> buildResponse(NetworkResponse response) {
				BackupHistoryParser parser = new BackupHistoryParser(deviceId);
				RealmList<BackupRecord> list = null;
				try {
					list = parser.parse(new ByteArrayInputStream((response.data)));
				}
				catch (XmlPullParserException | IOException e) {
					Log.e(TAG, "getDeviceHistoryFirst -> onResponse: could not pars response", e);
					return Response.error(new ParseError(e));
				}
				
				return Response.success(list, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request);
	}
	
	/**
	 * Reads another device's system_uuid attribute. SystemUuidScanner calls it with a
	 * SystemUuidMatcher, which releases the scanner's semaphore on both success and error.
	 */
	void getDeviceSystemUuid(final ResponseCallback callback, String deviceId) {
		
		getDeviceAttribute(deviceId, "system_uuid", new ResponseCallback<String>() {
			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "getDeviceSystemUUID -> onErrorResponse: ", error);
				callback.onError(error);
			}
			
			@Override
			public void onResponse(String response) {
				callback.onResponse(response);
			}
		});
		
	}

	/**
	 * Writes this phone's Android ID as the device's system_uuid, so later scans can match the
	 * device. Failures are only logged.
	 */
	private void setDeviceSystemUuid(final String id) {
		setDeviceAttribute(id, "system_uuid", getAndroidId(), new ResponseCallback<NetworkResponse>() {
			
			@Override
			public void onError(VolleyError error) {
				Log.e(TAG, "setDeviceSystemUUID -> onErrorResponse: ", error);
			}

			@Override
			public void onResponse(NetworkResponse response) {
				// We don't care
			}
		});
	}
	private void setDeviceIcon(String deviceId) {

        setDeviceIconWithCallback(deviceId, null);
    }

    /**
     * The attribute name embeds the device id. Errors are only logged, so the callback hears
     * nothing when the call fails.
     */
    public void getDeviceIcon(String deviceId, ResponseCallback callback) {
        getDeviceAttribute(deviceId, "icon_" + deviceId, new ResponseCallback<String>() {

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "getDeviceIcon -> onErrorResponse: ", error);

            }

            @Override
            public void onResponse(String response) {
                if (callback != null)
                    callback.onResponse(response);
            }
        });
    }

    /**
     * Always writes the android1 icon type. The callback may be null.
     */
    public void setDeviceIconWithCallback(String deviceId, ResponseCallback callback) {
        setDeviceAttribute(deviceId,
                "icon_" + deviceId,
                DeviceIconType.android1.name(), new ResponseCallback<NetworkResponse>() {

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "setDeviceIcon -> onErrorResponse: ", error);
                        if (callback != null)
                            callback.onError(error);

                    }

                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (callback != null)
                            callback.onResponse(response);
                    }
                });
    }

	/**
	 * Returns the attribute's raw body as a string. The callback may be null.
	 */
	public void getDeviceAttribute(String id, String attr, ResponseCallback callback) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + id + "/attributes/" + attr;
		
		KeepitRequest request = new KeepitRequest(Request.Method.GET, url, AuthType.DEVICE, Priority.NORMAL,
		  value -> notifyAttributeValue(callback, (String) value),
		  error -> notifyDeviceAttributeError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				String result;
				
				try {
					// The charset comes from the Content-Type header; when the header names none,
					// Volley's parseCharset returns ISO-8859-1.
					result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				}
				catch (UnsupportedEncodingException e) {
					result = new String(response.data);
				}
				
				return Response.success(result, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request);
	}

	/**
	 * The value is sent as the raw PUT body, without any XML wrapper.
	 */
	public void setDeviceAttribute(String deviceId, String attr, String value, ResponseCallback callback) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + deviceId + "/attributes/" + attr;

		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.NORMAL,
		  response -> notifyAttributeSuccess(callback, response),
		  error -> notifyAttributeError(attr, callback, error));
		request.setBody(value);

		KeepitApplication.getInstance().addToQueue(request);
	}

	/**
	 * Returns quietly when there is no device id or no push token yet. onDeviceCreated and
	 * SystemUuidMatcher call it right after storing a device id.
	 */
	public void setApnsToken() {
		String id = session.getDeviceId();
		String token = FirebaseInstanceId.getInstance().getToken();
		
		if (id == null || token == null)
			return;
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/"
		  + id + "/attributes/pn_device_token";

		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.NORMAL,
		  DeviceSyncClient::ignoreApnsTokenResponse,
		  DeviceSyncClient::logApnsTokenError);
		request.setBody(token);
		
		KeepitApplication.getInstance().addToQueue(request);
	}

	public void sendCustomDataFilter() {
		if (session.getDeviceId() == null) {
			Log.e(TAG, "sendCustomDataFilter: deviceID is NULL");
			return;
		}

		// first holds the paths to include and second the paths to exclude. Either may be null,
		// which leaves its whole element out.
		Pair filter = session.splitBackupTitles();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = documentBuilder.newDocument();

		Element rootElement = doc.createElement("custom_filter");
		doc.appendChild(rootElement);

		Element xmlEnabled = doc.createElement("enabled");
		xmlEnabled.appendChild(doc.createTextNode("true"));
		rootElement.appendChild(xmlEnabled);

		// Each path becomes a location element with its own enabled flag set to true.
		if (filter.first != null) {
			Element xmlIncludes = doc.createElement("includes");
			rootElement.appendChild(xmlIncludes);
			for (String path : (List<String>) filter.first) {
				Element xmlLocation = doc.createElement("location");
				xmlIncludes.appendChild(xmlLocation);
				Element xmlLocationEnabled = doc.createElement("enabled");
				xmlLocationEnabled.appendChild(doc.createTextNode("true"));
				xmlLocation.appendChild(xmlLocationEnabled);
				Element xmlPath = doc.createElement("path");
				xmlPath.appendChild(doc.createTextNode(path));
				xmlLocation.appendChild(xmlPath);
			}
		}

		if (filter.second != null) {
			Element xmlExcludes = doc.createElement("excludes");
			rootElement.appendChild(xmlExcludes);
			for (String path : (List<String>) filter.second) {
				Element xmlLocation = doc.createElement("location");
				xmlExcludes.appendChild(xmlLocation);
				Element xmlLocationEnabled = doc.createElement("enabled");
				xmlLocationEnabled.appendChild(doc.createTextNode("true"));
				xmlLocation.appendChild(xmlLocationEnabled);
				Element xmlPath = doc.createElement("path");
				xmlPath.appendChild(doc.createTextNode(path));
				xmlLocation.appendChild(xmlPath);
			}
		}

		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + session.getDeviceId() + "/attributes/custom_datafilter";

		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.LOW,
		  DeviceSyncClient::ignoreCustomDataFilterResponse,
		  DeviceSyncClient::logCustomDataFilterError);
		// PUT at LOW priority; only errors are logged.
		request.setBody(XmlUtils.documentToString(doc));

		KeepitApplication.getInstance().addToQueue(request);
	}
	
	/**
	 * Collects OS, architecture, free storage, free memory, app version, time zone offset, server
	 * latency and uptime into a connectorinfo document, and stores it as the device's
	 * ConnectorSysInfo attribute.
	 */
	public void sendDeviceInfo(long uptime) {

		if (session.getDeviceId() == null) {
			Log.e(TAG, "sendDeviceInfo: deviceID is NULL");
			return;
		}
		String os = "Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
		String arch = System.getProperty("os.arch");
		// Any architecture name containing "64" counts as 64-bit: "aarch64" gives "1" and "armv7l"
		// gives "0".
		String osarch = "0";
		if (arch != null) {
			if (arch.contains("64"))
				osarch = "1";
		}
		String path = Environment.getExternalStorageDirectory()
		  .getPath();
		StatFs primaryStats = new StatFs(path);
		
		StatFs secondaryStats = null;
		try {
			String secondaryPath = getSecondaryStoragePath(KeepitApplication.getAppContext());
			if (secondaryPath != null)
				secondaryStats = new StatFs(secondaryPath);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		double freeBytes = 0;
		// Free bytes are available blocks times block size, summed over the primary volume and the
		// removable one when present.
		freeBytes += (double) primaryStats.getAvailableBlocksLong() * (double) primaryStats.getBlockSizeLong();
		if (secondaryStats != null)
			freeBytes += (double) secondaryStats.getAvailableBlocksLong() * (double) secondaryStats.getBlockSizeLong();
		// The "#" pattern prints the whole number with no grouping or exponent, for example 1.2E10
		// becomes "12000000000".
		String hddspace = new DecimalFormat("#").format(freeBytes);// round to bytes
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) KeepitApplication.getAppContext()
		  .getSystemService(Activity.ACTIVITY_SERVICE);
		if (activityManager != null)
			activityManager.getMemoryInfo(mi);
		
		// availMem stays 0 when no ActivityManager was returned.
		String memoryconsumption = String.valueOf(mi.availMem);
		PackageInfo packageInfo = null;
		try {
			packageInfo = KeepitApplication.getAppContext().getPackageManager()
			  .getPackageInfo(KeepitApplication.getAppContext().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String connectorversion = packageInfo != null ? packageInfo.versionName : "";
		
		// time zone offset in whole hours
		int clockdiff = TimeZone.getDefault()
		  .getOffset(System.currentTimeMillis()) / 3600000;
		// The offset is cut to whole hours by integer division toward zero: +5:30 gives 19800000 /
		// 3600000 = 5 and "P5H"; -3:30 gives "P-3H".
		String clockdifference = "P" + String.valueOf(clockdiff) + "H";
		
		StringBuilder xmlPate = new StringBuilder();
		xmlPate.append("<connectorinfo>");
		if (!os.equals("")) {
			xmlPate.append("<osname>");
			xmlPate.append(os);
			xmlPate.append("</osname>");
		}
		xmlPate.append("<osarchitecture>");
		xmlPate.append(osarch);
		xmlPate.append("</osarchitecture>");
		if (!hddspace.equals("")) {
			xmlPate.append("<hddspace>");
			xmlPate.append(hddspace);
			xmlPate.append("</hddspace>");
		}
		if (!clockdifference.equals("")) {
			xmlPate.append("<clockdiference>");
			xmlPate.append(clockdifference);
			xmlPate.append("</clockdiference>");
		}
		if (!memoryconsumption.equals("")) {
			xmlPate.append("<memoryconsumption>");
			xmlPate.append(memoryconsumption);
			xmlPate.append("</memoryconsumption>");
		}
		xmlPate.append("<responsetime>");
		// The latency is read from the session store.
		xmlPate.append(session.getServerLatency());
		xmlPate.append("</responsetime>");
		xmlPate.append("<connectorversion>");
		xmlPate.append(connectorversion);
		xmlPate.append("</connectorversion>");
		// A zero or negative uptime leaves the element out.
		if (uptime > 0) {
			xmlPate.append("<uptime>");
			xmlPate.append(uptime);
			xmlPate.append("</uptime>");
		}
		xmlPate.append("</connectorinfo>");

		
		String id = session.getDeviceId();
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + id + "/attributes/ConnectorSysInfo";
		
		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.LOW,
		  DeviceSyncClient::ignoreDeviceInfoResponse,
		  DeviceSyncClient::logDeviceInfoError);
		request.setBody(xmlPate.toString());
		
		KeepitApplication.getInstance().addToQueue(request);
	}
	
	/**
	 * A backup run is about to look for the items it must upload. It first sends the log records
	 * kept while the server could not be reached.
	 */
	public void onBackupStarting() {
		sendStoredLogRecords();
		// The status is sent only after sendStoredLogRecords returns, because that call blocks
		// this thread.
		sendDeviceStatus(SyncState.SCANNING, null, null);
	}

	/**
	 * Bytes uploaded so far in the current run; a run that starts uploading sets 0.
	 */
	public void setUploadedBytes(long bytes) {
		uploadedBytes = bytes;
	}

	/**
	 * The run found work: reports it uploading from the bytes already sent, and sends this
	 * device's system info (with its uptime in seconds) and its data filter.
	 */
	public void onBackupStarted() {
		sendDeviceStatus(SyncState.UPLOADING, null, String.valueOf(uploadedBytes));
		// elapsedRealtime counts milliseconds since boot, sleep included; 90061000 ms becomes an
		// uptime of 90061 seconds.
		sendDeviceInfo(SystemClock.elapsedRealtime() / 1000);
		sendCustomDataFilter();
	}

	/** The root of a removable storage volume, or null when there is none. */
	private static String getSecondaryStoragePath(Context context) {
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		// Entry 0 is the primary storage; a removable volume's app folder is <root>/Android/data/...
		for (int i = 1; i < dirs.length; i++) {
			// The first non-null entry after the primary one wins; the platform returns null
			// entries for volumes that are not available.
			if (dirs[i] != null) {
				String path = dirs[i].getPath();
				// "/storage/sdcard1/Android/data/app/files" gives "/storage/sdcard1". A path
				// without "/Android/" makes substring throw, and sendDeviceInfo's catch then
				// leaves the secondary stats out.
				return path.substring(0, path.indexOf("/Android/"));
			}
		}
		return null;
	}

	public void sendDeviceStatus(SyncState status, BackupTermination reason, String progress) {
		sendDeviceStatusWithCallback(status, reason, progress, null);
	}
	
	/**
	 * Posts the devstatus document. adata appears only when a reason or a progress value is given:
	 * UPLOADING with progress "1024" yields a status element followed by
	 * <adata><progress>1024</progress></adata>. The callback may be null.
	 */
	public void sendDeviceStatusWithCallback(SyncState status, BackupTermination reason, String progress, ResponseCallback callback) {
		if (session.getDeviceId() == null) {
			Log.e(TAG, "sendDeviceStatus: deviceID is NULL");
			return;
		}
		
		DocumentBuilderFactory dbf 		 = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = documentBuilder.newDocument();
		
		Element rootElement = doc.createElement("devstatus");
		doc.appendChild(rootElement);
		
		Element xmlStatus = doc.createElement("status");
		xmlStatus.appendChild(doc.createTextNode(String.valueOf(status.getValue())));
		rootElement.appendChild(xmlStatus);
		
		if (reason != null || progress != null) {
			Element xmlAddData = doc.createElement("adata");
			rootElement.appendChild(xmlAddData);
			
			if (reason != null) {
				Element xmlEcode = doc.createElement("ecode");
				xmlEcode.appendChild(doc.createTextNode(reason.name()));
				xmlAddData.appendChild(xmlEcode);
			}
			
			if (progress != null) {
				Element xmlProgress = doc.createElement("progress");
				xmlProgress.appendChild(doc.createTextNode(progress));
				xmlAddData.appendChild(xmlProgress);
			}
		}
		
		String id = session.getDeviceId();
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices/" + id + "/status";
		
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
		  url,
		  AuthType.DEVICE, Priority.LOW,
		  (response) -> notifyDeviceStatusSuccess(callback, response),
		  (error) -> notifyDeviceStatusError(callback, error));
		request.setBody(XmlUtils.documentToString(doc));
		
		KeepitApplication.getInstance().addToQueue(request);
	}
	
	/**
	 * Posts one record to the log service. When the user id or device id is missing it returns
	 * without calling the callback.
	 */
	public void sendLogRecord(ResponseCallback callback, String severity, String text, String time, String deviceId) {
		
		String accountId = session.getUserId();
		
		if (accountId == null) {
			Log.e(TAG, "sendLogRecord: userId is NULL");
			return;
		}
		if (deviceId == null) {
			Log.e(TAG, "sendLogRecord: deviceID is NULL");
			return;
		}
		
		DocumentBuilderFactory dbf        = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = documentBuilder.newDocument();
		
		Element rootElement = doc.createElement("record");
		doc.appendChild(rootElement);
		
		Element xmlDevice = doc.createElement("device");
		xmlDevice.appendChild(doc.createTextNode(deviceId));
		rootElement.appendChild(xmlDevice);
		
		Element xmlAccount = doc.createElement("account");
		xmlAccount.appendChild(doc.createTextNode(accountId));
		rootElement.appendChild(xmlAccount);
		
		Element xmlText = doc.createElement("text");
		xmlText.appendChild(doc.createTextNode(text));
		rootElement.appendChild(xmlText);
		
		Element xmlOrigin = doc.createElement("origin");
		xmlOrigin.appendChild(doc.createTextNode("fe-aphone"));
		rootElement.appendChild(xmlOrigin);
		
		Element xmlSeverity = doc.createElement("severity");
		xmlSeverity.appendChild(doc.createTextNode(severity));
		rootElement.appendChild(xmlSeverity);

		// A record without a time carries no time element.
		if (time != null) {
			Element xmlLogTime = doc.createElement("time");
			xmlLogTime.appendChild(doc.createTextNode(time));
			rootElement.appendChild(xmlLogTime);
		}

		String url = session.getApiUrl() + "/log/record";
		VolleyRequest request = new VolleyRequest(Request.Method.POST, url, AuthType.DEVICE, Priority.LOW,
		  callback::onResponse,
		  (error) -> handleLogRecordError(time, accountId, deviceId, severity, text, callback, error));
		request.setBody(XmlUtils.documentToString(doc));
		KeepitApplication.getInstance().addToQueue(request);
	}

	private static void handleLogRecordError(String time, final String userId, final String deviceId, final String severity, final String text, ResponseCallback callback, VolleyError error) {
		Log.e(TAG, "sendLogRecord -> onErrorResponse: ", error);
		// Only a record sent without a time is stored on failure. One sent with a time is not
		// stored again, so repeated failures of the same record add no copies.
		if (time == null) {
			// stored locally, marked as not uploaded
			try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
				// The Realm instance is closed right after the write is queued; the write itself
				// runs on Realm's background thread.
				realm.executeTransactionAsync(r -> saveLogRecord(userId, deviceId, severity, text, r));
			}
		}

		callback.onError(error);
	}

	private static void saveLogRecord(String userId, String deviceId, String severity, final String text, Realm realm) {
		LogRecord record = realm.createObject(LogRecord.class);
		record.setUserId(userId);
		record.setDeviceId(deviceId);
		record.setSeverity(severity);
		record.setText(text);
		record.setUploaded(false);
		// The timestamp is the moment of failure, not of the original event, formatted in UTC with
		// a literal Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		record.setTimestamp(format.format(System.currentTimeMillis()));
	}


	/**
	 * For guid "g1" this yields the base URL plus "/s/g1/". A linked item that is not a folder
	 * also adds its masked, encoded title and "?cd=0"; a null item or a folder keeps the bare
	 * form.
	 */
	public String buildPublicLinkUrl(final Share share) {
		String url = session.getApiUrl() + "/s/" + share.getGuid() + "/";
		
		MailItem item = share.getItem();
		
		if (item != null && !item.isFolder())
			try {
				url += URLEncoder.encode(NameMasker.mask(share.getTitle()), "UTF-8") + "?cd=0";
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		return url;
	}
	
	/**
	 * PUTs the share's current fields to its own address; on success the callback gets null.
	 */
	public void updatePublicLink(final ResponseCallback callback, final Share share, Object tag) {
		Document xmlDoc = buildShareXml(share);
		
		String url = session.getApiUrl() + "/share/" + share.getGuid();
		
		VolleyRequest request = new VolleyRequest(Request.Method.PUT,
		  url,
		  AuthType.DEVICE, Priority.NORMAL,
		  response -> notifyPublicLinkUpdated(callback, response),
		  error -> notifyPublicLinkUpdateError(callback, error));
		request.setBody(XmlUtils.documentToString(xmlDoc));
		
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * POSTs the share and returns its link, built from the Location header instead of from the
	 * share's guid.
	 */
	public void createPublicLink(final ResponseCallback callback, final Share share, Object tag) {
		Document xmlDoc = buildShareXml(share);
		
		String path = session.getApiUrl() + "/share";
		
		KeepitRequest request = new KeepitRequest(Request.Method.POST, path, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyPublicLinkCreateError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				
				String location = response.headers.get("location");
				// A Location of "/share/g1" gives the base URL plus "/share/g1/".
				String url = session.getApiUrl() + location + "/";
				
				// Root and untitled shares keep the bare link ending in "/". buildPublicLinkUrl
				// instead decides by whether the linked item is a folder.
				if (share.getTitle() != null && !share.getPath().equals("/"))
					try {
						url += URLEncoder.encode(NameMasker.mask(share.getTitle()), "UTF-8") + "?cd=0";
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						
						return Response.error(new ParseError(e));
					}
				
				return Response.success(url, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		request.setBody(XmlUtils.documentToString(xmlDoc));
		
		KeepitApplication.getInstance().addToQueue(request, tag);
	}

	/**
	 * Builds the share document shared by create and update. Null path, device and snapshot are
	 * left out, and a null password omits the element.
	 */
	private Document buildShareXml(final Share share) {
		DocumentBuilderFactory dbf 		 = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = documentBuilder.newDocument();
		
		Element rootElement = doc.createElement("share");
		doc.appendChild(rootElement);
		
		String path = share.getPath();
		
		if (path != null) {
			Element xmlPath = doc.createElement("path");
			xmlPath.appendChild(doc.createTextNode(path));
			rootElement.appendChild(xmlPath);
		}
		String expires = share.getExpires();
		
		// The expires element is always present; a missing value is sent empty.
		if (expires == null)
			expires = "";
		Element xmlExpires = doc.createElement("expires");
		xmlExpires.appendChild(doc.createTextNode(expires));
		rootElement.appendChild(xmlExpires);
		
		String deviceId = share.getDeviceId();
		
		if (deviceId != null) {
			Element xmlDevice = doc.createElement("device");
			xmlDevice.appendChild(doc.createTextNode(deviceId));
			rootElement.appendChild(xmlDevice);
		}

		String password = share.getPassword();
		if (password != null) {
            Element passwordElem = doc.createElement("password");
            // An empty password still sends an empty password element, while null sends none.
            if (!password.isEmpty())
                passwordElem.appendChild(doc.createTextNode(password));
            rootElement.appendChild(passwordElem);
        }


        String snapshot = share.getSnapshotHash();
        if (snapshot != null) {
            Element xmlSnapshot = doc.createElement("snapshot");
            xmlSnapshot.appendChild(doc.createTextNode(snapshot));
            rootElement.appendChild(xmlSnapshot);
        }
		return doc;
	}
	
	/**
	 * Finds the id of the SYSTEM device named "Shared Files", or creates that device when none
	 * exists. Either way the callback receives the id as a String.
	 */
	public void getSharedFilesFolder(final ResponseCallback callback, final Object tag) {
		getDevices(new ResponseCallback<RealmList<Device>>() {
			@Override
			public void onError(VolleyError error) {
				callback.onError(error);
			}
			
			@Override
			public void onResponse(RealmList<Device> response) {
				String id = null;
				
				// If several devices match, the last one in the list wins.
				if (response != null)
					for (Device drive : response)
						if (drive.getType().equals(ServiceType.SYSTEM.getKey()) && drive.getName().equals("Shared Files"))
							id = drive.getGuid();
				
				if (id == null)
					createSystemDevice(callback, "Shared Files", tag);
				else {
					callback.onResponse(id);
				}
			}
		}, null);
		
	}
	
	/**
	 * POSTs a system element with the given name. The new id is taken from the Location header by
	 * onSystemDeviceCreated.
	 */
	private void createSystemDevice(final ResponseCallback callback, String name, final Object tag) {
		final String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices";
		
		DocumentBuilderFactory dbf 		 = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		
		try {
			documentBuilder = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Document doc = documentBuilder.newDocument();
		
		Element system = doc.createElement("system");
		doc.appendChild(system);
		
		Element elemName = doc.createElement("name");
		elemName.appendChild(doc.createTextNode(name));
		system.appendChild(elemName);
		
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
		  url,
		  AuthType.DEVICE, Priority.IMMEDIATE,
		  response -> onSystemDeviceCreated(callback, response),
		  error -> notifySystemDeviceCreateError(callback, error));
		request.setBody(XmlUtils.documentToString(doc));
		
		KeepitApplication.getInstance().addToQueue(request, tag);
		
	}

	/**
	 * Same flow as createSystemDevice, but the root element is drive.
	 */
	public void createOnlineDrive(ResponseCallback callback, String name, Object tag) {
		String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices";
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Document doc = documentBuilder.newDocument();
		
		Element rootElement = doc.createElement("drive");
		doc.appendChild(rootElement);
		
		Element xmlName = doc.createElement("name");
		xmlName.appendChild(doc.createTextNode(name));
		rootElement.appendChild(xmlName);
		
		VolleyRequest request = new VolleyRequest(Request.Method.POST,
		  url,
		  AuthType.DEVICE, Priority.IMMEDIATE,
		  response -> onDriveCreated(callback, response),
		  error -> notifyDriveCreateError(callback, error));
		request.setBody(XmlUtils.documentToString(doc));
		
		KeepitApplication.getInstance().addToQueue(request, tag);
		
	}

	private static void onDriveCreated(ResponseCallback callback, NetworkResponse response) {
		String location = response.headers.get("location");
		callback.onResponse(location.substring(location.lastIndexOf("/") + 1, location.length()));
	}

	private static void notifyDriveCreateError(ResponseCallback callback, VolleyError error) {
		callback.onError(error);
		Log.e(TAG, "createNewOnlineDrive -> onErrorResponse: ", error);
	}
	
	/**
	 * Deletes a share by its code. On success the callback gets null.
	 */
	public void deletePublicLink(ResponseCallback callback, String code, Object tag) {
		
		String url = session.getApiUrl() + "/share/" + code;
		
		VolleyRequest request = new VolleyRequest(Request.Method.DELETE,
		  url,
		  AuthType.DEVICE, Priority.HIGH,
		  response -> notifyPublicLinkCreated(callback, response),
		  error -> notifyPublicLinkDeleteError(callback, error));
		
		KeepitApplication.getInstance().addToQueue(request, tag);
	}
	
	/**
	 * Fetches the shares and queues their Realm sync before calling back, so the callback may run
	 * before Realm holds the new shares.
	 */
	public void updatePublicLinks(final ResponseCallback callback, final Object tag) {
		
		getPublicLinks(new ResponseCallback<RealmList<Share>>() {

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "updatePublicLinks -> parseNetworkResponseImpl: ", error);
                callback.onError(error);
            }

            @Override
            public void onResponse(RealmList<Share> response) {
                cachePublicLinksAsync(response, tag);

                callback.onResponse(response);
            }
        }, tag);
	}
	
	/**
	 * Creates a server favourite for a device path, with an optional snapshot, and stores a local
	 * Favourite under the id the server assigns. The callback receives that id.
	 */
	public void addFavourite(final ResponseCallback callback, String guid, String snapshot, String path) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = documentBuilder.newDocument();

		Element rootElement = doc.createElement("favourite");
		doc.appendChild(rootElement);

		Element xmlGuid = doc.createElement("device");
		xmlGuid.appendChild(doc.createTextNode(guid));
		rootElement.appendChild(xmlGuid);

		if (snapshot != null) {
			Element xmlSnapshot = doc.createElement("snapshot");
			xmlSnapshot.appendChild(doc.createTextNode(snapshot));
			rootElement.appendChild(xmlSnapshot);
		}

		Element xmlPath = doc.createElement("path");
		xmlPath.appendChild(doc.createTextNode(path));
		rootElement.appendChild(xmlPath);

		String url = session.getApiUrl() + "/favourites";

		KeepitRequest request = new KeepitRequest(Request.Method.POST, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyFavouriteAddError(callback, error)) {
			@Override
			protected Response<String> buildResponse(NetworkResponse response) {
				String location = response.headers.get("location");

				// The id is the last segment of the Location header; "/favourites/f9" gives "f9".
				String id = location.substring(location.lastIndexOf("/") + 1);
				
				try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
					// The local row is written asynchronously, so it may appear after the callback
					// has the id.
					realm.executeTransactionAsync(r -> insertFavourite(id, snapshot, guid, path, r));
				}

                return Response.success(id, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
        };

		request.setBody(XmlUtils.documentToString(doc));

		KeepitApplication.getInstance().addToQueue(request);
	}
	
	private static void insertFavourite(String id, String snapshot, String guid, String path, Realm realm) {
		// The server's id becomes the primary key of the local row.
		Favourite fav = realm.createObject(Favourite.class, id);
		fav.setSnapshotHash(snapshot);
		fav.setDeviceId(guid);
		fav.setPath(path);
	}

	/**
	 * Deletes the favourite on the server, then removes the local row while the response is
	 * parsed.
	 */
	public void removeFavourite(final ResponseCallback callback, final String favourite) {
		String url = session.getApiUrl() + "/favourites/" + favourite;
		
		KeepitRequest request = new KeepitRequest(Request.Method.DELETE, url, AuthType.DEVICE, Priority.NORMAL,
		  response -> callback.onResponse(response),
		  error -> notifyFavouriteRemoveError(callback, error)) {
			private static void deleteFavourite(String favourite, Realm realm) {
            // The local row is matched on its label field against the value passed in.
            Favourite fav = realm.where(Favourite.class).equalTo("label", favourite).findFirst();
            if (fav != null)
				fav.deleteFromRealm();
		}
		
		@Override
			protected Response<Void> buildResponse(NetworkResponse response) {
			try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
				realm.executeTransactionAsync(r -> deleteFavourite(favourite, r));
			}

			return Response.success(null, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		KeepitApplication.getInstance().addToQueue(request);
		
	}

	/**
	 * Blocks the caller until the stored log records not yet uploaded have been sent. Any failure
	 * is printed and swallowed.
	 */
	public void sendStoredLogRecords() {
		try (Realm db = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
			Analytics.INSTANCE.uploadableLogRecords(db).blockingGet();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * POSTs a pc element with the name and the Android type. On conflict, retryCreateDevice tries
	 * again under a numbered name.
	 */
	public void createAndroidDevice(ResponseCallback callback, String deviceName, int index) {

        String url = session.getApiUrl() + "/users/" + session.getUserId() + "/devices";

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;

        try {
            documentBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        Document doc = documentBuilder.newDocument();

        Element pc = doc.createElement("pc");
        doc.appendChild(pc);
        Element name = doc.createElement("name");
        name.appendChild(doc.createTextNode(deviceName));
        pc.appendChild(name);

        Element type = doc.createElement("type");
        // The type marks the entry as Android, which SystemUuidScanner checks through the subtype
        // when it picks devices to probe.
        type.appendChild(doc.createTextNode(AccountProvider.ANDROID.getKey()));
        pc.appendChild(type);


        VolleyRequest request = new VolleyRequest(Request.Method.POST,
                url,
                AuthType.DEVICE, Priority.IMMEDIATE,
                response -> onDeviceCreated(callback, response),
                error -> retryCreateDevice(deviceName, callback, index, error));
        request.setBody(XmlUtils.documentToString(doc));

        KeepitApplication.getInstance().addToQueue(request);

	}

	/**
	 * A 409 means the name is taken, so the next attempt uses Build.MODEL plus the next index:
	 * "Pixel (1)", then "Pixel (2)", and so on while the server keeps answering 409. The error is
	 * logged in both branches.
	 */
	private void retryCreateDevice(String deviceName, ResponseCallback callback, int index, VolleyError error) {
		if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
            Log.d(TAG, "createNewAndroidDevice -> onErrorResponse: Device " + deviceName + " already exists ");

            createAndroidDevice(new ForwardingCallback(this, callback), Build.MODEL + " (" + (index + 1) + ")", 
					index + 1);
        } else
            callback.onError(error);
		
		Log.e(TAG, "createNewAndroidDevice -> onErrorResponse: ", error);
	}

	/**
	 * The device id goes into the session before the follow-up calls, because setApnsToken reads
	 * it from there. The attribute writes then tag the new entry with this phone's system_uuid and
	 * icon.
	 */
	private void onDeviceCreated(ResponseCallback callback, NetworkResponse response) {
		String location = response.headers.get("location");
		String result = location.substring(location.lastIndexOf("/") + 1, location.length());
		session.setDeviceId(result);
		setDeviceSystemUuid(session.getDeviceId());
		setDeviceIcon(session.getDeviceId());
		setApnsToken();
		callback.onResponse(result);
	}
}
