/*
 * Lets the user pick one backup snapshot of a device. onAttach opens a Realm, finds the device
 * named in the deviceId argument and keeps a detached copy, and treats the target fragment as the
 * listener. onCreateView runs populateViews, which shows the device's latest backup at once. It
 * then fetches snapshot ranges from HistoryBackupRepository on an I/O thread, fetches each range's
 * history, and appends the results on the main thread. Load-more asks for the page after the last
 * listed snapshot. Tapping a row reports it to the listener and dismisses. onDestroyView disposes
 * pending fetches and closes the Realm.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.aldedor.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.HistoryBackupRepository.SnapshotRange;

public class SnapshotsDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private SnapshotSelectionListener listener;
    private ListView listView;
    private TextView title;
    private Button loadMoreButton;
    private ProgressBar progressBar;

    private ImportTimeAdapter adapter;
    private Realm realm;
    private Device device;
    /**
     * The adapter is given this same list, so appended snapshots appear once notifyDataSetChanged
     * runs.
     */
    public List<BackupRecord> snapshots = new ArrayList<>();
    /**
     * Set for each range the repository emits. loadMore builds the next page from it, and
     * showLoading uses its count to decide whether load-more appears.
     */
    private SnapshotRange currentPage;
    private CompositeDisposable disposables;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops pending fetches so their callbacks no longer touch the list or views. A
        // new CompositeDisposable is created on the next attach.
        if(!disposables.isDisposed()) {
            disposables.dispose();
            disposables.clear();
        }

        realm.close();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snapshots_dialog_layout, container, false);

        listView = view.findViewById(R.id.snapshots_list);
        title = view.findViewById(R.id.tvTitle);
        progressBar = view.findViewById(R.id.progressBar);

        loadMoreButton = view.findViewById(R.id.btLoadMore);
        loadMoreButton.setOnClickListener(this);

        populateViews();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());

        Bundle args = getArguments();
        if(args != null) {
            String deviceId = args.getString("deviceId", null);
            // Null when there is no target fragment, in which case row taps do nothing. A target
            // that does not implement SnapshotSelectionListener fails this cast.
            listener = (SnapshotSelectionListener) getTargetFragment();

            Device storedDevice = realm.where(Device.class).equalTo("guid", deviceId).findFirst();
            if(storedDevice != null) {
                // copyFromRealm gives an unmanaged copy, so the device's fields stay readable
                // after this Realm closes in onDestroyView.
                device = realm.copyFromRealm(storedDevice);
            }
        }

        disposables = new CompositeDisposable();
    }

    private void loadSnapshots(String deviceId) {
        showLoading(true);

        Observable<SnapshotRange> observable = HistoryBackupRepository.INSTANCE.fetchBackupPairs(deviceId);
        if(observable == null) {
            return;
        }

        // Each emitted range is flat-mapped into its history fetch, and every list of records is
        // appended as it arrives. The adapter is refreshed once, on completion; an error only
        // hides the progress bar.
        disposables.add(observable.flatMap(snap -> buildSnapshotSource(deviceId, snap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<RealmList<BackupRecord>>() {
                    @Override
                    public void onNext(RealmList<BackupRecord> snapshotsRealmList) {
                        snapshots.addAll(snapshotsRealmList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                        adapter.notifyDataSetChanged();
                        showLoading(false);
                    }
                }));
    }

    private void populateViews() {
        if(device != null) {
            title.setText(device.getName());

            if(device.getBackupLatest() != null) {
                // Seeding with the stored latest backup gives the list a row before any network
                // result arrives.
                snapshots.add(device.getBackupLatest());
            }
            adapter = new ImportTimeAdapter(getContext(), snapshots);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            loadSnapshots(device.getGuid());
        } else {
            // Without a device no fetch starts, so the load-more button is hidden here.
            loadMoreButton.setVisibility(View.GONE);
        }
    }

    private ObservableSource<RealmList<BackupRecord>> buildSnapshotSource(String deviceId, SnapshotRange snap) {
        currentPage = snap;
        return HistoryBackupRepository.INSTANCE.fetchHistory(snap, deviceId);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // With no listener, a tap neither selects a snapshot nor closes the dialog.
        if(listener != null) {
            listener.onSnapshotSelected(snapshots.get(position));
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btLoadMore) {
            loadMore();
        }
    }

    private void loadMore() {
        showLoading(true);

        // Assumes at least one snapshot and a current range. The next page ends at the last shown
        // snapshot and keeps the range's first snapshot and snapshot count.
        BackupRecord lastSnapshot = snapshots.get(snapshots.size() - 1);
        currentPage = new SnapshotRange(currentPage.getFirstSnapshot(), lastSnapshot, currentPage.getSnapshotCount());

        Observable<RealmList<BackupRecord>> histObs = HistoryBackupRepository.INSTANCE.fetchHistory(currentPage, device.getGuid());
        if(histObs == null) {
            return;
        }
        disposables.add(histObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<RealmList<BackupRecord>>() {
                    @Override
                    public void onNext(RealmList<BackupRecord> snapshotsRealmList) {
                        snapshots.addAll(snapshotsRealmList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                        adapter.notifyDataSetChanged();
                        showLoading(false);
                    }
                }));
    }

    private void showLoading(boolean show) {
        // Showing hides the button, and hiding shows it again, but only until the check below,
        // which can hide it once more.
        if(show) {
            progressBar.setVisibility(View.VISIBLE);
            loadMoreButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            loadMoreButton.setVisibility(View.VISIBLE);
        }

        // The snapshot count is compared with the list: with a count of 20 and 20 snapshots listed,
        // load-more stays hidden. Without a range or a listed snapshot there is no page to extend.
        if(currentPage == null || snapshots.isEmpty() || currentPage.getSnapshotCount() <= snapshots.size()) {
            loadMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Extends Serializable.
     */
    public interface SnapshotSelectionListener extends Serializable {
        void onSnapshotSelected(BackupRecord snapshot);
    }
}
