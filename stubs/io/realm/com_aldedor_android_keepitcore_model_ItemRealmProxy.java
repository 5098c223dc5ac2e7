package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the MailItem model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_ItemRealmProxy extends ModelProxy {

    public static final class ItemColumnInfo extends ColumnInfo {
    }

    /**
     * Realm's proxy reads schemaInfo; this ignores it.
     */
    public static ItemColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ItemColumnInfo();
    }
}
