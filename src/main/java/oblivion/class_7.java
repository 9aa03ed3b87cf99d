package oblivion;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for class_9 characters: creation, loading and saving, movement and collision,
 * combat, experience and inventory. Several methods share the static scratch arrays below, so
 * their contents last only until the next call.
 */
public final class class_7 {

	private static byte field_232 = -52;
	private static byte field_233 = -39;

	/**
	 * Default sight range in pixels.
	 */
	private static short field_234 = 300;

	/**
	 * Default distance (in pixels) within which a target can be attacked.
	 */
	private static short field_235 = 200;

	/**
	 * Sprite frame offset for each character display state, indexed by
	 * character.field_254.
	 */
	private static final byte[] field_236 = { 0, 4, 8, 12, 16, 20, 24, 25 };

	/**
	 * Table of experience values required to earn next level. Index is player
	 * level.
	 */
	public static final short[] field_237 = { 0, 0, 100, 210, 340,
			500, 700, 950, 1260, 1640, 2100, 2650, 3300, 4060, 4940, 5950,
			7100, 8400, 9860, 11490, 13300, 15300, 17500, 19910, 22540, 25400 };

	/**
	 * Table of base experience point award values. Index is the level of the
	 * slain character.
	 */
	private static final short[] field_238 = { 0, 10, 12, 15, 19, 24, 30,
			37, 45, 54, 64, 75, 87, 100, 114, 129, 145, 162, 180, 199, 219,
			240, 262, 285, 309, 334 };

	/**
	 * Scratch arrays reused by numerous methods to avoid repeated allocation.
	 */
	private static int[] field_239 = new int[2];
	private static int[] field_240 = new int[2];
	private static int[] field_241 = new int[2];
	private static int[] field_242 = new int[2];
	private static int[] field_243 = new int[3];

	/**
	 * Creates a fresh character of the given type at the origin with default
	 * stats.
	 */
	public static final class_9 method_130(String name, byte type) {
		// The character starts with no equipment, shown by -1 in every field_334 slot. field_250
		// is method_123 of frame 1 and field_251 half of it; method_139 uses both as offsets.
		class_9 resultChar = new class_9();
		resultChar.field_346 = name;
		resultChar.field_252 = type;
		resultChar.field_246[0] = 0;
		resultChar.field_246[1] = 0;
		resultChar.field_348 = class_6.method_119(name);
		for (int i = 0; i < resultChar.field_334.length; i++) {
			resultChar.field_334[i] = -1;
		}
		resultChar.field_250 = (byte) class_6.method_123(resultChar.field_348,
				1);
		resultChar.field_251 = (byte) (resultChar.field_250 >> 1);
		return resultChar;
	}

