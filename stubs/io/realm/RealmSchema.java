package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Realm's schema: class schemas by name for migrations, and for a Realm the column info that its
 * module's mediator builds once per model class.
 */
public class RealmSchema {
    private final RealmProxyMediator mediator;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();
    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<>();

    RealmSchema(RealmProxyMediator mediator) {
        this.mediator = mediator;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * Any name not yet taken is accepted at any time, unlike Realm, where the schema of a typed
     * Realm is read-only and create throws.
     */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema();
        classes.put(className, schema);
        return schema;
    }

    synchronized ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        if (mediator == null) {
            throw new IllegalStateException("No module mediator for " + clazz);
        }
        return columnInfos.computeIfAbsent(clazz, c -> mediator.createColumnInfo(c, new OsSchemaInfo()));
    }
}
