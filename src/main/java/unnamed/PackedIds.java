/*
 * Packs a group id and a child id into one long: the group goes in bits 28 to 55 and the child in
 * bits 0 to 27, each within -134217728 to 134217727. Group 1 with child 2 gives 268435458;
 * packGroup sets all the child bits.
 */
package unnamed;

public abstract class PackedIds {
	public static long packId(final long groupId, final long childId) {
		if (groupId < -134217728L || groupId > 134217727L)
			throw new IllegalArgumentException("Group ID value is out of range. (" + "groupId" + " = " + groupId + ")");
		
		if (childId < -134217728L || childId > 134217727L)
			throw new IllegalArgumentException("Child ID value is out of range. (" + "childId" + " = " + childId + ")");
		
		return ((groupId << 28L) & 0xfffffff0000000L) |
				((childId << 0L) & 268435455 * 1L);
	}
	
	public static long packGroup(final long groupId) {
		if (groupId < -134217728L || groupId > 134217727L)
			throw new IllegalArgumentException("Group ID value is out of range. (" + "groupId" + " = " + groupId + ")");
		
		return ((groupId << 28L) & 0xfffffff0000000L) | 268435455;
	}
}
