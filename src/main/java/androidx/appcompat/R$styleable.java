/*
 * Holds a fixed table of integer data: a long run of int constants followed by a set of int
 * arrays. All of them are public, static and final, and the class has no methods or instance
 * state. The arrays are built once, in the static initializer, when the class is first
 * initialized; the constants need no initialization. Every constant is a small non-negative number
 * from 0 to 126, and the largest values fit only the longest array, which is consistent with the
 * Android generated-resource layout in which such numbers are positions into the arrays. Nothing
 * in the class ties a given constant to a given array, so the only check the code itself supports
 * is whether a value lies inside an array's length.
 */
package androidx.appcompat;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance would hold no
 * data, because every member is static. Each int field is a static final primitive with a constant
 * initializer, so javac copies its value into every class that reads it. A changed number here
 * therefore reaches other classes only after they are recompiled.
 */
public final class R$styleable {
   public static final int O = 3;
   /**
    * Many constants share a value with others, such as 4 here and again further down. Repeats are
    * expected in a table of positions, since each value is read against its own array, so equal
    * constants must not be merged or removed.
    */
   public static final int ۥۡۤۗ = 4;
   public static final int ۥۡۧۗ = 5;
   /**
    * The run 26, 27, 28 only fits an array of at least 29 entries; of the arrays built below, only
    * ۦۖ۫, ۦۤ۬ and ۦۚۥ are that long.
    */
   public static final int ۥۡ۬ۗ = 26;
   public static final int ۦۖۖ = 27;
   public static final int ۦۖۗ = 28;
   public static final int ۦۖۘ = 17;
   public static final int ۦۖۙ = 20;
   public static final int ۦۖۚ = 14;
   public static final int ۦۖۛ = 15;
   public static final int ۦۖۜ = 25;
   public static final int ۦۖ۟ = 22;
   public static final int ۦۖ۠ = 3;
   public static final int ۦۖۡ = 7;
   public static final int ۦۖۢ = 2;
   public static final int ۦۖۤ = 12;
   public static final int ۦۖۥ = 13;
   public static final int ۦۖۦ = 9;
   public static final int ۦۖۧ = 10;
   /**
    * Zero is the first position of any non-empty array, so it is valid for every array here except
    * the two empty ones, ۦۗۢ and ۦۘۢ, which have no position at all.
    */
   public static final int ۦۖۨ = 0;
   public static final int ۦۖ۬ = 1;
   public static final int ۦۗۖ = 3;
   public static final int ۦۗۗ = 1;
   public static final int ۦۗۘ = 2;
   public static final int ۦۗۙ = 0;
   public static final int ۦۗۚ = 1;
   public static final int ۦۗۛ = 5;
   public static final int ۦۗ۠ = 0;
   public static final int ۦۗۡ = 0;
   public static final int ۦۗۥ = 2;
   public static final int ۦۗۦ = 4;
   public static final int ۦۗۨ = 0;
   public static final int ۦۗ۬ = 0;
   public static final int ۦۘۖ = 1;
   public static final int ۦۘۗ = 2;
   public static final int ۦۘۙ = 0;
   public static final int ۦۘۛ = 0;
   public static final int ۦۘۜ = 3;
   public static final int ۦۘ۟ = 3;
   public static final int ۦۘ۠ = 1;
   public static final int ۦۘۡ = 2;
   public static final int ۦۘۤ = 6;
   public static final int ۦۘۥ = 7;
   public static final int ۦۘۦ = 1;
   public static final int ۦۘۧ = 2;
   public static final int ۦۘ۫ = 5;
   public static final int ۦۘ۬ = 4;
   public static final int ۦۙۖ = 9;
   public static final int ۦۙۗ = 12;
   public static final int ۦۙۘ = 13;
   public static final int ۦۙۙ = 10;
   public static final int ۦۙۚ = 11;
   public static final int ۦۙۛ = 3;
   public static final int ۦۙۜ = 4;
   public static final int ۦۙ۟ = 7;
   public static final int ۦۙ۠ = 8;
   public static final int ۦۙۡ = 5;
   public static final int ۦۙۢ = 6;
   public static final int ۦۙۥ = 5;
   public static final int ۦۙۦ = 6;
   public static final int ۦۙۧ = 1;
   public static final int ۦۙۨ = 2;
   public static final int ۦۙ۫ = 3;
   public static final int ۦۙ۬ = 4;
   /**
    * Values from 116 to 126 exceed the length of every array except ۦۚۥ, which holds 127 entries,
    * so within this table they only fit that array.
    */
   public static final int ۦۚۖ = 120;
   public static final int ۦۚۗ = 121;
   public static final int ۦۚۘ = 124;
   public static final int ۦۚۙ = 125;
   public static final int ۦۚۚ = 122;
   public static final int ۦۚۛ = 123;
   public static final int ۦۚۜ = 116;
   /**
    * 86 likewise fits only ۦۚۥ, since every other array has at most 30 entries.
    */
   public static final int ۦۚ۟ = 86;
   public static final int ۦۚ۠ = 118;
   public static final int ۦۚۡ = 119;
   public static final int ۦۚۢ = 117;
   public static final int ۦۚۤ = 19;
   public static final int ۦۚۦ = 15;
   public static final int ۦۚۧ = 18;
   public static final int ۦۚۨ = 1;
   public static final int ۦۚ۫ = 0;
   public static final int ۦۚ۬ = 14;
   public static final int ۦۛۗ = 2;
   public static final int ۦۛۘ = 3;
   public static final int ۦۛۙ = 2;
   public static final int ۦۛۚ = 3;
   public static final int ۦۛۛ = 0;
   public static final int ۦۛۜ = 1;
   public static final int ۦۛ۟ = 2;
   public static final int ۦۛ۠ = 3;
   public static final int ۦۛۡ = 0;
   public static final int ۦۛۢ = 1;
   public static final int ۦۛۥ = 0;
   /**
    * 126 is the largest constant in the class and equals the last position of ۦۚۥ. Inserting an
    * entry earlier in that array would shift this position and the ones before it without any
    * compile-time error.
    */
   public static final int ۦۛۧ = 126;
   public static final int ۦۛ۫ = 0;
   public static final int ۦۛ۬ = 1;
   public static final int ۦۜۘ = 7;
   public static final int ۦۜۙ = 8;
   public static final int ۦۜۛ = 0;
   public static final int ۦۜۜ = 0;
   public static final int ۦۜ۟ = 3;
   public static final int ۦۜ۠ = 1;
   public static final int ۦۜۡ = 2;
   public static final int ۦۜۢ = 6;
   public static final int ۦۜۤ = 4;
   public static final int ۦۜۥ = 5;
   public static final int ۦۜۦ = 6;
   public static final int ۦۜۧ = 7;
   public static final int ۦۜۨ = 5;
   public static final int ۦۜ۫ = 0;
   public static final int ۦ۟ۖ = 3;
   public static final int ۦ۟ۗ = 1;
   public static final int ۦ۟ۘ = 2;
   public static final int ۦ۟ۙ = 15;
   public static final int ۦ۟ۚ = 16;
   public static final int ۦ۟ۛ = 13;
   public static final int ۦ۟ۜ = 14;
   public static final int ۦ۟۟ = 17;
   public static final int ۦ۟۠ = 18;
   public static final int ۦ۟ۡ = 7;
   public static final int ۦ۟ۢ = 8;
   public static final int ۦ۟ۤ = 6;
   public static final int ۦ۟ۥ = 11;
   public static final int ۦ۟ۦ = 12;
   public static final int ۦ۟ۧ = 9;
   public static final int ۦ۟ۨ = 10;
   public static final int ۦ۟۫ = 3;
   public static final int ۦ۟۬ = 4;
   public static final int ۦ۠ۖ = 1;
   public static final int ۦ۠ۗ = 2;
   public static final int ۦ۠ۙ = 0;
   public static final int ۦ۠ۚ = 0;
   public static final int ۦ۠ۛ = 1;
   public static final int ۦ۠۟ = 1;
   public static final int ۦ۠ۡ = 0;
   public static final int ۦ۠ۤ = 7;
   public static final int ۦ۠ۥ = 8;
   public static final int ۦ۠ۦ = 2;
   public static final int ۦ۠ۨ = 0;
   public static final int ۦ۠۫ = 5;
   public static final int ۦ۠۬ = 1;
   public static final int ۦۡۖ = 19;
   public static final int ۦۡۗ = 22;
   public static final int ۦۡۙ = 20;
   public static final int ۦۡۚ = 21;
   public static final int ۦۡۛ = 16;
   public static final int ۦۡ۟ = 2;
   public static final int ۦۡ۠ = 3;
   public static final int ۦۡۡ = 0;
   public static final int ۦۡۢ = 1;
   public static final int ۦۡۤ = 12;
   public static final int ۦۡۥ = 10;
   public static final int ۦۡۦ = 11;
   public static final int ۦۡۧ = 14;
   public static final int ۦۡۨ = 15;
   public static final int ۦۡ۫ = 8;
   public static final int ۦۡ۬ = 9;
   public static final int ۦۢۖ = 2;
   public static final int ۦۢۗ = 3;
   public static final int ۦۢۘ = 6;
   public static final int ۦۢۙ = 7;
   public static final int ۦۢۚ = 4;
   public static final int ۦۢۛ = 5;
   public static final int ۦۢۜ = 6;
   public static final int ۦۢ۟ = 5;
   public static final int ۦۢ۠ = 8;
   public static final int ۦۢۡ = 9;
   public static final int ۦۢۢ = 7;
   public static final int ۦۢۤ = 1;
   public static final int ۦۢۥ = 2;
   public static final int ۦۢۧ = 0;
   public static final int ۦۢۨ = 4;
   public static final int ۦۢ۫ = 3;
   public static final int ۦۢ۬ = 4;
   public static final int ۦۤۖ = 12;
   public static final int ۦۤۗ = 13;
   public static final int ۦۤۘ = 10;
   public static final int ۦۤۙ = 11;
   public static final int ۦۤۚ = 0;
   public static final int ۦۤۛ = 1;
   public static final int ۦۤ۟ = 4;
   public static final int ۦۤ۠ = 2;
   public static final int ۦۤۡ = 3;
   public static final int ۦۤۢ = 7;
   public static final int ۦۤۤ = 5;
   public static final int ۦۤۥ = 6;
   public static final int ۦۤۦ = 14;
   public static final int ۦۤۧ = 15;
   /**
    * Names ending in an extra mark, like this one, are separate fields from their shorter
    * look-alikes (ۦۤۧ is 15, this one is 5), so edits must match the full name exactly.
    */
   public static final int ۦۤۧۗ = 5;
   public static final int ۦۤۨ = 13;
   public static final int ۦۤ۫ = 0;
   public static final int ۦۤ۬ۗ = 13;
   public static final int ۦۥۖ = 12;
   public static final int ۦۥۖۗ = 1;
   public static final int ۦۥۗ = 4;
   public static final int ۦۥۗۗ = 4;
   public static final int ۦۥۘ = 5;
   public static final int ۦۥۙ = 2;
   public static final int ۦۥۚ = 3;
   public static final int ۦۥۛ = 10;
   public static final int ۦۥۜ = 11;
   public static final int ۦۥ۟ = 22;
   public static final int ۦۥ۠ = 23;
   public static final int ۦۥۡ = 20;
   public static final int ۦۥۢ = 21;
   public static final int ۦۥۤ = 26;
   public static final int ۦۥۥ = 24;
   public static final int ۦۥۦ = 25;
   public static final int ۦۥۧ = 16;
   public static final int ۦۥۨ = 17;
   public static final int ۦۥ۫ = 18;
   public static final int ۦۥ۬ = 19;
   public static final int ۦۦۖ = 14;
   public static final int ۦۦۗ = 15;
   public static final int ۦۦۘ = 10;
   public static final int ۦۦۙ = 11;
   public static final int ۦۦۚ = 8;
   public static final int ۦۦۛ = 9;
   public static final int ۦۦۜ = 13;
   public static final int ۦۦ۟ = 12;
   public static final int ۦۦ۠ = 2;
   public static final int ۦۦۢ = 1;
   public static final int ۦۦ۫ = 2;
   public static final int ۦۦ۬ = 0;
   public static final int ۦۧۖ = 1;
   public static final int ۦۧۘ = 0;
   /**
    * 29 is one past the end of ۦۖ۫, whose 29 entries sit at positions 0 to 28, so here it fits
    * only ۦۤ۬, with 30 entries, and ۦۚۥ.
    */
   public static final int ۦۧۙ = 29;
   public static final int ۦۧۛ = 27;
   public static final int ۦۧۜ = 28;
   public static final int ۦۧ۟ = 0;
   public static final int ۦۧ۠ = 4;
   /**
    * These fields are blank finals, and each gets its value only in the static block below. Java
    * requires every one of them to be assigned there exactly once, and no field can point to a
    * different array afterwards.
    */
   public static final int[] ۦۖ۫;
   public static final int[] ۦۗ۫;
   public static final int[] ۦۗۤ;
   public static final int[] ۦۗۢ;
   public static final int[] ۦۗۧ;
   public static final int[] ۦۗۜ;
   public static final int[] ۦۗ۟;
   public static final int[] ۦۘۢ;
   public static final int[] ۦۘۨ;
   public static final int[] ۦۘۚ;
   public static final int[] ۦۘۘ;
   public static final int[] ۦۙۤ;
   public static final int[] ۦۚۥ;
   public static final int[] ۦۛۨ;
   public static final int[] ۦۛۦ;
   public static final int[] ۦۛۤ;
   public static final int[] ۦۛۖ;
   public static final int[] ۦۜ۬;
   public static final int[] ۦۜۖ;
   public static final int[] ۦۜۗ;
   public static final int[] ۦۜۚ;
   public static final int[] ۦ۠ۘ;
   public static final int[] ۦۡۘ;
   public static final int[] ۦ۠ۢ;
   public static final int[] ۦ۠ۧ;
   public static final int[] ۦ۠ۜ;
   public static final int[] ۦ۠۠;
   public static final int[] ۦۡۜ;
   public static final int[] ۦۢۦ;
   public static final int[] ۦۤۜ;
   public static final int[] ۦۤ۬;
   public static final int[] ۦۧۚ;
   public static final int[] ۦۧۗ;
   public static final int[] ۦۦۨ;

