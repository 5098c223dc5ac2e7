/*
 * Maps each thumbnail size to the code its getValue returns for the URL: S gives "s", M gives "m"
 * and XL gives "xl".
 */
package unnamed;

/**
 * Thumbnail sizes asked for with an item's URL: small for lists, medium for grids, extra large
 * for the image preview.
 */
public enum ThumbnailSize implements UrlParams {
    S("s"),
    M("m"),
    XL("xl");

    private final String value;

    ThumbnailSize(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
