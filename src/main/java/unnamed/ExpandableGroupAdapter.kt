/*
 * Backs a grouped list with the in-memory list `groups` of (header, entries) pairs. A section
 * index picks one pair: its `first` is the section header and its `second` is the list of entries,
 * indexed by child position. Subclasses fill `groups`. `GroupItem` and `ChildItem` are simple
 * header and entry types that hold an id and a title or value.
 */
package unnamed

import androidx.core.util.Pair

abstract class ExpandableGroupAdapter : EntrySource() {
    /**
     * Each group's position in this list is its section index, so the order of insertion decides
     * the order of the sections.
     */
    protected val groups: MutableList<Pair<Header, List<Entry>>> = ArrayList()

    override fun getEntryCount(groupPosition: Int): Int {
        val group = groups[groupPosition]
        // The androidx `Pair` exposes `second` as nullable, so each group must be stored with a
        // non-null child list.
        val children = group.second!!
        return children.size
    }

    override fun getEntry(groupPosition: Int, childPosition: Int): Entry {
        // `sectionCount` is `groups.size`. A bad group index is rejected here with its own value
        // in the message, before the list is indexed.
        if (groupPosition < 0 || groupPosition >= sectionCount) {
            throw IndexOutOfBoundsException("groupPosition = $groupPosition")
        }

        val group = groups[groupPosition]
        val children = group.second

        if (childPosition >= 0 && childPosition < children!!.size) {
            return children[childPosition]
        }
        throw IndexOutOfBoundsException("childPosition = $childPosition")
    }

    override fun getSectionCount(): Int = groups.size

    override fun getHeader(groupPosition: Int): Header {
        if (groupPosition < 0 || groupPosition >= sectionCount) {
            throw IndexOutOfBoundsException("groupPosition = $groupPosition")
        }

        val group = groups[groupPosition]
        return group.first
    }

    class GroupItem internal constructor(id: Long, title: String) : Header() {
        private val title: String = title
        private var counter: Long = 0
        private val id: Long

        init {
            this.id = id
        }

        override fun getTitle(): String = title

        override fun getId(): Long = id

        /**
         * Returns the current counter and then increments it, so successive calls on one group
         * yield 0, 1, 2, and so on.
         */
        fun nextId(): Long {
            return counter++
        }
    }

    class ChildItem internal constructor(private val id: Long, value: Any) : Entry() {
        private val value: Any = value

        override fun getId(): Long = id

        override fun getValue(): Any = value
    }
}
