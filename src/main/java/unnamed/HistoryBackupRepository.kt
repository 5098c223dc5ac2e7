/*
 * Fetches a device's backup history by wrapping the application network manager's callback
 * requests in RxJava observables. fetchBackupPairs zips the first-backup and latest-backup
 * requests into one pair. It then flatMaps that pair into a count request over the span between
 * the two backups, which yields a SnapshotRange. fetchHistory takes such a range and requests the
 * backups across the same span in reverse order. Each observable emits one value and then
 * completes, or passes on the network error.
 */
package unnamed

import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication

import unnamed.SearchRange.Builder as SnapshotRequest

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.functions.BiFunction
import io.realm.RealmList

object HistoryBackupRepository {

    /**
     * Zip waits until both requests have emitted and combines their first emissions into (first,
     * latest). If either request errors, the zipped observable errors.
     */
    private fun fetchBackupPair(deviceId: String): Observable<Pair<BackupRecord, BackupRecord>>? {
        return Observable.zip(
            fetchBackupFirst(deviceId),
            fetchLatestBackup(deviceId),
            BiFunction(::makePair)
        )
    }

    /**
     * Serves as the zip combiner, so the earliest backup is always in pair.first and the latest is
     * always in pair.second.
     */
    private fun makePair(backupFirst: BackupRecord, backupLatest: BackupRecord) = Pair(backupFirst, backupLatest)

    private fun fetchBackupFirst(deviceId: String): Observable<BackupRecord> {
        // Observable.create runs the request on every subscription, so each subscriber triggers a
        // new network call.
        return Observable.create { emitFirstBackup(deviceId, it) }
    }

    private fun emitFirstBackup(deviceId: String, emitter: ObservableEmitter<BackupRecord>) {
        KeepitApplication.getInstance().networkManager.getDeviceHistoryFirst(object : ResponseCallback<Any?> {
            override fun onResponse(objects: Any?) = this.handleList(
                objects as RealmList<BackupRecord>?
            )

            // tryOnError passes the error downstream only while the emitter is not disposed, and
            // otherwise drops it instead of routing it to the global handler.
            override fun onError(error: VolleyError?) {
                emitter.tryOnError(error!!)
                emitter.onComplete()
            }

            // Only the list's first element is emitted. An empty list emits a default BackupRecord
            // so that the zip still receives a value and can pair.
            fun handleList(objects: RealmList<BackupRecord>?) {
                // A null list is not expected here and fails on purpose
                if (objects?.size!! > 0)
                    emitter.onNext(objects[0]!!)
                else
                    emitter.onNext(BackupRecord())
                emitter.onComplete()
            }
        }, deviceId)
    }

    private fun emitLatestBackup(deviceId: String, emitter: ObservableEmitter<BackupRecord>) {
        KeepitApplication.getInstance().networkManager.getDeviceHistoryLatest(object : ResponseCallback<Any?> {
            override fun onResponse(objects: Any?) = this.handleList(
                objects as RealmList<BackupRecord>?
            )

            // Same error path as the first-backup request: the error goes downstream only if the
            // emitter is still active.
            override fun onError(error: VolleyError?) {
                emitter.tryOnError(error!!)
                emitter.onComplete()
            }

            // Same rule as for the first backup: element zero is emitted, or a default
            // BackupRecord when the list is empty.
            fun handleList(objects: RealmList<BackupRecord>?) {
                // A null list is not expected here and fails on purpose
                if (objects?.size!! > 0)
                    emitter.onNext(objects[0]!!)
                else
                    emitter.onNext(BackupRecord())
                emitter.onComplete()
            }

        }, deviceId, null)
    }

    /**
     * The request builder is built when the callback is registered, which happens on subscription.
     */
    private fun emitHistoryRange(deviceId: String, request: SnapshotRequest, emitter: ObservableEmitter<RealmList<BackupRecord>>) {
        KeepitApplication.getInstance().networkManager
            .getDeviceHistoryRange(deviceId, request.build(), object : ResponseCallback<Any?> {
                override fun onResponse(objects: Any?) {
                    this.handleList(
                        objects as RealmList<BackupRecord>?
                    )
                }

                override fun onError(error: VolleyError?) {
                    emitter.tryOnError(error!!)
                    emitter.onComplete()
                }

                fun handleList(objects: RealmList<BackupRecord>?) {
                    // A null response becomes an empty RealmList, so subscribers always get a
                    // non-null list.
                    emitter.onNext(objects ?: RealmList())
                    emitter.onComplete()
                }
            })
    }

    private fun fetchRangeSnapshot(pair: Pair<BackupRecord, BackupRecord>, deviceId: String): Observable<SnapshotRange> {
        // The duration takes the latest date first and the first date second. fetchHistory uses
        // the same argument order.
        val duration = DurationUtils.formatDurationBetween(pair.second.date, pair.first.date)
        // The request is anchored at the first backup's date, with the flag set to true and type
        // "c".
        val request = SnapshotRequest(pair.first.date, duration, true).setType("c")
        return Observable.create { emitSnapshotCount(request, deviceId, pair, it) }
    }

    private fun fetchRangeForPair(deviceId: String, pair: Pair<BackupRecord, BackupRecord>) = fetchRangeSnapshot(pair, deviceId)

    private fun emitSnapshotCount(request: SnapshotRequest, deviceId: String, pair: Pair<BackupRecord, BackupRecord>, emitter: ObservableEmitter<SnapshotRange>) {
        KeepitApplication.getInstance().networkManager
            .getDeviceHistoryCount(object : ResponseCallback<Any?> {

                // The response is expected to be a nullable Long count.
                override fun onResponse(objects: Any?) = this.handleCount(objects as Long?)

                override fun onError(error: VolleyError?) {
                    emitter.tryOnError(error!!)
                    emitter.onComplete()
                }

                fun handleCount(count: Long?) {
                    // A missing count is stored as 0.
                    val range = SnapshotRange(pair.first, pair.second, count ?: 0)
                    emitter.onNext(range)
                    emitter.onComplete()
                }

            }, request.build(), deviceId)
    }

    /**
     * Holds the first and latest backups with the number of snapshots in the span between them.
     */
    class SnapshotRange(val firstSnapshot: BackupRecord, val latestSnapshot: BackupRecord, val snapshotCount: Long)

    /**
     * Public, and also used inside fetchBackupPair as the second source of the zip.
     */
    fun fetchLatestBackup(deviceId: String): Observable<BackupRecord> {
        return Observable.create { emitLatestBackup(deviceId, it) }
    }

    fun fetchHistory(range: HistoryBackupRepository.SnapshotRange, deviceId: String): Observable<RealmList<BackupRecord>> {
        val duration = DurationUtils.formatDurationBetween(range.latestSnapshot.date, range.firstSnapshot.date)
        // Unlike the count request, this request is anchored at the latest backup's date, with the
        // flag set to false and reverse enabled.
        val request = SnapshotRequest(range.latestSnapshot.date, duration, false).setType("c").setReverse(true)
        return Observable.create { emitHistoryRange(deviceId, request, it) }
    }

    fun fetchBackupPairs(deviceId: String): Observable<SnapshotRange> {
        // The zip emits at most one pair, so this yields at most one SnapshotRange, and any
        // request error ends the stream.
        return fetchBackupPair(deviceId)!!.flatMap { pair -> this.fetchRangeForPair(deviceId, pair) }
    }


}
