/*
 * Public fields with no methods. The booleans start false and quota starts null, which callers
 * must check before unboxing it.
 */
package unnamed;

/**
 * The account's entitlements and storage use, as the server's resources answer gives them.
 * Everything stays off and the quota unknown until the first answer is parsed.
 */
public class KeepitResources {
    /** Shares may be protected by a password. */
    public boolean visible;
    /** Bytes used by the account. */
    public Long quota;
    public boolean searchEnabled;
    public boolean publicLinksEnabled;
    public boolean onlineDrivesEnabled;
}
