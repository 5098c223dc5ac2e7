/*
 * Shows which item of a share is uploading, and starts that upload when the fragment is created.
 * onCreateView registers a local broadcast receiver, then either reattaches to a share passed in
 * its arguments or takes the host's share, fetches the shared-files folder token and hands the
 * share to ForegroundShareService. The service's ITEM_UPLOADING broadcasts drive the thumbnail and
 * the "Uploading n/m" text, and SHARING_FINISHED passes the snapshot hash on to onSharingFinished.
 * The receiver is unregistered in onPause and registered again in onResume.
 */
package com.aldedor.android.objectstore.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;

import unnamed.LocalBroadcastReceiver;
import unnamed.FileTypes;
import unnamed.ResponseCallback;
import unnamed.SelectedFile;

/**
 * Shows the upload progress of a share. The upload itself runs in the {@link ForegroundShareService};
 * progress updates arrive through a local {@link android.content.BroadcastReceiver} registered by
 * this fragment.
 */
public class ShareProgressFragment extends BaseShareFragment {

  /**
   * Tag passed with this fragment's network requests and used again in onDestroyView to cancel
   * them.
   */
  static final String TAG = "com.aldedor.android.objectstore.sharing.g";

	private ImageView previewImage;
	private TextView progressText;

	private SharingSnapshot shareRequest;
	/**
	 * Non-null exactly while a receiver is registered; registerUploadReceiver and onPause use it
	 * as the registration flag.
	 */
	private LocalBroadcastReceiver uploadReceiver;

	@Override public int getTitle() {
		return R.string.share;
	}

	@Override void resetProgress() {
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_share, container, false);

		previewImage = rootView.findViewById(R.id.ivImage);
		progressText = rootView.findViewById(R.id.tvProgress);

		Button cancelButton = rootView.findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(this::onCancelClicked);

		// Registered before any upload is started here; onResume calls this again, but the null
		// check inside keeps a single registration.
		registerUploadReceiver(KeepitApplication.getAppContext());

		// True only when a share is already running and the arguments carry a system-drive share;
		// then the fragment only reattaches to it and does not start a second upload.
		boolean switchedFragmentsInsideSharingActivity = readShareArguments();
		if (!switchedFragmentsInsideSharingActivity) {
			shareRequest = shareHost.getShare();
			startSharing();
		}

