/*
 * Holds shared text fields that reset() sets to empty strings. getInstance creates the single
 * instance on first call and returns it afterwards.
 */
package unnamed;

public class FilterState {
    private static FilterState self;
    public String email;
    public String fullName;
    public String phone;
    public String language;

    public void reset() {
        this.email = "";
        this.fullName = "";
        this.phone = "";
        this.language = "";
    }

    public static FilterState getInstance() {
        if (self == null) {
            self = new FilterState();
        }
        return self;
    }
}
