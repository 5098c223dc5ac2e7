/*
 * Runs one backup pass. It reads backup rows from a local Realm database, uploads pending files
 * into an in-memory folder tree, then hashes the folders and posts snapshot records to the server.
 * runBackup drives the pass in this order: fetchLatestSnapshot (first run only), buildFolderTree
 * (only if no tree exists yet), registerDevice, uploadItems (which posts partial "p" snapshots),
 * and finally a root folder upload with a completed "c" snapshot. The shared state is rootFolder
 * and each FolderNode's uploaded flag. Adding a file clears that flag up the chain of folders, and
 * uploadFolderSnapshot recomputes only the folders whose flag is clear. Progress goes out as local
 * broadcasts.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class BackupWorker {
	public static final String TAG = "BackupWorker";
	private Context context;
	private AppPreferences settings;
	/**
	 * Stays null until buildFolderTree runs. runBackup only builds it when it is null, so a worker
	 * that is run again reuses the tree it already holds.
	 */
	private FolderNode rootFolder;
	/**
	 * Holds BackupConfig.Category values, taken from the settings once in the constructor. The
	 * three query builders turn them into MIME type prefixes.
	 */
	private List mediaTypes;
	private String authHeader;
	private String baseUrl;
	private String userId;
	private String deviceId;
	/**
	 * Read by uploadItems between items and by runBackup before the final snapshot, so a cancel
	 * lets the current item finish.
	 */
	private boolean cancelled = false;
	/**
	 * Static, so it is shared by all instances. runBackup sets it and its finally block clears it.
	 */
	private static boolean running = false;

	/**
	 * Counts per category for progress broadcasts. The pending totals are read once at
	 * construction. fileCount and bytesUploaded count work since the last partial snapshot and are
	 * reset by uploadPartialSnapshot.
	 */
	private class ProgressCounter {
		int imageCount = 0;
		int videoCount = 0;
		int contactCount = 0;
		int messageCount = 0;
		int calendarCount = 0;

		int fileCount = 0;

		int total;
		int imagePending;
		int videoPending;
		int contactPending;
		int messagePending;
		int calendarPending;
		int failedCount = 0;
		long bytesUploaded = 0;

		ProgressCounter(Realm realm) {
			this.imagePending = this.countPending("image/", realm);
			this.videoPending = this.countPending("video/", realm);
			this.contactPending = this.countPending("text/x-vcard", realm);
			this.messagePending = this.countPending("application/xml", realm);
			this.calendarPending = this.countPending("text/calendar", realm);
		}

		/**
		 * Prefix match, so "image/" covers image/jpeg, image/png and so on. It counts every row
		 * that is not uploaded, whatever media types are selected.
		 */
		int countPending(String mimeType, Realm realmInstance) {
			return (int) realmInstance.where(BackupItem.class)
					.equalTo("isUploaded", false)
					.beginsWith("mimeType", mimeType)
					.count();
		}

		/**
		 * The counter is incremented before sending, so the first image broadcasts progress 1 out
		 * of imagePending. An item whose MIME type matches no category sends nothing.
		 */
		void reportProgress(BackupItem item) {
			if (item.realmGet$mimeType().startsWith("image/")) {
				BackupWorker.this.sendProgress("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_IMAGES", ++this.imageCount, this.imagePending);
			} else if (item.realmGet$mimeType().startsWith("video/")) {
				BackupWorker.this.sendProgress("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_VIDEOS", ++this.videoCount, this.videoPending);
			} else if (item.realmGet$mimeType().startsWith("text/x-vcard")) {
				BackupWorker.this.sendProgress("com.aldedor.androidbackup.receiver.BACKUP_PROGRESS_CONTACTS", ++this.contactCount, this.contactPending);
			} else if (item.realmGet$mimeType().startsWith("application/xml")) {
				BackupWorker.this.sendProgress("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_MESSAGES", ++this.messageCount, this.messagePending);
			} else {
				if (!item.realmGet$mimeType().startsWith("text/calendar")) {
					return;
				}

				BackupWorker.this.sendProgress("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_CALENDARS", ++this.calendarCount, this.calendarPending);
			}

		}
	}

	/**
	 * Settings are read once. deviceId may be replaced later by registerDevice.
	 */
	public BackupWorker(Context context, String authHeader) {
		this.context = context;
		this.settings = AppPreferences.getInstance(context);
		this.mediaTypes = this.selectedMediaTypes();
		this.authHeader = authHeader;
		this.baseUrl = this.settings.getApiUrl();
		this.userId = this.settings.getUserId();
		this.deviceId = this.settings.getDeviceId();
	}
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Rebuilds the tree from rows already uploaded, without any network calls. First, rows flagged
	 * uploaded but holding no chunk hashes are reset to not uploaded so that they are queued
	 * again. SD card items go under "SDCARD", images and videos go under "Internal storage", and
	 * other types sit directly under the root. For example, an internal image with path
	 * "/DCIM/Camera" ends up at /Internal storage/DCIM/Camera.
	 */
	public void buildFolderTree() {
		Realm realm = Realm.getInstance(BackupConfig.getRealmConfiguration());

		try {
			RealmQuery<BackupItem> emptyHashItems = this.buildUploadedEmptyHashQuery(realm);
			RealmResults<BackupItem> emptyHashResults = emptyHashItems.findAll();
			if (!emptyHashResults.isEmpty()) {
				// Realm objects can only be changed inside a write transaction, so the reset runs
				// in one.
				realm.executeTransaction((transactionRealm) -> {
					markNotUploaded(emptyHashResults, transactionRealm);
				});
			}

			RealmQuery<BackupItem> hashedItems = this.buildUploadedHashedQuery(realm);
			RealmResults<BackupItem> realmResult = hashedItems.findAll();
			// The root is replaced even when nothing has been uploaded, so runBackup always finds
			// a tree after this call.
			rootFolder = new FolderNode();
			if (realmResult.size() == 0) {
				realm.close();
			} else {
				// Restores the root's stored hashes, size and uploaded flag from its "folder" row,
				// so an unchanged root is not uploaded again.
				this.loadFolder(this.rootFolder, realm);
				realmResult.forEach((item) -> {
					FolderNode parent;
					if (item.realmGet$isSdCard()) {
						parent = (FolderNode)this.rootFolder.findChild("SDCARD");
						if (parent == null) {
							parent = new FolderNode();
							parent.setName("SDCARD");
							parent.setParent(this.rootFolder);
							this.rootFolder.addChild(parent);
							// A new top-level folder restores its own stored state the same way.
							this.loadFolder(parent, realm);
						}
					} else if (!item.realmGet$mimeType().startsWith("video/") && !item.realmGet$mimeType().startsWith("image/")) {
						parent = this.rootFolder;
					} else {
						parent = (FolderNode)this.rootFolder.findChild("Internal storage");
						if (parent == null) {
							parent = new FolderNode();
							parent.setName("Internal storage");
							parent.setParent(this.rootFolder);
							this.rootFolder.addChild(parent);
							this.loadFolder(parent, realm);
						}
					}

					this.addItemToTreeIncremental(parent, item, realm);
				});
			}
		} catch (Throwable e) {
			try {
				realm.close();
			} catch (Throwable e1) {
				e.addSuppressed(e1);
			}

			throw e;
		}

		realm.close();
	}

	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Each row is looked up again by uri inside the transaction realm. A uri with no row is
	 * skipped.
	 */
	private static void markNotUploaded(RealmResults<BackupItem> results, Realm realmInstance) {
		Iterator iterator = results.iterator();

		while(iterator.hasNext()) {
			BackupItem realmItem = (BackupItem)iterator.next();
			BackupItem persisted = realmInstance.where(BackupItem.class).equalTo("uri", realmItem.realmGet$uri()).findFirst();
			if (persisted != null) {
				persisted.realmSet$isUploaded(false);
			}
		}

	}

	/**
	 * If there is no "folder" row, the node is left untouched. A row with an empty hash sequence
	 * clears the node's hashes and sets uploaded to false, without changing the size. Otherwise
	 * the hashes are copied in stored order and the size and flag are taken from the row.
	 */
	private static void loadFolderState(FolderNode node, Realm realmInstance) {
		BackupItem dbItem = realmInstance.where(BackupItem.class).equalTo("path", node.getPath()).equalTo("mimeType", "folder").findFirst();
		if (dbItem != null) {
			node.clearHashes();
			boolean uploadedFlag;
			if (dbItem.realmGet$hashSequence().isEmpty()) {
				uploadedFlag = false;
			} else {
				Iterator iterator = dbItem.realmGet$hashSequence().iterator();

				while(iterator.hasNext()) {
					HashEntry entry = (HashEntry)iterator.next();
					node.addHash(entry.realmGet$oHash());
				}

				node.setSize(dbItem.realmGet$size());
				uploadedFlag = dbItem.realmGet$isUploaded();
			}

			node.uploaded = uploadedFlag;
		}

	}

	/**
	 * Marks the row matching the tree item's uri as uploaded. For a vCard row it also copies the
	 * TIME_M attribute from the server-side item; if that attribute appears more than once, the
	 * last one wins.
	 */
	private static void markFileUploaded(BackupItem treeNode, UploadItem result, Realm realmInstance) {
		BackupItem dbItem = realmInstance.where(BackupItem.class).equalTo("uri", treeNode.realmGet$uri()).findFirst();
		if (dbItem != null) {
			dbItem.realmSet$isUploaded(true);
			if (dbItem.realmGet$mimeType().equals("text/x-vcard")) {
				Iterator iterator = result.getAttributes().iterator();

				while(iterator.hasNext()) {
					Property2 property = (Property2)iterator.next();
					if (property.getName().equals(Property2.FileProperty.TIME_M.key)) {
						dbItem.realmSet$mTime((Integer)property.getValue());
					}
				}
			}

		}
	}

	/**
	 * Only the flag changes. The stored hashes stay until saveFolderSnapshot replaces them.
	 */
	private static void markFolderNotUploaded(FolderNode node, Realm realmInstance) {
		BackupItem dbItem = realmInstance.where(BackupItem.class).equalTo("path", node.getPath()).equalTo("mimeType", "folder").findFirst();
		if (dbItem != null) {
			dbItem.realmSet$isUploaded(false);
		}

	}

	/**
	 * On the first save, creates the folder row already flagged uploaded. On later saves, removes
	 * this folder's old HashEntry objects from Realm before replacing the list, so they do not
	 * stay behind as orphans.
	 */
	private static void saveFolderSnapshot(FolderNode node, List oHashes, List oldHashes, Realm realmInstance) {
		BackupItem dbItem = realmInstance.where(BackupItem.class).equalTo("path", node.getPath()).equalTo("mimeType", "folder").findFirst();
		if (dbItem == null) {
			dbItem = realmInstance.createObject(BackupItem.class);
			dbItem.realmSet$path(node.getPath());
			dbItem.realmSet$size(node.getSize());
			dbItem.realmSet$mimeType("folder");
			dbItem.realmSet$isUploaded(true);
			dbItem.realmSet$hashSequence(new RealmList());
			dbItem.realmGet$hashSequence().addAll(oHashes);
		} else {
			// Only this folder's entries are deleted: other rows may hold the same hash values.
			RealmResults<HashEntry> oldOHashes = dbItem.realmGet$hashSequence().where().in("oHash", (String[])oldHashes.toArray(new String[0])).findAll();
			if (oldOHashes != null) {
				oldOHashes.deleteAllFromRealm();
			}

			dbItem.realmGet$hashSequence().clear();
			dbItem.realmGet$hashSequence().addAll(oHashes);
			dbItem.realmSet$size(node.getSize());
			dbItem.realmSet$isUploaded(true);
		}

	}

	/**
	 * The broadcast stays inside the app. runBackup sends -1 for both values on the status action.
	 */
	private void sendProgress(String action, int fileCount, int totalCount) {
		Intent intent = new Intent(action);
		intent.putExtra("progress", fileCount);
		intent.putExtra("totalCount", totalCount);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	/**
	 * Attaches the full path, an SD card marker that has no value, and a timestamp. The timestamp
	 * is mTime when it is positive, otherwise aTime. For example, mTime 0 and aTime 1234 give
	 * 1234. A time above 2147483647 makes Integer.valueOf throw NumberFormatException.
	 */
	private void addFileMetadata(ChunkedFileUpload file, BackupItem realmItem) {
		Property2 pathProp = new Property2();
		pathProp.setName(Property2.FileProperty.PATH.key);
		pathProp.setType(Property2.ValueType.STRING);
		pathProp.setValue(realmItem.getFullPath());
		file.addAttribute(pathProp);
		if (realmItem.realmGet$isSdCard()) {
			Property2 sdProp = new Property2();
			sdProp.setName(Property2.FileProperty.IS_SD_CARD.key);
			sdProp.setType(Property2.ValueType.no_value);
			file.addAttribute(sdProp);
		}

		Property2 timestampProp = new Property2();
		timestampProp.setName(Property2.FileProperty.TIME_M.key);
		timestampProp.setType(Property2.ValueType.uint32_t);
		timestampProp.setValue(Integer.valueOf(String.valueOf(realmItem.realmGet$mTime() > 0L ? realmItem.realmGet$mTime() : realmItem.realmGet$aTime())));
		file.addAttribute(timestampProp);
	}

	/**
	 * Recurses to the parent before handling this node, so the flags are cleared from the root
	 * downwards. Each ancestor still marked uploaded is cleared both in memory and in its folder
	 * row, each in its own transaction. This forces uploadFolderSnapshot to recompute that whole
	 * chain.
	 */
	private void clearUploadedFlags(FolderNode treeNode, Realm realmInstance) {
		FolderNode parent = treeNode.getParent();
		if (parent != null) {
			this.clearUploadedFlags(parent, realmInstance);
		}

		if (treeNode.uploaded) {
			treeNode.uploaded = false;
			realmInstance.executeTransaction((transactionRealm) -> {
				markFolderNotUploaded(treeNode, transactionRealm);
			});
		}

	}

	/**
	 * Takes a snapshot because live results would shrink as rows become uploaded, which would
	 * shift the indexes during the loop. An InterruptedException cancels the run and stops the
	 * loop. Other upload errors skip only that item. Skipped items are not counted toward a
	 * partial snapshot.
	 */
	private void uploadItems(RealmResults<BackupItem> results, Realm realmInstance) throws IOException, InterruptedException, AppException {
		ProgressCounter counter = new ProgressCounter(realmInstance);
		OrderedRealmCollectionSnapshot<BackupItem> snapshot = results.createSnapshot();

		for(int i = 0; i < snapshot.size() && !this.cancelled; ++i) {
			BackupItem backupItem = snapshot.get(i);
			if (backupItem != null) {
				counter.reportProgress(backupItem);
				// The percentage is measured over all pending items. For example, the first of 4
				// items gives 25.0.
				float percent = (float)(i + 1) * 100.0F / snapshot.size();
				KeepitApplication.getInstance().getNetworkManager().sendDeviceStatus(SyncState.UPLOADING, null, String.valueOf(percent));
				FolderNode parent;
				// Uses the same placement as buildFolderTree. Here, though, new top-level folders
				// start without stored state, because loadFolder is not called.
				if (backupItem.realmGet$isSdCard()) {
					parent = (FolderNode)this.rootFolder.findChild("SDCARD");
					if (parent == null) {
						parent = new FolderNode();
						parent.setName("SDCARD");
						parent.setParent(this.rootFolder);
						this.rootFolder.addChild(parent);
					}
				} else if (!backupItem.realmGet$mimeType().startsWith("video/") && !backupItem.realmGet$mimeType().startsWith("image/")) {
					parent = this.rootFolder;
				} else {
					parent = (FolderNode)this.rootFolder.findChild("Internal storage");
					if (parent == null) {
						parent = new FolderNode();
						parent.setName("Internal storage");
						parent.setParent(this.rootFolder);
						this.rootFolder.addChild(parent);
					}
				}

				try {
					this.addItemToTree(parent, backupItem, realmInstance);
				} catch (InterruptedException e) {
					this.cancel();
					break;
				} catch (NoSuchAlgorithmException | IOException | AppException e) {
					AppLog.INSTANCE.warnWithError("Couldn't upload item. Skip it and continue", e);
					continue;
				}

				++counter.fileCount;
				counter.bytesUploaded += backupItem.realmGet$size();
				this.uploadPartialSnapshot(realmInstance, counter);
			}
		}

	}

	/**
	 * Works bottom up. Children whose isComplete() is true are treated as folders and handled
	 * first, so a parent is hashed after its subfolders. An uploaded node that already has hashes
	 * is skipped. An uploaded node without hashes takes them from its folder row and is skipped if
	 * that row exists. Any other node is recomputed.
	 */
	private void uploadFolderSnapshot(FolderNode treeNode, Realm realmInstance) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		Iterator childIterator = treeNode.children.iterator();

		while(childIterator.hasNext()) {
			UploadItem child = (UploadItem)childIterator.next();
			if (child.isComplete()) {
				this.uploadFolderSnapshot((FolderNode)child, realmInstance);
			}
		}

		boolean backupItemFound;
		if (treeNode.uploaded) {
			if (!treeNode.getHashes().isEmpty()) {
				return;
			}

			backupItemFound = false;
			BackupItem backupItem = realmInstance.where(BackupItem.class).equalTo("mimeType", "folder").equalTo("path", treeNode.getPath()).findFirst();
			if (backupItem != null) {
				backupItemFound = true;
				Iterator hashIterator = backupItem.realmGet$hashSequence().iterator();

				while(hashIterator.hasNext()) {
					HashEntry hashEntry = (HashEntry)hashIterator.next();
					treeNode.addHash(hashEntry.realmGet$oHash());
				}

				treeNode.setSize(backupItem.realmGet$size());
			}

			if (backupItemFound) {
				return;
			}
		}

		// The old hashes are copied before clearing so that saveFolderSnapshot can delete the
		// matching stored entries.
		List<String> oldHash = new ArrayList(treeNode.getHashes());
		treeNode.getHashes().clear();
		// Only when hasChanged returns true are the hashes it leaves in getHashes() stored and the
		// node marked uploaded. When it returns false, the node keeps an empty hash list and its
		// flag is unchanged.
		if (treeNode.hasChanged(this.authHeader, this.baseUrl)) {
			List<HashEntry> oHashes = new ArrayList();
			Iterator newHashIterator = treeNode.getHashes().iterator();

			while(newHashIterator.hasNext()) {
				String hash = (String)newHashIterator.next();
				HashEntry newHashEntry = new HashEntry();
				newHashEntry.realmSet$oHash(hash);
				oHashes.add(newHashEntry);
			}

			realmInstance.executeTransaction((transactionRealm) -> {
				saveFolderSnapshot(treeNode, oHashes, oldHash, transactionRealm);
			});
			treeNode.uploaded = true;
		}

	}

	/**
	 * Path "/" puts the file directly into the given folder. Otherwise the path is split, and the
	 * loop starts at index 1 because "/DCIM/Camera" splits into "", "DCIM", "Camera". Missing
	 * folders are created along the way.
	 */
	private void addItemToTree(FolderNode rootFolder, BackupItem item, Realm realmInstance) throws IOException, NoSuchAlgorithmException, InterruptedException, AppException {
		if (item.realmGet$path().equals("/")) {
			this.addFileToFolder(rootFolder, item, realmInstance);
		} else {
			String[] path = item.realmGet$path().split("/");
			FolderNode parent = null;

			for(int i = 1; i < path.length; ++i) {
				UploadItem child;
				if (parent == null) {
					child = rootFolder.findChild(path[i]);
				} else {
					child = parent.findChild(path[i]);
				}

				if (child == null) {
					FolderNode node = new FolderNode();
					child = node;
					child.setName(path[i]);
					// New folders start flagged uploaded so that addFileToFolder sees an uploaded
					// parent and calls clearUploadedFlags. That call clears the whole ancestor
					// chain, including the new folders, so all of them are rehashed.
					node.uploaded = true;
					if (parent == null) {
						child.setParent(rootFolder);
						rootFolder.addChild(child);
					} else {
						child.setParent(parent);
						parent.addChild(child);
					}
				}

				parent = (FolderNode)child;
			}

			this.addFileToFolder(parent, item, realmInstance);
		}

	}

	/**
	 * Hashes and uploads the file first, and only then attaches it to the tree. If the upload
	 * throws, the tree is unchanged.
	 */
	private void addFileToFolder(FolderNode parent, BackupItem item, Realm realmInstance) throws IOException, NoSuchAlgorithmException {
		ChunkedFileUpload file = new ChunkedFileUpload();
		file.setName(item.realmGet$name());

		try {
			file.hashFile(item, this.context);
		} catch (AppException e) {
			// A file that is missing on disk is skipped without being uploaded, and its row stays
			// not uploaded. Any other AppException from hashing is caught here too, and the upload
			// still runs.
			if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {
				e.printStackTrace();
				return;
			}
		}

		file.upload(item, this.context, this.authHeader, this.baseUrl, realmInstance);
		this.addFileMetadata(file, item);
		file.setParent(parent);
		parent.addChild(file);
		if (parent.uploaded) {
			this.clearUploadedFlags(parent, realmInstance);
		}

	}

	/**
	 * Rebuilds the path without network calls. Each folder on the path that is not yet marked
	 * uploaded loads its stored state. This happens again for every item that passes through such
	 * a folder.
	 */
	private void addItemToTreeIncremental(FolderNode rootFolder, BackupItem item, Realm realmInstance) {
		if (item.realmGet$path().equals("/")) {
			this.addFileToFolderSimple(rootFolder, item);
		} else {
			String[] path = item.realmGet$path().split("/");
			FolderNode parent = null;

			for(int i = 1; i < path.length; ++i) {
				UploadItem child;
				if (parent == null) {
					child = rootFolder.findChild(path[i]);
				} else {
					child = parent.findChild(path[i]);
				}

				if (child == null) {
					child = new FolderNode();
					child.setName(path[i]);
					if (parent == null) {
						child.setParent(rootFolder);
						rootFolder.addChild(child);
					} else {
						child.setParent(parent);
						parent.addChild(child);
					}
				}

				parent = (FolderNode)child;
				if (!((FolderNode)child).uploaded) {
					this.loadFolder((FolderNode)child, realmInstance);
				}
			}

			this.addFileToFolderSimple(parent, item);
		}

	}

	/**
	 * Rebuilds a file node from its stored row. The size adds two per chunk hash, so a size of
	 * 1000 with 3 hashes gives 1006. The chunk hashes are added in stored order.
	 */
	private void addFileToFolderSimple(FolderNode parent, BackupItem item) {
		ChunkedFileUpload file = new ChunkedFileUpload();
		file.setName(item.realmGet$name());
		file.setSize(item.realmGet$size() + 2L * item.realmGet$hashSequence().size());
		this.addFileMetadata(file, item);
		file.setParent(parent);
		parent.addChild(file);
		Iterator iterator = item.realmGet$hashSequence().iterator();

		while(iterator.hasNext()) {
			HashEntry hashEntry = (HashEntry)iterator.next();
			file.addChunkHash(hashEntry.realmGet$oHash());
		}

	}

	/**
	 * Runs only while the settings report a first run. It asks the server for the device's latest
	 * backup and marks local rows whose file content already matches that backup as uploaded.
	 */
	private void fetchLatestSnapshot() throws InterruptedException {
		if (this.settings.isFirstRun()) {
			Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());

			try {
				Device realmDeviceInfo = realm.where(Device.class).equalTo("guid", this.deviceId).findFirst();
				if (realmDeviceInfo != null) {
					final BackupRecord[] validatedBackups = new BackupRecord[]{null};
					// The callbacks release the permit on both success and error. The
					// single-element array lets the callback hand back the first record.
					final Semaphore mutex = new Semaphore(0);
					KeepitApplication.getInstance().getNetworkManager().getDeviceHistoryLatest(new ResponseCallback() {
						public void handleList(RealmList<BackupRecord> backups) {
							if (backups != null && backups.size() > 0) {
								validatedBackups[0] = backups.get(0);
							}

							mutex.release();
						}

						@Override
						public void onError(VolleyError error) {
							mutex.release();
						}

						@Override
						public void onResponse(Object response) {
							this.handleList((RealmList)response);
						}
					}, realmDeviceInfo.getGuid(), null);
					// Waits at most one minute. If no reply arrives in time, latest is still null
					// and the server tree is not loaded.
					mutex.tryAcquire(1L, TimeUnit.MINUTES);
					BackupRecord latest = validatedBackups[0];
					if (latest != null) {
						List objectTree = ObjectTreeClient.INSTANCE.loadObjectTree(this.baseUrl, this.authHeader, latest.getHash(), false, null, null);
						FolderNode onlineTreeRoot = new FolderNode();
						onlineTreeRoot.populate(objectTree, true);
						Realm dbInstance = Realm.getInstance(BackupConfig.getRealmConfiguration());

						try {
							// Takes all pending non-folder rows, whichever media types are
							// selected.
							RealmResults<BackupItem> selectedItems = dbInstance.where(BackupItem.class)
									.equalTo("isUploaded", false)
									.notEqualTo("mimeType", "folder")
									.findAll();
							if (selectedItems.size() > 0) {
								this.markUploadedItems(selectedItems, onlineTreeRoot, dbInstance);
							}
						} catch (Throwable e) {
							try {
								dbInstance.close();
							} catch (Throwable e1) {
								e.addSuppressed(e1);
							}

							throw e;
						}

						dbInstance.close();
					}
				}
			} catch (Throwable e) {
				try {
					realm.close();
				} catch (Throwable e1) {
					e.addSuppressed(e1);
				}

				throw e;
			}

			realm.close();
		}
	}

	/**
	 * Checks whether a new snapshot should be created for the given root hash.
	 * @param rootHash hash of the current root folder
	 * @return {@code true} if the device or its latest backup is unknown, or the latest backup has a root hash other than a non-null {@code rootHash}
	 */
	private boolean needsNewSnapshot(String rootHash) {
		Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
		try {
			Device device = realm.where(Device.class).equalTo("guid", this.deviceId).findFirst();
			// The cases work out as follows. With no device row, or with a device that has no
			// latest backup, the result is true. When both exist, the result is true only if
			// rootHash is non-null and differs from the latest hash. For example, a latest hash
			// "x" with rootHash "x" gives false.
			return !((rootHash == null || device == null || device.getBackupLatest() == null || device.getBackupLatest().getHash().equals(rootHash))
					&& (device == null || device.getBackupLatest() != null) && device != null);
		} finally {
			realm.close();
		}
	}

	/**
	 * loadFolderState only changes the in-memory node; here it runs inside a transaction.
	 */
	private void loadFolder(FolderNode treeNode, Realm realmInstance) {
		realmInstance.executeTransaction((transactionRealm) -> {
			loadFolderState(treeNode, transactionRealm);
		});
	}

	/**
	 * Registers the device and blocks for up to five minutes waiting for the reply. An interrupt
	 * is only logged, and the method then goes on as if the wait had ended. If the error callback
	 * recorded 402 or 403, an AppException is thrown after the wait.
	 */
	private void registerDevice() throws AppException {
		final Semaphore mutex = new Semaphore(0);
		final int[] statusCode = new int[]{0};
		final String storedDeviceId = this.settings.getDeviceId();
		KeepitApplication.getInstance().getNetworkManager().registerDevice(new ResponseCallback() {
			public void handleDeviceId(String newDeviceId) {
				// When the server reports a device id that differs from the stored one, the root
				// is flagged not uploaded and the old device row is deleted. runBackup checks that
				// flag before its final upload of the root folder.
				if (newDeviceId != null && storedDeviceId != null && !storedDeviceId.equals(newDeviceId)) {
					BackupWorker.this.rootFolder.uploaded = false;
					Realm realmDb = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
					try {
						Device localDev = realmDb.where(Device.class).equalTo("guid", storedDeviceId).findFirst();
						realmDb.executeTransaction((r) -> {
							if (localDev != null) localDev.deleteFromRealm();
						});
					} finally {
						realmDb.close();
					}
				}

				// deviceId is refreshed from the settings, not from the response, on every path
				// through this callback.
				BackupWorker.this.deviceId = BackupWorker.this.settings.getDeviceId();
				AppLog.INSTANCE.debug("Device has founded: " + BackupWorker.this.deviceId);
				mutex.release();
			}

			@Override
			public void onError(VolleyError error) {
				// Only 402 and 403 record a status code and broadcast the create-device error.
				// Every error still refreshes deviceId and releases the permit.
				if (error.networkResponse != null && (error.networkResponse.statusCode == 403 || error.networkResponse.statusCode == 402)) {
					LocalBroadcastManager.getInstance(BackupWorker.this.context).sendBroadcast(new Intent("com.aldedor.android.backup.ERROR_CREATE_DEVICE"));
					statusCode[0] = error.networkResponse.statusCode;
					BackupWorker.this.deviceId = BackupWorker.this.settings.getDeviceId();
					mutex.release();
				}

				BackupWorker.this.deviceId = BackupWorker.this.settings.getDeviceId();
				mutex.release();
			}

			@Override
			public void onResponse(Object response) {
				this.handleDeviceId((String)response);
			}
		});

		try {
			mutex.tryAcquire(5L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (statusCode[0] != 0) {
			String msg = "Devices limit was evaluated.";
			if (statusCode[0] == 403) {
				msg = "Creating devices is forbidden.";
			}

			throw new AppException("Status code: " + statusCode[0] + ". " + msg);
		}
	}

	/**
	 * Walks the server tree recursively. For each file, it maps the server path to a local one by
	 * stripping the top folder name: "/Internal storage/DCIM" becomes "/DCIM", and "/SDCARD" alone
	 * becomes "/". It then finds the pending row with that path and name, hashes the local file,
	 * and marks the row uploaded only if both chunk hash lists have the same length and match in
	 * order.
	 */
	private void markUploadedItems(RealmResults<BackupItem> results, FolderNode treeNode, Realm realm) {
		Iterator childIterator = treeNode.children.iterator();

		while(true) {
			String path;
			while(childIterator.hasNext()) {
				UploadItem child = (UploadItem)childIterator.next();
				if (child.isComplete()) {
					this.markUploadedItems(results, (FolderNode)child, realm);
				} else if (child.getParent() != null) {
					path = child.getParent().getPath();
					if (path.startsWith("/Internal storage")) {
						path = path.substring("/Internal storage".length(), path.length());
					} else if (path.startsWith("/SDCARD")) {
						path = path.substring("/SDCARD".length(), path.length());
					}

					if (path.isEmpty()) {
						path = "/";
					}

					BackupItem item = results.where().equalTo("path", path).equalTo("name", child.getName()).findFirst();
					if (item != null) {
						AbstractUploadItem newFile = new ChunkedFileUpload();
						newFile.setName(item.realmGet$name());

						try {
							newFile.hashFile(item, this.context);
						} catch (AppException | NoSuchAlgorithmException | IOException e) {
							Throwable cause = e;
							// A missing local file skips this entry. Other hashing errors are
							// swallowed, and the comparison uses whatever hashes were produced.
							if (cause.getCause() != null && cause.getCause() instanceof FileNotFoundException) {
								cause.printStackTrace();
								continue;
							}
						}

						if (newFile.getHashes().size() != child.getHashes().size()) {
							continue;
						}

						boolean match = true;

						for(int i = 0; i < child.getHashes().size(); ++i) {
							if (!((String)child.getHashes().get(i)).equals(newFile.getHashes().get(i))) {
								match = false;
								break;
							}
						}

						if (match) {
							realm.executeTransaction((transactionRealm) -> {
								markFileUploaded(item, child, transactionRealm);
							});
						}
					}
				}
			}

			// Any folder with children, at any depth, ends the first run. The outer loop always
			// returns after a single pass.
			if (treeNode.children.size() > 0) {
				this.settings.setFirstRun(false);
			}

			return;
		}
	}

	private void uploadPartialSnapshot(Realm realmInstance, ProgressCounter counter) throws IOException, InterruptedException, AppException {
		// Triggers at 52428800 bytes (50 × 1024 × 1024) or at 50 files, whichever comes first. For
		// example, 49 files of 1 MiB do not trigger it, but the 50th file does.
		if (counter.bytesUploaded >= 52428800L || counter.fileCount >= 50) {
			try {
				this.uploadFolderSnapshot(this.rootFolder, realmInstance);
			} catch (Exception e) {
				throw new AppException("Couldn't upload container", e);
			}

			try {
				// Posts a partial snapshot only when the root hash differs from the device's
				// latest one and the root has children.
				if (this.needsNewSnapshot(this.rootFolder.getHashes().get(0)) && this.rootFolder.children.size() > 0) {
					this.postSnapshot(this.rootFolder.getHashes().get(0), "p");
				}
			} catch (AppException e) {
				AppLog.INSTANCE.warnWithError("Couldn't crate partial snapshot", e);
				throw e;
			}

			Analytics.INSTANCE.reloadDevices("Update after partial snapshot");
			// The counters are reset only after a successful partial snapshot. An exception
			// propagates out of uploadItems with the counters unchanged.
			counter.fileCount = 0;
			counter.bytesUploaded = 0L;
		}

	}

	/**
	 * Posts an XML body holding the root hash, the server's time for this device and the snapshot
	 * type ("p" or "c"). Only HTTP 201 counts as success.
	 */
	private void postSnapshot(String rootHash, String type) throws IOException, InterruptedException, AppException {
		URL url = new URL(this.baseUrl + "/users/" + this.userId + "/devices/" + this.deviceId + "/history/");
		HttpsURLConnection urlConnection = null;

		try {
			urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setRequestProperty("Authorization", this.authHeader);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			dos.writeBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><backup><root>" + rootHash + "</root><tstamp>" + ObjectTreeClient.INSTANCE.fetchServerTime(this.baseUrl, this.deviceId) + "</tstamp><type>" + type + "</type></backup>");
			dos.flush();
			dos.close();
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_CREATED) {
				Log.i(TAG, "creating snapshot " + type + " " + responseCode + " " + urlConnection.getResponseMessage());
			} else {
				// A 402 response broadcasts the data quota error before throwing. Other responses
				// copy the error body, if there is one, into the exception message.
				if (responseCode == HttpsURLConnection.HTTP_PAYMENT_REQUIRED) {
					LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.aldedor.android.backup.ERROR_DATA_QUOTA"));
					throw new AppException("Status code: 402. Data quota was evaluated");
				}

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
	 * The three query builders differ only in their base filter: here, rows flagged uploaded with
	 * no chunk hashes. The group ORs one MIME prefix for each selected category. Sorting by path
	 * keeps the items of a folder next to each other.
	 */
	private RealmQuery buildUploadedEmptyHashQuery(Realm realmInstance) {
		RealmQuery<BackupItem> emptyHashItems = realmInstance.where(BackupItem.class)
				.equalTo("isUploaded", true)
				.isEmpty("hashSequence")
				.beginGroup();

		for(int i = 0; i < this.mediaTypes.size(); ++i) {
			String mimeType = null;
			if (i != 0) {
				emptyHashItems.or();
			}

			switch((BackupConfig.Category)this.mediaTypes.get(i)) {
				case IMAGES:
					mimeType = "image/";
					break;
				case VIDEOS:
					mimeType = "video/";
					break;
				case CONTACTS:
					mimeType = "text/x-vcard";
					break;
				case MESSAGES:
					mimeType = "application/xml";
					break;
				case CALENDARS:
					mimeType = "text/calendar";
					break;
				default:
					continue;
			}

			emptyHashItems.beginsWith("mimeType", mimeType);
		}

		emptyHashItems.endGroup().sort("path", Sort.ASCENDING);
		return emptyHashItems;
	}

	/**
	 * Categories are added in a fixed order, and that order also sets the order of the OR terms in
	 * the queries.
	 */
	private List selectedMediaTypes() {
		List<BackupConfig.Category> types = new ArrayList();
		if (this.settings.isBackupPhotos()) {
			types.add(BackupConfig.Category.IMAGES);
		}

		if (this.settings.isBackupVideos()) {
			types.add(BackupConfig.Category.VIDEOS);
		}

		if (this.settings.isBackupContacts()) {
			types.add(BackupConfig.Category.CONTACTS);
		}

		if (this.settings.isBackupMessages()) {
			types.add(BackupConfig.Category.MESSAGES);
		}

		if (this.settings.isBackupCalendars()) {
			types.add(BackupConfig.Category.CALENDARS);
		}

		return types;
	}

	/**
	 * Selects not-uploaded rows other than folders in the selected categories. These are the items
	 * uploaded by runBackup.
	 */
	private RealmQuery buildPendingUploadQuery(Realm realmInstance) {
		RealmQuery<BackupItem> pendingItems = realmInstance.where(BackupItem.class)
				.equalTo("isUploaded", false)
				.notEqualTo("mimeType", "folder")
				.beginGroup();

		for(int i = 0; i < this.mediaTypes.size(); ++i) {
			String mimeType = null;
			if (i != 0) {
				pendingItems.or();
			}

			switch((BackupConfig.Category)this.mediaTypes.get(i)) {
				case IMAGES:
					mimeType = "image/";
					break;
				case VIDEOS:
					mimeType = "video/";
					break;
				case CONTACTS:
					mimeType = "text/x-vcard";
					break;
				case MESSAGES:
					mimeType = "application/xml";
					break;
				case CALENDARS:
					mimeType = "text/calendar";
					break;
				default:
					continue;
			}

			pendingItems.beginsWith("mimeType", mimeType);
		}

		pendingItems.endGroup().sort("path", Sort.ASCENDING);
		return pendingItems;
	}

	/**
	 * Selects uploaded rows that have chunk hashes. buildFolderTree rebuilds the tree from these.
	 */
	private RealmQuery buildUploadedHashedQuery(Realm realmInstance) {
		RealmQuery<BackupItem> hashedItems = realmInstance.where(BackupItem.class)
				.equalTo("isUploaded", true)
				.isNotEmpty("hashSequence")
				.beginGroup();

		for(int i = 0; i < this.mediaTypes.size(); ++i) {
			String mimeType = null;
			if (i != 0) {
				hashedItems.or();
			}

			switch((BackupConfig.Category)this.mediaTypes.get(i)) {
				case IMAGES:
					mimeType = "image/";
					break;
				case VIDEOS:
					mimeType = "video/";
					break;
				case CONTACTS:
					mimeType = "text/x-vcard";
					break;
				case MESSAGES:
					mimeType = "application/xml";
					break;
				case CALENDARS:
					mimeType = "text/calendar";
					break;
				default:
					continue;
			}

			hashedItems.beginsWith("mimeType", mimeType);
		}

		hashedItems.endGroup().sort("path", Sort.ASCENDING);
		return hashedItems;
	}

	/**
	 * Runs one full backup pass. The static running flag is true until this method returns or
	 * throws.
	 */
	public void runBackup() throws IOException, InterruptedException, NoSuchAlgorithmException, AppException {
		running = true;
		try {
			this.fetchLatestSnapshot();
			if (this.rootFolder== null) this.buildFolderTree();

			Realm realm = Realm.getInstance(BackupConfig.getRealmConfiguration());
			try {
				ProgressCounter counter = new ProgressCounter(realm);
				KeepitApplication.getInstance().getNetworkManager().onBackupStarting();
				RealmQuery<BackupItem> query = this.buildPendingUploadQuery(realm);
				RealmResults<BackupItem> results = query.findAll();
				counter.total = results.size();
				// The device is registered and the start is announced only when there is work to
				// do: the root is not uploaded, the root has a size, or items are pending.
				if (!this.rootFolder.uploaded || this.rootFolder.getSize() > 0L || counter.total > 0) {
					try {
						this.registerDevice();
					} catch (Exception e) {
						if (e instanceof AppException) {
							AppLog.INSTANCE.warnWithError("Couldn't find device", e);
						}
						throw e;
					}

					KeepitApplication.getInstance().getNetworkManager().setUploadedBytes(0L);
					KeepitApplication.getInstance().getNetworkManager().onBackupStarted();
					AppLog.INSTANCE.info("Backup has been started");
				}

				// This counter is separate from the one uploadItems creates, and only its total is
				// used below.
				this.uploadItems(results, realm);
				if (!this.cancelled) {
					if (!this.rootFolder.uploaded) {
						this.uploadFolderSnapshot(this.rootFolder, realm);
					}

					// A failed completed snapshot is only logged, and SNAPSHOT_CREATED is still
					// reported afterwards.
					try {
						if (this.needsNewSnapshot(this.rootFolder.getHashes().get(0)) && this.rootFolder.children.size() > 0) {
							this.postSnapshot(this.rootFolder.getHashes().get(0), "c");
							Analytics.INSTANCE.reloadDevices("Update after completed snapshot");
						}

						this.sendProgress("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_STATUS", -1, -1);
					} catch (AppException e) {
						AppLog.INSTANCE.warnWithError("Couldn't crate completed snapshot", e);
					}

					KeepitApplication.getInstance().getNetworkManager().sendDeviceStatus(SyncState.SNAPSHOT_CREATED, null, "100");
				}

				// The completion broadcast is sent only for more than 10 items on a run that was
				// not cancelled. Smaller runs with pending items are only logged.
				if (counter.total > 10 && !this.cancelled) {
					Intent localIntent = new Intent("com.aldedor.android.backup.notification.BACKUP_COMPLETE");
					LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
				} else if (counter.total > 0) {
					AppLog.INSTANCE.info(this.cancelled ? "Backup has been canceled" : "Backup completed");
				}
			} catch (Throwable e) {
				try {
					realm.close();
				} catch (Throwable e1) {
					e.addSuppressed(e1);
				}

				throw e;
			}

			realm.close();
		} finally {
			running = false;
		}

	}
}
