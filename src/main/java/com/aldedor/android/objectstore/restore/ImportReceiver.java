package com.aldedor.android.objectstore.restore;

import unnamed.LocalBroadcastReceiver;

/**
 * Receives the import's ACTION_IMPORT_FINISH and ACTION_IMPORT_CANCELED local broadcasts.
 */
public class ImportReceiver extends LocalBroadcastReceiver {
}
