/*
 * Lets the user pick a destination for a share by walking a tree of FileNode objects. The root
 * holds the account's drive and remote-drive devices, and tapping a drive or server folder fetches
 * its contents by drive id, latest backup hash and path. Folders the user creates exist only as
 * local nodes, while new online drives are created on the server and appended to the root. The
 * items list is shared with FileBrowserAdapter and refilled in place, depth counts levels below
 * the root for navigateUp, and Choose writes the current folder's drive id, path, hash and drive
 * name into the host's share before popping back.
 */
package com.aldedor.android.objectstore.sharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import io.realm.RealmList;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import unnamed.BackupRecord;
import unnamed.Device;
import unnamed.DeviceSyncClient;
import unnamed.MailItem;
import unnamed.NotificationReceiver;
import unnamed.ProgressDialogFragment;
import unnamed.ResponseCallback;
import unnamed.ServiceType;

public class SharingBrowserFragment extends Fragment implements View.OnClickListener,
    AdapterView.OnItemClickListener,
    SharingNavigator,
    DialogInterface.OnCancelListener {

  /**
   * Tag for this fragment's network requests; they are cancelled when the loading dialog is
   * cancelled and on detach.
   */
  static final String TAG = "com.aldedor.android.objectstore.sharing.e";

  private TextView createOnlineDriveView, createFolderView, chooseView;
  private ProgressDialogFragment loadingDialog;
  private ListView listView;

  /**
   * Node whose children are on screen; following parent from it leads back to the root built in
   * loadDrives.
   */
  FileNode currentFolder;
  private FileBrowserAdapter adapter;
  private List<FileNode> items;
  /**
   * Levels below the drive list; 0 means the root, where back pops the fragment instead of
   * stepping up.
   */
  private int depth = 0;
  /**
   * Stays null unless the host is a SharingActivity.
   */
  private SharingSnapshot share;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // This fragment is passed in as listener, so cancelling the loading dialog reaches onCancel,
    // which cancels requests under TAG.
    loadingDialog = ProgressDialogFragment.newInstance(true, this);
  }

  @Override public void onCancel(DialogInterface dialog) {
    KeepitApplication.getInstance().cancelPending(TAG);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tvCreateNewOnlineDrive:
        showCreateOnlineDriveDialog(null);
        break;

      case R.id.tvCreateNewFolder:
        showCreateFolderDialog(null);
        break;

      case R.id.tvChoose:
        // The getters let a folder inherit drive id, hash and drive name from its drive ancestor;
        // depth is zeroed so navigateUp pops the browser off the back stack instead of stepping up
        // one level.
        share.deviceId = currentFolder.getDriveId();
        share.path = currentFolder.path;
        share.rootHash = currentFolder.getHash();
        share.driveName = currentFolder.getName();
        depth = 0;
        navigateUp();
        break;

      default:
        break;
    }
  }

  /**
   * A node in the browsing tree. selectable marks nodes that respond to taps, and the one-argument
   * constructor gives those a child list; navigable marks locally created folders whose children
   * are shown without a server request.
   */
  class FileNode {
    String mimeType = "*/*";
    String driveId, hash, sharedKey = null;
    String name, path = "";
    FileNode parent;
    List<FileNode> children;
    boolean navigable = false;
    boolean selectable = false;

    FileNode() {
    }

    FileNode(boolean selectable) {
      this.selectable = selectable;
      if (this.selectable) {
        children = new ArrayList<>();
      }
    }

    String getDriveId() {
      // Walks up to the nearest ancestor that has a drive id, so a folder at any depth reports its
      // drive's id; the root returns null.
      return (driveId != null) ? driveId : ((parent != null) ? parent.getDriveId() : null);
    }

    String getName() {
      // A node without a drive id takes the name of the nearest ancestor that has one: folder
      // "Docs/2020" under drive "Phone" returns "Phone". The root, having no parent, returns its
      // own name.
      return (driveId == null && parent != null) ? parent.getName() : name;
    }

    String getHash() {
      // Folders carry no hash and use their drive's latest backup hash; a drive whose history has
      // not arrived or is empty returns null, as does the root.
      return (hash != null) ? hash : ((parent != null) ? parent.getHash() : null);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_share_files_browser, container, false);

    createOnlineDriveView = rootView.findViewById(R.id.tvCreateNewOnlineDrive);
    createOnlineDriveView.setOnClickListener(this);
    createFolderView = rootView.findViewById(R.id.tvCreateNewFolder);
    createFolderView.setOnClickListener(this);
    chooseView = rootView.findViewById(R.id.tvChoose);
    chooseView.setOnClickListener(this);
    // The browser opens on the drive list, so Choose and new folder start hidden.
    setButtonsVisible(false);

    loadDrives();

    listView = rootView.findViewById(R.id.list);
    listView.setOnItemClickListener(this);

    // share is only set when the host is a SharingActivity, and Choose writes into it.
    if(getActivity() instanceof SharingActivity) {
      share = ((SharingActivity) getActivity()).getShare();
    }

    return rootView;
  }

  @Override public void onDetach() {
    super.onDetach();
    KeepitApplication.getInstance().cancelPending(TAG);
  }

  private void showLoading() {
    if (loadingDialog != null) {
      FragmentManager manager = getFragmentManager();
      if (manager != null) {
        loadingDialog.show(manager, "loadingDialog");
      }
    }
  }

  private void dismissLoading() {
    if (loadingDialog != null && loadingDialog.isAdded()) {
      loadingDialog.dismiss();
    }
  }

  private void loadDrives() {
    // A fresh selectable root collects every drive node as a child, so stepping back up from a
    // drive restores this list.
    currentFolder = new FileNode(true);
    KeepitApplication.getInstance()
        .getNetworkManager()
        .getDevices(new ResponseCallback<RealmList<Device>>() {
          @Override public void onResponse(RealmList<Device> drives) {
            onDrivesLoaded(drives);
          }

          @Override public void onError(VolleyError error) {

          }

          private void onDrivesLoaded(RealmList<Device> drives) {
            items = new ArrayList<>();
            for (Device drive : drives) {
              // Only drive and remote-drive devices become nodes; other device types are skipped.
              if (drive.getType().equalsIgnoreCase(ServiceType.DRIVE.getKey()) ||
                  drive.getType().equalsIgnoreCase(ServiceType.REMOTEDRIVE.getKey())) {
                items.add(buildDriveNode(drive, currentFolder));
              }
            }

            adapter = new FileBrowserAdapter(KeepitApplication.getAppContext(), items);
            listView.setAdapter(adapter);
          }
        }, TAG);
  }

  private FileNode buildDriveNode(Device device, FileNode currentFolder) {
    FileNode driveNode = new FileNode();
    // The device type becomes the mime type, which FileBrowserAdapter matches to pick a drive or
    // remote-drive icon.
    driveNode.mimeType = device.getType();
    driveNode.name = device.getName();
    // No child list is made here; loadFolder creates one the first time the drive is opened.
    driveNode.selectable = true;
    driveNode.path = "";
    driveNode.driveId = device.getGuid();
    driveNode.parent = currentFolder;
    currentFolder.children.add(driveNode);

    KeepitApplication.getInstance()
        .getNetworkManager()
        .getDeviceHistoryLatest(new ResponseCallback<RealmList<BackupRecord>>() {
          @Override public void onResponse(RealmList<BackupRecord> records) {
            onHistoryLoaded(records);
          }

          @Override public void onError(VolleyError error) {

          }

          public void onHistoryLoaded(RealmList<BackupRecord> records) {
            // Only the first record's hash is used; an empty history leaves hash null, which
            // onItemClick's error path treats as an empty folder.
            if (records.size() > 0) {
              driveNode.hash = records.get(0).getHash();
              adapter.notifyDataSetChanged();
            }
          }
        }, device.getGuid(), TAG);
    return driveNode;
  }

  private void navigateUp() {
    // At the root, back leaves the browser; deeper, it shows the parent's cached children without
    // asking the server again.
    if (depth == 0) {
      getFragmentManager().popBackStack();
    } else {
      depth--;
      // The buttons stay in the inside-drive state unless this step reaches the root.
      setButtonsVisible(depth != 0);
      items.clear();
      items.addAll(currentFolder.parent.children);
      currentFolder = currentFolder.parent;
      adapter.notifyDataSetChanged();
      // The root has no name, so it gets the choose prompt as its title.
      updateTitle(currentFolder.name == null ? getResources().getString(R.string.share_files_choose) : currentFolder.name);
    }
  }

  @Override public void goBack() {
    navigateUp();
  }

  private void setButtonsVisible(boolean insideDrive) {
    if (insideDrive) {
      createOnlineDriveView.setVisibility(View.GONE);
      chooseView.setVisibility(View.VISIBLE);
      createFolderView.setVisibility(View.VISIBLE);
    } else {
      createOnlineDriveView.setVisibility(View.VISIBLE);
      chooseView.setVisibility(View.GONE);
      createFolderView.setVisibility(View.GONE);
    }
  }

  private void showCreateFolderDialog(String folderName) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

    alertDialogBuilder.setTitle(R.string.share_files_create_new_folder);
    alertDialogBuilder.setMessage(R.string.share_files_create_new_folder_message);

    // Set up the input
    final EditText input = new EditText(getContext());
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setHint(R.string.share_files_new_folder_hint);
    if (folderName != null) {
      input.setText(folderName);
      input.selectAll();
    }
    alertDialogBuilder.setView(input);

    alertDialogBuilder.setPositiveButton(getResources().getText(android.R.string.ok),
        (dialogInterface, i) -> onCreateFolderConfirmed(input, dialogInterface, i)
    );
    alertDialogBuilder.setNegativeButton(getResources().getText(android.R.string.cancel),
        SharingBrowserFragment::onCreateFolderCancelled);
    alertDialogBuilder.show();
  }

  private void onCreateFolderConfirmed(EditText input, DialogInterface dialog, int which) {
    // Trimming and removing every slash keep the name a single path segment: " a/b " becomes "ab".
    String name = input.getText().toString().trim().replace("/", "");
    createFolder(name);
  }

  private static void onCreateFolderCancelled(DialogInterface dialog, int which) {
    dialog.cancel();
  }

  private void createFolder(String name) {
    // A selectable sibling with the same name (compared case-sensitively) reopens the dialog with
    // that name and shows the conflict message instead of adding a duplicate.
    if (currentFolder.children != null) {
      for (FileNode node : currentFolder.children) {
        if (node.selectable && node.name.equals(name)) {
          showCreateFolderDialog(name);
          NotificationReceiver.showMessage(getString(R.string.share_files_new_folder_conflict), NotificationReceiver.TYPE_INFO);
          return;
        }
      }
    }

    FileNode folderNode = new FileNode(true);
    folderNode.name = name;
    // At a drive root the path is the bare name; inside "Docs" a new folder "New" gets "Docs/New".
    folderNode.path = (!currentFolder.path.equalsIgnoreCase("")) ?
        currentFolder.path + "/" + name : name;
    folderNode.mimeType = "folder";
    if (currentFolder.children == null) {
      currentFolder.children = new ArrayList<>();
    }
    folderNode.parent = currentFolder;
    // navigable makes a tap open this folder from its local child list without a server request.
    folderNode.navigable = true;
    // New folders are inserted first and the list scrolls to them.
    currentFolder.children.add(0, folderNode);
    items.clear();
    items.addAll(currentFolder.children);
    adapter.notifyDataSetChanged();
    listView.setSelection(0);
  }

  private void showCreateOnlineDriveDialog(String driveName) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
    alertDialogBuilder.setTitle(R.string.share_files_create_new_online_drive);
    alertDialogBuilder.setMessage(R.string.share_files_create_new_online_drive_message);

    final EditText input = new EditText(getContext());
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setHint(R.string.share_files_online_drive_hint);
    if (driveName != null) {
      input.setText(driveName);
      input.selectAll();
    }
    alertDialogBuilder.setView(input);

    alertDialogBuilder.setPositiveButton(getResources().getText(android.R.string.ok),
        (dialogInterface, i) -> onCreateDriveConfirmed(input, dialogInterface, i)
    );
    alertDialogBuilder.setNegativeButton(getResources().getText(android.R.string.cancel),
        SharingBrowserFragment::onCreateDriveCancelled);

    alertDialogBuilder.show();
  }

  private void onCreateDriveConfirmed(EditText input, DialogInterface dialog, int which) {
    String name = input.getText().toString();
    // A blank name reopens an empty dialog; otherwise trimming and slash removal turn "My/Drive "
    // into "MyDrive".
    if (name.trim().equalsIgnoreCase("")) {
      showCreateOnlineDriveDialog(null);
      return;
    }
    name = name.trim().replace("/", "");
    createOnlineDrive(name);
  }

  private static void onCreateDriveCancelled(DialogInterface dialog, int which) {
    dialog.cancel();
  }


  private void createOnlineDrive(final String name) {
    KeepitApplication.getInstance()
        .getNetworkManager()
        .createOnlineDrive(new ResponseCallback<String>() {
          @Override public void onResponse(String response) {
            onDriveCreated(response);
          }

          @Override public void onError(VolleyError error) {
            // Only a 409 conflict reopens the dialog with the typed name and shows the conflict
            // message; other errors show nothing.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
              // If object conflict, display dialog with name suggestion
              showCreateOnlineDriveDialog(name.trim());
              NotificationReceiver.showMessage(getString(R.string.share_files_online_drive_conflict), NotificationReceiver.TYPE_INFO);
            }
          }

          public void onDriveCreated(String guid) {
            // Without a guid there is no drive to add.
            if (guid == null) return;

            FileNode onlineDrive = new FileNode(true);
            onlineDrive.driveId = guid;
            onlineDrive.mimeType = "drive";
            onlineDrive.name = name;
            onlineDrive.path = "";
            onlineDrive.parent = currentFolder;
            if (currentFolder.children == null) {
              currentFolder.children = new ArrayList<>();
            }
            // The new drive is appended after the existing ones, and the list scrolls to the last
            // row.
            currentFolder.children.add(onlineDrive);
            items.clear();
            items.addAll(currentFolder.children);
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
            NotificationReceiver.showMessage(getString(R.string.share_files_new_online_drive_message, name), NotificationReceiver.TYPE_INFO);
          }
        }, name.trim(), TAG);
  }

  @Override public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
    final FileNode node = items.get(position);
    // File rows are not selectable, so taps on them do nothing; drives and folders continue.
    if (!node.selectable) {
      return;
    }
    if (node.navigable) {
      depth++;
      items.clear();
      items.addAll(node.children);
      updateTitle(node.name);
      currentFolder = node;
      adapter.notifyDataSetChanged();
    } else {
      showLoading();
      KeepitApplication.getInstance()
          .getNetworkManager()
          .getFolderContents(new DeviceSyncClient.FolderCallback() {
            @Override public void onResponse(RealmList<MailItem> mailItems) {
              loadFolder(mailItems);
            }

            @Override public void onError(VolleyError error) {
              // With no hash there is no backup to list, so the failed request still opens the
              // node as an empty folder; with a hash the error only closes the loading dialog.
              if (node.getHash() == null) {
                setButtonsVisible(true);
                depth++;
                items.clear();
                updateTitle(node.name);
                currentFolder = node;
                adapter.notifyDataSetChanged();
              }
              dismissLoading();
            }

            @Override public void onFolderLoaded(RealmList<MailItem> mailItems) {

            }

            @Override public void onLoadCount(int count) {

            }

            @Override public void onProgress(int progress) {

            }

            public void loadFolder(RealmList<MailItem> mailItems) {
              dismissLoading();
              setButtonsVisible(true);
              depth++;
              // Server contents replace any cached children, so reopening a folder rebuilds its
              // list instead of appending duplicates.
              if (node.children != null) node.children.clear();
              currentFolder = node;
              updateTitle(currentFolder.name);
              // With a null result the child list was just cleared, so the folder shows empty.
              if (mailItems == null) {
                items.clear();
                // Drive nodes are built without a child list, so one is made for createFolder.
                if (node.children == null) {
                  node.children = new ArrayList<>();
                }
                items.addAll(node.children);
              } else {
                for (MailItem mailItem : mailItems) {
                  // Only folders become selectable; files are listed but ignore taps. Server
                  // folders are not navigable, so opening one sends another request with its own
                  // path.
                  FileNode folderNode = new FileNode(mailItem.isFolder());
                  folderNode.name = mailItem.getName();
                  // Child paths are joined with "/": item "b" inside "a" gets "a/b", and at a
                  // drive root just "b".
                  folderNode.path = (node.path.equalsIgnoreCase("")) ? mailItem.getName() :
                      node.path + "/" + mailItem.getName();
                  folderNode.mimeType = (mailItem.isFolder()) ? "folder" :
                      mailItem.getMimeType();
                  if (node.children == null) {
                    node.children = new ArrayList<>();
                  }
                  folderNode.parent = node;
                  node.children.add(folderNode);
                }
                items.clear();
                // An empty result on a drive leaves children null, so a list is created here for
                // createFolder to add into.
                if (currentFolder.children == null) {
                  currentFolder.children = new ArrayList<>();
                } else {
                  items.addAll(currentFolder.children);
                }
              }
              adapter.notifyDataSetChanged();
            }
          }, node.getDriveId(), node.getHash(), node.path, TAG);
    }
  }

  private void updateTitle(String strTitle) {
  }
}
