package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Realm's schema of one class: records the fields a migration adds. */
public class RealmObjectSchema {
    final Map<String, Class<?>> fields = new LinkedHashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        // The linked schema is dropped and only the name is recorded, unlike Realm, which links
        // the new field to that class.
        return addField(fieldName, RealmObjectSchema.class);
    }
}
