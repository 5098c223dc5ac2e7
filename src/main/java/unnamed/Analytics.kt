/*
 * Wraps callback-based network calls for devices and log records in RxJava observables and
 * combines them with a local Realm store. refreshDevices fetches the device list and reconciles
 * the stored devices with it: it deletes the devices no longer returned, inserts new ones, and
 * updates name and icon. Only after that transaction commits does it fetch each device's icon,
 * latest backup and health in parallel and patch them into the stored rows through
 * DeviceSaveObserver, which then runs the caller's action. uploadableLogRecords sends every record
 * not yet uploaded and deletes each accepted one locally. observeDevices narrows the remote list
 * to the devices whose system UUID matches this phone's Android id, and
 * setDeviceAPNSTokenObservable pushes the Firebase token as a device attribute.
 */
package unnamed

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.aldedor.android.KeepitApplication
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.AsyncSubject
import io.realm.Realm
import io.realm.RealmList

/**
 * Keeps no state of its own; each Realm access here opens an instance from the shared
 * configuration and closes it with use.
 */
object Analytics {

    /**
     * Cold source: create defers the health request until subscription, so each subscriber
     * triggers its own request.
     */
    private fun healthObservable(
            device: Device,
    ): Observable<String> {
        return Observable.create { observer -> emitHealth(device, observer) }
    }

    private fun emitHealth(
            device: Device,
            observer: ObservableEmitter<String>,
    ) {
        // Remote drives and drives report an empty health
        if (device.type == ServiceType.REMOTEDRIVE.key || device.type == ServiceType.DRIVE.key) {
            // No request is made for these types. The empty string still lets the zip in
            // deviceWithDetails combine, and saveDevice ignores blank health, so the stored value
            // is kept.
            observer.onNext("")
            observer.onComplete()
            return
        }
        KeepitApplication.getInstance().networkManager.getDeviceHealth(
                device.guid,
                object : ResponseCallback<String?> {
                    override fun onError(error: VolleyError?) {
                        // The error ends this source, which fails the zip in deviceWithDetails for
                        // this device; saveDevices turns that into skipping the device.
                        observer.tryOnError(error!!)
                        observer.onComplete()
                    }

                    override fun onResponse(response: String?) {
                        observer.onNext(response!!)
                        observer.onComplete()
                    }
                },
        )
    }

    private fun iconObservable(
            device: Device,
    ): Observable<String> {
        return Observable.create { observer -> emitIcon(device, observer) }
    }

    /**
     * Derives the icon from the peer list instead of asking the server for one.
     */
    private fun emitDriveIcon(
            device: Device,
            observer: ObservableEmitter<String>,
    ) {
        KeepitApplication.getInstance().networkManager.getDevicePeers(
                object : ResponseCallback<List<Any>?> {
                    override fun onError(error: VolleyError?) {
                        observer.tryOnError(error!!)
                        observer.onComplete()
                    }

                    override fun onResponse(response: List<Any>?) {
                        if (response != null) {
                            // More than one peer gives shareddrive, otherwise drive. For example,
                            // 2 peers give "shareddrive" and 1 gives "drive". A null response
                            // emits nothing and only completes, so the zip emits no details for
                            // that device.
                            observer.onNext((if (response.size > 1) DeviceIconType.shareddrive else DeviceIconType.drive).name)
                        }
                        observer.onComplete()
                    }
                },
                device.guid,
                "",
        )
    }

    private fun emitPcIcon(
            device: Device,
            observer: ObservableEmitter<String>,
    ) {
        KeepitApplication.getInstance().networkManager.getDeviceIcon(
                device.guid,
                object : ResponseCallback<String?> {
                    override fun onError(error: VolleyError?) {
                        observer.tryOnError(error!!)
                        observer.onComplete()
                    }

                    override fun onResponse(response: String?) {
                        observer.onNext(response!!)
                        observer.onComplete()
                    }
                },
        )
    }

