/*
 * ThumbnailSize implements it; its getValue returns codes such as "xl".
 */
package unnamed;

/**
 * A value appended to an item's URL to ask for a variant of it.
 */
public interface UrlParams {
    String getValue();
}
