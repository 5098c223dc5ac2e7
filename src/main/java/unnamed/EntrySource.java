/*
 * Sectioned data source: callers read the section count and each section's entry count, then fetch
 * headers by section and entries by section and index.
 */
package unnamed;

public abstract class EntrySource {
    public abstract Header getHeader(int section);
    public abstract Entry getEntry(int section, int index);
    public abstract int getSectionCount();
    public abstract int getEntryCount(int section);

    public static abstract class Header {
        public abstract long getId();
        public abstract String getTitle();
    }

    public static abstract class Entry {
        public abstract long getId();
        public abstract Object getValue();
    }
}
