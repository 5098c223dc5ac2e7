package com.aldedor.android.objectstore.sharing;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.ChunkedFileUpload;
import unnamed.ServiceException;

/**
 * Uploads the objects of one file for the share snapshot whose hash is passed to the superclass.
 * Each request carries the shared object list as extra headers.
 */
class SharedObjectUploader extends ChunkedFileUpload {
    private List<Pair<String, String>> sharedObjects;

    SharedObjectUploader(String shareSnapshotHash) {
        super(shareSnapshotHash);
    }

    /**
     * Checks every hash on the server and uploads the objects it does not know yet. The skip
     * counter counts objects already present on the server and is reset after an upload.
     */
    public void uploadObjects(Uri uri, Context context, String remoteToken, String deviceUrlBasePath)
        throws IOException, InterruptedException, ServiceException {
				// One stream serves all hashes and is read in hash order, so the hashes must
				// follow the file's chunk order.
				InputStream stream = openStream(uri, context);
        // Counts objects found on the server since the last upload. It is handed to uploadChunk
        // and reset only when that call returns true.
        int chunksSkipped = 0;
        for(int hashIndex = 0; hashIndex < hashes.size(); hashIndex++) {
            String hash = (String) hashes.get(hashIndex);
            try {
                String fileUrl = deviceUrlBasePath + "/object/" + hash;
                URL url = new URL(fileUrl);
                // Check if the object is already on the server
                int responseCode = headRequest(remoteToken, url).second;
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    boolean chunkUploaded = uploadChunk(stream, hash, deviceUrlBasePath, remoteToken, chunksSkipped);
                    if(chunkUploaded) {
                        // Reset skip counter
                        chunksSkipped = 0;
                    }
                } else if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // Do not upload chunks that exist on server side
                    chunksSkipped++;
                } else {
                    throw new ServiceException("Couldn't check object. Status code: " + responseCode);
                }
            } catch (ServiceException e) {
                // A ServiceException on one hash is logged and ends the upload with the error, so
                // the file is not reported as stored without the object.
                AppLog.INSTANCE.warn(e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }

				stream.close();
    }

    @Override public List<Pair<String, String>> getExtraHeaders() {
        // Null until setSharedObjects is called.
        return sharedObjects;
    }

	/**
	 * Hashes the file's chunks in the order uploadObjects reads them, and returns the list.
	 */
	List computeHashes(Uri uri, Context context) throws IOException, NoSuchAlgorithmException
	{
		hashes = new ArrayList();
		try (InputStream stream = openStream(uri, context)) {
			hashStream(stream);
		}
		return hashes;
	}

	InputStream openStream(Uri uri, Context context) throws FileNotFoundException
	{
		ContentResolver resolver = context.getContentResolver();
		return resolver.openInputStream(uri);
	}

	public void setSharedObjects(List<Pair<String, String>> sharedObjects) {
		this.sharedObjects = sharedObjects;
	}
}
