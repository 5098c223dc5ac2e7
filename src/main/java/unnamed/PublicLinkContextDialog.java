/*
 * Context menu for one public link (Share), loaded from Realm by the guid argument. onAttach loads
 * the share, builds the menu and creates the progress dialog. onItemClick maps the tapped row to
 * delete, edit or share-via-app. Deletion calls the server first and removes the local record only
 * after the server succeeds, then closes the progress dialog and the menu. A network error closes
 * only the progress dialog and leaves the menu open.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import io.realm.Realm;

import java.util.ArrayList;

public class PublicLinkContextDialog extends ContextMenuDialog {
  public static final String CONTEXT_TAG = "com.aldedor.android.fragment.dialog.context." + PublicLinkContextDialog.class.getCanonicalName();
  private Share currentItem;
  private ProgressDialogFragment dialog;

  private void deleteShare(Share share) {
    showDialog();

    // Only the guid string is captured because the async transaction below runs on its own Realm
    // instance and cannot use the share object managed by this one.
    final String guid = share.getGuid();
    KeepitApplication.getInstance().getNetworkManager().deletePublicLink(new ResponseCallback<Void>() {

      // Runs inside the background transaction; a share that is already gone is skipped.
      private static void deleteByGuid(@NonNull String guid, Realm realm) {
        Share share = realm.where(Share.class).equalTo("guid", guid).findFirst();
        if (share != null) {
          share.deleteFromRealm();
        }
      }

      private void onTransactionDone() {
        dismissDialog();
        dismissIfAdded();
      }

      @Override
      public void onError(VolleyError error) {
        // The local record and the menu are kept, so the user can choose again.
        dismissDialog();
      }

      @Override
      public void onResponse(Void response) {
        // The local delete starts only after the server has confirmed, and onTransactionDone runs
        // only when the transaction succeeds.
        realm.executeTransactionAsync(realm -> deleteByGuid(guid, realm), this::onTransactionDone);
      }

    }, share.getGuid(), CONTEXT_TAG);
  }


  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  private void showEditShareDialog(Share share) {
    dismissIfAdded();
    ShareLinkDialog shareLinkDialog = new ShareLinkDialog();
    Bundle bundle = new Bundle();
    bundle.putString("deviceId", share.getDeviceId());
    bundle.putString("path", share.getPath());
    bundle.putString("snapshotHash", share.getSnapshotHash());
    bundle.putString("password", share.getPassword());
    bundle.putString("expires", share.getExpires());
    bundle.putBoolean("editMode", true);
    bundle.putString("shareLink", KeepitApplication.getInstance().getNetworkManager().buildPublicLinkUrl(share));
    bundle.putString("action", "com.aldedor.android.fragment.dialog.ACTION_SHARE_BROWSING_ITEMS");

    shareLinkDialog.setArguments(bundle);
    shareLinkDialog.show(getFragmentManager(), ShareLinkDialog.TAG);
  }

  private void shareLinkViaIntent(Share shareLink) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject));
    sendIntent.putExtra(Intent.EXTRA_TEXT, KeepitApplication.getInstance().getNetworkManager().buildPublicLinkUrl(shareLink));
    Intent intent = Intent.createChooser(sendIntent, getString(R.string.share_link_subject));

    // The chooser is started only if some app can handle a plain-text send; the menu closes either
    // way.
    if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null)
      startActivity(intent);
    dismissIfAdded();
  }

  private void showDialog() {
    // dialog is created only at the end of onAttach, so when no arguments were given it stays null
    // and no progress is shown.
    if (dialog == null) return;
    dialog.show(getFragmentManager(), ProgressDialogFragment.TAG);
  }

  /**
   * Delete is always offered, and a share without a linked item gets only that. Otherwise Edit is
   * inserted at index 0 and Share is appended, giving Edit, Delete, Share, the order onItemClick
   * indexes into by position.
   */
  protected void buildMenuItems(Share share) {
    items = new ArrayList<>();

    items.add(new ActionItem(getString(R.string.file_context_delete), R.drawable.ic_delete_share, ActionItem.Action.DELETE_PUBLIC_LINK));

    if (!share.isValidShare()) {
      return;
    }
    items.add(0, new ActionItem(getString(R.string.file_context_edit_public_link), R.drawable.ic_edit_share, ActionItem.Action.EDIT_PUBLIC_LINK));
    items.add(new ActionItem(getString(R.string.file_context_edit_share_file), R.drawable.ic_share_file_context, ActionItem.Action.SHARE_PL_TROUGH_APP));
  }

  @Override
  public void performAction(Realm realm, ActionItem.Action action, AppCompatActivity activity, MailItem targetFile) {

  }

  @Override
  protected String getActionName() {
    return null;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Bundle bundle = getArguments();
    if (bundle == null) {
      return;
    }
    String guid = bundle.getString("guid", null);
    // A missing guid or unknown share leaves currentItem null and the menu items unbuilt.
    currentItem = realm.where(Share.class).equalTo("guid", guid).findFirst();
    if (currentItem != null) {
      buildMenuItems(currentItem);
    }
    dialog = ProgressDialogFragment.newInstance();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ActionItem selectedItem = items.get(position);
    switch (selectedItem.action) {
      case DELETE_PUBLIC_LINK:
        deleteShare(currentItem);
        break;
      case EDIT_PUBLIC_LINK:
        showEditShareDialog(currentItem);
        break;
      case SHARE_PL_TROUGH_APP:
        shareLinkViaIntent(currentItem);
        break;
      default:
        break;
    }
  }
}
