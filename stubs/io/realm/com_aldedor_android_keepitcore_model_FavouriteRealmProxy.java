package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

/** Stand-in for Realm's generated proxy of the Favourite model, named by the module's mediator; see ModelProxy. */
public class com_aldedor_android_keepitcore_model_FavouriteRealmProxy extends ModelProxy {

    public static final class FavouriteColumnInfo extends ColumnInfo {
    }

    /**
     * Unlike Realm's proxy, never reads schemaInfo.
     */
    public static FavouriteColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new FavouriteColumnInfo();
    }
}
