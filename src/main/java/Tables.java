/** Static lookup tables. */
public final class Tables {

	public static final int[] extraThresholds = { 8, 10, 10, 16, 20 };
	/**
	 * Rises from 0 to 36 over ten entries, the same length as itemSlots, itemNames,
	 * itemDescriptions and itemShapes.
	 */
	public static final int[] itemThresholds = { 0, 0, 1, 4, 8, 12, 20, 24, 30, 36 };
	public static final int[] itemSlots = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Has six entries, the same length as bonusTexts and bonusShapes.
	 */
	public static final int[] bonusThresholds = { 16, 18, 22, 26, 34, 44 };
	public static final int[] alignments = { 0, 0x33, 0x33 };
	/**
	 * Has five entries, as do counts and extraThresholds.
	 */
	public static final int[] slotThresholds = { 0, 100, 100, 100, 100 };
	public static final int[] counts = { 6, 3, 3, 3, 3 };
	public static final int[] bonusTexts = { 0x83, 0x81, 0x82, 0x84, 0x7f, 0x80 };
	public static final int[] itemNames = { 0x72, 0x69, 0x6d, 0x6b, 0x6a, 0x6e, 0x6f, 0x6c, 0x70, 0x71 };
	public static final int[] itemDescriptions = { 0x007c, 0x007a, 0x007e, 0x007b, 0x0075, 0x0078, 0x007d, 0x0079, 0x0077, 0x0076 };
	public static final int[] itemShapes = { 0x100bf, 0x10130, 0x10134, 0x10132, 0x10137, 0x10133, 0x10131, 0x1012f, 0x10135, 0x10138 };
	public static final int[] bonusShapes = { 0x10101, 0x100fa, 0x10106, 0x100f8, 0x100ff, 0x1010f };
}
