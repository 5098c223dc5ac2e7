package unnamed;

/**
 * The item animator of the device list.
 */
public class DeviceItemAnimator extends AnimationHost {
}
