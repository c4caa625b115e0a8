/*
 * Holds constant integer resource IDs for transitions in a nested class.
 */
package unnamed;

/** Resource IDs. */
public final class ResourceIds
{
    /** Transition IDs. */
    public static final class TransitionIds
    {
        public static final int transition_current_scene = 0x7f0e000b;

        public static final int transition_scene_layoutid_cache = 0x7f0e000c;
    }
}
