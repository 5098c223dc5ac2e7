/*
 * Sets up the app-wide Realm database when the application is created, and lazily provides shared
 * service objects: a Volley request queue, an AccountManager and a DeviceSyncClient. onCreate
 * calls initRealm, which registers a default configuration named keepit.realm at schema version 4
 * with a step-by-step migration. Requests go through addToQueue, which tags each one so that
 * cancelPending can later drop every request with that tag. The queue is built from the
 * application context on first use.
 */
package unnamed;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.keepitcore.model.KeepitCoreModule;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

abstract public class KeepitBaseApplication extends Application {
    /**
     * Given to requests queued without a usable tag, and cancelled when cancelPending receives
     * null.
     */
    private static final String defaultRequestTag = KeepitApplication.class.getSimpleName();


    private RequestQueue requestQueue;

    private AccountManager sessionStore;
    private DeviceSyncClient networkManager;


    private void initRealm() {
        Realm.init(this);
        Realm.setDefaultConfiguration(createRealmConfiguration());
    }

    /**
     * A schema change needs schemaVersion raised here and a matching step in createMigration,
     * which walks from the stored version up to this one.
     */
    public static RealmConfiguration createRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .name("keepit.realm")
                .schemaVersion(4)
                .migration(createMigration())
                .modules(new KeepitCoreModule())
                .build();
    }

    private static RealmMigration createMigration() {
        return new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                // The steps run in sequence, and each one raises oldVersion so the next block also
                // applies. From version 1, for example, Share is created (1 to 2), Share gets
                // created (2 to 3), and Item gets rtbf. If an expected class is missing, the
                // method returns and skips the remaining steps.
                RealmSchema schema = realm.getSchema();

                if(oldVersion == 0) {
                    RealmObjectSchema deviceSchema = schema.get("Device");
                    if (deviceSchema == null) {
                        return;
                    }
                    deviceSchema.addField("health", String.class);
                    oldVersion++;
                }

                if(oldVersion == 1) {
                    schema.create("Share")
                            .addField("guid", String.class, FieldAttribute.PRIMARY_KEY)
                            .addField("path", String.class)
                            .addField("title", String.class)
                            .addField("expires", String.class)
                            .addField("deviceId", String.class)
                            .addField("password", String.class)
                            .addField("snapshotHash", String.class)
                            .addRealmObjectField("item", schema.get("Item"));
                    oldVersion++;
                }

                if(oldVersion == 2) {
                    RealmObjectSchema shareSchema = schema.get("Share");
                    if (shareSchema == null) {
                        return;
                    }
                    shareSchema.addField("created", String.class);
                    oldVersion++;
                }

                if(oldVersion == 3) {
                    RealmObjectSchema itemSchema = schema.get("Item");
                    if (itemSchema == null) {
                        return;
                    }
                    // The last step does not increment oldVersion because no later step follows.
                    itemSchema.addField("rtbf", boolean.class);
                }

            }

            // Every RealmMigration counts as equal, so configurations from separate
            // createRealmConfiguration calls match even though each call creates a new migration
            // object.
            @Override
            public boolean equals(Object obj) {
                return obj instanceof RealmMigration;
            }

            // Constant, which keeps hashCode consistent with that equals.
            @Override
            public int hashCode() {
                return 38;
            }
        };
    }

    /**
     * Replaces any tag already set on the request with the default tag.
     */
    public void addToQueue(Request req) {
        req.setTag(defaultRequestTag);
        getRequestQueue().add(req);
    }

    public void addToQueue(Request req, Object tag) {
        // a missing or empty tag falls back to the default tag
        req.setTag(tag == null ? defaultRequestTag : (!(tag instanceof String) || !TextUtils.isEmpty((String) tag) ? tag : defaultRequestTag));
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued, since the queue is still unbuilt. A null tag
     * cancels the default-tagged requests.
     */
    public void cancelPending(Object tag) {
        if (requestQueue != null) requestQueue.cancelAll(tag == null ? defaultRequestTag : tag);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public AccountManager getSessionStore() {
        if (sessionStore == null) sessionStore = new AccountManager();
        return sessionStore;
    }

    public DeviceSyncClient getNetworkManager() {
        if (networkManager == null) networkManager = new DeviceSyncClient();
        return networkManager;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initRealm();
    }
}
