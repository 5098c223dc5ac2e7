/*
 * A file backup entry whose content is split into hashed chunks and uploaded one chunk at a time.
 * upload walks the chunk hashes in order, asks the server whether each object exists, and sends
 * missing ones from a single source stream. When the last chunk is confirmed, it marks the
 * matching BackupItem as uploaded in Realm.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.SneakyThrows;

public class ChunkedFileUpload extends AbstractUploadItem {
	
	public ChunkedFileUpload() {
		this.status = 1;
	}
	
	public ChunkedFileUpload(String name) {
		this();
		setName(name);
	}
	
	/**
	 * Looks up the stored BackupItem by uri and changes nothing if none exists; it must run inside
	 * a Realm transaction.
	 */
	private static void markUploaded(BackupItem item, Realm realm) {
		BackupItem src = realm.where(BackupItem.class).equalTo("uri", item.realmGet$uri()).findFirst();
		if (src != null) src.realmSet$isUploaded(true);
	}
	
	public void addChunkHash(String hash) {
		this.hashes.add(hash);
	}
	
	public void addAttribute(Property2 attribute) {
		this.getAttributes().add(attribute);
	}
	
	/**
	 * SneakyThrows lets checked exceptions such as InterruptedException escape without a throws
	 * clause.
	 */
	@SneakyThrows
	public void upload(BackupItem backupItem, Context context, String authorization, String uploadEndpoint, Realm realm) {
		InputStream inputStream = openSourceStream(backupItem, context);
		// number of chunks already on the server since the last uploaded one
		int numEqual = 0;
		boolean allUploaded = false;
		
		try {
			// allUploaded is set only when the last hash is already present or has been sent. An
			// interrupt skips the remaining hashes without throwing, so allUploaded stays false.
			for (int i = 0; i < hashes.size(); ++i) {
				String hash = (String) hashes.get(i);
				try {
					if (!Thread.currentThread().isInterrupted()) {
						URL checkUrl = new URL(uploadEndpoint + "/object/" + hash);
						Pair headResponse;
						
						try {
							headResponse = headRequest(authorization, checkUrl);
						}
						catch (IOException ioe) {
							throw new ServiceException("Couldn't check hash", ioe);
						}
						
						if ((int) headResponse.second == HttpURLConnection.HTTP_NO_CONTENT) {
							if (i == hashes.size() - 1) allUploaded = true;
							numEqual++;
						} else if ((int) headResponse.second == HttpURLConnection.HTTP_NOT_FOUND) {
							// numEqual, the count of chunks found present since the last one sent,
							// is passed along with the stream; hashes that are present, present,
							// then missing pass 2.
							if (uploadChunk(inputStream, hash, uploadEndpoint, authorization, numEqual)) {
								numEqual = 0;
								if (i == hashes.size() - 1) allUploaded = true;
							} else throw new ServiceException("Couldn't upload chunk");
						} else throw new ServiceException("Couldn't check hash. Status code: " + headResponse.second);
					}
				} catch (InterruptedException ie) {
					throw ie;
				} catch (Exception ex) {
					AppLog.INSTANCE.warn(ex.getMessage());
					throw new ServiceException("Couldn't upload chunk", ex);
				}
			}
			
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					
				}
			
		}
		
		if (allUploaded)
			realm.executeTransaction(realm1 -> markUploaded(backupItem, realm1));
	}
}
