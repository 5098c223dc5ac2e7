/*
 * Uploads selected files to an object store and records the result as a backup snapshot through a
 * history endpoint. Both entry points, shareItems and createSnapshot, first run uploadItems, which
 * uploads each SelectedFile and, for a remote drive, tags the objects with owner and device
 * headers. shareItems wraps the uploads in a new folder of their own. createSnapshot instead
 * downloads the tree stored under rootHash, walks or builds the folders named by path, merges the
 * uploads there and re-uploads each folder up to the root. Both post the resulting hash, hold the
 * static sharing flag while running and broadcast a finished event unless interrupted.
 */
package com.aldedor.android.objectstore.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;

import io.realm.Realm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import unnamed.AppException;
import unnamed.AppPreferences;
import unnamed.Device;
import unnamed.FolderNode;
import unnamed.Property2;
import unnamed.KeepitBaseApplication;
import unnamed.ObjectTreeClient;
import unnamed.RemoteItem;
import unnamed.ResponseCallback;
import unnamed.SelectedFile;
import unnamed.ServiceException;
import unnamed.ServiceType;
import unnamed.UploadItem;

public class SharingSnapshot implements Parcelable {

    private static final String TAG = "com.aldedor.android.objectstore.sharing.c";
    /**
     * Shared by all instances and read through isSharing; set at the start of shareItems and
     * createSnapshot and cleared in their finally blocks, whether they succeed, fail or are
     * interrupted.
     */
    private static boolean sharing = false;

    /**
     * deviceId, path, rootHash and items are not set by the constructor; shareItems and
     * createSnapshot read them, so they must be assigned first. driveName is only carried through
     * the parcel here.
     */
    String deviceId;
    String path;
    String rootHash;
    String driveName;
    /**
     * Holds SelectedFile entries, as the casts in uploadItems and the parcel's
     * SelectedFile.CREATOR show.
     */
    List items;

    private String authorization;

    private String baseUrl;
    private String userId;
    /**
     * Set when an upload is interrupted so the finished broadcast is skipped, then reset in the
     * same finally block so the next run starts uncancelled; it is not written to the parcel.
     */
    private boolean cancelled = false;
    /**
     * Set by uploadItems when the device is a remote drive; they drive the x-object-owner and
     * x-object-device headers and are passed along to downloads in fetchTree.
     */
    private boolean useAttributes;
    private String ownerId;

    /**
     * Only the credentials, base URL and stored user id are set here; userId later forms part of
     * the history URL.
     */
    SharingSnapshot(Context appContext, String authorization, String baseUrl) {
        this.authorization = authorization;
        this.baseUrl = baseUrl;
        userId = AppPreferences.getInstance(appContext).getUserId();
    }

    /**
     * Adds each uploaded item to root, resolving name clashes: a deleted entry with the same name
     * is dropped and replaced, while a live one keeps its place and the new item is renamed. With
     * a live "photo.jpg" present, the new item becomes "photo (1).jpg", or "photo (2).jpg" if that
     * is taken too.
     */
    private void mergeItems(FolderNode root, List items) {
        for (Object obj : items) {
            UploadItem item = (UploadItem) obj;

            UploadItem existingItem = root.findChild(item.getName());
            if (existingItem != null) {
                if (existingItem.isDeleted()) {
                    root.children.remove(existingItem);
                } else {
                    item.setName(uniqueName(root, FilenameUtils.getBaseName(item.getName()), FilenameUtils.getExtension(item.getName()), 0));
                }
            }
            root.addChild(item);
        }
        root.markChanged();
    }

    /**
     * Creates one new folder per remaining token from index on, each a child of the previous, and
     * returns the deepest. For path "a/b/c" with only "a" present, index 1 adds b under a and c
     * under b and returns c. Parents are set explicitly so uploadRoots can climb back up.
     */
    private FolderNode buildPath(FolderNode node, int index, String[] pathToken) {
        for (int i = index; i < pathToken.length; i++) {
            FolderNode newNode = new FolderNode();
            newNode.setName(pathToken[i]);
            node.addChild(newNode);
            newNode.setParent(node);
            node = newNode;
        }
        return node;
    }

