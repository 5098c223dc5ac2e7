package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the LogRecord model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_LogRecordRealmProxy extends ModelProxy {

    public static final class LogRecordColumnInfo extends ColumnInfo {
    }

    /**
     * Ignores schemaInfo, which Realm's proxy reads.
     */
    public static LogRecordColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new LogRecordColumnInfo();
    }
}
