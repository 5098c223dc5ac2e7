package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the BackupRecord model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_BackupRealmProxy extends ModelProxy {

    public static final class BackupColumnInfo extends ColumnInfo {
    }

    /**
     * Ignores schemaInfo, which Realm's generated code reads.
     */
    public static BackupColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new BackupColumnInfo();
    }
}
