/*
 * Declares a Realm library module that groups the six core model classes, so a Realm configuration
 * can include them as one unit.
 */
package com.aldedor.android.keepitcore.model;

import io.realm.annotations.RealmModule;

import unnamed.BackupRecord;
import unnamed.Device;
import unnamed.Favourite;
import unnamed.LogRecord;
import unnamed.MailItem;
import unnamed.Share;

@RealmModule(classes = { BackupRecord.class, Device.class, MailItem.class, Favourite.class, LogRecord.class, Share.class}, library = true)
public class KeepitCoreModule {

}
