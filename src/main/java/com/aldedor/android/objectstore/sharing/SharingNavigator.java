/*
 * Lets SharingActivity hand its back press to the screen on top.
 */
package com.aldedor.android.objectstore.sharing;

/**
 * A sharing screen that handles the back press itself, for example by moving up one folder.
 */
interface SharingNavigator {
    void goBack();
}
