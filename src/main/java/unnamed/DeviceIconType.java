/*
 * Maps each device icon kind to a drawable. Several kinds share one drawable, and getIconRes hands
 * it to the device lists.
 */
package unnamed;

import com.aldedor.android.R;

/**
 * Icon of a device in the lists. The constant names are the values the server stores in a
 * device's icon attribute, so they keep their spelling.
 */
public enum DeviceIconType {
    /**
     * pc, win3 and mac1 share ic_device_computer, and android1 and iphone1 share ic_device_phone.
     */
    pc(R.drawable.ic_device_computer),
    android1(R.drawable.ic_device_phone),
    iphone1(R.drawable.ic_device_phone),
    win3(R.drawable.ic_device_computer),
    mac1(R.drawable.ic_device_computer),
    /**
     * drive, remotedrive and shareddrive are the only kinds with a drawable of their own.
     */
    drive(R.drawable.ic_device_drive),
    remotedrive(R.drawable.ic_device_remote_drive),
    shareddrive(R.drawable.ic_device_shared_drive),
    /**
     * From here to the end, every constant uses ic_device_cloud.
     */
    skydrive(R.drawable.ic_device_cloud),
    o365auth(R.drawable.ic_device_cloud),
    o365admin(R.drawable.ic_device_cloud),
    o365business(R.drawable.ic_device_cloud),
    o365home(R.drawable.ic_device_cloud),
    o365ng(R.drawable.ic_device_cloud),
    gsuite(R.drawable.ic_device_cloud),
    salesforce(R.drawable.ic_device_cloud),
    exchange(R.drawable.ic_device_cloud),
    imap(R.drawable.ic_device_cloud),
    gmail(R.drawable.ic_device_cloud),
    ftp(R.drawable.ic_device_cloud),
    gdrive(R.drawable.ic_device_cloud),
    dynamics(R.drawable.ic_device_cloud);

    /**
     * Drawable resource id, fixed per constant.
     */
    private final int iconRes;

    DeviceIconType(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