    /**
     * Dispatches on type. PC asks the server for an icon, DRIVE derives it from the peer count,
     * and any other type gets "", which saveDevice skips.
     */
    private fun emitIcon(
            device: Device,
            observer: ObservableEmitter<String>,
    ) {
        when (device.type) {
            ServiceType.PC.key -> emitPcIcon(device, observer)
            ServiceType.DRIVE.key -> emitDriveIcon(device, observer)
            else -> {
                observer.onNext("")
                observer.onComplete()
            }
        }
    }

    private fun systemUuidObservable(
            device: Device,
    ): Observable<Device> {
        return Observable.create { observer -> emitSystemUuid(device, observer) }
    }

    /**
     * Mutates the passed device by setting systemUuid and then emits that same instance, so the
     * filter in observeDevices reads the value set here.
     */
    private fun emitSystemUuid(
            device: Device,
            observer: ObservableEmitter<Device>,
    ) {
        KeepitApplication.getInstance().networkManager.getDeviceSystemUuid(
                object : ResponseCallback<String> {
                    override fun onResponse(response: String) {
                        device.systemUuid = response
                        observer.onNext(device)
                        observer.onComplete()
                    }

                    override fun onError(error: VolleyError?) {
                        if (error != null) observer.tryOnError(error)
                    }
                },
                device.guid,
        )
    }

    private fun devicesObservable(
            tag: String,
    ): Observable<RealmList<Device>> {
        return Observable.create { observer: ObservableEmitter<RealmList<Device>> ->
            emitDevices(tag, observer)
        }
    }

    private fun emitDevices(
            tag: String,
            observer: ObservableEmitter<RealmList<Device>>,
    ) {
        KeepitApplication.getInstance().networkManager.getDevices(object : ResponseCallback<RealmList<Device>> {
            override fun onResponse(response: RealmList<Device>) {
                observer.onNext(response)
                observer.onComplete()
            }

            override fun onError(error: VolleyError?) {
                if (error != null) observer.tryOnError(error)
            }
        }, tag)
    }


    /**
     * Emits true when the server accepts the record. Its error callback emits false instead of an
     * error, so one rejected record does not end the toList in uploadableLogRecords.
     */
    private fun logRecordObservable(logRecord: LogRecord): Observable<Boolean> {
        return Observable.create { observer -> emitLogRecord(logRecord, observer) }
    }

