/*
 * Maps a split view count to grid size: 9 gives 3×3, 6 gives 2 columns by 3 rows, 4 gives 2×2, and
 * anything else 1×1.
 */
package com.Generic.NVRMobileV2;

public class RentavelSplitMode {
	public static int getSplitColumn(int realViewCount) {
		switch (realViewCount) {
			case 9:
				return 3;
			case 6:
			case 4:
				return 2;
			default:
				return 1;
		}
	}

	public static int getSplitRow(int realViewCount) {
		switch (realViewCount) {
			case 9:
			case 6:
				return 3;
			case 4:
				return 2;
			default:
				return 1;
		}
	}
}
