/*
 * Five media categories, each with a lowercase string value.
 */
package unnamed;

public enum ItemType {
    IMAGE("image"), AUDIO("audio"), VIDEO("video"), MESSAGE("message"), DOCUMENT("document");

    public String value;

    ItemType(String value) {
        this.value = value;
    }
}