		return rootView;
	}

	private boolean readShareArguments() {
		// Arguments are only used while a share is in progress
		if(!SharingSnapshot.isSharing()) {
			return false;
		}

		// Stays false when there are no arguments or the flag is unset, so onCreateView falls back
		// to starting a new share from the host.
		boolean storeToSystemDrive = false;
		Bundle args = getArguments();
		if(args != null) {
			storeToSystemDrive = args.getBoolean("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_SYSTEM_DRIVE", false);
			if(storeToSystemDrive) {
				shareRequest = args.getParcelable("com.aldedor.android.objectstore.sharing.KEY_SHARE");
				if(shareRequest != null) {
					// files is what showUploadProgress indexes and what onSharingFinished
					// receives, so it has to match the share being uploaded.
					files = shareRequest.items;
				}
			}
		}

		return storeToSystemDrive;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();

		// Cancels pending requests issued under TAG, such as the folder lookup made in
		// startSharing.
		KeepitApplication.getInstance().cancelPending(TAG);
	}
	
  private void startSharing() {
    // The address we share to
    KeepitApplication.getInstance()
        .getNetworkManager()
        .getSharedFilesFolder(new ResponseCallback<String>() {
          @Override public void onResponse(String response) {
            onTokenLoaded(response);
          }

          @Override public void onError(VolleyError error) {

          }

          // The token from the folder lookup becomes the share's deviceId and the path is set
          // before the service starts, so the upload goes to the top of the shared-files folder.
          private void onTokenLoaded(String token) {
            shareRequest.deviceId = token;
            shareRequest.path = ""; // Root folder
            ForegroundShareService.Companion.startSystemDriveSharing(KeepitApplication.getAppContext(), shareRequest);
          }
        }, TAG);
  }

  private void onCancelClicked(View view) {
    // Stops the upload service first, then lets the host cancel its share.
    ForegroundShareService.Companion.stopSharing(KeepitApplication.getAppContext());
    shareHost.cancelShare();
	}

	private void showUploadProgress(int itemPosition) {
		SelectedFile uploadTarget = files.get(itemPosition);
		// If it's an image or video, show thumbnail. Otherwise show a generic image icon.
		Bitmap bitmap = createThumbnail(getContext(), uploadTarget);

		if(bitmap == null) {
			previewImage.setImageDrawable(getContext().getResources().getDrawable(R.mipmap.ic_image));
		}
		else {
			previewImage.setImageBitmap(bitmap);
		}

		// itemPosition is zero-based, so position 2 of five files shows "Uploading 3/5".
		String message = MessageFormat.format("Uploading {0}/{1}",
			itemPosition + 1, files.size());
		progressText.setText(message);
	}

	private Bitmap createThumbnail(Context context, SelectedFile uploadTarget) {
		// A missing mime type is looked up from the file extension and stored on the item, so a
		// later broadcast for the same item skips the lookup.
		if(uploadTarget.mimeType == null) {
			uploadTarget.mimeType =  FileTypes.getMimeTypeForExtension(FilenameUtils.getExtension(uploadTarget.fileName));
		}

		if(uploadTarget.mimeType == null)
			return null;

		// A mediaId of 0 or below means the item has no MediaStore entry, so an image is decoded
		// from its uri and scaled to a 200 by 160 thumbnail instead.
		if(uploadTarget.mediaId <= 0 && uploadTarget.mimeType.startsWith("image/")) {
			// Item not yet in media store, decode file first
			InputStream imageStream = null;
			try {
				imageStream = context.getContentResolver().openInputStream(uploadTarget.uri);
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			Bitmap image = BitmapFactory.decodeStream(imageStream);
			try {
				if(imageStream != null) {
					imageStream.close();
					return ThumbnailUtils.extractThumbnail(image, 200, 160);
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

		// Items with a MediaStore id use the system's micro thumbnail; anything that is neither
		// image nor video is logged and gets no bitmap, so the caller shows the generic icon.
		if(uploadTarget.mimeType.startsWith("image/")) {
			return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
				uploadTarget.mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		else if(uploadTarget.mimeType.startsWith(("video/"))) {
			return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
				uploadTarget.mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
		}
		else {
			Log.e(TAG, "getBitmap: file.mimeType");
			return null;
		}
	}

	@Override public void onPause() {
		super.onPause();

		// While paused, no receiver is registered here, so broadcasts sent then are not seen by
		// this fragment; clearing the field lets onResume register a fresh one.
		if(uploadReceiver != null) {
			LocalBroadcastManager.getInstance(KeepitApplication.getAppContext())
				.unregisterReceiver(uploadReceiver);
			uploadReceiver = null;
		}
	}

	@Override public void onResume() {
		super.onResume();

		registerUploadReceiver(KeepitApplication.getAppContext());
	}

	private void registerUploadReceiver(Context context) {
		// Both onCreateView and onResume call this, so an existing receiver is kept rather than
		// registered twice.
		if(uploadReceiver != null) {
			return;
		}

		uploadReceiver = new LocalBroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				String action = intent.getAction();

				if (action == null) return;

				Bundle extras = intent.getExtras();

				// An item is being uploaded, show it in the view
				if(action.equals("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADING")) {
					if(extras != null) {
						// A missing position defaults to 0, which shows the first file.
						int itemPosition = extras.getInt("com.aldedor.android.objectstore.sharing.KEY_ITEM_POSITION", 0);
						showUploadProgress(itemPosition);
					}
				} else if (action.equals("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED")) {
					if(extras != null) {
						String snapshotHash = extras.getString(
							"com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH", "");
						// An empty or absent hash is ignored; otherwise shareRequest must be set
						// by now, since its deviceId and path go to onSharingFinished.
						if (!snapshotHash.isEmpty()) {
							onSharingFinished(files, shareRequest.deviceId, shareRequest.path, snapshotHash);
						}
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADING");
		intentFilter.addAction("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED");
		LocalBroadcastManager.getInstance(context).registerReceiver(uploadReceiver, intentFilter);
	}
}