   static {
      // Every array is written in ascending numeric order. The values fall into two ranges, one
      // near 16.8 million and one near 2.13 billion, with any smaller-range values first. Adding
      // an entry means keeping that order and recounting the positions that follow it. This array
      // has 29 entries, all from the larger range.
      ۦۖ۫ = new int[]{2130968655, 2130968662, 2130968663, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968938, 2130968958, 2130968959, 2130968997, 2130969125, 2130969136, 2130969143, 2130969144, 2130969148, 2130969168, 2130969187, 2130969317, 2130969498, 2130969560, 2130969570, 2130969571, 2130969694, 2130969698, 2130969805, 2130969817};
      // Single entry, so only position 0 is valid; the same value also opens ۦۜۖ.
      ۦۗ۫ = new int[]{16842931};
      ۦۗۤ = new int[]{16843071};
      // Empty, so no position is valid, and reading any index of it directly throws
      // ArrayIndexOutOfBoundsException; ۦۘۢ is empty in the same way.
      ۦۗۢ = new int[0];
      // One value can sit in several arrays at different positions. 2130969125 is position 13 in
      // ۦۖ۫ but position 3 here, while 2130968655 and 2130968662 hold positions 0 and 1 in both.
      ۦۗۧ = new int[]{2130968655, 2130968662, 2130968835, 2130969125, 2130969698, 2130969817};
      ۦۗۜ = new int[]{2130969026, 2130969174};
      ۦۗ۟ = new int[]{16842994, 2130968748, 2130968749, 2130969306, 2130969307, 2130969493, 2130969645, 2130969647};
      ۦۘۢ = new int[0];
      ۦۘۨ = new int[]{16843033, 2130969671, 2130969803, 2130969804};
      ۦۘۚ = new int[]{16843074, 2130969799, 2130969800, 2130969801};
      // All seven values come from the smaller range, so positions here run from 0 to 6.
      ۦۘۘ = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
      ۦۙۤ = new int[]{16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968974, 2130968975, 2130968976, 2130968977, 2130968979, 2130968980, 2130968981, 2130968982, 2130969002, 2130969075, 2130969101, 2130969110, 2130969211, 2130969298, 2130969741, 2130969775};
      // The longest array, with 127 entries at positions 0 to 126; its two smaller-range values
      // come first, at positions 0 and 1.
      ۦۚۥ = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615, 2130968622, 2130968623, 2130968624, 2130968625, 2130968644, 2130968692, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968751, 2130968752, 2130968783, 2130968792, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968856, 2130968857, 2130968864, 2130968891, 2130968954, 2130968955, 2130968956, 2130968964, 2130968966, 2130968986, 2130968987, 2130968992, 2130968993, 2130968994, 2130969143, 2130969162, 2130969302, 2130969303, 2130969304, 2130969305, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969531, 2130969532, 2130969533, 2130969558, 2130969561, 2130969583, 2130969585, 2130969586, 2130969587, 2130969615, 2130969616, 2130969618, 2130969619, 2130969663, 2130969664, 2130969708, 2130969752, 2130969754, 2130969755, 2130969756, 2130969758, 2130969759, 2130969760, 2130969761, 2130969769, 2130969770, 2130969820, 2130969822, 2130969823, 2130969824, 2130969858, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881};
      ۦۛۨ = new int[]{2130968629};
      ۦۛۦ = new int[]{16843016, 2130968780, 2130968781, 2130968782};
      ۦۛۤ = new int[]{16843015, 2130968746, 2130968753, 2130968754};
      ۦۛۖ = new int[]{2130968640, 2130968641, 2130968669, 2130968842, 2130968978, 2130969117, 2130969662, 2130969787};
      ۦۜ۬ = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968959, 2130968965, 2130969388, 2130969641};
      ۦۜۖ = new int[]{16842931, 16842996, 16842997, 16843137};
      ۦۜۗ = new int[]{16843436, 16843437};
      ۦۜۚ = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
      // 23 entries: thirteen smaller-range values at positions 0 to 12, then ten larger-range
      // values at 13 to 22.
      ۦ۠ۘ = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968631, 2130968875, 2130969154, 2130969155, 2130969507, 2130969636, 2130969826};
      ۦۡۘ = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969565, 2130969692};
      ۦ۠ۢ = new int[]{16843126, 16843465, 2130969518};
      ۦ۠ۧ = new int[]{2130969680};
      ۦ۠ۜ = new int[]{2130969523, 2130969529};
      ۦ۠۠ = new int[]{16842970, 16843039, 16843296, 16843364, 2130968827, 2130968865, 2130968947, 2130969120, 2130969157, 2130969212, 2130969580, 2130969581, 2130969612, 2130969613, 2130969693, 2130969702, 2130969864};
      // Five entries; 2130969560, at position 4, also appears in ۦۖ۫ and ۦۤ۬.
      ۦۡۜ = new int[]{16842930, 16843126, 16843131, 16843362, 2130969560};
      ۦۢۦ = new int[]{16843044, 16843045, 16843074, 2130969644, 2130969665, 2130969706, 2130969707, 2130969709, 2130969793, 2130969794, 2130969795, 2130969831, 2130969838, 2130969839};
      // 16 entries, twelve smaller-range values then four larger-range ones. Those last four,
      // 2130969101, 2130969110, 2130969741 and 2130969775, also appear in ۦۙۤ.
      ۦۤۜ = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969101, 2130969110, 2130969741, 2130969775};
      // 30 entries at positions 0 to 29; values 2130968876 through 2130968881 appear here and also
      // in ۦۖ۫, at different positions.
      ۦۤ۬ = new int[]{16842927, 16843072, 2130968747, 2130968836, 2130968837, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130969317, 2130969318, 2130969350, 2130969390, 2130969495, 2130969496, 2130969560, 2130969694, 2130969696, 2130969697, 2130969805, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816};
      ۦۧۚ = new int[]{16842752, 16842970, 2130969525, 2130969528, 2130969785};
      ۦۧۗ = new int[]{16842964, 2130968664, 2130968665};
      // The last array assigned, with three smaller-range values at positions 0 to 2.
      ۦۦۨ = new int[]{16842960, 16842994, 16842995};
   }
}
