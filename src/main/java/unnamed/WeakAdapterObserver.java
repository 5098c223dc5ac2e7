package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Adapter data observer that holds the listener and the adapter weakly and
 * forwards adapter events to the listener while both are still alive.
 */
public class WeakAdapterObserver extends RecyclerView.AdapterDataObserver {

    /**
     * Callbacks forwarded by the observer to the listener.
     */
    public interface AdapterListener {
        void onAdapterChanged(RecyclerView.Adapter adapter, Object payload);
        void onAdapterItemRangeChanged(RecyclerView.Adapter adapter, Object payload, int positionStart, int itemCount);
        void onAdapterItemRangeChanged(RecyclerView.Adapter adapter, Object payload, int positionStart, int itemCount, Object changePayload);
        void onAdapterItemRangeInserted(RecyclerView.Adapter adapter, Object payload, int positionStart, int itemCount);
        void onAdapterItemRangeMoved(RecyclerView.Adapter adapter, Object payload, int fromPosition, int toPosition, int itemCount);
        void onAdapterItemRangeRemoved(RecyclerView.Adapter adapter, Object payload, int positionStart, int itemCount);
    }

    /**
     * Weak references keep the observer registration from holding the listener or adapter in
     * memory. Once either is collected, events are dropped silently.
     */
    private final WeakReference listenerRef;
    private final WeakReference adapterRef;
    /**
     * Held strongly and passed unchanged to every callback.
     */
    private final Object payload;

    /**
     * Constructor method.
     *
     * @param listener The listener that will handle the calls from the observer.
     * @param adapter The the adapter which the listener will be observing.
     * @param payload The additional information you want to send along.
     */
    public WeakAdapterObserver(AdapterListener listener, RecyclerView.Adapter adapter, Object payload) {
        super();
        listenerRef = new WeakReference(listener);
        adapterRef = new WeakReference(adapter);
        this.payload = payload;
    }

    public void onChanged() {
        // Both are copied into locals, so neither can be cleared between the null check and the
        // call.
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterChanged(adapter, payload);
        }
    }

    public void onItemRangeChanged(int positionStart, int itemCount) {
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterItemRangeChanged(adapter, payload, positionStart, itemCount);
        }
    }

    /**
     * changePayload is the adapter's per-change payload, forwarded separately from the
     * constructor payload.
     */
    public void onItemRangeChanged(int positionStart, int itemCount, Object changePayload) {
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterItemRangeChanged(adapter, payload, positionStart, itemCount, changePayload);
        }
    }

    public void onItemRangeInserted(int positionStart, int itemCount) {
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterItemRangeInserted(adapter, payload, positionStart, itemCount);
        }
    }

    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterItemRangeMoved(adapter, payload, fromPosition, toPosition, itemCount);
        }
    }

    public void onItemRangeRemoved(int positionStart, int itemCount) {
        AdapterListener listener = (AdapterListener)listenerRef.get();
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) adapterRef.get();

        if (listener != null && adapter != null) {
            listener.onAdapterItemRangeRemoved(adapter, payload, positionStart, itemCount);
        }
    }

}
