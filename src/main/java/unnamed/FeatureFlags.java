/*
 * Holds two Flag instances handed out by getters. Flag.isEnabled always returns false, so both
 * flags read as off.
 */
package unnamed;

/**
 * The app's feature flags: hiding the welcome hint and hiding the import notice. Nothing turns
 * them on in this build, so the hint and the notice show.
 */
public class FeatureFlags {
    private final Flag welcomeHintHidden = new Flag();
    private final Flag importNoticeHidden = new Flag();

    /**
     * Returns welcomeHintHidden.
     */
    public Flag getFeatureFlags() {
        return welcomeHintHidden;
    }

    public Flag getHideImportNotice() {
        return importNoticeHidden;
    }

    public static class Flag {
        public boolean isEnabled() {
            return false;
        }
    }
}
