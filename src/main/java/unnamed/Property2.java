/*
 * Holds one named, typed property value, and the type can be set from a byte code. setTypeCode
 * maps codes 1 to 5 to ValueType and leaves the type unchanged for any other byte. FileProperty
 * lists string keys for file properties.
 */
package unnamed;

public class Property2 {
    private String name;

    private ValueType type;

    private Object value;

    public String getName() {
        return name;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeCode(byte code) {
        ValueType type;

        // For example, code 3 sets uint64_t, while a code of 0 or 6 returns early and the earlier
        // type stays.
        switch (code) {
            case 5: type = ValueType.STRING; break;
            case 4: type = ValueType.HashSeq; break;
            case 3: type = ValueType.uint64_t; break;
            case 2: type = ValueType.uint32_t; break;
            case 1: type = ValueType.no_value; break;
            default: return;
        }

        setType(type);
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Each constant's code matches the byte that setTypeCode maps to it, so the two must change
     * together.
     */
    public enum ValueType {
        STRING((byte) 5),
        HashSeq((byte) 4),
        uint64_t((byte) 3),
        uint32_t((byte) 2),
        no_value((byte) 1);

        public byte code;

        ValueType(byte code) {
            this.code = code;
        }
    }

    public enum FileProperty {
        TIME_M("mtimes"),
        DELETED("deleted"),
        IS_SD_CARD("issdcard"),
        PATH("path");

        public String key;

        FileProperty(String key) {
            this.key = key;
        }
    }
}
