package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the Device model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_DeviceRealmProxy extends ModelProxy {

    public static final class DeviceColumnInfo extends ColumnInfo {
    }

    /**
     * Ignores schemaInfo, unlike Realm's generated proxy.
     */
    public static DeviceColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new DeviceColumnInfo();
    }
}
