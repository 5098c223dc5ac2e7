/*
 * Adapts a ResponseCallback to an ObservableEmitter: success and error both emit TRUE and then
 * complete, so subscribers never receive onError from it.
 */
package unnamed;

import com.android.volley.VolleyError;

import io.reactivex.ObservableEmitter;

class EmitterCallback implements ResponseCallback<String> {

    final ObservableEmitter emitter;

    EmitterCallback(ObservableEmitter emitter){
        this.emitter = emitter;
    }

    @Override
    public void onResponse( String response ) {
        emitter.onNext(Boolean.TRUE);
        emitter.onComplete();
    }

    @Override
    public void onError( VolleyError error ) {
        emitter.onNext(Boolean.TRUE);
        emitter.onComplete();
    }
}