    /**
     * Returns the folder the new items belong in, with the items merged and linked by parents to
     * the stored tree.
     */
    private FolderNode loadTree(List items) throws InterruptedException {
        FolderNode root = new FolderNode();
        List nodes = fetchTree(rootHash);

        // root does not exist
        if (nodes == null) {
            // With no stored tree, path is ignored and the items become the direct children of a
            // fresh folder.
            root.setChildren(items);
            return root;
        }

        root.setChildren(nodes);
        attachItems(nodes, root);

        String[] pathToken;
        if (path.isEmpty()) {
            pathToken = new String[0];
        } else {
            pathToken = path.split("/");
        }

        // A token naming a file rather than a folder is skipped, so the walk stays in the current
        // folder; the first missing token makes buildPath create it and every later token, ending
        // the walk.
        for (int i = 0; i < pathToken.length; i++) {
            UploadItem node = root.findChild(pathToken[i]);

            if (node != null && !node.isFolder()) {
                continue;
            }

            if (node == null) {
                root = buildPath(root, i, pathToken);
                break;
            }

            root = (FolderNode) node;
            // A folder's listing is fetched only when it is entered, so the final merge sees the
            // target folder's stored contents.
            loadChildren(root);
        }

        // A failure while merging is printed and swallowed, so the folder is still returned and
        // uploaded with whatever was merged before it.
        try {
            mergeItems(root, items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Records the snapshot by POSTing an XML body with the root hash, the server's time and type
     * c. 201 is logged as success; 402 broadcasts a data quota error and throws; any other status
     * throws with the server's error body as the message.
     */
    private void postHistory(String root, Context context) throws IOException, InterruptedException, AppException {
        HttpsURLConnection urlConnection = null;
        String url = baseUrl + "/users/" + userId + "/devices/" + deviceId
                + "/history/";
        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Authorization", authorization);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
			
			/* Send data */
            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());

            /* Body Contents */
            String xmlContent = "<?xml version=\"1.0\" encoding=\"utf-8\"?><backup><root>"
                    + root
                    + "</root><tstamp>"
                    + ObjectTreeClient.INSTANCE.fetchServerTime(baseUrl, deviceId)
                    + "</tstamp><type>c</type></backup>";
            // DataOutputStream.writeBytes writes only the low byte of each char, so the body goes
            // out as single-byte characters.
            wr.writeBytes(xmlContent);
            wr.flush();
            wr.close();

			/* Check status code and post any errors */
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                Log.i(TAG, "creating snapshot \"c\" " + statusCode + " " + urlConnection.getResponseMessage());
            } else if (statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                Intent intent = new Intent("com.aldedor.android.backup.ERROR_DATA_QUOTA");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                throw new AppException(
                        "Status code: 402. Data quota was evaluated");
            } else {
                StringWriter writer = new StringWriter();
                if (urlConnection.getErrorStream() != null) {
                    IOUtils.copy(urlConnection.getErrorStream(), writer, "UTF-8");
                }
                urlConnection.disconnect();
                throw new AppException("response error: " + writer.toString());
            }

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Replaces root's children with the listing stored under its first hash and reparents them;
     * with no hash, or a null download, the existing children are kept.
     */
    private void loadChildren(FolderNode root) throws InterruptedException {
        List<String> hashes = root.getHashes();
        if (hashes.size() > 0) {
            List nodes = fetchTree(hashes.get(0));
            if (nodes != null) {
                root.setChildren(nodes);
                attachItems(nodes, root);
            }
        }
    }

    /**
     * Returns the first of base.ext, base (1).ext, base (2).ext and so on that no live child uses,
     * recursing with count + 1 on each clash. A deleted child holding the candidate name is
     * removed so the new item can take it.
     */
    private String uniqueName(FolderNode root, String baseName, String extension, int count) {
        String candidate;
        if (0 == count) {
            candidate = baseName + "." + extension;
        } else {
            // The concat binds before the +, giving ")." plus the extension, so count 1 with base
            // "photo" and "jpg" yields "photo (1).jpg".
            candidate = baseName + " (" + count + ").".concat(extension);
        }

        for (Object obj : root.children) {
            UploadItem item = (UploadItem) obj;
            if (item.isDeleted()) {
                if (item.getName().equals(candidate)) {
                    root.children.remove(item);
                    // Iteration stops right after the removal, so the for-each does not continue
                    // over the list it just changed.
                    break;
                }
            }
            else if (item.getName().equals(candidate)) {
                return uniqueName(root, baseName, extension, count + 1);
            }
        }
        return candidate;
    }

    /**
     * A null download gives null, which loadTree reads as no stored tree and loadChildren as
     * nothing to load.
     */
    private List fetchTree(String hash) throws InterruptedException {
        byte[] content = ObjectTreeClient.INSTANCE.downloadObject(baseUrl, authorization, hash, useAttributes, ownerId, deviceId);
        return content != null ? ObjectTreeClient.INSTANCE.parseEntries(content) : null;
    }

    /**
     * Turns the asynchronous peer lookup into a blocking call: the callback stores the result and
     * releases the semaphore this thread waits on. An error or timeout leaves null; an interrupt
     * during the wait throws InterruptedException, which the callers treat as cancellation.
     */
    private String fetchOwner() throws InterruptedException {
        // A one-element array lets the anonymous callback write into a final local.
        final String[] result = new String[1];
        final Semaphore semaphore = new Semaphore(0);

        KeepitApplication.getInstance().getNetworkManager().getDevicePeers(new ResponseCallback() {
            public void handleItems(List response) {
                // The owner is taken from the first entry flagged as owner; with none it stays null.
                Collection items = CollectionUtils.select(response, item -> isOwner((RemoteItem) item));
                if (!items.isEmpty()) result[0] = ((RemoteItem) items.toArray()[0]).getOwnerId();
                semaphore.release();
            }

            private boolean isOwner(RemoteItem item) {
                return item != null && item.isOwner();
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                semaphore.release();
            }

            @Override
            public void onResponse(Object response) {
                handleItems((List) response);
            }

		}, this.deviceId, null);

        // waits at most one minute for the owner lookup
        semaphore.tryAcquire(1L, TimeUnit.MINUTES);
        return result[0];
    }


    public static boolean isSharing() {
        return sharing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True when the local Realm holds a Device whose guid is deviceId and whose type is the remote
     * drive key; the Realm is closed in finally even if the query throws.
     */
    private boolean hasRemoteDrive() {
        Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
        try {
            return realm.where(Device.class).equalTo("guid", deviceId).equalTo("type", ServiceType.REMOTEDRIVE.getKey()).findFirst() != null;
        } finally {
            realm.close();
        }
    }

	/**
	 * uploadRoots relies on these parent links, through getParent, to climb from the target folder
	 * to the root.
	 */
	private void attachItems(List items, FolderNode folder) {
		for (Object obj : items) {
			UploadItem item = (UploadItem) obj;
			item.setParent(folder);
		}
	}

    /**
     * Uploads the target folder first, then each parent in turn up to the root, so every level is
     * stored after the level below it. A failed upload is logged and ends the walk with its
     * error, so no parent refers to a folder that was not stored. The node returned carries the
     * snapshot hash.
     */
    private FolderNode uploadRoots(List items) throws IOException, NoSuchAlgorithmException, ServiceException, InterruptedException {
        FolderNode root = loadTree(items);
        while(root != null) {
            try {
                // Each folder gets the same owner and device headers as the uploaded files.
                if (useAttributes) {
                    List sharedObjects = new ArrayList();
                    sharedObjects.add(new Pair<>("x-object-owner", ownerId));
                    sharedObjects.add(new Pair<>("x-object-device", deviceId));
                    root.setHeaders(sharedObjects);
                }

                root.upload(authorization, baseUrl);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            if (root.isRoot()) {
                break;
            }

            root = root.getParent();
        }

        return root;
    }


    /**
     * Builds and uploads one file: optional owner and device headers, a TIME_M attribute, then
     * hashes, then content. The modified time passes through its decimal string into an Integer,
     * so a value outside int range throws NumberFormatException and the run ends as an error.
     */
    private UploadItem buildItem(SelectedFile file, Context appContext) throws IOException, InterruptedException, NoSuchAlgorithmException, ServiceException {
        SharedObjectUploader item = new SharedObjectUploader(file.getName());

        if (useAttributes) {
            List sharedObjects = new ArrayList();
            sharedObjects.add(new Pair<>("x-object-owner", ownerId));
            sharedObjects.add(new Pair<>("x-object-device", deviceId));
            item.setSharedObjects(sharedObjects);
        }

        Property2 createdAtAttribute = new Property2();
        createdAtAttribute.setName(Property2.FileProperty.TIME_M.key);
        createdAtAttribute.setType(Property2.ValueType.uint32_t);
        createdAtAttribute.setValue(Integer.valueOf(String.valueOf(file.modifiedTime)));
        item.addAttribute(createdAtAttribute);

        // The hashes are computed and set on the item before its content is uploaded.
        item.setHashes(item.computeHashes(file.source, appContext));
        item.uploadObjects(file.source, appContext, this.authorization, this.baseUrl);

        return item;
    }

    /**
     * Uploads the files in order, bracketing each with an uploading and an uploaded broadcast
     * carrying its position. For a remote drive the owner is looked up once first and may be null.
     * A failure ends the loop, so that position gets no uploaded broadcast and later files are not
     * uploaded.
     */
    private List uploadItems(Context appContext) throws IOException, InterruptedException, NoSuchAlgorithmException, ServiceException {

        if (hasRemoteDrive()) {
            useAttributes = true;
            ownerId = fetchOwner();
        }

        List items = new ArrayList();
        for (int i = 0; i < this.items.size(); i++) {
            SelectedFile file = (SelectedFile) this.items.get(i);

            Intent intent = new Intent("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADING");
            intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_ITEM_POSITION", i);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

            items.add(buildItem(file, appContext));

            intent = new Intent("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED");
            intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_ITEM_POSITION", i);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        return items;
    }


	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to either must be made
	 * in both.
	 */
	protected SharingSnapshot(Parcel in) {
		deviceId = in.readString();
		path = in.readString();
		rootHash = in.readString();
		driveName = in.readString();
		items = in.createTypedArrayList(SelectedFile.CREATOR);
		userId = in.readString();
		authorization = in.readString();
		baseUrl = in.readString();
		useAttributes = in.readByte() != 0;
		ownerId = in.readString();
	}

    /**
     * Stores the uploaded files as the children of a new folder, ignoring path and rootHash; that
     * folder's first hash is the snapshot posted to history. If postHistory fails, the hash is
     * already set, so the finished event reports an error together with a non-null hash.
     */
    void shareItems(Context appContext) {
        String snapshotHash = null;
        boolean isError = false;

        sharing = true;
        try {
            List items = uploadItems(appContext);
            FolderNode root = new FolderNode();
            root.setChildren(items);
            root.upload(authorization, baseUrl);
            snapshotHash = root.getHashes().get(0);

            postHistory(snapshotHash, appContext);
        } catch(InterruptedException e) {
            cancelled = true;
        } catch (Exception e) {
            isError = true;
            e.printStackTrace();
        } finally {
            sharing = false;
            if (!cancelled) {
                Intent intent = new Intent("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED");
                intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", isError);
                intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH", snapshotHash);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
            // Reset after the check so this instance's next run does not skip its broadcast.
            cancelled = false;
        }
    }

	/**
	 * Same flow and broadcasts as shareItems, except the uploads are merged into the stored tree
	 * instead of a new folder.
	 */
	void createSnapshot(Context appContext) {
        boolean isError = false;
        String snapshotHash = null;

        sharing = true;
        try {
            List items = uploadItems(appContext);
            // The uploaded items are merged into the stored tree under rootHash and path before
            // the snapshot hash is read.
            FolderNode root = uploadRoots(items);
            snapshotHash = root.getHashes().get(0);

            postHistory(snapshotHash, appContext);
        } catch(InterruptedException e) {
            cancelled = true;
        } catch (Exception e) {
            isError = true;
            e.printStackTrace();
        } finally {
            sharing = false;
            if (!cancelled) {
                Intent intent = new Intent("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED");
                intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", isError);
                intent.putExtra("com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH", snapshotHash);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
            cancelled = false;
        }
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(path);
        dest.writeString(rootHash);
        dest.writeString(driveName);
        dest.writeTypedList(items);
        dest.writeString(userId);
        dest.writeString(authorization);
        dest.writeString(baseUrl);
        dest.writeByte((byte) (useAttributes ? 1 : 0));
        dest.writeString(ownerId);
    }

    public static final Creator<SharingSnapshot> CREATOR = new Creator<SharingSnapshot>() {
        @Override
        public SharingSnapshot createFromParcel(Parcel in) {
            return new SharingSnapshot(in);
        }

        @Override
        public SharingSnapshot[] newArray(int size) {
            return new SharingSnapshot[size];
        }
    };
}
