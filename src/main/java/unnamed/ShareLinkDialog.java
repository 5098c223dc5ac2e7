/*
 * Creates a public share link for a device, a browsed item, a set of extension files or one mail
 * item, then lets the user copy it, send it to an app, or change its password and expiry. Outside
 * edit mode, onCreateView routes the "action" argument to a method that fills path and title and
 * calls createShareLink; in edit mode, the link from the arguments is shown as is. Password and
 * expiry changes go through updateShareLink, which sends the guid cut from the link and mirrors
 * the result into a cached Realm Share. Realm lives from onCreateView to onDestroyView.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ShareLinkDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * This tag is attached to every network request here and passed to cancelPending on detach; it
     * also serves as the log tag.
     */
    public static final String TAG = "g20";

    // Values of the expiry unit picker (1-based index into R.array.timesShare)
    private static final int UNIT_MINUTES = 1;
    private static final int UNIT_HOURS = 2;
    private static final int UNIT_DAYS = 3;
    private static final int UNIT_WEEKS = 4;
    private static final int UNIT_MONTHS = 5;

    /**
     * Starts empty, but onCreate overwrites it with the "shareLink" argument, which is null when
     * absent, so readers check for both null and empty.
     */
    private String shareLink = "";
    /**
     * The "password" argument replaces this and may be null. updateShareLink compares each new
     * password against it.
     */
    private String password = "";
    /**
     * In edit mode no link is created on open; the dialog shows the one passed in.
     */
    private boolean editMode = false;
    private GridView appGrid;
    private String deviceId;
    private String snapshotHash;
    private CloseListener listener;
    /**
     * One progress fragment is shared by create and update, and every response callback dismisses
     * it, on success or failure.
     */
    private ProgressDialogFragment loadingDialog;
    private String path;
    /**
     * Set in onAttach and used for the clipboard, the package manager and the alert builders, so
     * those need the fragment attached.
     */
    private Context context;
    private Realm realm;
    /**
     * Together with expireUnit this defaults to 3 weeks, which getExpiryMinutes turns into 3 × 7 ×
     * 24 × 60 = 30240 minutes.
     */
    private int expireAmount = 3;
    private int expireUnit = UNIT_WEEKS;
    /**
     * The share's expiry as last sent, or as it came in the arguments; null when it never expires.
     * Password changes send it again, so they keep the expiry.
     */
    private String expires;

    public interface CloseListener {
        void onClose();
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * These views are assigned in onCreateView; callbacks that can arrive later check them for
     * null.
     */
    @Nullable
    private TextView lifeTimeView;

    @Nullable
    private TextView sharedLinkView;

    @Nullable
    private TextView passwordView;

    /**
     * Fetches fresh resources and applies their visible flag to the password row. An error leaves
     * the visibility that onCreateView set.
     */
    private void refreshPasswordVisibility() {
        KeepitApplication.getInstance().getNetworkManager().fetchResources(new ResponseCallback<KeepitResources>() {
            @Override
            public void onResponse(KeepitResources result) {
                if (passwordView != null) {
                    passwordView.setVisibility(!result.visible ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Tapping the link copies it again. Done notifies the listener before dismissing, while
        // Cancel only dismisses.
        switch (v.getId()) {
            case R.id.tvSharedLink:
                copyLinkToClipboard(shareLink);
                break;
            case R.id.btCancel:
                dismiss();
                break;
            case R.id.btDone:
                if (listener != null) listener.onClose();
                dismiss();
                break;
            case R.id.tvPasswordProtection:
                showPasswordDialog();
                break;
            case R.id.tvLifeTime:
                showExpiryDialog();
                break;
        }
    }

    private void copyLinkToClipboard(String shareLink) {
        // Copies the link as plain text, labelled with the share subject string; this also runs
        // right after a link is created.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(getString(R.string.share_link_subject), shareLink);
        clipboardManager.setPrimaryClip(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so back or an outside touch does not close it; only Cancel, Done or a
        // share error dismisses it.
        setCancelable(false);

        loadingDialog = new ProgressDialogFragment();
        NotificationHelper.INSTANCE.cancelNotification(1026);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys leave their fields null. path must be present for the share methods,
            // which call methods on it.
            deviceId = bundle.getString("deviceId");
            snapshotHash = bundle.getString("snapshotHash", null);
            path = bundle.getString("path");
            editMode = bundle.getBoolean("editMode", false);
            password = bundle.getString("password", null);
            shareLink = bundle.getString("shareLink", null);
            expires = bundle.getString("expires", null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns a placeholder dialog with an empty layout: pinned to the bottom, full width,
        // wrapped height and a transparent background. DialogFragment then installs the view from
        // onCreateView as its content.
        RelativeLayout root = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(FormatUtils.getColor(R.color.transparent)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened here and closed in onDestroyView; shareBrowsingItems and updateShareLink use it.
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
        View root = inflater.inflate(R.layout.fragment_share_fragment_dialog, container, false);

        lifeTimeView = root.findViewById(R.id.tvLifeTime);
        lifeTimeView.setOnClickListener(this);

        sharedLinkView = root.findViewById(R.id.tvSharedLink);
        sharedLinkView.setOnClickListener(this);
        // Shows a passed-in link, as in edit mode; otherwise the view keeps its initial text until
        // createShareLink succeeds.
        if (this.shareLink != null && !this.shareLink.isEmpty()) {
            sharedLinkView.setText(shareLink);
        }

        passwordView = root.findViewById(R.id.tvPasswordProtection);
        passwordView.setOnClickListener(this);

        // Starts from the resources the network manager already holds. refreshPasswordVisibility
        // replaces this once a fresh fetch answers.
        if (!KeepitApplication.getInstance().getNetworkManager().getResources().visible) {
            passwordView.setVisibility(View.GONE);
        } else {
            passwordView.setVisibility(View.VISIBLE);
        }

        refreshPasswordVisibility();

        Button cancel = root.findViewById(R.id.btCancel);
        cancel.setOnClickListener(this);

        Button done = root.findViewById(R.id.btDone);
        done.setOnClickListener(this);

        String[] expTimes = getResources().getStringArray(R.array.timesShare);

        // Indexes timesShare with unit − 1, so the default unit 4 reads the fourth label.
        lifeTimeView.setText(String.valueOf(expireAmount) + " " + expTimes[expireUnit - 1]);
        appGrid = root.findViewById(R.id.gridViewShareAppList);
        // The grid lists every activity that accepts a plain-text ACTION_SEND; tapping one calls
        // onItemClick.
        ShareAppAdapter adapter = new ShareAppAdapter(context, queryShareTargets());
        appGrid.setAdapter(adapter);
        appGrid.setOnItemClickListener(this);

        // Outside edit mode the link is created as soon as the view exists, using the default
        // expiry.
        if (!editMode && getArguments() != null) {
            handleAction(getArguments());
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Passes TAG, shared by all requests here, to cancelPending once the fragment leaves its
        // host.
        KeepitApplication.getInstance().cancelPending(TAG);
    }

    private void handleAction(Bundle bundle) {
        String action = bundle.getString("action");

        // A missing action only logs; no request is made and the dialog stays open without a link.
        if (action == null) {
            Log.e(TAG, "createLinkRegardingAction: Action is NULL!");
            return;
        }

        // An unknown action matches no case, so nothing is created.
        switch (action) {
            case "com.aldedor.android.fragment.dialog.ACTION_SHARE_DEVICE":
                shareDevice();
                break;
            case "com.aldedor.android.fragment.dialog.ACTION_SHARE_BROWSING_ITEMS":
                shareBrowsingItems();
                break;
            case "com.aldedor.android.fragment.dialog.ACTION_SHARE_EXTENSION_ITEMS":
                shareExtensionItems(bundle);
                break;
            case "com.aldedor.android.fragment.dialog.ACTION_SHARE_FILESTREAM_ITEMS":
                shareFilestreamItems(bundle);
                break;
        }
    }

    private void shareFilestreamItems(Bundle bundle) {
        MailItem item = bundle.getParcelable("item");

        if (item == null) {
            Log.e(TAG, "shareFilestreamItems: item is NULL!");
            return;
        }

        // Folders send a null title and files send their name; the snapshot hash from the
        // arguments is passed on.
        String title = item.isFolder() ? null : item.getName();
        int expiryMinutes = getExpiryMinutes();

        createShareLink(title, expiryMinutes, password, snapshotHash);
    }

    private void shareExtensionItems(Bundle bundle) {
        List<SelectedFile> files = bundle.getParcelableArrayList("shareFileList");

        // A missing list only logs, and no link is created.
        if (files == null) {
            Log.e(TAG, "shareExtensionItems: fileList == NULL!");
            return;
        }

        String title;

        // Several files share their folder path with no title: "" becomes "/" and "docs" becomes
        // "/docs/".
        if (files.size() > 1) {
            if (this.path.isEmpty()) {
                this.path = "/";
            } else {
                this.path = "/" + this.path + "/";
            }

            title = null;
        } else {
            // A single file gets its own path: "docs" and "a.txt" give "/docs/a.txt", and an empty
            // path gives "/a.txt". The file name becomes the title.
            String prefix = this.path.isEmpty() ? "" : "/";

            this.path = prefix + this.path + "/" + files.get(0).name;
            title = files.get(0).name;
        }

        // path is rewritten in place, so a second run would start from the already rewritten
        // value.
        this.path = NameMasker.mask(this.path);
        int expiryMinutes = getExpiryMinutes();

        createShareLink(title, expiryMinutes, password, snapshotHash);
    }

    private void shareBrowsingItems() {
        // Finds the first cached item matching device, snapshot and path; a miss logs and creates
        // nothing.
        MailItem item = realm.where(MailItem.class)
                .equalTo("deviceId", deviceId)
                .equalTo("snapshotHash", snapshotHash)
                .equalTo("path", path)
                .findFirst();

        if (item == null) {
            Log.e(TAG, "shareBrowsingItems: item is NULL!");
            return;
        }

        String title = item.isFolder() ? null : item.getName();
        int expiryMinutes = getExpiryMinutes();

        // Unlike the filestream case, no snapshot hash is sent here, even though it took part in
        // the lookup.
        createShareLink(title, expiryMinutes, password, null);
    }

    private void shareDevice() {
        // A device share always covers the root, with no title and no snapshot.
        if (!path.equals("/")) {
            path = "/";
        }

        int expiryMinutes = getExpiryMinutes();

        createShareLink(null, expiryMinutes, password, null);
    }

    /**
     * Shows progress while creating. On success it stores, shows and copies the link and the dialog
     * stays open. On failure it shows a message and dismisses.
     */
    private void createShareLink(String name, int expiryMinutes, String password, String snapshotHash) {
        loadingDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);

        Share newShare = new Share();
        // A positive minute count becomes a UTC timestamp; zero or less sends no expiry.
        newShare.setExpires(expiryMinutes > 0 ? formatExpiryUtc(expiryMinutes) : null);
        newShare.setDeviceId(this.deviceId);
        newShare.setTitle(name);
        // An empty path is sent as the root "/".
        newShare.setPath(this.path.isEmpty() ? "/" : this.path);

        // password here is the parameter, which callers fill from the field; null leaves it unset
        // on the request.
        if (password != null) {
            newShare.setPassword(password);
        }

        if (snapshotHash != null) {
            newShare.setSnapshotHash(snapshotHash);
        }

        KeepitApplication.getInstance().getNetworkManager().createPublicLink(new ResponseCallback<String>() {
            @Override
            public void onResponse(String link) {
                shareLink = link;
                // Remembering the expiry that was sent lets later password changes resend it
                // unchanged.
                expires = newShare.getExpires();
                sharedLinkView.setText(shareLink);
                copyLinkToClipboard(shareLink);
                loadingDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showShareError(error);
            }
        }, newShare, TAG);
    }

    /**
     * Does nothing once detached. HTTP 402 or 403 gives the forbidden message, and any other
     * failure the unavailable one.
     */
    private void showShareError(VolleyError error) {
        if (getContext() == null) {
            return;
        }

        int resId = R.string.share_link_unavailable;

        if (error == null || error.networkResponse == null) {
            resId = R.string.share_link_unavailable;
        } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED || error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            resId = R.string.share_link_forbidden;
        }

        String message = getContext().getString(resId);
        NotificationReceiver.showMessage(message, NotificationReceiver.TYPE_INFO);
        dismiss();
    }

    private String formatExpiryUtc(int expiryMinutes) {
        // Adds the minutes to the current time and prints the result in UTC with a literal Z. For
        // example, 90 minutes added at 10:00 UTC prints as ...T11:30:00Z.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, expiryMinutes);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(calendar.getTime());
    }

    /**
     * The unit follows the picker's 1-based values, and a month counts as 30 days. For example, 2
     * days give 2 × 24 × 60 = 2880 minutes, and the maximum of 60 months gives 2,592,000, well
     * within int.
     */
    private int getExpiryMinutes() {
        int expiryMinutes;

        switch (this.expireUnit) {
            case UNIT_MINUTES:
                expiryMinutes = expireAmount;
                break;
            case UNIT_HOURS:
                expiryMinutes = expireAmount * 60;
                break;
            case UNIT_DAYS:
                expiryMinutes = expireAmount * 60 * 24;
                break;
            case UNIT_WEEKS:
                expiryMinutes = expireAmount * 60 * 24 * 7;
                break;
            case UNIT_MONTHS:
                expiryMinutes = expireAmount * 60 * 24 * 30;
                break;
            default:
                // Any other unit falls back to 30240 minutes, the same as the 3-week default.
                expiryMinutes = 30240;
        }

        return expiryMinutes;
    }

    private String extractShareGuid(String shareLink) {
        String[] parts = shareLink.split("/");

        if (parts.length < 5) {
            Log.e("ShareFragmentDialog", "getShareGuid: could not get share guid");
            return "";
        }

        return parts[4];
    }

    private List queryShareTargets() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        PackageManager manager = context.getPackageManager();
        return manager.queryIntentActivities(sharingIntent, 0);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter items are the ResolveInfo objects from queryShareTargets.
        shareToApp((ResolveInfo) parent.getAdapter().getItem(position));
    }

    private void shareToApp(ResolveInfo target) {
        Intent intent = new Intent();
        // Targets the chosen activity directly and sends the current link as text, with the share
        // subject.
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareLink);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject));
        intent.setPackage(target.activityInfo.packageName);
        startActivity(intent);
    }

    private void showPasswordDialog() {
        AlertDialog alert;
        View dialogView = getDialog().getLayoutInflater().inflate(R.layout.password_protection_layout, null);
        final TextInputEditText etPassword = dialogView.findViewById(R.id.etPassword);

        // Prefills a set password; null or empty leaves the field blank.
        if (this.password != null && !this.password.isEmpty()) {
            etPassword.setText(this.password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.auth_resetpassword_dlg_ok), (dialog, which) -> onPasswordSubmitted(etPassword, dialog, which))
            .setNegativeButton(getString(R.string.notif_bt_text_cancel), (dialog, which) -> onDialogCancel(dialog, which));

        alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE); // Removes the title header and separators in dialog.
        alert.show();

        TextView tvNoPassword = dialogView.findViewById(R.id.tvNoPassword);

        // The remove-password option only appears when a password is set.
        if (this.password == null || this.password.isEmpty()) {
            tvNoPassword.setVisibility(View.GONE);
        }

        // The listener is set after show; tapping the option cancels the alert and removes the
        // password.
        tvNoPassword.setOnClickListener((view) -> onPasswordRemoved(alert, view));
    }

    private void showExpiryDialog() {
        AlertDialog alert;
        View dialogView = getDialog().getLayoutInflater().inflate(R.layout.expiretion_picker_layout, null);

            NumberPicker npValue = dialogView.findViewById(R.id.npValue);
            npValue.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The amount runs from 1 to 60. The unit picker's values 1 to 5 match UNIT_MINUTES to
            // UNIT_MONTHS and are labelled from timesShare.
            npValue.setMaxValue(60);
            npValue.setMinValue(1);
            npValue.setValue(this.expireAmount);

            NumberPicker npGroup = dialogView.findViewById(R.id.npGroup);
            npGroup.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npGroup.setMaxValue(5);
            npGroup.setMinValue(1);
            String[] expTimes = getResources().getStringArray(R.array.timesShare);
            npGroup.setDisplayedValues(expTimes);
            npGroup.setValue(this.expireUnit);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.auth_resetpassword_dlg_ok),
                (dialog, which) -> onExpiryPicked(npValue, npGroup, dialog, which)
            )
            .setNegativeButton(getString(R.string.notif_bt_text_cancel), (dialog, which) -> onExpiryCancel(dialog, which));

        alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE); // Removes the title header and separators in dialog.
        alert.show();

        TextView tvNotExpirable = dialogView.findViewById(R.id.tvNotExpirable);
        // Tapping the no-expiry option bypasses the pickers and sends the share without an expiry.
        tvNotExpirable.setOnClickListener((view) -> onNoExpiryChosen(alert, view));
    }

    /**
     * Sends the share's current expiry with the new password, so the expiry stays.
     */
    private void onPasswordSubmitted(TextInputEditText etPassword, DialogInterface dialog, int which) {
        String password = etPassword.getText().toString();
        // The guid comes from the current link; without a usable link it is the empty string.
        String shareGuid = extractShareGuid(shareLink);
        updateShareLink(shareGuid, expires, password);
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Removal is sent as an empty password, which the cache stores as null, with the share's
     * current expiry.
     */
    private void onPasswordRemoved(AlertDialog alert, View view) {
        alert.cancel();
        String shareGuid = extractShareGuid(shareLink);
        updateShareLink(shareGuid, expires, "");
    }

    /**
     * Sends the new expiry together with the current password, so a protected share stays
     * protected.
     */
    private void onExpiryPicked(NumberPicker npValue, NumberPicker npGroup, DialogInterface dialog, int which) {
        this.expireAmount = npValue.getValue();
        this.expireUnit = npGroup.getValue();
        // Builds the label from the picker's own displayed values, so amount 5 with unit 3 shows
        // "5" followed by the third label.
        this.lifeTimeView.setText(String.format(Locale.getDefault(), "%d %s", this.expireAmount, npGroup.getDisplayedValues()[this.expireUnit - 1]));

        String shareGuid = extractShareGuid(shareLink);
        // The new expiry counts from now, not from the old expiry. The amount and unit stay set
        // even if the request fails.
        updateShareLink(shareGuid, formatExpiryUtc(getExpiryMinutes()), password);
    }

    private static void onExpiryCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Sends no expiry with the current password, and the label switches to the unlimited text.
     */
    private void onNoExpiryChosen(AlertDialog alert, View view) {
        alert.cancel();
        // The label changes before the request is answered and stays changed if it fails.
        // expireAmount and expireUnit keep their old values.
        this.lifeTimeView.setText(getString(R.string.keyLinkExpirationUnlimited));
        String shareGuid = extractShareGuid(shareLink);
        updateShareLink(shareGuid, null, password);
    }

    /**
     * On success updates the cached Share with a matching guid, if any, and then the password and
     * expiry fields. A null expires sends no expiry. On failure shows the error and dismisses.
     */
    private void updateShareLink(String guid, String expires, String password) {
        loadingDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);

        Share share = new Share();
        share.setGuid(guid);
        share.setExpires(expires);
        share.setPassword(password);

        KeepitApplication.getInstance().getNetworkManager().updatePublicLink(new ResponseCallback<Void>() {
            @Override
            public void onResponse(final Void result) {
                // Runs the cache write on a background thread; the lambda's realm is the instance
                // that call supplies, not the field.
                realm.executeTransactionAsync((realm) -> {
                    Share savedShare = realm.where(Share.class)
                            .equalTo("guid", guid)
                            .findFirst();

                    // If the share is not in the cache, the write is skipped, yet the success
                    // block below still runs and updates the fields.
                    if (savedShare == null) {
                        return;
                    }

                    // Writes the password only when one is given and it differs from the field's
                    // current value.
                    if (password != null && !password.equals(ShareLinkDialog.this.password)) {
                        savedShare.setPassword(password.isEmpty() ? null : password);
                    }

                    savedShare.setExpires(expires);
                },
                () -> {
                    // Runs after the transaction commits. After a removal the field keeps "",
                    // while the cache holds null.
                    if (password != null) {
                        ShareLinkDialog.this.password = password;
                    }
                    ShareLinkDialog.this.expires = expires;

                    loadingDialog.dismiss();
                });
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showShareError(error);
            }
        }, share, TAG);
    }
}
