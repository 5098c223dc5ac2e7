package unnamed;

/**
 * The item animator of the drawer's sort and filter list.
 */
public class DrawerItemAnimator extends AnimationHost {
}