    private fun emitLogRecord(
            logRecord: LogRecord,
            observer: ObservableEmitter<Boolean>,
    ) {
        KeepitApplication.getInstance().networkManager.sendLogRecord(
                object : ResponseCallback<NetworkResponse> {
                    override fun onResponse(response: NetworkResponse) {
                        // The record passed in comes from copyFromRealm and is not managed, so the
                        // stored row is found again by matching all five fields. Only the first
                        // match is deleted, so an exact duplicate stays for a later upload.
                        Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).use { realm ->
                            val userRecord = realm.where(LogRecord::class.java)
                                    .equalTo("userId", logRecord.userId)
                                    .equalTo("deviceId", logRecord.deviceId)
                                    .equalTo("text", logRecord.text)
                                    .equalTo("timestamp", logRecord.timestamp)
                                    .equalTo("severity", logRecord.severity)
                                    .findFirst()

                            realm.executeTransaction {
                                userRecord?.deleteFromRealm()
                                observer.onNext(true)
                                observer.onComplete()
                            }
                        }
                    }

                    override fun onError(e: VolleyError?) {
                        // A 404 deletes every stored record with this device id, not just the one
                        // sent. Any other error keeps the records so a later call sends them
                        // again; both cases emit false.
                        if (e?.networkResponse != null && e.networkResponse.statusCode == 404) {
                            Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).use { realm ->
                                val deviceRecords = realm.where(LogRecord::class.java)
                                        .equalTo("deviceId", logRecord.deviceId)
                                        .findAll()
                                realm.executeTransaction {
                                    deviceRecords.forEach { it.deleteFromRealm() }
                                }
                            }
                        }
                        observer.onNext(false)
                        observer.onComplete()
                    }
                },
                logRecord.severity,
                logRecord.text,
                logRecord.timestamp,
                logRecord.deviceId,
        )
    }

    /**
     * Fetches the Firebase instance token, then in map sends it as the "pn_device_token" attribute
     * of the device id stored in preferences. The attribute request runs through a callback and
     * its failure is only logged, so the emitted Unit does not mean the server stored the token.
     * With no stored device id, nothing is sent but Unit is still emitted.
     */
    fun setDeviceAPNSTokenObservable(): Observable<Unit> =
            Observable.create<String> { emitter ->
                FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener { result: InstanceIdResult ->
                            emitter.onNext(result.token)
                            emitter.onComplete()
                        }
                        .addOnFailureListener { exception -> emitter.tryOnError(exception) }
            }.map { apnsToken ->
                val deviceGuid = AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId()
                if (deviceGuid != null) {
                    KeepitApplication.getInstance().networkManager.setDeviceAttribute(
                            deviceGuid,
                            "pn_device_token",
                            apnsToken,
                            object : ResponseCallback<NetworkResponse?> {
                                override fun onError(error: VolleyError?) {
                                    Log.e("RxDeviceCore", "setDeviceAPNSTokenObservable -> onErrorResponse: ", error)
                                }

                                override fun onResponse(response: NetworkResponse?) {
                                }
                            },
                    )
                }
            }

    /**
     * Emits one result only after all three sources have emitted. An error in any source errors
     * the whole zip, and a source that completes empty yields nothing. The result is a new
     * unmanaged Device holding only the guid and these details, and saveDevice applies it as a
     * patch to the stored row.
     */
    private fun deviceWithDetails(device: Device): Observable<Device> {
        return Observable.zip(
                iconObservable(device),
                HistoryBackupRepository.fetchLatestBackup(device.guid),
                healthObservable(device),
                Function3 { deviceIcon: String, backupLatest: BackupRecord, health: String ->
                    Device().apply {
                        guid = device.guid
                        addBackupLatest(backupLatest)
                        this.health = health
                        icon = deviceIcon
                    }
                },
        )
    }

    /**
     * Same as refreshDevices with the default no-op action.
     */
    fun reloadDevices(tag: String) = refreshDevices(tag)

    /**
     * The action runs once per call: after the detail pass ends, or directly if the device list
     * request fails.
     */
    fun refreshDevices(
            tag: String,
            action: () -> Unit = {},
    ) {
        KeepitApplication.getInstance().networkManager.getDevices(
                object : ResponseCallback<RealmList<Device>> {
                    override fun onResponse(response: RealmList<Device>) {
                        // An empty list deletes every stored device; action still runs once saved.
                        saveDevices(response, action)
                    }

                    override fun onError(error: VolleyError?) = action()
                },
                tag,
        )
    }

    /**
     * The guid list is built from the unmanaged network list before the async transaction and is
     * later subtracted from the stored ids.
     */
    private fun saveDevices(newDeviceList: RealmList<Device>, action: () -> Unit) {
        val newDevicesIdList = ArrayList<String>()
        for (device in newDeviceList) {
            newDevicesIdList.add(device.guid)
        }

        Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).use { realm ->
            realm.executeTransactionAsync({
                val localDevicesListId = ArrayList<String>()
                val realmResults = it.where(Device::class.java).findAll()

                for (localDevice in realmResults) {
                    localDevicesListId.add(localDevice.guid)
                }

                // Stored ids minus returned ids leaves the devices to delete. For example, stored
                // {a,b,c} and returned {b,d} delete a and c; the loop below inserts d and updates
                // b.
                localDevicesListId.removeAll(newDevicesIdList)

                realmResults.where().`in`("guid", localDevicesListId.toTypedArray()).findAll()
                        .deleteAllFromRealm()

                for (newDevice in newDeviceList) {
                    val localDevice = it.where(Device::class.java)
                            .equalTo("guid", newDevice.guid)
                            .findFirst()
                    // Existing rows keep their other fields, such as health and backups; only name
                    // and icon are overwritten.
                    if (localDevice == null) {
                        it.copyToRealm(newDevice)
                    } else {
                        if (localDevice.name != newDevice.name) {
                            localDevice.name = newDevice.name
                        }
                        if (localDevice.icon != newDevice.icon) {
                            localDevice.icon = newDevice.icon
                        }
                    }
                }
            }, {
                // Runs in the success callback, so the reconciled rows are committed before detail
                // saving looks them up. An AsyncSubject emits its last value only on onComplete,
                // so the chain subscribed before the onComplete below receives the list exactly
                // once.
                AsyncSubject.create<RealmList<Device>>().apply {
                    onNext(newDeviceList)
                    // Each device becomes its own details request. flatMap runs them concurrently,
                    // so saves follow completion order, not list order.
                    flatMap {
                        Observable.fromIterable(
                                it,
                        )
                    }
                            // A device whose details fail is skipped, so the others are still saved.
                            .flatMap { device -> deviceWithDetails(device).onErrorResumeNext(Observable.empty<Device>()) }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(DeviceSaveObserver(action))
                    onComplete()
                }
            })
        }
    }

    /**
     * Writes each detail patch as it arrives and calls the action once the stream completes or
     * errors.
     */
    class DeviceSaveObserver(
            private val action: () -> Unit,
    ) : Observer<Device> {
        override fun onComplete() = action()

        override fun onSubscribe(d: Disposable) {
        }

        override fun onNext(device: Device) = saveDevice(device)

        override fun onError(e: Throwable) = action()

        /**
         * Patches the stored row with the same guid. Blank health or icon is skipped, so the ""
         * from emitHealth or emitIcon never overwrites stored values. A backup is added only when
         * its hash is non-blank, and if no row has that guid, nothing is written.
         */
        fun saveDevice(device: Device) {
            Realm.getInstance(KeepitBaseApplication.createRealmConfiguration()).use { instance ->
                instance.executeTransactionAsync {
                    val realmDevice =
                            it.where(Device::class.java)
                                    .equalTo("guid", device.guid)
                                    .findFirst()
                    with(device) {
                        if (health.isNullOrBlank().not() && realmDevice?.health != health) {
                            realmDevice?.health = health
                        }
                        if (icon.isNullOrBlank().not() && realmDevice?.icon != icon) {
                            realmDevice?.icon = icon
                        }
                        if (backupLatest != null && backupLatest?.hash.isNullOrBlank().not() &&
                                realmDevice != null
                        ) {
                            realmDevice.addBackupLatest(backupLatest)
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the records not yet uploaded, oldest first. It copies them out of a snapshot into
     * unmanaged objects that can be used outside this realm, then sends each one and collects one
     * Boolean per record. Because flatMap interleaves results, the list order need not match the
     * timestamp order. An empty store yields an empty list.
     */
    fun uploadableLogRecords(realm: Realm): Single<List<Boolean>> =
            Observable.fromIterable(
                    realm.copyFromRealm(
                            realm.where(LogRecord::class.java)
                                    .equalTo("isUploaded", false)
                                    .sort("timestamp")
                                    .findAll()
                                    .createSnapshot(),
                    ),
            )
                    .flatMap { logRecordObservable(it) }
                    .toList()

    /**
     * Keeps only devices of the ANDROID subtype and fetches a system UUID for each. It emits those
     * whose UUID equals the Android id from the network manager. A failed UUID request errors the
     * whole stream.
     */
    fun observeDevices(tag: String): Observable<Device> =
            devicesObservable(tag)
                    .flatMap { Observable.fromIterable(it) }
                    .filter { it.subType == AccountProvider.ANDROID.key }
                    .flatMap { systemUuidObservable(it) }
                    .filter { it.systemUuid == KeepitApplication.getInstance().networkManager.getAndroidId() }
}
