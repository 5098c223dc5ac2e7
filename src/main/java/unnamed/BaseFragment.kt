/*
 * Base fragment that keeps a viewCache map, emptied in onDestroyView, and sends its title,
 * resolved from the title resource, to the host activity through TitleListener.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment(), TitleHost {

    var viewCache = mutableMapOf<Any, Any>()

    private var listener: TitleListener? = null

    open fun clearViewCache() {
        viewCache.clear()
    }

    protected open fun updateTitle() {
        listener?.setTitle(getString(title))
    }

    protected fun getListener(): TitleListener? = listener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement TitleListener; before attach,
        // updateTitle does nothing since listener is null.
        listener = context as TitleListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    interface TitleListener {
        fun setTitle(title: String)
    }

}
