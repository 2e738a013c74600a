public final class TrigTable {
	/**
	 * Quarter-wave sine table: sineTable[deg] = sin(deg) * 32 for deg 0..90.
	 */
	private static final short[] sineTable = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 5,
			6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 13, 13, 14, 14, 15,
			15, 16, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 20, 21, 21, 22, 22,
			23, 23, 23, 24, 24, 24, 25, 25, 25, 26, 26, 26, 27, 27, 27, 27, 28,
			28, 28, 29, 29, 29, 29, 29, 30, 30, 30, 30, 30, 30, 31, 31, 31, 31,
			31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 32 };

	private static final int[] thresholds = { 32, 86, 236, 642, 1747 };

	/**
	 * Rounds a value to the nearest multiple of 32.
	 */
	private static int roundToBlock(int value) {
		return (value + 16) & ~31;
	}

	/**
	 * Converts a value in 1/32 units to whole units, rounded.
	 */
	public static final int blockIndex(int value) {
		return roundToBlock(value) >> 5;
	}

	public static final int divideScaled(int a, int b) {
		long result = (((long) a) << 5) / b;
		if (result > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (result < -Integer.MAX_VALUE)
			return -Integer.MAX_VALUE;
		return (int) result;
	}

	/**
	 * Sine of an angle given in 1/32 degree units, scaled by 32.
	 */
	public static final int sinValue(int angle) {
		int normalizedAngle = angle % 11520;
		if (normalizedAngle < 0) {
			normalizedAngle += 11520;
		}

		int result = 0;

		// First quadrant: 0 to 2880 (0 to 90 degrees)
		if (normalizedAngle <= 2880) {
			result = sineTable[blockIndex(normalizedAngle)];
		}
		// Second quadrant: 2880 to 5760 (90 to 180 degrees)
		else if (normalizedAngle <= 5760) {
			result = sineTable[180 - blockIndex(normalizedAngle)];
		}
		// Third quadrant: 5760 to 8640 (180 to 270 degrees)
		else if (normalizedAngle <= 8640) {
			result = -sineTable[blockIndex(normalizedAngle) - 180];
		}
		// Fourth quadrant: 8640 to 11520 (270 to 360 degrees)
		else {
			result = -sineTable[360 - blockIndex(normalizedAngle)];
		}

		return result;
	}

	public static final int cosValue(int angle) {
		return sinValue(11520 / 4 - angle);
	}
	
	/**
     * Creates a vector from two coordinate pairs.
     * @param x1 the x-coordinate of the first point
     * @param y1 the y-coordinate of the first point
     * @param x2 the x-coordinate of the second point
     * @param y2 the y-coordinate of the second point
     * @return a 2D vector from (x2, y2) to (x1, y1)
     */
    public static final int[] vectorDifference(int x1, int y1, int x2, int y2) {
        int deltaX = x1 - x2;
        int deltaY = y1 - y2;
        return new int[]{deltaX, deltaY};
    }

	
    /**
     * Calculates the cross product of two 2D vectors.
     * @param vectorA the first 2D vector
     * @param vectorB the second 2D vector
     * @return the cross product value (scalar)
     */
    public static final int crossProduct(int[] vectorA, int[] vectorB) {
        return vectorA[0] * vectorB[1] - vectorA[1] * vectorB[0];
    }

}
