/*
 * Turns two callback-based calls, the network manager's account info refresh and the session
 * store's token update, into cold RxJava Observables. Each subscription starts its call anew and
 * passes the tag through. A response is emitted as one Boolean followed by completion; an error
 * goes to tryOnError, which does not send it to the global error handler once the subscriber has
 * disposed. No scheduler is applied here, so downstream runs wherever the callback is invoked.
 */
package unnamed

import com.android.volley.VolleyError
import com.aldedor.android.KeepitApplication
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

object KeepitApiHelper {

    fun wrapEmitterRequest(tag: Any?, proceed: Boolean = true): Observable<Boolean> =
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            if (!proceed) {
                emitter.tryOnError(Exception("Bad incoming parameter"))
                return@create
            }
            KeepitApplication
                .getInstance()
                .networkManager
                .updateAccountInfo(object : ResponseCallback<Boolean> {
                    override fun onError(error: VolleyError?) {
                        emitter.tryOnError(error!!)
                    }

                    fun emitValue(value: Boolean) {
                        emitter.apply {
                            onNext(value)
                            onComplete()
                        }
                    }

                    override fun onResponse(response: Boolean) {
                        emitValue(response)
                    }
                }, tag)
        }

    fun updateCredentials(newEmail: String, password: String?,
                          authHeaders: Map<String, String>, tag: Any?): Observable<Boolean> {
        // All inputs and the tag go unchanged to updateToken; the password may be null.
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            KeepitApplication
                .getInstance()
                .sessionStore
                .updateToken(object : ResponseCallback<Boolean> {
                    override fun onError(error: VolleyError?) {
                        emitter.tryOnError(error!!)
                    }

                    fun emitValue(value: Boolean) {
                        emitter.apply {
                            onNext(value)
                            onComplete()
                        }
                    }

                    override fun onResponse(response: Boolean) {
                        emitValue(response)
                    }
                }, newEmail, password, authHeaders, tag)
        }
    }
}
