package unnamed;

public class FilterState {
    private static FilterState self;
    public String query;
    public String mimeType;
    public String dateRange;
    public String sortKey;

    public void reset() {
        this.query = "";
        this.mimeType = "";
        this.dateRange = "";
        this.sortKey = "";
    }

    /**
     * Lazily created shared instance. Its fields stay null until reset() sets them to empty
     * strings.
     */
    public static FilterState getInstance() {
        if (self == null) {
            self = new FilterState();
        }
        return self;
    }
}