	/**
	 * Rebuilds a character from a persisted byte array at the given offset.
	 */
	public static final class_9 method_131(byte[] data, int offset) {
		class_9 resultChar = new class_9();
		byte nameLength = 0;
		byte itemCount = 0;
		int currentOffset = offset;

		// Fields are read in exactly the order method_172 writes them, so the two must change
		// together. field_297 comes after field_300 in the stream. Byte fields such as field_264
		// and field_259 still take two bytes here.
		resultChar.field_252 = data[currentOffset++];
		resultChar.field_255 = data[currentOffset++];
		// Experience is three big-endian bytes; for example 0x01 0x86 0xA0 gives 100000. Values
		// above 0xFFFFFF cannot survive a save and load.
		resultChar.field_337 = (((char) data[currentOffset++] & 0xff) << 16)
				| (((char) data[currentOffset++] & 0xff) << 8)
				| (((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_264 = (byte) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_295 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_296 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_298 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_299 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_300 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_297 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_259 = (byte) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_307 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_308 = (short) (((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0);
		resultChar.field_267 = data[currentOffset++];
		// This two-byte value goes into the shared class_1.field_67, not into the character.
		class_1.field_67 = ((char) data[currentOffset++] & 0xff) << 8 | ((char) data[currentOffset++] & 0xff) << 0;

		nameLength = data[currentOffset++];
		resultChar.field_346 = new String(data, currentOffset, nameLength);
		resultChar.field_347 = "Champion";
		currentOffset += nameLength;

		itemCount = data[currentOffset++];
		// Passing true sets the class without its starting weapon, equipment and stats, which come
		// from the saved data. The inventory is then emptied so that only the saved items remain.
		method_170(resultChar, resultChar.field_255, true);
		for (int i = 0; i < resultChar.field_331.length; i++) {
			resultChar.field_331[i] = 0;
		}
		for (int i = 0; i < itemCount; i++) {
			int itemType = (char) data[currentOffset++];
			char itemIndex = (char) data[currentOffset++];
			// The high bit marks an equipped item.
			boolean isEquipped = (itemType & 1 << 7) == 0x80;
			if (isEquipped) {
				// Clearing bit 7 leaves the plain type 0, 1 or 2 that method_172 wrote.
				itemType = (itemType & ~(1 << 7)) & 0xff;
			}
			int itemArray[] = class_1.field_42.method_99(itemType, itemIndex);
			method_165(resultChar, itemType, itemArray, isEquipped);
		}
		method_147(resultChar);
		resultChar.field_246[0] = 0;
		resultChar.field_246[1] = 0;
		resultChar.field_348 = class_6.method_119(resultChar.field_346);
		resultChar.field_250 = (byte) class_6.method_123(resultChar.field_348,
				1);
		resultChar.field_251 = (byte) (resultChar.field_250 >> 1);
		method_147(resultChar);

		return resultChar;
	}

	/**
	 * Resets combat state, animation and movement values on a character.
	 */
	public static final void method_132(class_9 character) {
		// Every character in the first 25 entries of class_1.field_40 drops its target.
		for (int i = 0; i < 25; i++) {
			if (class_1.field_40[i] != null) {
				class_1.field_40[i].field_341 = null;
			}
		}
		character.field_246[0] = 0;
		character.field_246[1] = 0;
		character.field_261 = -1;
		character.field_262 = -1;
		character.field_263 = -1;
		character.field_266 = 0;
		character.field_256 = -1;
		character.field_341 = null;
		character.field_285 = 0;
		character.field_345 = null;
		character.field_319 = 0;
		character.field_338 = 0xff0000;
		character.field_254 = 0;
		character.field_330[0] = -1;
		character.field_330[1] = -1;
		character.field_287 = 0;
		character.field_288 = 0;
		character.field_342 = null;
		// Health and energy are refilled to their recomputed maxima, and the regeneration
		// intervals are reset.
		character.field_293 = character.field_291 = (short) ((character.field_264 * 4)
				+ ((character.field_295 + character.field_317) * 2)
				+ (character.field_300 * 2) + character.field_311);
		character.field_280 = (short) (40000 / character.field_291);
		character.field_294 = character.field_292 = (short) ((character.field_264 * 4)
				+ (character.field_296 * 2) + character.field_312);
		character.field_282 = (short) (40000 / character.field_292);
		method_147(character);
		method_140(character);
	}

	/**
	 * Computes the screen-space (isometric projection) coordinates based on the
	 * character's current world position.
	 */
	private static final void method_133(class_9 character) {
		// Shifts bind looser than + and -, so these are (x - y) >> 3 and (x + y) >> 4. World (256,
		// 128) maps to screen (16, 24).
		character.field_329[0] = (character.field_322[0] - character.field_322[1] >> 3);
		character.field_329[1] = (character.field_322[0] + character.field_322[1] >> 4);
	}

	/**
	 * Converts the three world points of the character into 128 pixel cells.
	 */
	public static final void method_134(class_9 character) {
		// >> 7 floors, so negative coordinates land in negative cells: -10000 gives -79. The byte
		// cast limits cell values to -128..127.
		character.field_247[0] = (byte) (character.field_322[0] >> 7);
		character.field_247[1] = (byte) (character.field_322[1] >> 7);
		character.field_248[0] = (byte) (character.field_323[0] >> 7);
		character.field_248[1] = (byte) (character.field_323[1] >> 7);
		character.field_249[0] = (byte) (character.field_324[0] >> 7);
		character.field_249[1] = (byte) (character.field_324[1] >> 7);
		method_140(character);
	}

	/**
	 * Returns true when the character's position is blocked. A character with field_265 of 0 is
	 * never blocked. The cell index is [0] * field_30 + [1], so [1] is checked against field_30
	 * and [0] against field_29. The cell shapes of all three points are checked after that.
	 */
	public static final boolean method_135(class_9 character) {
		if (character == null) {
			return false;
		}
		if (character.field_265 == 0) {
			return false;
		}
		if (character.field_247[0] < 0) {
			return true;
		}
		if (character.field_247[1] >= class_1.field_30) {
			return true;
		}
		if (character.field_249[0] >= class_1.field_29) {
			return true;
		}
		if (character.field_249[1] < 0) {
			return true;
		}
		if (method_136(character, (byte) 1)) {
			return true;
		}
		if (method_136(character, (byte) 2)) {
			return true;
		}
		if (method_136(character, (byte) 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests point 1 (field_322), 2 (field_323) or 3 (field_324) against the block value of its
	 * cell in class_1.field_34. With no field_34 present, nothing blocks.
	 */
	private static final boolean method_136(class_9 character, byte point) {
		byte tempCell = 0;
		int tempCellX = 0;
		int tempCellY = 0;
		if (class_1.field_34 == null) {
			return false;
		}
		if (character == null) {
			return false;
		}
		if ((character.field_247[0] * class_1.field_30) + character.field_247[1] > class_1.field_34.length) {
			return true;
		}
		if ((character.field_248[0] * class_1.field_30) + character.field_248[1] > class_1.field_34.length) {
			return true;
		}
		if ((character.field_249[0] * class_1.field_30) + character.field_249[1] > class_1.field_34.length) {
			return true;
		}

		switch (point) {
		case 1:
			tempCell = class_1.field_34[(character.field_247[0] * class_1.field_30)
					+ character.field_247[1]];
			// The offset inside the 128-pixel cell decides which half of a diagonal cell the point
			// is in.
			tempCellX = (character.field_322[0] % 128);
			tempCellY = (character.field_322[1] % 128);
			break;
		case 2:
			tempCell = class_1.field_34[(character.field_248[0] * class_1.field_30)
					+ character.field_248[1]];
			tempCellX = (character.field_323[0] % 128);
			tempCellY = (character.field_323[1] % 128);
			break;
		case 3:
			tempCell = class_1.field_34[(character.field_249[0] * class_1.field_30)
					+ character.field_249[1]];
			tempCellX = (character.field_324[0] % 128);
			tempCellY = (character.field_324[1] % 128);
			break;
		}
		if (tempCell == 0) {
			return false;
		}

		// Values 2 to 5 are diagonal half-blocked cells.
		switch (tempCell) {
		case 1:
			return true;
		// Values 2 and 3 block where x <= y, and values 4 and 5 block where y <= x. The diagonal
		// itself counts as blocked. Values above 5 block nothing.
		case 2:
			if (tempCellX <= tempCellY) {
				return true;
			}
			return false;
		case 3:
			if (tempCellY >= tempCellX) {
				return true;
			}
			return false;
		case 4:
			if (tempCellY <= tempCellX) {
				return true;
			}
			return false;
		case 5:
			if (tempCellX >= tempCellY) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves a character in the given direction. Changes will persist only if
	 * the move results in a valid (unblocked) board position.
	 */
	public static final void method_137(class_9 character, int direction, long elapsed) {
		int tempMoveValue = 0;
		System.out.println("moveInWorld()  ");
		if (character != null) {
			character.field_283 = (short) (character.field_283 + elapsed);

			// Step distance is the speed scaled by the elapsed time.
			if (character.field_283 > 50) {
				// After a long stall the collected time is cut back to 50 ms, so one step never
				// jumps far.
				if (character.field_283 > 400) {
					character.field_283 = 50;
				}
				// 1000 / field_283 is at least 2 here, so there is no division by zero. A
				// field_299 of 100 after 60 ms gives 100 / 16 = 6 pixels.
				tempMoveValue = character.field_299 / (1000 / character.field_283);
				// Direction 1 is +y, 2 is -y, 3 is +x and 4 is -x.
				switch (direction) {
				case 1:
					method_138(character, 0, tempMoveValue);
					break;
				case 2:
					method_138(character, 0, -tempMoveValue);
					break;
				case 3:
					method_138(character, tempMoveValue, 0);
					break;
				case 4:
					method_138(character, -tempMoveValue, 0);
					break;
				}
				// If the new position is blocked, the character returns to the position method_138
				// saved.
				if (method_135(character)) {
					method_141(character);
				}
				// The timer restarts whether or not the move was kept.
				character.field_283 = 0;
			}
		}
	}

	private static final void method_138(class_9 character, int dx, int dy) {
		// The old anchor is saved before moving, so method_141 can undo the step. All three points
		// move together, and then the screen and cell positions are recomputed.
		character.field_325[0] = character.field_322[0];
		character.field_325[1] = character.field_322[1];
		character.field_322[0] += dx;
		character.field_322[1] += dy;
		character.field_323[0] += dx;
		character.field_323[1] += dy;
		character.field_324[0] += dx;
		character.field_324[1] += dy;
		method_133(character);
		method_134(character);
		// x movement decides the facing when both deltas are set. With no movement, the old facing
		// stays.
		if (dx > 0) {
			character.field_253 = 3;
		} else if (dx < 0) {
			character.field_253 = 4;
		} else if (dy > 0) {
			character.field_253 = 1;
		} else if (dy < 0) {
			character.field_253 = 2;
		}
		// The walking pose is held for 500 ms. For field_252 of 1, method_144 counts this down and
		// then returns the pose to 0.
		character.field_277 = 500;
	}

	/**
	 * Places the anchor at (absX, absY). Points 2 and 3 come from offsets of field_251 and
	 * field_250 run through class_1.method_21. The shared scratch arrays are zeroed first.
	 */
	public static final void method_139(class_9 character, int absX, int absY) {
		field_239[0] = character.field_251;
		field_239[1] = 0;
		field_240[0] = character.field_250;
		field_240[1] = 0;
		field_241[0] = 0;
		field_241[1] = 0;
		field_242[0] = 0;
		field_242[1] = 0;

		class_1.method_21(field_241, field_239);
		class_1.method_21(field_242, field_240);
		character.field_322[0] = absX;
		character.field_322[1] = absY;
		character.field_323[0] = absX + field_241[0];
		character.field_323[1] = absY + field_241[1];
		character.field_324[0] = absX + field_242[0];
		character.field_324[1] = absY + field_242[1];
		method_133(character);
		method_134(character);
	}

	/**
	 * field_246 takes point 3's cell if its [0] exceeds point 2's. Otherwise it takes point 2's
	 * cell if point 2 lies past point 3 in [1] or past point 1 in [0]. Otherwise it takes point
	 * 1's cell.
	 */
	private static final void method_140(class_9 character) {
		if (character.field_249[0] > character.field_248[0]) {
			character.field_246[0] = character.field_249[0];
			character.field_246[1] = character.field_249[1];
		} else if (character.field_248[1] > character.field_249[1]
				|| character.field_248[0] > character.field_247[0]) {
			character.field_246[0] = character.field_248[0];
			character.field_246[1] = character.field_248[1];
		} else {
			character.field_246[0] = character.field_247[0];
			character.field_246[1] = character.field_247[1];
		}
	}

	/**
	 * Undoes the last method_138 step by rebuilding every point from the saved anchor field_325.
	 */
	public static final void method_141(class_9 character) {
		method_139(character, character.field_325[0], character.field_325[1]);
	}

	/**
	 * Returns the first tile value under points 1, 2 and 3, in that order, that is neither 0 nor
	 * -1. It also stores that value and the tileData entry at the same index in field_261 and
	 * field_262. A point outside tiles ends the search with -1. tileData is read at the same
	 * index, so it must be at least as long as tiles.
	 */
	public static final byte method_142(class_9 character, byte[] tiles,
			byte[] tileData) {
		byte tempResult = -1;
		character.field_261 = -1;
		character.field_262 = -1;
		if ((tiles == null) || (tileData == null)) {
			return tempResult;
		}
		field_243[0] = ((character.field_247[0] * class_1.field_30) + character.field_247[1]);
		field_243[1] = ((character.field_248[0] * class_1.field_30) + character.field_248[1]);
		field_243[2] = ((character.field_249[0] * class_1.field_30) + character.field_249[1]);

		for (int i = 0; i < field_243.length; i++) {
			if (field_243[i] < 0) {
				return -1;
			}
			if (field_243[i] >= (tiles).length) {
				return -1;
			}
			if ((tiles[field_243[i]] != 0) && (tiles[field_243[i]] != -1)) {
				tempResult = tiles[field_243[i]];
				character.field_261 = tiles[field_243[i]];
				character.field_262 = tileData[field_243[i]];
				return tempResult;
			}
		}
		return -1;
	}

	/**
	 * Assigns a movement destination for the character.
	 */
	public static final void method_143(class_9 character, int goalX, int goalY) {
		// A field_330[0] of -1 means no goal to method_144, so a goal x of -1 is never followed.
		character.field_330[0] = goalX;
		character.field_330[1] = goalY;
		character.field_254 = 1;
	}

	/**
	 * Per-frame update for character logic: animation, movement, combat, etc.
	 */
	public static final void method_144(class_9 character, long elapsed, boolean canAttackPlayer) {
		int moveX = 0;
		int moveY = 0;
		if (character != null) {
			character.field_278 = (short) (character.field_278 + elapsed);
			character.field_336 = (int) (character.field_336 + elapsed);
			character.field_340 = (int) (character.field_340 + elapsed);
			// The animation advances every 125 ms, and only while the character is alive.
			if ((character.field_278 > 125) && (character.field_266 == 0)) {
				class_6.method_125(character.field_348,
						character.field_253 + field_236[character.field_254]);
				character.field_278 = 0;
			}
			if (character.field_266 == 0) {
				// The character moves along one axis at a time, x first, and never past the goal.
				if (character.field_330[0] != -1) {
					character.field_283 = (short) (character.field_283 + elapsed);
					// Movement needs 50 ms of collected time. The cap of 100 keeps 1000 /
					// field_283 at 10 or more, so one step is at most a tenth of field_299.
					if (character.field_283 >= 50) {
						if (character.field_283 > 100) {
							character.field_283 = 100;
						}
						int moveSpeed = character.field_299
								/ (1000 / character.field_283);
						if (character.field_322[0] < character.field_330[0]) {
							moveX = Math
									.min(moveSpeed,
											character.field_330[0]
													- character.field_322[0]);
						} else if (character.field_322[0] > character.field_330[0]) {
							moveX = Math
									.max(-moveSpeed,
											character.field_330[0]
													- character.field_322[0]);
						} else if (character.field_322[1] < character.field_330[1]) {
							moveY = Math.min(moveSpeed,
									character.field_330[1]
											- character.field_322[1]);
						} else if (character.field_322[1] > character.field_330[1]) {
							moveY = Math.max(-moveSpeed,
									character.field_330[1]
											- character.field_322[1]);
						} else {
							// When the goal is reached it is cleared. Pose 2 is kept; any other
							// pose returns to 0.
							character.field_330[0] = -1;
							if (character.field_254 != 2) {
								character.field_254 = 0;
							}
						}
						method_138(character, moveX, moveY);
						character.field_283 = 0;
					}
				} else if (character.field_252 == 1) {
					// For players only: when the 500 ms set by method_138 or method_159 runs out,
					// the pose returns to 0.
					if (character.field_277 > 0) {
						character.field_277 = (short) (character.field_277 - elapsed);
						if (character.field_277 <= 0) {
							character.field_254 = 0;
						}
					}
				}
				// Damage over time from method_176. field_287 is the time left and field_288 the
				// time to the next tick. Each tick deals field_273 from field_342, ignores
				// defence, and then waits 1000 ms.
				if (character.field_287 > 0) {
					character.field_287 = (short) (character.field_287 - elapsed);
					character.field_288 = (short) (character.field_288 - elapsed);
					if (character.field_288 <= 0) {
						class_8.method_191(8, character);
						character.field_288 = 1000;
						method_154(character.field_273, character,
								character.field_342, false, true);
					}
				} else if (character.field_272 == -47) {
					// This clears the -47 marker method_176 set, once the effect has run out.
					character.field_272 = -1;
				}
				// Behaviour 2 runs field_290 below zero. method_156 hides the character at 0 or
				// less, and method_155 brings it back at -1000, one second later.
				if (character.field_274 == 2) {
					character.field_290 = (short) (character.field_290 - elapsed);
				}
				if (character.field_252 == 1) {
					// Regeneration takes field_280 = 40000 / maximum ms per point, so an empty bar
					// refills in about 40 s at any size. A maximum of 200 gives one point every
					// 200 ms.
					if (character.field_293 < character.field_291) {
						character.field_279 = (short) (character.field_279 + elapsed);
						if (character.field_279 >= character.field_280) {
							if (character.field_293 < character.field_291) {
								character.field_293++;
							}
							character.field_279 = 0;
							method_147(character);
						}
					}
					if (character.field_294 < character.field_292) {
						character.field_281 = (short) (character.field_281 + elapsed);
						if (character.field_281 >= character.field_282) {
							if (character.field_294 < character.field_292) {
								character.field_294++;
							}
							character.field_281 = 0;
							method_147(character);
						}
					}
					// Timed potion from method_173: field_318 is its length in ms and field_286
					// the time used. When it expires, the potion bonuses return to 0 and the
					// effect in field_257 is released.
					if (character.field_318 > 0) {
						if (character.field_286 >= character.field_318) {
							character.field_286 = 0;
							character.field_318 = 0;
							character.field_312 = 0;
							character.field_314 = 0;
							character.field_313 = 0;
							character.field_315 = 0;
							character.field_316 = 0;
							character.field_310 = 0;
							character.field_272 = -1;
							class_8.method_189(character.field_257);
							if (character.field_312 != 0) {
								character.field_294 = character.field_292 = (short) ((character.field_264 * 4)
										+ (character.field_296 * 2) + character.field_312);
								character.field_282 = (short) (40000 / character.field_292);
							}
							if (character.field_317 != 0) {
								character.field_317 = 0;
								character.field_291 = (short) ((character.field_264 * 4)
										+ ((character.field_295 + character.field_317) * 2)
										+ (character.field_300 * 2) + character.field_311);
								character.field_280 = (short) (40000 / character.field_291);
							}
							method_147(character);
						}
						character.field_286 = (short) (character.field_286 + elapsed);
					}
				} else if (character.field_275 == 1) {
					// Characters with field_275 of 1 attack on their own once field_340 reaches
					// the delay field_289. Players are struck only when canAttackPlayer is set.
					if ((method_152(character)) && (character.field_341 != null)
							&& (character.field_340 >= character.field_289)) {
						if ((canAttackPlayer)
								|| (character.field_341.field_252 != 1)) {
							if (method_156(character,
									character.field_341, true)) {
								character.field_341 = null;
								character.field_342 = null;
								character.field_254 = 0;
							}
						}
						// The delay restarts even when no blow was struck.
						character.field_340 = 0;
					}
				}
				// Floating text rises 2 px every 50 ms while its colour drops by field_339. Only
				// one colour channel is non-zero, so it fades without touching the others. For
				// example 0xff00 minus 0x2200 per step falls below zero on step 8, about 400 ms,
				// before the 20 px limit is reached.
				if (character.field_345 != null) {
					character.field_284 = (short) (character.field_284 + elapsed);
					if (character.field_284 > 50) {
						character.field_319 -= 2;
						character.field_338 -= character.field_339;
						if ((character.field_338 <= 0)
								|| (Math.abs(character.field_320
										- character.field_319) > 20)) {
							character.field_338 = 0;
							character.field_319 = 0;
							character.field_320 = 0;
							character.field_345 = null;
						}
						character.field_284 = 0;
					}
				}
				// Buff timer from method_160. On expiry it applies the same reset as the potion
				// timer.
				if (character.field_309 > 0) {
					character.field_309 = (short) (character.field_309 - elapsed);
					if (character.field_309 <= 0) {
						character.field_286 = 0;
						character.field_318 = 0;
						character.field_312 = 0;
						character.field_314 = 0;
						character.field_313 = 0;
						character.field_315 = 0;
						character.field_316 = 0;
						character.field_310 = 0;
						character.field_272 = -1;
						class_8.method_189(character.field_257);
						if (character.field_312 != 0) {
							character.field_294 = character.field_292 = (short) ((character.field_264 * 4)
									+ (character.field_296 * 2) + character.field_312);
							character.field_282 = (short) (40000 / character.field_292);
						}
						if (character.field_317 != 0) {
							character.field_317 = 0;
							character.field_291 = (short) ((character.field_264 * 4)
									+ ((character.field_295 + character.field_317) * 2)
									+ (character.field_300 * 2) + character.field_311);
							character.field_280 = (short) (40000 / character.field_291);
						}
						method_147(character);
					}
				}
			} else {
				// field_285 counts the time since death. From 250 ms on, every frame passes
				// field_252 - 1 to class_1.method_43.
				if (character.field_285 >= 250) {
					class_1.method_43(character.field_252 - 1);
				}
				character.field_285 = (short) (character.field_285 + elapsed);
			}
		}
	}

	/**
	 * Draws a character's sprite and tooltips to the given video buffer.
	 * 
	 * @param character The character
	 * @param g Video buffer
	 * @param offset Offset
	 */
	public static final void method_145(class_9 character, Graphics g, int[] offset) {
		// Dead or in pose 6: only frame -55 is drawn, centred on the width of the facing frame.
		if ((character.field_266 == 1) || (character.field_254 == 6)) {
			class_6.method_122(g, character.field_348, -55, character.field_329[0]
					+ offset[0]
					+ (class_6.method_123(character.field_348,
							character.field_253 + field_236[0]) >> 1)
					- (class_6.method_123(character.field_348, -55) >> 1),
					character.field_329[1] + offset[1]
							- class_6.method_124(character.field_348, -55) + 3);
		} else {
			// Frame -56 is drawn first, centred the same way and 3 px lower in poses 2 and 3. The
			// body frame goes on top.
			class_6.method_122(g, character.field_348, -56, character.field_329[0]
					+ offset[0]
					+ (class_6.method_123(character.field_348,
							character.field_253 + field_236[0]) >> 1)
					- (class_6.method_123(character.field_348, -56) >> 1),
					character.field_329[1] + offset[1]
							- class_6.method_124(character.field_348, -56) + 3
							+ ((character.field_254 != 2) && (character.field_254 != 3) ? 0
									: 3));
			class_6.method_122(g, character.field_348, character.field_253
					+ field_236[character.field_254], character.field_329[0]
					+ offset[0], character.field_329[1]
					+ offset[1]
					- class_6.method_124(character.field_348, character.field_253
							+ field_236[character.field_254]));
			// The health bar shows only for living non-players with field_267 of 0. Its fill is 19
			// * current / maximum wide, so 30 of 60 gives 9 px.
			if ((character.field_266 == 0) && (character.field_252 != 1)) {
				if (character.field_267 == 0) {
					int tempBarX = character.field_329[0]
							+ offset[0]
							+ (class_6.method_123(character.field_348,
									character.field_253) >> 1) - 10;
					int tempBarY = character.field_329[1] + offset[1]
							- class_6.method_124(character.field_348, character.field_253)
							- 6;
					g.setColor(0xffffff);
					g.drawRect(tempBarX, tempBarY, 20, 3);
					g.setColor(0xff0000);
					g.fillRect(tempBarX + 1, tempBarY + 1, (19 * character.field_293)
							/ character.field_291, 2);
				}
			}
			if (character.field_266 == 0) {
				if (character.field_345 != null) {

					// method_154 sets field_319 to 0 for new text, so the colour and start height
					// are chosen here once. The text starts 6 px above the sprite for players and
					// 10 px for others, and field_320 keeps the start for the rise limit.
					if (character.field_319 == 0) {
						character.field_320 = character.field_319 = (short) (character.field_329[1]
								- class_6.method_124(character.field_348,
										character.field_253) - ((character.field_252 == 1) ? 6
								: 10));
						// The two no-damage results from method_154 show in green and blue;
						// everything else shows in red.
						if (character.field_345.equals(class_1.method_69(471))) {
							character.field_338 = 0xff00;
							character.field_339 = 0x2200;
						} else if (character.field_345.equals(class_1
								.method_69(470))) {
							character.field_338 = 0xff;
							character.field_339 = 0x22;
						} else {
							character.field_338 = 0xff0000;
							character.field_339 = 0x220000;
						}
					}
					g.setColor(character.field_338);
					g.drawString(character.field_345, character.field_329[0] + offset[0]
							+ (class_6.method_123(character.field_348,
									character.field_253) >> 1) - 10, character.field_319
							+ offset[1], 0);
				}
			}
			// The overlay is background frame -54 above the head, 8 px higher for non-players,
			// then the icon unless field_256 is -2.
			if (character.field_256 != -1) {
				int tempXCoord = character.field_329[0]
						+ offset[0]
						+ (class_6.method_123(character.field_348, character.field_253) - 4);
				int tempYCoord = character.field_329[1]
						+ offset[1]
						- class_6.method_124(character.field_348, character.field_253
								+ field_236[character.field_254])
						- class_6.method_123(character.field_348, -54) - 4;

				if (character.field_252 != 1) {
					tempYCoord -= 8;
				}
				class_6.method_122(g, character.field_348, -54, tempXCoord,
						tempYCoord);
				if (character.field_256 != -2) {
					class_6.method_122(g, character.field_348, character.field_256,
							tempXCoord, tempYCoord);
				}
			}
		}
	}

	/**
	 * Sets the character's display state and restarts the matching sprite
	 * animation.
	 */
	public static final void method_146(class_9 character, byte state) {
		// State 6 only marks the character dead and does not restart the animation. Other states
		// restart it only when the state changes, so repeated calls keep it running.
		if (state == 6) {
			character.field_266 = 1;
		} else {
			if (character.field_254 != state) {
				class_6.method_127(
						character.field_348,
						character.field_253 + field_236[state]);
			}
		}
		character.field_254 = state;
	}

	/**
	 * Recalculates equipment-dependent combat attributes such as weapon damage,
	 * armour and class bonuses.
	 */
	private static final void method_147(class_9 character) {
		int[] tempWeaponArray = null;

		// Weapon column 3 gives field_258, which method_156 adds to attack power. field_302 sums
		// column 4 of each equipped piece; -1 marks an empty slot.
		tempWeaponArray = class_1.field_42.method_98(4, character.field_259);
		character.field_258 = (byte) tempWeaponArray[3];
		character.field_302 = 0;
		for (int i = 0; i < character.field_334.length; i++) {
			if (character.field_334[i] == -1) {
				continue;
			}
			int tempArray[] = class_1.field_42.method_98(1, character.field_334[i]);
			character.field_302 += tempArray[4];
		}

		// Class values are written only when the level equals a threshold exactly. At other levels
		// each field keeps its last value, so levelling must pass through every level with a call
		// here, as method_183 and method_157 do. Weapon column 2 picks the ladder for field_306.
		switch (character.field_255) {
		case 4:
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 4) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 7) {
					character.field_306 = 110;
				}
				if (character.field_264 == 16) {
					character.field_306 = 125;
				}
			}
			break;

		case 2:
			if (character.field_264 == 1) {
				character.field_303 = 5;
			}
			if (character.field_264 == 7) {
				character.field_303 = 10;
			}
			if (character.field_264 == 15) {
				character.field_303 = 15;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 2) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8)
					character.field_306 = 110;
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 3) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 6) {
					character.field_306 = 110;
				}
				if (character.field_264 == 15) {
					character.field_306 = 125;
				}
			}
			break;

		case 7:
			if (character.field_264 == 1) {
				character.field_303 = 5;
			}
			if (character.field_264 == 7) {
				character.field_303 = 10;
			}
			if (character.field_264 == 15) {
				character.field_303 = 15;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			break;

		case 3:
			if (character.field_264 == 1) {
				character.field_304 = 0;
			}
			if (character.field_264 == 5) {
				character.field_304 = 3;
			}
			if (character.field_264 == 17) {
				character.field_304 = 10;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 3) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 6) {
					character.field_306 = 110;
				}
				if (character.field_264 == 15) {
					character.field_306 = 125;
				}
			} else if (character.field_259 == 0) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 5) {
					character.field_306 = 110;
				}
				if (character.field_264 == 15) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			}
			break;

		case 5:
			if (character.field_264 == 1) {
				character.field_304 = 0;
			}
			if (character.field_264 == 5) {
				character.field_304 = 3;
			}
			if (character.field_264 == 17) {
				character.field_304 = 10;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 7) {
				character.field_305 = 115;
			}
			if (character.field_264 == 17) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			}
			break;

		case 6:
			if (character.field_264 == 1) {
				character.field_304 = 0;
			}
			if (character.field_264 == 5) {
				character.field_304 = 3;
			}
			if (character.field_264 == 17) {
				character.field_304 = 10;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 2) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 4) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 7) {
					character.field_306 = 110;
				}
				if (character.field_264 == 16) {
					character.field_306 = 125;
				}
			}
			break;

		case 1:
			if (character.field_264 == 1) {
				character.field_303 = 5;
			}
			if (character.field_264 == 7) {
				character.field_303 = 10;
			}
			if (character.field_264 == 15) {
				character.field_303 = 15;
			}
			if (tempWeaponArray[2] == 4) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 7) {
					character.field_306 = 110;
				}
				if (character.field_264 == 16) {
					character.field_306 = 125;
				}
			} else if (character.field_259 == 0) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 5) {
					character.field_306 = 110;
				}
				if (character.field_264 == 15) {
					character.field_306 = 125;
				}
				if (character.field_264 == 1) {
					character.field_305 = 110;
				}
				if (character.field_264 == 5) {
					character.field_305 = 125;
				}
				if (character.field_264 == 15) {
					character.field_305 = 140;
				}
			}
			break;

		case 8:
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 10) {
				character.field_305 = 115;
			}
			if (character.field_264 == 20) {
				character.field_305 = 130;
			}
			if (character.field_264 == 1) {
				character.field_305 = 100;
			}
			if (character.field_264 == 7) {
				character.field_305 = 115;
			}
			if (character.field_264 == 17) {
				character.field_305 = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.field_264 == 1) {
					character.field_306 = 100;
				}
				if (character.field_264 == 8) {
					character.field_306 = 110;
				}
				if (character.field_264 == 18) {
					character.field_306 = 125;
				}
			}
			break;
		}
	}

	/**
	 * Approximates the Euclidean distance in pixels between two points.
	 */
	public static final int method_148(int[] from, int[] to) {
		int tempDist = 0;
		int tmpX = 0;
		int tmpY = 0;
		int minDelta = 0;
		int maxDelta = 0;
		tmpX = from[0] - to[0];
		tmpY = from[1] - to[1];
		if (tmpX < 0) {
			tmpX = -tmpX;
		}
		if (tmpY < 0) {
			tmpY = -tmpY;
		}
		minDelta = tmpX < tmpY ? tmpX : tmpY;
		maxDelta = tmpX >= tmpY ? tmpX : tmpY;
		// Integer approximation of the straight-line distance, scaled by 1024. For dx 3 and dy 4:
		// 4 * 1007 + 3 * 441 = 5351, minus 4 * 40 gives 5191, and (5191 + 512) >> 10 rounds to 5.
		// Along one axis 300 comes out as 295, slightly short.
		tempDist = maxDelta * 1007 + minDelta * 441;
		// The correction applies unless the larger delta is at least 16 times the smaller one.
		if (maxDelta < (minDelta << 4)) {
			tempDist -= maxDelta * 40;
		}
		tempDist = Math.abs(tempDist + 512 >> 10);
		return tempDist;
	}

	/**
	 * Locates the closest living opponent of the given actor.
	 */
	private static final class_9 method_149(class_9 seeker) {
		class_9 resultChar = null;
		int distance = 0;
		// The starting value is larger than any real distance on the map, so the first valid
		// opponent always wins.
		int closestDistance = 0xffffff;
		for (int i = 0; i < class_1.field_40.length; i++) {
			if (class_1.field_40[i] == null) {
				continue;
			}
			if (class_1.field_40[i].field_266 == 1) {
				continue;
			}
			// A matching field_267 also skips the seeker itself.
			if (class_1.field_40[i].field_267 == seeker.field_267) {
				continue;
			}
			// Characters with the same field_252 never target each other.
			if (class_1.field_40[i].field_252 == seeker.field_252) {
				continue;
			}
			distance = method_148(seeker.field_322, class_1.field_40[i].field_322);
			if (distance >= closestDistance) {
				continue;
			}
			closestDistance = distance;
			resultChar = class_1.field_40[i];
		}
		return resultChar;
	}

	/**
	 * Sets a goal 20 pixels toward the target along the dominant axis.
	 */
	private static final void method_150(class_9 character, class_9 target) {
		int tempXDist = 0;
		int tempYDist = 0;

		tempXDist = character.field_322[0] - target.field_322[0];
		tempYDist = character.field_322[1] - target.field_322[1];
		// Ties go to the y axis.
		if (Math.abs(tempXDist) > Math.abs(tempYDist)) {
			if (tempXDist > 0) {
				method_143(character, character.field_322[0] - 20, character.field_322[1]);
			} else {
				method_143(character, character.field_322[0] + 20, character.field_322[1]);
			}
		} else if (tempYDist > 0) {
			method_143(character, character.field_322[0], character.field_322[1] - 20);
		} else {
			method_143(character, character.field_322[0], character.field_322[1] + 20);
		}
	}

	/**
	 * Faces the target using screen positions. If either screen axis is equal, the facing stays as
	 * it was.
	 */
	private static final void method_151(class_9 character, class_9 target) {
		if ((character.field_329[0] < target.field_329[0])
				&& (character.field_329[1] > target.field_329[1])) {
			character.field_253 = 2;
		} else if ((character.field_329[0] > target.field_329[0])
				&& (character.field_329[1] < target.field_329[1])) {
			character.field_253 = 1;
		} else if ((character.field_329[0] < target.field_329[0])
				&& (character.field_329[1] < target.field_329[1])) {
			character.field_253 = 3;
		} else if ((character.field_329[0] > target.field_329[0])
				&& (character.field_329[1] > target.field_329[1])) {
			character.field_253 = 4;
		}
	}

	/**
	 * Picks the nearest opponent in sight as target; returns false when a
	 * non-player character moves toward it instead of attacking.
	 */
	private static final boolean method_152(class_9 character) {
		byte tempByte = 1;
		class_9 tempChar = null;
		int distance = 0;

		tempChar = method_149(character);
		if (tempChar != null) {
			distance = method_148(character.field_322, tempChar.field_322);
			if (distance <= character.field_307) {
				// Within reach the character stops, takes the target, enters the attack pose and
				// faces the target.
				if (distance < character.field_308) {
					character.field_330[0] = -1;
					character.field_341 = tempChar;
					character.field_254 = 4;
					method_151(character, tempChar);
				} else if (character.field_252 != 1) {
					// In sight but out of reach, non-players step 20 px closer and report false.
					// Players stay where they are and report true.
					method_150(character, tempChar);
					tempByte = 0;
				}
			} else if ((character.field_341 != null) && (character.field_274 != 2)) {
				// Out of sight, behaviour 2 keeps its target and every other behaviour drops it.
				character.field_330[0] = -1;
				character.field_341 = null;
				character.field_254 = 0;
			}
		} else if (character.field_341 != null) {
			character.field_341 = null;
			character.field_254 = 0;
		}
		return tempByte != 0;
	}

	public static final void method_153(class_9 character, int[] profile) {
		if (character == null) {
			return;
		}
		if (profile == null) {
			return;
		}
		character.field_335 = profile;
		character.field_264 = (byte) profile[2];
		// Players take only their level and faction from the profile. Their other stats come from
		// the class and the save.
		if (character.field_252 != 1) {
			character.field_295 = (short) profile[3];
			character.field_296 = (short) profile[4];
			character.field_297 = (short) profile[5];
			character.field_298 = (short) profile[6];
			character.field_299 = (short) profile[7];
			character.field_300 = (short) profile[8];
			character.field_301 = (short) profile[9];
			character.field_307 = (short) profile[14];
			character.field_308 = (short) profile[15];

			character.field_259 = (byte) profile[10];
			character.field_274 = (byte) profile[18];
			character.field_332 = class_1.field_42.field_192[profile[19]];
			character.field_269 = (byte) (character.field_274 == 4 ? 1 : 0);
			// Profile column 20 is the cast delay in seconds, and 0 keeps the current field_289.
			// Values above 32 overflow the short.
			if (profile[20] > 0) {
				character.field_289 = (short) (profile[20] * 1000);
			}
			// Behaviours 4 and 0 have no special in field_332; behaviour 4 sets field_269 instead.
			if ((character.field_269 == 1) || (character.field_274 == 0)) {
				character.field_332 = null;
			}
			if (character.field_259 > 0) {
				method_164(character, 0, class_1.field_42.method_98(4, character.field_259));
			}
			if (profile[11] > 0) {
				method_164(character, 1, class_1.field_42.method_98(1, profile[11]));
			}
		}
		character.field_267 = (byte) profile[13];
		// Maximum health is level * 4 + (field_295 + field_317) * 2 + field_300 * 2 + field_311.
		// Level 5 with 10, 0, 8 and 0 gives 56 and a regeneration interval of 40000 / 56 = 714 ms.
		// Health and energy start full.
		character.field_293 = character.field_291 = (short) ((character.field_264 * 4)
				+ ((character.field_295 + character.field_317) * 2)
				+ (character.field_300 * 2) + character.field_311);
		character.field_280 = (short) (40000 / character.field_291);
		character.field_294 = character.field_292 = (short) ((character.field_264 * 4)
				+ (character.field_296 * 2) + character.field_312);
		character.field_282 = (short) (40000 / character.field_292);
		// A sight or reach of 0 falls back to 300 or 200.
		if (character.field_307 == 0) {
			character.field_307 = field_234;
		}
		if (character.field_308 == 0) {
			character.field_308 = field_235;
		}
		method_147(character);
	}

	/**
	 * Applies a hit to the target; returns true if the target died.
	 */
	private static final boolean method_154(int damage, class_9 target,
			class_9 attacker, boolean critical, boolean ignoreDefense) {
		// Without an attacker, only hits that ignore defence apply. A target with field_270 of 1
		// takes no hits.
		if ((target == null) || ((attacker == null) && (!ignoreDefense))) {
			return false;
		} else if (target.field_270 == 1) {
			return false;
		}
		// field_303 and field_304 count one and a half times, so 10 becomes 15.
		int useAC = target.field_303 + (target.field_303 >> 1);
		int useWC = target.field_304 + (target.field_304 >> 1);
		// The damage reduction is (field_298 + field_302 + field_314) / 8 + field_315; for example
		// 20 + 12 + 0 = 32 gives 4.
		int useShield = (((target.field_298 + target.field_302 + target.field_314) >> 3) + target.field_315);
		int useAU = 0;
		int useWU = 0;

		// Ignoring defence removes the reduction and makes both avoid rolls impossible.
		if (ignoreDefense) {
			useShield = 0;
			useWC = -1000;
			useAC = -1000;
		}

		int tempDamageAmount = damage - useShield;
		// nextInt() % 100 lies in -99..99. The sign is dropped below, so the rolls are 0..99.
		useAU = class_1.field_10.nextInt() % 100;
		useWU = class_1.field_10.nextInt() % 100;

		// field_310 scales the evade value in percent. At 0 only a roll of 0 evades. With useAC 15
		// and field_310 150 the value is 22, so rolls 0..22 evade.
		int tempUseAC = (useAC * target.field_310) / 100;

		if (useAU < 0) {
			useAU = -useAU;
		}
		if (useWU < 0) {
			useWU = -useWU;
		}
		// A target without a target of its own turns on its attacker.
		if (target.field_341 == null) {
			target.field_341 = attacker;
		}
		// An evade or a block costs no health. Damage at or below the reduction does nothing and
		// sets no text.
		if (useAU <= tempUseAC) {
			target.field_345 = class_1.method_69(471);
			target.field_319 = 0;
		} else if (useWU <= useWC) {
			target.field_345 = class_1.method_69(470);
			target.field_319 = 0;
		} else if (tempDamageAmount > 0) {
			if ((target.field_252 != 1) && (target.field_341 != null) && (!ignoreDefense)) {
				// A struck non-player widens its sight to the attacker's distance, so it can still
				// strike back from range.
				target.field_307 = ((short) Math.max(
						method_148(target.field_322, target.field_341.field_322),
						target.field_307));
			}
			if ((attacker != null) && (attacker.field_269 == 0)) {
				// This draw only advances the shared random sequence. Removing it shifts every
				// later roll.
				class_1.field_10.nextInt();
			}
			target.field_293 -= tempDamageAmount;
			target.field_345 = (critical ? class_1.method_69(472) : "")
					+ Integer.toString(tempDamageAmount);
			target.field_319 = 0;
			// Health of 0 or less marks the target dead.
			target.field_266 = (byte) ((target.field_293 <= 0) ? 1 : 0);
			if (target.field_266 == 1) {
				if (attacker != null) {
					// The killer's field_336 timer restarts, and it earns experience for the
					// victim's level.
					attacker.field_336 = 0;
					method_157(attacker, target.field_264);
				}
				class_1.field_10.nextInt();
				target.field_254 = 6;
				method_140(target);
				// field_260 is set by method_161. A value of -1 means there is nothing to pass on.
				if (target.field_260 >= 0) {
					class_4.method_95((char) target.field_260);
				}
				int dropId;
				// Loot drops at point 2's cell, but only when field_268 is set and method_105
				// returns a non-zero item.
				if ((target.field_268 == 1)
						&& ((dropId = class_1.field_42.method_105()) != 0)) {
					class_1.field_41.method_65(dropId, false, target.field_248[0],
							target.field_248[1]);
				}
			}
		}
		return target.field_266 == 1;
	}

	/**
	 * Moves the character out of the world, and later back onto a free tile
	 * near the first character. Returns true once it has reappeared.
	 */
	private static final boolean method_155(class_9 character) {

		// The centre cell and its four edge neighbours must all be usable.
		byte[][] tempArray = { { -1, 0 }, { 0, -1 }, { 0, 0 }, { 0, 1 },
				{ 1, 0 } };
		int tempXCoord = 0;
		int tempYCoord = 0;
		int possibleCentreXCell = 0;
		int possibleCentreYCell = 0;
		int tries = 0;
		boolean foundSpot = false;
		byte[] tempCells = null;

		// A field_276 of 1 means the character is hidden off the map.
		if (character.field_276 == 1) {

			// The character reappears only once field_290 is at -1000 or less and the first
			// character is alive.
			if ((character.field_290 <= -1000)
					&& (class_1.field_40[0].field_266 == 0)) {
				tempCells = (byte[]) class_1.field_43.elementAt(0);

				// Make up to 100 attempts to find a random spot within 500
				// pixels of the first character where the cell and its
				// neighbours are free.
				while ((tempCells != null) && (!foundSpot) && (tries < 100)) {
					foundSpot = true;
					tries++;
					// Offsets are -499..499 per axis and the sum is made positive, so a spot never
					// has negative coordinates.
					tempXCoord = Math.abs(class_1.field_40[0].field_322[0]
							+ (class_1.field_10.nextInt() % 500));
					tempYCoord = Math.abs(class_1.field_40[0].field_322[1]
							+ (class_1.field_10.nextInt() % 500));

					possibleCentreXCell = tempXCoord >> 7;
					possibleCentreYCell = tempYCoord >> 7;

					for (int i = 0; i < (tempArray).length; i++) {
						int x = (possibleCentreXCell + tempArray[i][0])
								* class_1.field_30 + possibleCentreYCell
								+ tempArray[i][1];
						// A neighbour outside the grid fails the spot.
						if ((x < 0) || (x >= tempCells.length)) {
							foundSpot = false;
							continue;
						}
						// A usable cell is unblocked and has a floor tile.
						if ((class_1.field_34[x] == 0) && (tempCells[x] != 0)) {
							continue;
						} else {
							foundSpot = false;
							break;
						}
					}
				}

				// The character is placed at the last spot tried even when none passed. field_276
				// then stays 1, so the next call tries again.
				method_139(character, tempXCoord, tempYCoord);
				class_8.method_195(8, character.field_322[0], character.field_322[1]);
				if (foundSpot) {
					character.field_276 = 0;
					return true;
				}
			}
		} else {
			if (class_1.field_40[0].field_266 == 0) {
				class_8.method_195(8, character.field_322[0], character.field_322[1]);
				character.field_330[0] = -1;
				character.field_330[1] = -1;
				// At -10000 every point lies in a negative cell, which method_135 reports as
				// blocked.
				method_139(character, -10000, -10000);
				character.field_276 = 1;
			}
		}
		return false;
	}

	/**
	 * Performs one attack by attacker on target, or uses its special. Returns true only if the
	 * target died.
	 */
	public static final boolean method_156(class_9 attacker, class_9 target, boolean useSpecial) {
		int roll = 0;
		int mightLevel = 0;

		boolean tempCritted = false;

		if ((attacker == null) || (target == null)) {
			return false;
		}

		// A non-player character with a special uses it instead of a normal
		// attack.
		if ((attacker.field_252 != 1)
				&& (((attacker.field_332 != null) || (attacker.field_269 == 1)) && (useSpecial))) {
			// needEnergy is false here, so the non-player's special goes off whatever its energy.
			method_160(attacker, false);

			// Behaviour 3 uses its special once, then drops it and halves its reach.
			if (attacker.field_274 == 3) {
				attacker.field_332 = null;
				attacker.field_308 >>= 1;
			} else if (attacker.field_274 == 2) {
				// Behaviour 2 vanishes once field_290 has run out. field_290 is reset only when
				// method_155 reports that the character has reappeared, to 2000..3999 ms.
				if (attacker.field_290 <= 0) {
					if (method_155(attacker)) {
						attacker.field_290 = (short) ((Math.abs(class_1.field_10
								.nextInt()) % 2000) + 2000);
					}
				}
			}
			return false;
		}

		// + binds tighter than >>, so this is (field_295 + field_317 + field_258) / 2 + field_313
		// + field_316. For example 10 + 0 + 6 gives 8.
		mightLevel = (attacker.field_295 + attacker.field_317 + attacker.field_258 >> 1)
				+ attacker.field_313 + attacker.field_316;

		roll = class_1.field_10.nextInt() % 16;
		tempCritted = false;
		// field_306 scales in percent: a value of 20 at 125 becomes 25.
		mightLevel = mightLevel * attacker.field_306 / 100;
		// A special replaces the value without that scaling. At or above level column 10 it uses
		// column 5, at or above column 9 it uses column 4, and otherwise column 3. Non-players
		// halve it unless the special type is 4.
		if ((attacker.field_332 != null)) {
			if (attacker.field_264 >= attacker.field_332[10]) {
				mightLevel = attacker.field_332[5];
			} else if (attacker.field_264 >= attacker.field_332[9]) {
				mightLevel = attacker.field_332[4];
			} else {
				mightLevel = attacker.field_332[3];
			}
			if ((attacker.field_252 != 1) && (attacker.field_332[2] != 4)) {
				mightLevel >>= 1;
			}
		}
		// After the sign is dropped, roll is 0..15. A 1 comes from both 1 and -1, about 2 chances
		// in 31.
		if (roll < 0) {
			roll = -roll;
		}
		if (roll == 1) {
			// A critical hit deals the larger of a quarter of the target's current health and
			// double the value. 80 health and a value of 8 give 20.
			mightLevel = Math.max(target.field_293 >> 2, mightLevel << 1);
			tempCritted = true;
		}
		return method_154(mightLevel, target, attacker, tempCritted, false);
	}

	/**
	 * Awards experience points (and possibly level) to an attacker for slaying
	 * a character of the given level.
	 */
	private static final void method_157(class_9 character, int slainLevel) {

		// A summon's kills credit its owner field_344.
		if (character.field_344 != null) {
			character = character.field_344;
		}
		if (character.field_252 == 1) {
			String tempString = null;
			// slainLevel indexes field_238, so it must be 0..25. A level-5 kill gives 24.
			character.field_337 += field_238[slainLevel];
			// Experience is cumulative, and field_237[level + 1] is the total needed for the next
			// level; for example 100 takes level 1 to 2. A kill gains at most one level, and 25 is
			// the cap.
			if ((character.field_264 < 25)
					&& (character.field_337 >= field_237[character.field_264 + 1])) {
				short s_strength = character.field_295;
				short s_dexterity = character.field_296;
				short s_intelligence = character.field_297;
				short s_vitality = character.field_298;
				short s_endurance = character.field_300;
				short s_luck = character.field_301;
				tempString = new StringBuffer(class_1.method_69(41)).toString();

				// field_299 also rises, but it is not listed in the message.
				character.field_264 += 1;
				character.field_295 += 1;
				character.field_296 += 1;
				character.field_297 += 1;
				character.field_298 += 1;
				character.field_299 += 1;
				character.field_300 += 1;
				character.field_301 += 1;
				method_158(character);
				tempString += (" " + character.field_264 + ": ");
				tempString += ("+" + (character.field_295 - s_strength) + " " + class_1
						.method_69(415) + ", ");
				tempString += ("+" + (character.field_296 - s_dexterity) + " " + class_1
						.method_69(416) + ", ");
				tempString += ("+" + (character.field_297 - s_intelligence) + " " + class_1
						.method_69(417) + ", ");
				tempString += ("+" + (character.field_298 - s_vitality) + " " + class_1
						.method_69(418) + ", ");
				tempString += ("+" + (character.field_300 - s_endurance) + " " + class_1
						.method_69(419) + ", ");
				tempString += ("+" + (character.field_301 - s_luck) + " " + class_1
						.method_69(420));
				// The maximum health and energy are recomputed, but the current values stay as
				// they were.
				character.field_291 = (short) ((character.field_264 * 4)
						+ ((character.field_295 + character.field_317) * 2)
						+ (character.field_300 * 2) + character.field_311);
				character.field_280 = (short) (40000 / character.field_291);
				character.field_292 = (short) ((character.field_264 * 4)
						+ (character.field_296 * 2) + character.field_312);
				character.field_282 = (short) (40000 / character.field_292);
				method_147(character);
				class_1.method_56(tempString, 30, 4, 3);
			} else {
				tempString = new StringBuffer().append(field_238[slainLevel]).append(" ")
						.append(class_1.method_69(42)).append("!!!").toString();
				class_1.method_56(tempString, 3, 4, 1);
			}
		}
	}

	/**
	 * Applies the extra class-specific stat bonus at levels 5, 10, 15 and 20.
	 */
	private static final void method_158(class_9 character) {
		// Called after the level has been raised, so it sees the new level.
		switch (character.field_255) {

		case 1:
			if (character.field_264 == 5) {
				character.field_299 += 25;
			}
			if (character.field_264 == 10) {
				character.field_298++;
			}
			if (character.field_264 == 15) {
				character.field_300 += 2;
			}
			if (character.field_264 == 20) {
				character.field_295 += 2;
			}
			break;

		case 4:
			if (character.field_264 == 5) {
				character.field_299 += 25;
			}
			if (character.field_264 == 10) {
				character.field_298 += 2;
			}
			if (character.field_264 == 15) {
				character.field_295++;
			}
			if (character.field_264 == 20) {
				character.field_295 += 2;
			}
			break;

		case 2:
			if (character.field_264 == 5) {
				character.field_298++;
			}
			if (character.field_264 == 10) {
				character.field_297++;
			}
			if (character.field_264 == 15) {
				character.field_296 += 2;
			}
			if (character.field_264 == 20) {
				character.field_298 += 2;
			}
			break;

		case 3:
			if (character.field_264 == 5) {
				character.field_295++;
			}
			if (character.field_264 == 10) {
				character.field_300++;
			}
			if (character.field_264 == 15) {
				character.field_300 += 2;
			}
			if (character.field_264 == 20) {
				character.field_295 += 2;
			}
			break;

		case 5:
			if (character.field_264 == 5) {
				character.field_295++;
			}
			if (character.field_264 == 10) {
				character.field_300++;
			}
			if (character.field_264 == 15) {
				character.field_295 += 2;
			}
			if (character.field_264 == 20) {
				character.field_300 += 2;
			}
			break;

		case 6:
			if (character.field_264 == 5) {
				character.field_298++;
			}
			if (character.field_264 == 10) {
				character.field_297++;
			}
			if (character.field_264 == 15) {
				character.field_296 += 2;
			}
			if (character.field_264 == 20) {
				character.field_297 += 2;
			}
			break;

		case 7:
			if (character.field_264 == 5) {
				character.field_296++;
			}
			if (character.field_264 == 10) {
				character.field_297++;
			}
			if (character.field_264 == 15) {
				character.field_297 += 2;
			}
			if (character.field_264 == 20) {
				character.field_296 += 2;
			}
			break;

		case 8:
			if (character.field_264 == 5) {
				character.field_297++;
			}
			if (character.field_264 == 10) {
				character.field_295++;
			}
			if (character.field_264 == 15) {
				character.field_296 += 2;
			}
			if (character.field_264 == 20) {
				character.field_297 += 2;
			}
			break;
		}
	}

	/**
	 * Determines what the character is standing on, action-wise; with nothing
	 * there, the character attacks or uses its special.
	 */
	public static final byte method_159(class_9 character, byte[] tiles) {
		character.field_263 = -1;
		if (tiles == null) {
			return character.field_263;
		}
		int[] tempArray = { -1, -1, -1 };

		tempArray[0] = (character.field_247[0] * class_1.field_30)
				+ character.field_247[1];
		tempArray[1] = (character.field_248[0] * class_1.field_30)
				+ character.field_248[1];
		tempArray[2] = (character.field_249[0] * class_1.field_30)
				+ character.field_249[1];

		for (int i = 0; i < tempArray.length; i++) {
			// A point outside the grid returns -1 without attacking.
			if (tempArray[i] < 0) {
				return -1;
			}
			if (tempArray[i] >= (tiles).length) {
				return -1;
			}
			// A byte is never above 127, so any non-negative tile value counts.
			if ((tiles[tempArray[i]] >= 0) && (tiles[tempArray[i]] < 0xff)) {
				character.field_263 = tiles[tempArray[i]];
				return tiles[tempArray[i]];
			}
		}

		// Without a special, show the attack pose.
		if ((character.field_269 == 0) && (character.field_332 == null)) {
			character.field_277 = 500;
			character.field_254 = 4;
		}

		// Only act once the attack delay has passed.
		if (character.field_340 >= character.field_289) {
			character.field_340 = 0;
			// A character with a special uses it only if it has enough energy.
			if ((character.field_332 != null) || (character.field_269 == 1)) {
				method_160(character, true);

			} else {
				method_152(character);
				if (character.field_341 != null) {
					method_151(character, character.field_341);
					if (method_156(character, character.field_341, true)) {
						character.field_341 = null;
						character.field_342 = null;
						character.field_254 = 0;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Uses the character's special; when needEnergy is set, it is skipped if
	 * the character lacks the energy for it.
	 */
	private static final void method_160(class_9 character, boolean needEnergy) {
		int attackStr = 0;
		// field_269 of 1 fires class_8 effect 11 in the facing direction and spends no energy.
		if (character.field_269 == 1) {
			if (character.field_252 == 1) {
				character.field_277 = 500;
				character.field_254 = 7;
			}
			class_8.method_193(11, character.field_253, character);
		} else {
			// The special has three tiers. At or above level column 10 it uses power 5 at cost 13,
			// at or above column 9 power 4 at cost 12, and otherwise power 3 at cost 11. Without
			// needEnergy the cost is still taken, so field_294 can go below zero.
			if (character.field_264 >= character.field_332[10]) {
				if ((character.field_294 >= character.field_332[13]) || (!needEnergy)) {
					attackStr = character.field_332[5];
					character.field_294 -= character.field_332[13];
				} else {
					return;
				}
			} else if (character.field_264 >= character.field_332[9]) {
				if ((character.field_294 >= character.field_332[12]) || (!needEnergy)) {
					attackStr = character.field_332[4];
					character.field_294 -= character.field_332[12];
				} else {
					return;
				}
			} else {
				if ((character.field_294 >= character.field_332[11]) || (!needEnergy)) {
					attackStr = character.field_332[3];
					character.field_294 -= character.field_332[11];
				} else {
					return;
				}
			}

			switch (character.field_332[2]) {

			default:
				break;

			case 0: // Armour bonus
				// A buff lasts field_332[6] ms and replaces the previous effect in field_257.
				character.field_309 = (short) character.field_332[6];
				character.field_314 = (short) attackStr;
				character.field_272 = -48;
				class_8.method_189(character.field_257);
				character.field_257 = (byte) class_8.method_192(9, character, 5000);
				break;

			case 1: // Damage bonus
				character.field_309 = (short) character.field_332[6];
				character.field_316 = (short) attackStr;
				character.field_272 = -50;
				class_8.method_189(character.field_257);
				character.field_257 = (byte) class_8.method_192(9, character, 5000);
				break;

			case 2: // Summon, followed by the area effect below
				// There is only one summon at a time: the previous one is removed first. The new
				// summon shares the caster's profile, credits kills to the caster and drops no
				// loot.
				if (character.field_343 != null) {
					class_1.method_43(character.field_343.field_252 - 1);
				}
				character.field_343 = class_1.field_41.method_41("/oh_scamp.cml",
						character.field_322[0], character.field_322[1], character.field_335);
				character.field_343.field_344 = character;
				method_182(character.field_343, false);
			// Everyone with a different field_267 within field_332[14] px takes damage over time
			// for field_332[6] ms.
			case 4: // Area of effect
				for (int i = 0; i < class_1.field_40.length; i++) {
					if (class_1.field_40[i] == null) {
						continue;
					}
					if (class_1.field_40[i] != character
							&& class_1.field_40[i].field_267 != character.field_267
							&& method_148(character.field_322,
									class_1.field_40[i].field_322) <= character.field_332[14]) {
						method_176(character, class_1.field_40[i], attackStr,
								character.field_332[6]);
					}
				}
				break;

			case 3:
				if (character.field_332[1] == 61618) {
					// Strike every nearby opponent.
					for (int i = 0; i < class_1.field_40.length; i++) {
						if (class_1.field_40[i] == null) {
							continue;
						}
						if (class_1.field_40[i] != character
								&& class_1.field_40[i].field_267 != character.field_267
								&& method_148(character.field_322,
										class_1.field_40[i].field_322) <= character.field_332[14]) {
							method_177(character, class_1.field_40[i], attackStr);
						}
					}
				} else if (character.field_332[1] == 61619) {
					// Heal.
					class_8.method_191(8, character);
					// Healing stops at maximum health, and a negative power heals by its size.
					character.field_293 = (short) Math.min(character.field_291,
							(character.field_293 + Math.abs(attackStr)));
				} else {
					class_8.method_193(0, character.field_253, character);
				}
				break;

			case 5: // Evasion bonus
				character.field_309 = (short) character.field_332[6];
				// field_310 becomes 100 + power, the percent that method_154 applies to the evade
				// value.
				character.field_310 = (short) (attackStr + 100);
				character.field_272 = -48;
				class_8.method_189(character.field_257);
				character.field_257 = (byte) class_8.method_192(9, character, 5000);
				break;

			case 6: // Antidote
				class_8.method_191(8, character);
				character.field_287 = 0;
				character.field_288 = 0;
				character.field_272 = -1;
				break;
			}
			method_147(character);
		}
	}

	/**
	 * Sets the id passed to class_4.method_95 when the character dies.
	 */
	public static final void method_161(class_9 character, int index, int value) {
		// The value is stored as a byte, and method_154 passes it on only when it is 0 or more.
		// Values 128..255 wrap negative and are never passed. index is not used.
		character.field_260 = (byte) value;
	}

	/**
	 * Clears the id passed to class_4.method_95 when the character dies.
	 */
	public static final void method_162(class_9 character, int index) {
		character.field_260 = -1;
	}

	/**
	 * Sets a core stat for the character.
	 */
	public static final void method_163(class_9 character, int stat, int value,
			class_4 data) {
		switch (stat) {

		default:
			break;

		case 2: // Level
			character.field_264 = (byte) value;
			break;

		case 3:
			character.field_295 = (short) value;
			break;

		case 4:
			character.field_296 = (short) value;
			break;

		case 5:
			character.field_297 = (short) value;
			break;

		case 6:
			character.field_298 = (short) value;
			break;

		case 7: // Speed
			character.field_299 = (short) value;
			break;

		case 8:
			character.field_300 = (short) value;
			break;

		case 9:
			character.field_301 = (short) value;
			break;

		case 10: // Weapon
			character.field_259 = (byte) value;
			break;

		case 13: // Faction
			character.field_267 = (byte) value;
			break;

		case 14: // Sight Range
			character.field_307 = (short) value;
			break;

		case 15: // Reach
			character.field_308 = (short) value;
			break;

		case 18: // Behaviour
			character.field_274 = (byte) value;
			character.field_269 = (byte) (character.field_274 == 4 ? 1 : 0);
			if ((character.field_269 == 1) || (character.field_274 == 0)) {
				character.field_332 = null;
			}
			break;

		case 19: // Special
			character.field_332 = class_1.field_42.field_192[value];
			break;

		case 20: // Cast Delay
			// Converts seconds to ms; values above 32 overflow the short.
			character.field_289 = (short) (value * 1000);
			break;
		}
		// Every change recomputes both maxima and clamps current health and energy to them.
		character.field_291 = (short) ((character.field_264 * 4)
				+ ((character.field_295 + character.field_317) * 2)
				+ (character.field_300 * 2) + character.field_311);
		character.field_293 = (short) Math.min(character.field_293, character.field_291);
		character.field_280 = (short) (40000 / character.field_291);
		character.field_292 = (short) ((character.field_264 * 4)
				+ (character.field_296 * 2) + character.field_312);
		character.field_294 = (short) Math.min(character.field_294, character.field_292);
		character.field_282 = (short) (40000 / character.field_292);
		if (character.field_259 > 0) {
			character.field_258 = (byte) data.method_98(4, character.field_259)[3];
		}
		if (character.field_307 == 0) {
			character.field_307 = field_234;
		}
		if (character.field_308 == 0) {
			character.field_308 = field_235;
		}
		method_147(character);
	}

	public static final void method_164(class_9 character, int type, int[] item) {
		method_165(character, type, item, false);
	}

	/**
	 * Adds an item to the character's inventory.
	 * 
	 * @param character The character
	 * @param type Item type
	 * @param item Item to add
	 * @param force Force equipping
	 */
	public static final void method_165(class_9 character, int type, int[] item,
			boolean force) {
		int tempSlot = 0;
		// The first 0 marks the end of the inventory. With no free slot, the item is not added.
		for (; (tempSlot < character.field_331.length)
				&& (character.field_331[tempSlot] != 0); tempSlot++) {
		}
		if (tempSlot < character.field_331.length) {
			switch (type) {

			case 0: // Weapon
				// Each entry is type << 8 | index: 0x000 for weapons, 0x100 for equipment and
				// 0x200 for consumables.
				character.field_331[tempSlot] = 0 | item[0];

				// An unarmed character equips a usable new weapon.
				if (((character.field_259 == 0) && (character.field_332 == null))
						&& (method_186(character, 0, item)) || (force)) {
					// && binds before ||, so force equips the weapon whatever the other checks
					// say.
					character.field_259 = (byte) item[0];
				}
				break;

			case 2: // Consumables
				character.field_331[tempSlot] = 0x200 | item[0];

				// Remember as the quick-use health or energy item.
				if (item[5] == 0) {
					// Only items with 0 in column 5 become quick-use items. The first one
					// restoring health fills field_326; otherwise the first restoring energy fills
					// field_327.
					if ((character.field_326 == null) && (item[2] > 0)) {
						character.field_326 = item;
						return;
					}
					if ((character.field_327 == null) && (item[3] > 0)) {
						character.field_327 = item;
						return;
					}
				}
				break;

			case 1: // Equipment
				// Equipment goes into slot item[3] if that slot is empty or force is set.
				// method_178 still refuses items the class cannot use.
				if ((character.field_334[item[3]] == -1) || (force)) {
					method_178(character, item);
				}

				character.field_331[tempSlot] = 0x100 | item[0];
				return;
			}
		}
	}

	/**
	 * Equips the best usable weapon left in the inventory.
	 */
	private static final void method_166(class_9 character) {
		int[] tempWeapon = null;
		int[] bestWeapon = null;
		int tempSlot = 0;
		loop: for (tempSlot = 0; tempSlot < character.field_331.length; tempSlot++) {

			if (character.field_331[tempSlot] == 0) {
				break loop;
			} else if (character.field_331[tempSlot] > 0xff) {
				// Entries above 0xff are equipment or consumables.
				continue;
			}
			tempWeapon = class_1.field_42
					.method_98(4, character.field_331[tempSlot] & 0xff);
			if (method_186(character, 0, tempWeapon)) {
				// The highest column 3 wins, and a tie keeps the earlier weapon.
				if ((bestWeapon == null) || (tempWeapon[3] > bestWeapon[3])) {
					bestWeapon = tempWeapon;
				}
			}
		}

		if (bestWeapon != null) {
			character.field_259 = (byte) bestWeapon[0];
			character.field_269 = (byte) (bestWeapon[2] == 4 ? 1 : 0);
		}
	}

	/**
	 * Removes an item from the character's inventory.
	 */
	public static final void method_167(class_9 character, int type, int[] item) {
		int tempSlot = 0;
		int tempItem = 0;
		boolean deletedWeapon = false;
		switch (type) {

		case 0: // Weapon
			tempItem = 0 | item[0];
			// Removing the held weapon unequips it and, further down, picks the best one that
			// remains.
			if (character.field_259 == item[0]) {
				character.field_259 = 0;
				character.field_269 = 0;
				deletedWeapon = true;
			}
			break;

		case 1: // Equipment
			tempItem = 0x100 | item[0];
			break;

		case 2: // Consumables
			tempItem = 0x200 | item[0];
			break;
		}
		// Only the first matching entry is removed. Later entries shift down by one and the last
		// slot is zeroed, so the list stays packed.
		loop: for (tempSlot = 0; tempSlot < character.field_331.length; tempSlot++) {

			if (character.field_331[tempSlot] == 0) {
				break loop;
			} else if (character.field_331[tempSlot] == tempItem) {
				for (int i = tempSlot; i < (character.field_331).length
						&& i < character.field_331.length - 1; i++) {
					character.field_331[i] = character.field_331[i + 1];
				}
				character.field_331[character.field_331.length - 1] = 0;
				break loop;
			}
		}

		// The equipped weapon was removed; pick another one.
		if (deletedWeapon) {
			method_166(character);
		}

		method_147(character);
	}

	/**
	 * Height of the current frame, or 0 in pose 6.
	 */
	public static final int method_168(class_9 character) {
		return character.field_254 == 6 ? 0 : class_6.method_124(character.field_348,
				character.field_253 + field_236[character.field_254]);
	}

	/**
	 * Width of the current frame, or 0 in pose 6.
	 */
	public static final int method_169(class_9 character) {
		return character.field_254 == 6 ? 0 : class_6.method_123(character.field_348,
				character.field_253 + field_236[character.field_254]);
	}

	/**
	 * Sets character class type; unless loaded from a save, also gives the
	 * class's starting items and stats.
	 */
	public static final void method_170(class_9 character, byte classType, boolean loaded) {
		character.field_255 = classType;
		// Class 4 always gets field_269 of 1.
		if (character.field_255 == 4) {
			character.field_269 = 1;
		}
		character.field_321 = class_1.field_42.method_98(5, classType);
		character.field_328 = class_1.field_42.field_191[classType];
		if (!loaded) {
			method_164(character, 0,
					class_1.field_42.method_98(4, character.field_321[4]));
			method_164(character, 1,
					class_1.field_42.method_98(1, character.field_321[5]));
			// Column 6 goes to field_299, columns 7..12 to the other stats, 13 to reach and 14 to
			// sight.
			character.field_295 = (short) class_1.field_42.field_189[classType][7];
			character.field_296 = (short) class_1.field_42.field_189[classType][8];
			character.field_297 = (short) class_1.field_42.field_189[classType][9];
			character.field_298 = (short) class_1.field_42.field_189[classType][10];
			character.field_299 = (short) class_1.field_42.field_189[classType][6];
			character.field_300 = (short) class_1.field_42.field_189[classType][11];
			character.field_301 = (short) class_1.field_42.field_189[classType][12];
			character.field_308 = (short) class_1.field_42.field_189[classType][13];
			character.field_307 = (short) class_1.field_42.field_189[classType][14];
		}
		method_147(character);
	}

	/**
	 * Sets a character's overlay icon.
	 */
	public static final void method_171(class_9 character, byte overlay) {
		// Frames -53 to -51 draw over background frame -54. -2 draws only the background and -1
		// draws nothing. Any other value keeps the current overlay.
		switch (overlay) {

		default:
			break;

		case 0: // Nothing
			character.field_256 = -1;
			break;

		case 1:
			character.field_256 = -53;
			return;

		case 2:
			character.field_256 = -52;
			return;

		case 3:
			character.field_256 = -51;
			return;

		case 4: // Background only
			character.field_256 = -2;
			return;
		}
	}

	/**
	 * Saves the character to a byte buffer.
	 */
	public static final void method_172(class_9 character, ByteArrayOutputStream out)
			throws Exception {
		boolean tempEquipped = false;
		// ByteArrayOutputStream.write keeps only the low 8 bits of each value. This layout must
		// match method_131 field for field.
		out.write(character.field_252);
		out.write(character.field_255);
		out.write((byte) (character.field_337 >> 16));
		out.write((byte) (character.field_337 >> 8));
		out.write((byte) (character.field_337 >> 0));
		out.write((byte) (character.field_264 >> 8));
		out.write((byte) (character.field_264 >> 0));
		out.write((byte) (character.field_295 >> 8));
		out.write((byte) (character.field_295 >> 0));
		out.write((byte) (character.field_296 >> 8));
		out.write((byte) (character.field_296 >> 0));
		out.write((byte) (character.field_298 >> 8));
		out.write((byte) (character.field_298 >> 0));
		out.write((byte) (character.field_299 >> 8));
		out.write((byte) (character.field_299 >> 0));
		out.write((byte) (character.field_300 >> 8));
		out.write((byte) (character.field_300 >> 0));
		out.write((byte) (character.field_297 >> 8));
		out.write((byte) (character.field_297 >> 0));
		out.write((byte) (character.field_259 >> 8));
		out.write((byte) (character.field_259 >> 0));
		out.write((byte) (character.field_307 >> 8));
		out.write((byte) (character.field_307 >> 0));
		out.write((byte) (character.field_308 >> 8));
		out.write((byte) (character.field_308 >> 0));
		out.write(character.field_267);
		out.write((byte) (class_1.field_67 >> 8));
		out.write((byte) (class_1.field_67 >> 0));

		// The name length is a single byte.
		out.write(character.field_346.length());
		out.write((character.field_346).getBytes());

		// How many items do they have?
		int tempItems = 0;
		// This count stops at the first empty slot, as the loop below does, so the count and the
		// written entries agree.
		while ((tempItems < character.field_331.length)
				&& (character.field_331[tempItems] != 0)) {
			tempItems++;
		}
		out.write(tempItems);

		tempEquipped = false;
		for (int i = 0; i < character.field_331.length; i++) {

			if (character.field_331[i] == 0) {
				break;
			} else if (((character.field_331[i] >> 8) & 0xFF) == 1) {
				// The equipped state is worked out at save time: equipment by method_179, weapons
				// by method_180. Consumables are never marked.
				tempEquipped = method_179(character,
						(int) ((character.field_331[i] >> 0) & 0xFF));
			} else if (((character.field_331[i] >> 8) & 0xFF) == 0) {
				tempEquipped = method_180(character,
						(int) ((character.field_331[i] >> 0) & 0xFF), false);
			} else {
				tempEquipped = false;
			}
			// The high bit of the type byte marks an equipped item.
			out.write((byte) (((tempEquipped ? 1 : 0) << 7) | (character.field_331[i] >> 8)));
			out.write((byte) (character.field_331[i] >> 0));
		}
	}

	public static final void method_173(class_9 character, int[] item) {
		// 0 in column 5 means the item acts at once.
		if (item[5] == 0) {
			// Items whose method_101 name equals message 158 restore health and energy at once and
			// are used up.
			if (class_1.field_42.method_101(item[1])
					.equals(class_1.method_69(158))) {
				character.field_293 = (short) Math.min(character.field_291,
						(character.field_293 + item[2]));
				character.field_294 = (short) Math.min(character.field_292,
						(character.field_294 + item[3]));
				method_167(character, 2, item);
				method_147(character);
			}
			// Otherwise the item becomes the quick-use item. An item that only cures (column 4)
			// clears the poison and is used up.
			if (item[2] > 0) {
				character.field_326 = item;
			} else if (item[3] > 0) {
				character.field_327 = item;
			} else if (item[4] > 0) {
				character.field_287 = 0;
				character.field_288 = 0;
				character.field_272 = -1;
				method_167(character, 2, item);
				method_147(character);
			}
		} else {
			// A timed potion works as follows. Column 3 raises maximum energy and refills it.
			// Columns 6, 7, 8, 10 and 11 set bonuses, and 11 also raises maximum health.
			// method_144 clears them after column 5 ms.
			if (item[3] > 0) {
				character.field_312 = (short) item[3];
				character.field_294 = character.field_292 = (short) ((character.field_264 * 4)
						+ (character.field_296 * 2) + character.field_312);
				character.field_282 = (short) (40000 / character.field_292);
			}
			if (item[6] > 0) {
				character.field_313 = (short) item[6];
			}
			if (item[7] > 0) {
				character.field_314 = (short) item[7];
			}
			if (item[8] > 0) {
				character.field_315 = (short) item[8];
			}
			if (item[10] > 0) {
				character.field_316 = (short) item[10];
			}
			if (item[11] > 0) {
				character.field_317 = (short) item[11];
				character.field_291 = (short) ((character.field_264 * 4)
						+ ((character.field_295 + character.field_317) * 2)
						+ (character.field_300 * 2) + character.field_311);
				character.field_280 = (short) (40000 / character.field_291);
			}
			if (item[4] > 0) {
				character.field_287 = 0;
				character.field_288 = 0;
				character.field_272 = -1;
			}
			character.field_286 = 0;
			character.field_318 = (short) item[5];
			method_167(character, 2, item);
			method_147(character);
		}
	}

	/**
	 * Uses the quick-use health or energy item and picks the next one from the
	 * inventory.
	 * 
	 * @param character The character.
	 * @param health true for health, false for energy
	 */
	public static final void method_174(class_9 character, boolean health) {
		int tempItem = -1;
		int[] tempPotion = null;
		if (health) {
			// Nothing happens at full health or without a quick-use item.
			if ((character.field_326 != null) && (character.field_293 < character.field_291)) {
				method_167(character, 2, character.field_326);
				character.field_293 = (short) Math.min(character.field_291,
						(character.field_293 + character.field_326[2]));
				method_147(character);
				character.field_326 = null;
				// The last matching potion in the inventory becomes the next quick-use item.
				for (int i = 0; i < character.field_331.length; i++) {

					tempItem = ((int) (character.field_331[i] >> 8)) & 0xFF;
					if (tempItem == 2) {
						tempItem = ((int) (character.field_331[i] >> 0)) & 0xFF;
						tempPotion = class_1.field_42.method_98(2, tempItem);
						if (tempPotion[2] > 0) {
							character.field_326 = tempPotion;
						}
					}
				}
			}
		} else {
			if ((character.field_327 != null) && (character.field_294 < character.field_292)) {
				method_167(character, 2, character.field_327);
				character.field_294 = (short) Math.min(character.field_292,
						(character.field_294 + character.field_327[3]));
				method_147(character);
				character.field_327 = null;
				for (int i = 0; i < character.field_331.length; i++) {

					tempItem = ((int) (character.field_331[i] >> 8)) & 0xFF;
					if (tempItem == 2) {
						tempItem = ((int) (character.field_331[i] >> 0)) & 0xFF;
						tempPotion = class_1.field_42.method_98(2, tempItem);
						if (tempPotion[3] > 0) {
							character.field_327 = tempPotion;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies a special or weapon given by a prefixed name. Returns true for a
	 * special.
	 */
	public static final boolean method_175(class_9 character, String typeName) {
		// A message 304 prefix names a special. It is stored in field_333 and replaces the active
		// special only if one is already active.
		if (typeName.startsWith(class_1.method_69(304))) {
			typeName = typeName
					.substring(class_1.method_69(304).length(), typeName.length());
			character.field_333 = class_1.field_42.method_103(typeName);
			character.field_269 = 0;
			if (character.field_332 != null) {
				character.field_332 = character.field_333;
				method_185(character);
			}
			return true;
		}
		// A message 400 prefix marks a field_269 weapon. Any other name is cut by the length of
		// message 305.
		character.field_269 = (byte) (typeName.startsWith(class_1.method_69(400)) ? 1
				: 0);
		if (character.field_269 == 1) {
			typeName = typeName.substring(class_1.method_69(400).length(), typeName.length());
		} else {
			typeName = typeName.substring(class_1.method_69(305).length(), typeName.length());
		}
		character.field_259 = (byte) class_1.field_42.method_103(typeName)[0];
		return false;
	}

	/**
	 * Puts a damage-over-time effect on the target and deals the first hit.
	 */
	public static final void method_176(class_9 caster, class_9 target, int damage,
			int duration) {
		// Damage is stored as a byte, so values above 127 wrap.
		target.field_273 = (byte) damage;
		target.field_287 = (short) duration;
		target.field_342 = caster;
		target.field_272 = -47;
		class_8.method_191(8, target);
		// The first hit ignores defence.
		method_154(damage, target, caster, false, true);
	}

	/**
	 * Strikes a target directly.
	 * 
	 * @param caster The attacker
	 * @param target The target
	 * @param damage The amount of force to apply
	 */
	public static final void method_177(class_9 caster, class_9 target, int damage) {
		class_8.method_191(10, target);
		method_154(
				damage,
				target,
				caster,
				false,
				false);
	}

	/**
	 * Equips a character with a given piece of equipment.
	 */
	public static final void method_178(class_9 character, int[] item) {
		if ((item == null) || (!method_186(character, 1, item))) {
			return;
		}
		// The slot number comes from column 3, and the slot holds the item index from column 0.
		character.field_334[item[3]] = item[0];
		method_147(character);
	}

	/**
	 * Determines if the character has equipped a given item.
	 */
	public static final boolean method_179(class_9 character, int itemIndex) {
		for (int i = 0; i < character.field_334.length; i++) {
			if (character.field_334[i] == itemIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether the given weapon is the character's current weapon or
	 * special.
	 */
	public static final boolean method_180(class_9 character, int weaponIndex,
			boolean special) {
		int[] tempItemArray = class_1.field_42.method_98(4, weaponIndex);
		return method_181(character, tempItemArray, special);
	}

	/**
	 * Determines whether the given weapon is the character's current weapon or
	 * special.
	 */
	public static final boolean method_181(class_9 character, int[] weapon, boolean special) {
		// A special check is false when no special is set. Otherwise the weapon id is compared
		// with field_259.
		if ((character.field_333 == null) || (!special)) {
			return (special) ? false : character.field_259 == weapon[0];
		}
		return weapon[0] == character.field_333[0];
	}

	/**
	 * Sets whether the character drops an item when killed.
	 */
	public static final void method_182(class_9 character, boolean dropsLoot) {
		character.field_268 = (byte) (dropsLoot ? 1 : 0);
	}

	/**
	 * Raises the character to the given level.
	 */
	public static final void method_183(class_9 character, int level) {
		// Each level brings the same gains as in method_157, one level at a time, so that
		// method_158 and method_147 see every threshold. There is no cap at 25 here, and current
		// health and energy are not refilled.
		while (character.field_264 < level) {
			character.field_264 += 1;
			character.field_295 += 1;
			character.field_296 += 1;
			character.field_297 += 1;
			character.field_298 += 1;
			character.field_299 += 1;
			character.field_300 += 1;
			character.field_301 += 1;
			method_158(character);
			character.field_291 = (short) ((character.field_264 * 4)
					+ ((character.field_295 + character.field_317) * 2)
					+ (character.field_300 * 2) + character.field_311);
			character.field_280 = (short) (40000 / character.field_291);
			character.field_292 = (short) ((character.field_264 * 4)
					+ (character.field_296 * 2) + character.field_312);
			character.field_282 = (short) (40000 / character.field_292);
			method_147(character);
		}
	}

	/**
	 * Handles a character action passed in from outside.
	 */
	public static final boolean method_184(class_9 character, int action, long elapsed) {
		// Returns true only for the special toggle.
		switch (action) {
		case 2: // Toggle the special
			if ((character.field_332 == null) && (character.field_333 != null)) {
				character.field_332 = character.field_333;
			} else {
				character.field_332 = null;
			}
			method_185(character);
			return true;

		case 3:
			// Actions 3, 4, 5 and 6 walk in directions 2, 1, 4 and 3, in the walking pose.
			method_146(character, (byte) 1);
			method_137(character, 2, elapsed);
			break;

		case 4:
			method_146(character, (byte) 1);
			method_137(character, 1, elapsed);
			break;

		case 5:
			method_146(character, (byte) 1);
			method_137(character, 4, elapsed);
			break;

		case 6:
			method_146(character, (byte) 1);
			method_137(character, 3, elapsed);
			break;

		case 7: // Act on the current cell
			method_159(character, class_1.field_62);
			break;
		}
		return false;
	}

	/**
	 * Picks the icon id for the current special, or the plain attack icon
	 * without one.
	 */
	private static final void method_185(class_9 character) {
		// -45 is the plain attack icon. Case 3 tests the same two field_332[1] values that
		// method_160 does.
		if (character.field_332 == null) {
			character.field_271 = -45;
		} else {
			switch (character.field_332[2]) {
			case 0: // Armour bonus
				character.field_271 = -48;
				break;

			case 1: // Damage bonus
				character.field_271 = -50;
				break;

			case 2: // Summon
				character.field_271 = -46;
				break;

			default:
				break;

			case 3:
				if (character.field_332[1] == 61618) // Strike nearby opponents
				{
					character.field_271 = -44;
				} else if (character.field_332[1] == 61619) // Heal
				{
					character.field_271 = -43;
				} else {
					character.field_271 = -50;
				}
				break;

			case 4: // Area of effect
				character.field_271 = -47;
				break;

			case 5: // Evasion bonus
				character.field_271 = -48;
				break;

			case 6: // Antidote
				character.field_271 = -43;
			}
		}
	}

	/**
	 * Determines whether a character's class can use the given item.
	 */
	public static final boolean method_186(class_9 character, int type, int[] item) {
		if ((character == null) || (item == null)) {
			return false;
		} else if (character.field_255 == -1) {
			// Class -1 can use nothing.
			return false;
		}

		// For weapons, the type selects column 5, 6, 7, 8 or 14 of method_106. For equipment,
		// types 2, 1 and 0 select columns 4, 3 and 1. Unknown types are allowed.
		if (type == 0) {
			if (item[2] == 1) {
				return class_1.field_42.method_106(character.field_255, 5);
			} else if (item[2] == 2) {
				return class_1.field_42.method_106(character.field_255, 6);
			} else if (item[2] == 3) {
				return class_1.field_42.method_106(character.field_255, 7);
			} else if (item[2] == 4) {
				return class_1.field_42.method_106(character.field_255, 8);
			} else if (item[2] == 0) {
				return class_1.field_42.method_106(character.field_255, 14);
			}
		} else if (type == 1) {
			if (item[2] == 2) {
				return class_1.field_42.method_106(character.field_255, 4);
			} else if (item[2] == 1) {
				return class_1.field_42.method_106(character.field_255, 3);
			} else if (item[2] == 0) {
				return class_1.field_42.method_106(character.field_255, 1);
			}
		}

		return true;
	}
}
