package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the Share model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_ShareRealmProxy extends ModelProxy {

    public static final class ShareColumnInfo extends ColumnInfo {
    }

    /**
     * Empty ColumnInfo here; Realm's comes from schemaInfo.
     */
    public static ShareColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ShareColumnInfo();
    }
}
