/*
 * Mutable holder for the label, value and extra strings of one field entry; all three start as
 * empty strings, so the getters return non-null until a setter is given null.
 */
package unnamed;

class FieldEntry {
    private String label;
    private String value;
    private String extra;

    public FieldEntry() {
        label = "";
        value = "";
        this.extra = "";
    }

    String getLabel() {
        return label;
    }

    String getValue() {
        return value;
    }

    void setExtra(String extra) {
        this.extra = extra;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setValue(String value) {
        this.value = value;
    }
}
