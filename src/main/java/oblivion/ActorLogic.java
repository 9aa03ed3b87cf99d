package oblivion;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for Actor characters: creation, loading and saving, movement and collision,
 * combat, experience and inventory. Several methods share the static scratch arrays below, so
 * their contents last only until the next call.
 */
public final class ActorLogic {

	private static byte field_232 = -52;
	private static byte field_233 = -39;

	/**
	 * Default sight range in pixels.
	 */
	private static short defaultSight = 300;

	/**
	 * Default distance (in pixels) within which a target can be attacked.
	 */
	private static short defaultReach = 200;

	/**
	 * Sprite frame offset for each character display state, indexed by
	 * character.state.
	 */
	private static final byte[] stateFrameOffsets = { 0, 4, 8, 12, 16, 20, 24, 25 };

	/**
	 * Table of experience values required to earn next level. Index is player
	 * level.
	 */
	public static final short[] levelExperience = { 0, 0, 100, 210, 340,
			500, 700, 950, 1260, 1640, 2100, 2650, 3300, 4060, 4940, 5950,
			7100, 8400, 9860, 11490, 13300, 15300, 17500, 19910, 22540, 25400 };

	/**
	 * Table of base experience point award values. Index is the level of the
	 * slain character.
	 */
	private static final short[] killExperience = { 0, 10, 12, 15, 19, 24, 30,
			37, 45, 54, 64, 75, 87, 100, 114, 129, 145, 162, 180, 199, 219,
			240, 262, 285, 309, 334 };

	/**
	 * Scratch arrays reused by numerous methods to avoid repeated allocation.
	 */
	private static int[] screenOffset2 = new int[2];
	private static int[] screenOffset3 = new int[2];
	private static int[] worldOffset2 = new int[2];
	private static int[] worldOffset3 = new int[2];
	private static int[] pointCells = new int[3];

	/**
	 * Creates a fresh character for the given 1-based slot at the origin with default
	 * stats.
	 */
	public static final Actor createActor(String name, byte slotNumber) {
		// The character starts with no equipment, shown by -1 in every wornArmour slot. width
		// is getWidth of frame 1 and halfWidth half of it; placeAt uses both as offsets.
		Actor resultChar = new Actor();
		resultChar.sheet = name;
		resultChar.slotNumber = slotNumber;
		resultChar.drawCell[0] = 0;
		resultChar.drawCell[1] = 0;
		resultChar.animation = AnimationLoader.loadAnimation(name);
		for (int i = 0; i < resultChar.wornArmour.length; i++) {
			resultChar.wornArmour[i] = -1;
		}
		resultChar.width = (byte) AnimationLoader.getWidth(resultChar.animation,
				1);
		resultChar.halfWidth = (byte) (resultChar.width >> 1);
		return resultChar;
	}

	/**
	 * Rebuilds a character from a persisted byte array at the given offset.
	 */
	public static final Actor loadActor(byte[] data, int offset) {
		Actor resultChar = new Actor();
		byte nameLength = 0;
		byte itemCount = 0;
		int currentOffset = offset;

		// Fields are read in exactly the order save writes them, so the two must change
		// together. intelligence comes after endurance in the stream. Byte fields such as level
		// and weaponId still take two bytes here.
		resultChar.slotNumber = data[currentOffset++];
		resultChar.classType = data[currentOffset++];
		// Experience is three big-endian bytes; for example 0x01 0x86 0xA0 gives 100000. Values
		// above 0xFFFFFF cannot survive a save and load.
		resultChar.experience = ((data[currentOffset++] & 0xff) << 16)
				| ((data[currentOffset++] & 0xff) << 8)
				| (data[currentOffset++] & 0xff);
		resultChar.level = (byte) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.strength = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.dexterity = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.vitality = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.speed = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.endurance = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.intelligence = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.weaponId = (byte) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.sight = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.reach = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		resultChar.side = data[currentOffset++];
		// This two-byte value goes into the shared GameCanvas.gold, not into the character.
		GameCanvas.gold = (data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff);

		nameLength = data[currentOffset++];
		resultChar.sheet = new String(data, currentOffset, nameLength);
		resultChar.displayName = "Champion";
		currentOffset += nameLength;

		itemCount = data[currentOffset++];
		// Passing true sets the class without its starting weapon, equipment and stats, which come
		// from the saved data. The inventory is then emptied so that only the saved items remain.
		setClass(resultChar, resultChar.classType, true);
		for (int i = 0; i < resultChar.items.length; i++) {
			resultChar.items[i] = 0;
		}
		for (int i = 0; i < itemCount; i++) {
			int itemType = (char) data[currentOffset++];
			char itemIndex = (char) data[currentOffset++];
			// The high bit marks an equipped item.
			boolean isEquipped = (itemType & 1 << 7) == 0x80;
			if (isEquipped) {
				// Clearing bit 7 leaves the plain type 0, 1 or 2 that save wrote.
				itemType = (itemType & ~(1 << 7)) & 0xff;
			}
			int itemArray[] = GameCanvas.dataManager.getTable2(itemType, itemIndex);
			addItem(resultChar, itemType, itemArray, isEquipped);
		}
		if (currentOffset + 1 < data.length) {
			resultChar.luck = (short) ((data[currentOffset++] & 0xff) << 8 | (data[currentOffset++] & 0xff));
		}
		recalculateStats(resultChar);
		resultChar.drawCell[0] = 0;
		resultChar.drawCell[1] = 0;
		resultChar.animation = AnimationLoader.loadAnimation(resultChar.sheet);
		resultChar.width = (byte) AnimationLoader.getWidth(resultChar.animation,
				1);
		resultChar.halfWidth = (byte) (resultChar.width >> 1);
		recalculateStats(resultChar);

		return resultChar;
	}

	/**
	 * Resets combat state, animation and movement values on a character.
	 */
	public static final void resetActor(Actor character) {
		// Every character in the first 25 entries of GameCanvas.entities drops its target.
		for (int i = 0; i < 25; i++) {
			if (GameCanvas.entities[i] != null) {
				GameCanvas.entities[i].leader = null;
			}
		}
		character.drawCell[0] = 0;
		character.drawCell[1] = 0;
		character.tileUnder = -1;
		character.tileDataUnder = -1;
		character.actionTile = -1;
		character.status = 0;
		character.overlayFrame = -1;
		character.leader = null;
		character.accuracy = 0;
		character.floatingText = null;
		character.textY = 0;
		character.textColor = 0xff0000;
		character.state = 0;
		character.targetPosition[0] = -1;
		character.targetPosition[1] = -1;
		character.poisonTimer = 0;
		character.poisonTick = 0;
		character.poisonSource = null;
		// Health and energy are refilled to their recomputed maxima, and the regeneration
		// intervals are reset.
		character.health = character.maxHp = (short) ((character.level * 4)
				+ ((character.strength + character.strengthBonus) * 2)
				+ (character.endurance * 2) + character.healthBonus);
		character.healthRegenInterval = (short) (40000 / character.maxHp);
		character.energy = character.maxMp = (short) ((character.level * 4)
				+ (character.dexterity * 2) + character.energyBonus);
		character.energyRegenInterval = (short) (40000 / character.maxMp);
		recalculateStats(character);
		updateSortCell(character);
	}

	/**
	 * Computes the screen-space (isometric projection) coordinates based on the
	 * character's current world position.
	 */
	private static final void updateScreenPosition(Actor character) {
		// Shifts bind looser than + and -, so these are (x - y) >> 3 and (x + y) >> 4. World (256,
		// 128) maps to screen (16, 24).
		character.screenPosition[0] = (character.position[0] - character.position[1] >> 3);
		character.screenPosition[1] = (character.position[0] + character.position[1] >> 4);
	}

	/**
	 * Converts the three world points of the character into 128 pixel cells.
	 */
	public static final void updateCells(Actor character) {
		// >> 7 floors, so negative coordinates land in negative cells: -10000 gives -79. The byte
		// cast limits cell values to -128..127.
		character.cell1[0] = (byte) (character.position[0] >> 7);
		character.cell1[1] = (byte) (character.position[1] >> 7);
		character.cell2[0] = (byte) (character.point2[0] >> 7);
		character.cell2[1] = (byte) (character.point2[1] >> 7);
		character.cell3[0] = (byte) (character.point3[0] >> 7);
		character.cell3[1] = (byte) (character.point3[1] >> 7);
		updateSortCell(character);
	}

	/**
	 * Returns true when the character's position is blocked. A character with team of 0 is
	 * never blocked. The cell index is [0] * mapCols + [1], so [1] is checked against mapCols
	 * and [0] against mapRows. The cell shapes of all three points are checked after that.
	 */
	public static final boolean isBlocked(Actor character) {
		if (character == null) {
			return false;
		}
		if (character.team == 0) {
			return false;
		}
		if (character.cell1[0] < 0) {
			return true;
		}
		if (character.cell1[1] >= GameCanvas.mapCols) {
			return true;
		}
		if (character.cell3[0] >= GameCanvas.mapRows) {
			return true;
		}
		if (character.cell3[1] < 0) {
			return true;
		}
		if (isPointBlocked(character, (byte) 1)) {
			return true;
		}
		if (isPointBlocked(character, (byte) 2)) {
			return true;
		}
		if (isPointBlocked(character, (byte) 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests point 1 (position), 2 (point2) or 3 (point3) against the block value of its
	 * cell in GameCanvas.blockGrid. With no blockGrid present, nothing blocks.
	 */
	private static final boolean isPointBlocked(Actor character, byte point) {
		byte tempCell = 0;
		int tempCellX = 0;
		int tempCellY = 0;
		if (GameCanvas.blockGrid == null) {
			return false;
		}
		if (character == null) {
			return false;
		}
		if ((character.cell1[0] * GameCanvas.mapCols) + character.cell1[1] >= GameCanvas.blockGrid.length
				|| (character.cell1[0] * GameCanvas.mapCols) + character.cell1[1] < 0) {
			return true;
		}
		if ((character.cell2[0] * GameCanvas.mapCols) + character.cell2[1] >= GameCanvas.blockGrid.length
				|| (character.cell2[0] * GameCanvas.mapCols) + character.cell2[1] < 0) {
			return true;
		}
		if ((character.cell3[0] * GameCanvas.mapCols) + character.cell3[1] >= GameCanvas.blockGrid.length
				|| (character.cell3[0] * GameCanvas.mapCols) + character.cell3[1] < 0) {
			return true;
		}

		switch (point) {
		case 1:
			tempCell = GameCanvas.blockGrid[(character.cell1[0] * GameCanvas.mapCols)
					+ character.cell1[1]];
			// The offset inside the 128-pixel cell decides which half of a diagonal cell the point
			// is in.
			tempCellX = (character.position[0] % 128);
			tempCellY = (character.position[1] % 128);
			break;
		case 2:
			tempCell = GameCanvas.blockGrid[(character.cell2[0] * GameCanvas.mapCols)
					+ character.cell2[1]];
			tempCellX = (character.point2[0] % 128);
			tempCellY = (character.point2[1] % 128);
			break;
		case 3:
			tempCell = GameCanvas.blockGrid[(character.cell3[0] * GameCanvas.mapCols)
					+ character.cell3[1]];
			tempCellX = (character.point3[0] % 128);
			tempCellY = (character.point3[1] % 128);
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
	public static final void move(Actor character, int direction, long elapsed) {
		int tempMoveValue = 0;
		System.out.println("moveInWorld()  ");
		if (character != null) {
			character.moveTimer = (short) (character.moveTimer + elapsed);

			// Step distance is the speed scaled by the elapsed time.
			if (character.moveTimer > 50) {
				// After a long stall the collected time is cut back to 50 ms, so one step never
				// jumps far.
				if (character.moveTimer > 400) {
					character.moveTimer = 50;
				}
				// 1000 / moveTimer is at least 2 here, so there is no division by zero. A
				// speed of 100 after 60 ms gives 100 / 16 = 6 pixels.
				tempMoveValue = character.speed / (1000 / character.moveTimer);
				// Direction 1 is +y, 2 is -y, 3 is +x and 4 is -x.
				switch (direction) {
				case 1:
					step(character, 0, tempMoveValue);
					break;
				case 2:
					step(character, 0, -tempMoveValue);
					break;
				case 3:
					step(character, tempMoveValue, 0);
					break;
				case 4:
					step(character, -tempMoveValue, 0);
					break;
				}
				// If the new position is blocked, the character returns to the position step
				// saved.
				if (isBlocked(character)) {
					undoStep(character);
				}
				// The timer restarts whether or not the move was kept.
				character.moveTimer = 0;
			}
		}
	}

	private static final void step(Actor character, int dx, int dy) {
		// The old anchor is saved before moving, so undoStep can undo the step. All three points
		// move together, and then the screen and cell positions are recomputed.
		character.stepOrigin[0] = character.position[0];
		character.stepOrigin[1] = character.position[1];
		character.position[0] += dx;
		character.position[1] += dy;
		character.point2[0] += dx;
		character.point2[1] += dy;
		character.point3[0] += dx;
		character.point3[1] += dy;
		updateScreenPosition(character);
		updateCells(character);
		// x movement decides the facing when both deltas are set. With no movement, the old facing
		// stays.
		if (dx > 0) {
			character.facing = 3;
		} else if (dx < 0) {
			character.facing = 4;
		} else if (dy > 0) {
			character.facing = 1;
		} else if (dy < 0) {
			character.facing = 2;
		}
		// The walking pose is held for 500 ms. For the player, update counts this down and
		// then returns the pose to 0.
		character.poseTimer = 500;
	}

	/**
	 * Places the anchor at (absX, absY). Points 2 and 3 come from offsets of halfWidth and
	 * width run through GameCanvas.screenToWorld. The shared scratch arrays are zeroed first.
	 */
	public static final void placeAt(Actor character, int absX, int absY) {
		screenOffset2[0] = character.halfWidth;
		screenOffset2[1] = 0;
		screenOffset3[0] = character.width;
		screenOffset3[1] = 0;
		worldOffset2[0] = 0;
		worldOffset2[1] = 0;
		worldOffset3[0] = 0;
		worldOffset3[1] = 0;

		GameCanvas.screenToWorld(worldOffset2, screenOffset2);
		GameCanvas.screenToWorld(worldOffset3, screenOffset3);
		character.position[0] = absX;
		character.position[1] = absY;
		character.point2[0] = absX + worldOffset2[0];
		character.point2[1] = absY + worldOffset2[1];
		character.point3[0] = absX + worldOffset3[0];
		character.point3[1] = absY + worldOffset3[1];
		updateScreenPosition(character);
		updateCells(character);
	}

	/**
	 * drawCell takes point 3's cell if its [0] exceeds point 2's. Otherwise it takes point 2's
	 * cell if point 2 lies past point 3 in [1] or past point 1 in [0]. Otherwise it takes point
	 * 1's cell.
	 */
	private static final void updateSortCell(Actor character) {
		if (character.cell3[0] > character.cell2[0]) {
			character.drawCell[0] = character.cell3[0];
			character.drawCell[1] = character.cell3[1];
		} else if (character.cell2[1] > character.cell3[1]
				|| character.cell2[0] > character.cell1[0]) {
			character.drawCell[0] = character.cell2[0];
			character.drawCell[1] = character.cell2[1];
		} else {
			character.drawCell[0] = character.cell1[0];
			character.drawCell[1] = character.cell1[1];
		}
	}

	/**
	 * Undoes the last step by rebuilding every point from the anchor saved in stepOrigin.
	 */
	public static final void undoStep(Actor character) {
		placeAt(character, character.stepOrigin[0], character.stepOrigin[1]);
	}

	/**
	 * Returns the first tile value under points 1, 2 and 3, in that order, that is neither 0 nor
	 * -1. It also stores that value and the tileData entry at the same index in tileUnder and
	 * tileDataUnder. A point outside tiles ends the search with -1. tileData is read at the same
	 * index, so it must be at least as long as tiles.
	 */
	public static final byte findTileUnder(Actor character, byte[] tiles,
			byte[] tileData) {
		byte tempResult = -1;
		character.tileUnder = -1;
		character.tileDataUnder = -1;
		if ((tiles == null) || (tileData == null)) {
			return tempResult;
		}
		pointCells[0] = ((character.cell1[0] * GameCanvas.mapCols) + character.cell1[1]);
		pointCells[1] = ((character.cell2[0] * GameCanvas.mapCols) + character.cell2[1]);
		pointCells[2] = ((character.cell3[0] * GameCanvas.mapCols) + character.cell3[1]);

		for (int i = 0; i < pointCells.length; i++) {
			if (pointCells[i] < 0) {
				return -1;
			}
			if (pointCells[i] >= (tiles).length) {
				return -1;
			}
			if ((tiles[pointCells[i]] != 0) && (tiles[pointCells[i]] != -1)) {
				tempResult = tiles[pointCells[i]];
				character.tileUnder = tiles[pointCells[i]];
				character.tileDataUnder = tileData[pointCells[i]];
				return tempResult;
			}
		}
		return -1;
	}

	/**
	 * Assigns a movement destination for the character.
	 */
	public static final void setDestination(Actor character, int goalX, int goalY) {
		// A targetPosition[0] of -1 means no goal to update, so a goal x of -1 is never followed.
		character.targetPosition[0] = goalX;
		character.targetPosition[1] = goalY;
		character.state = 1;
	}

	/**
	 * Per-frame update for character logic: animation, movement, combat, etc.
	 */
	public static final void update(Actor character, long elapsed, boolean canAttackPlayer) {
		int moveX = 0;
		int moveY = 0;
		if (character != null) {
			character.agility = (short) (character.agility + elapsed);
			character.timeSinceKill = (int) (character.timeSinceKill + elapsed);
			character.attackTimer = (int) (character.attackTimer + elapsed);
			// The animation advances every 125 ms, and only while the character is alive.
			if ((character.agility > 125) && (character.status == 0)) {
				AnimationLoader.advance(character.animation,
						character.facing + stateFrameOffsets[character.state]);
				character.agility = 0;
			}
			if (character.status == 0) {
				// The character moves along one axis at a time, x first, and never past the goal.
				if (character.targetPosition[0] != -1) {
					character.moveTimer = (short) (character.moveTimer + elapsed);
					// Movement needs 50 ms of collected time. The cap of 100 keeps 1000 /
					// moveTimer at 10 or more, so one step is at most a tenth of speed.
					if (character.moveTimer >= 50) {
						if (character.moveTimer > 100) {
							character.moveTimer = 100;
						}
						int moveSpeed = character.speed
								/ (1000 / character.moveTimer);
						if (character.position[0] < character.targetPosition[0]) {
							moveX = Math
									.min(moveSpeed,
											character.targetPosition[0]
													- character.position[0]);
						} else if (character.position[0] > character.targetPosition[0]) {
							moveX = Math
									.max(-moveSpeed,
											character.targetPosition[0]
													- character.position[0]);
						} else if (character.position[1] < character.targetPosition[1]) {
							moveY = Math.min(moveSpeed,
									character.targetPosition[1]
											- character.position[1]);
						} else if (character.position[1] > character.targetPosition[1]) {
							moveY = Math.max(-moveSpeed,
									character.targetPosition[1]
											- character.position[1]);
						} else {
							// When the goal is reached it is cleared. Pose 2 is kept; any other
							// pose returns to 0.
							character.targetPosition[0] = -1;
							if (character.state != 2) {
								character.state = 0;
							}
						}
						step(character, moveX, moveY);
						character.moveTimer = 0;
					}
				} else if (character.slotNumber == 1) {
					// For players only: when the 500 ms set by step or act runs out,
					// the pose returns to 0.
					if (character.poseTimer > 0) {
						character.poseTimer = (short) (character.poseTimer - elapsed);
						if (character.poseTimer <= 0) {
							character.state = 0;
						}
					}
				}
				// Damage over time from applyDamageOverTime. poisonTimer is the time left and
				// poisonTick the time to the next tick. Each tick deals poisonDamage from
				// poisonSource, ignores defence, and then waits 1000 ms.
				if (character.poisonTimer > 0) {
					character.poisonTimer = (short) (character.poisonTimer - elapsed);
					character.poisonTick = (short) (character.poisonTick - elapsed);
					if (character.poisonTick <= 0) {
						MagicEffects.addEffect(8, character);
						character.poisonTick = 1000;
						applyHit(character.poisonDamage, character,
								character.poisonSource, false, true);
					}
				} else if (character.statusIcon == -47) {
					// This clears the -47 marker applyDamageOverTime set, once the effect has run out.
					character.statusIcon = -1;
				}
				// Behaviour 2 runs mp below zero. attack hides the character at 0 or
				// less, and vanishAndReappear brings it back at -1000, one second later.
				if (character.behaviour == 2) {
					character.mp = (short) (character.mp - elapsed);
				}
				if (character.slotNumber == 1) {
					// Regeneration takes healthRegenInterval = 40000 / maximum ms per point, so an
					// empty bar refills in about 40 s at any size. A maximum of 200 gives one
					// point every 200 ms.
					if (character.health < character.maxHp) {
						character.healthRegenTimer = (short) (character.healthRegenTimer + elapsed);
						if (character.healthRegenTimer >= character.healthRegenInterval) {
							if (character.health < character.maxHp) {
								character.health++;
							}
							character.healthRegenTimer = 0;
							recalculateStats(character);
						}
					}
					if (character.energy < character.maxMp) {
						character.energyRegenTimer = (short) (character.energyRegenTimer + elapsed);
						if (character.energyRegenTimer >= character.energyRegenInterval) {
							if (character.energy < character.maxMp) {
								character.energy++;
							}
							character.energyRegenTimer = 0;
							recalculateStats(character);
						}
					}
					// Timed potion from useItem: potionDuration is its length in ms and potionTimer
					// the time used. When it expires, the potion bonuses return to 0 and the
					// effect in effectSlot is released.
					if (character.potionDuration > 0) {
						if (character.potionTimer >= character.potionDuration) {
							character.potionTimer = 0;
							character.potionDuration = 0;
							character.armourBonus = 0;
							character.attackBonus = 0;
							character.evasionBonus = 0;
							character.damageBonus = 0;
							character.evadePercent = 0;
							character.statusIcon = -1;
							MagicEffects.freeSlot(character.effectSlot);
							if (character.energyBonus != 0) {
								character.energyBonus = 0;
								character.energy = character.maxMp = (short) ((character.level * 4)
										+ (character.dexterity * 2) + character.energyBonus);
								character.energyRegenInterval = (short) (40000 / character.maxMp);
							}
							if (character.strengthBonus != 0) {
								character.strengthBonus = 0;
								character.maxHp = (short) ((character.level * 4)
										+ ((character.strength + character.strengthBonus) * 2)
										+ (character.endurance * 2) + character.healthBonus);
								character.healthRegenInterval = (short) (40000 / character.maxHp);
							}
							recalculateStats(character);
						}
						character.potionTimer = (short) (character.potionTimer + elapsed);
					}
				} else if (character.aiMode == 1) {
					// Characters with aiMode of 1 attack on their own once attackTimer reaches
					// attackDelay. Players are struck only when canAttackPlayer is set.
					if ((pickTarget(character)) && (character.leader != null)
							&& (character.attackTimer >= character.attackDelay)) {
						if ((canAttackPlayer)
								|| (character.leader.slotNumber != 1)) {
							if (attack(character,
									character.leader, true)) {
								character.leader = null;
								character.poisonSource = null;
								character.state = 0;
							}
						}
						// The delay restarts even when no blow was struck.
						character.attackTimer = 0;
					}
				}
				// Floating text rises 2 px every 50 ms while its colour drops by textFade. Only
				// one colour channel is non-zero, so it fades without touching the others. For
				// example 0xff00 minus 0x2200 per step falls below zero on step 8, about 400 ms,
				// before the 20 px limit is reached.
				if (character.floatingText != null) {
					character.textTimer = (short) (character.textTimer + elapsed);
					if (character.textTimer > 50) {
						character.textY -= 2;
						character.textColor -= character.textFade;
						if ((character.textColor <= 0)
								|| (Math.abs(character.textStartY
										- character.textY) > 20)) {
							character.textColor = 0;
							character.textY = 0;
							character.textStartY = 0;
							character.floatingText = null;
						}
						character.textTimer = 0;
					}
				}
				// Buff timer from useSpecial. On expiry it applies the same reset as the potion
				// timer.
				if (character.buffTimer > 0) {
					character.buffTimer = (short) (character.buffTimer - elapsed);
					if (character.buffTimer <= 0) {
						character.potionTimer = 0;
						character.potionDuration = 0;
						character.armourBonus = 0;
						character.attackBonus = 0;
						character.evasionBonus = 0;
						character.damageBonus = 0;
						character.evadePercent = 0;
						character.statusIcon = -1;
						MagicEffects.freeSlot(character.effectSlot);
						if (character.energyBonus != 0) {
							character.energyBonus = 0;
							character.energy = character.maxMp = (short) ((character.level * 4)
									+ (character.dexterity * 2) + character.energyBonus);
							character.energyRegenInterval = (short) (40000 / character.maxMp);
						}
						if (character.strengthBonus != 0) {
							character.strengthBonus = 0;
							character.maxHp = (short) ((character.level * 4)
									+ ((character.strength + character.strengthBonus) * 2)
									+ (character.endurance * 2) + character.healthBonus);
							character.healthRegenInterval = (short) (40000 / character.maxHp);
						}
						recalculateStats(character);
					}
				}
			} else {
				// accuracy counts the time since death. From 250 ms on, every frame passes
				// slotNumber - 1 to GameCanvas.removeEntity.
				if (character.accuracy >= 250) {
					GameCanvas.removeEntity(character.slotNumber - 1);
				}
				character.accuracy = (short) (character.accuracy + elapsed);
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
	public static final void draw(Actor character, Graphics g, int[] offset) {
		// Dead or in pose 6: only frame -55 is drawn, centred on the width of the facing frame.
		if ((character.status == 1) || (character.state == 6)) {
			AnimationLoader.drawFrame(g, character.animation, -55, character.screenPosition[0]
					+ offset[0]
					+ (AnimationLoader.getWidth(character.animation,
							character.facing + stateFrameOffsets[0]) >> 1)
					- (AnimationLoader.getWidth(character.animation, -55) >> 1),
					character.screenPosition[1] + offset[1]
							- AnimationLoader.getHeight(character.animation, -55) + 3);
		} else {
			// Frame -56 is drawn first, centred the same way and 3 px lower in poses 2 and 3. The
			// body frame goes on top.
			AnimationLoader.drawFrame(g, character.animation, -56, character.screenPosition[0]
					+ offset[0]
					+ (AnimationLoader.getWidth(character.animation,
							character.facing + stateFrameOffsets[0]) >> 1)
					- (AnimationLoader.getWidth(character.animation, -56) >> 1),
					character.screenPosition[1] + offset[1]
							- AnimationLoader.getHeight(character.animation, -56) + 3
							+ ((character.state != 2) && (character.state != 3) ? 0
									: 3));
			AnimationLoader.drawFrame(g, character.animation, character.facing
					+ stateFrameOffsets[character.state], character.screenPosition[0]
					+ offset[0], character.screenPosition[1]
					+ offset[1]
					- AnimationLoader.getHeight(character.animation, character.facing
							+ stateFrameOffsets[character.state]));
			// The health bar shows only for living non-players with side of 0. Its fill is 19
			// * current / maximum wide, so 30 of 60 gives 9 px.
			if ((character.status == 0) && (character.slotNumber != 1)) {
				if (character.side == 0) {
					int tempBarX = character.screenPosition[0]
							+ offset[0]
							+ (AnimationLoader.getWidth(character.animation,
									character.facing) >> 1) - 10;
					int tempBarY = character.screenPosition[1] + offset[1]
							- AnimationLoader.getHeight(character.animation, character.facing)
							- 6;
					g.setColor(0xffffff);
					g.drawRect(tempBarX, tempBarY, 20, 3);
					g.setColor(0xff0000);
					g.fillRect(tempBarX + 1, tempBarY + 1, (19 * character.health)
							/ character.maxHp, 2);
				}
			}
			if (character.status == 0) {
				if (character.floatingText != null) {

					// applyHit sets textY to 0 for new text, so the colour and start height
					// are chosen here once. The text starts 6 px above the sprite for players and
					// 10 px for others, and textStartY keeps the start for the rise limit.
					if (character.textY == 0) {
						character.textStartY = character.textY = (short) (character.screenPosition[1]
								- AnimationLoader.getHeight(character.animation,
										character.facing) - ((character.slotNumber == 1) ? 6
								: 10));
						// The two no-damage results from applyHit show in green and blue;
						// everything else shows in red.
						if (character.floatingText.equals(GameCanvas.getString(471))) {
							character.textColor = 0xff00;
							character.textFade = 0x2200;
						} else if (character.floatingText.equals(GameCanvas
								.getString(470))) {
							character.textColor = 0xff;
							character.textFade = 0x22;
						} else {
							character.textColor = 0xff0000;
							character.textFade = 0x220000;
						}
					}
					g.setColor(character.textColor);
					g.drawString(character.floatingText, character.screenPosition[0] + offset[0]
							+ (AnimationLoader.getWidth(character.animation,
									character.facing) >> 1) - 10, character.textY
							+ offset[1], 0);
				}
			}
			// The overlay is background frame -54 above the head, 8 px higher for non-players,
			// then the icon unless overlayFrame is -2.
			if (character.overlayFrame != -1) {
				int tempXCoord = character.screenPosition[0]
						+ offset[0]
						+ (AnimationLoader.getWidth(character.animation, character.facing) - 4);
				int tempYCoord = character.screenPosition[1]
						+ offset[1]
						- AnimationLoader.getHeight(character.animation, character.facing
								+ stateFrameOffsets[character.state])
						- AnimationLoader.getWidth(character.animation, -54) - 4;

				if (character.slotNumber != 1) {
					tempYCoord -= 8;
				}
				AnimationLoader.drawFrame(g, character.animation, -54, tempXCoord,
						tempYCoord);
				if (character.overlayFrame != -2) {
					AnimationLoader.drawFrame(g, character.animation, character.overlayFrame,
							tempXCoord, tempYCoord);
				}
			}
		}
	}

	/**
	 * Sets the character's display state and restarts the matching sprite
	 * animation.
	 */
	public static final void setState(Actor character, byte state) {
		// State 6 only marks the character dead and does not restart the animation. Other states
		// restart it only when the state changes, so repeated calls keep it running.
		if (state == 6) {
			character.status = 1;
		} else {
			if (character.state != state) {
				AnimationLoader.resetFrame(
						character.animation,
						character.facing + stateFrameOffsets[state]);
			}
		}
		character.state = state;
	}

	/**
	 * Recalculates equipment-dependent combat attributes such as weapon damage,
	 * armour and class bonuses.
	 */
	private static final void recalculateStats(Actor character) {
		int[] tempWeaponArray = null;

		// Weapon column 3 gives weaponDamage, which attack adds to attack power. wornProtection sums
		// column 4 of each equipped piece; -1 marks an empty slot.
		tempWeaponArray = GameCanvas.dataManager.getTable(4, character.weaponId);
		character.weaponDamage = (byte) tempWeaponArray[3];
		character.wornProtection = 0;
		for (int i = 0; i < character.wornArmour.length; i++) {
			if (character.wornArmour[i] == -1) {
				continue;
			}
			int tempArray[] = GameCanvas.dataManager.getTable(1, character.wornArmour[i]);
			character.wornProtection += tempArray[4];
		}

		// Class values are written only when the level equals a threshold exactly. At other levels
		// each field keeps its last value, so levelling must pass through every level with a call
		// here, as setLevel and awardExperience do. Weapon column 2 picks the ladder for damagePercent.
		switch (character.classType) {
		case 4:
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 4) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 7) {
					character.damagePercent = 110;
				}
				if (character.level == 16) {
					character.damagePercent = 125;
				}
			}
			break;

		case 2:
			if (character.level == 1) {
				character.evadeChance = 5;
			}
			if (character.level == 7) {
				character.evadeChance = 10;
			}
			if (character.level == 15) {
				character.evadeChance = 15;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 2) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8)
					character.damagePercent = 110;
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 3) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 6) {
					character.damagePercent = 110;
				}
				if (character.level == 15) {
					character.damagePercent = 125;
				}
			}
			break;

		case 7:
			if (character.level == 1) {
				character.evadeChance = 5;
			}
			if (character.level == 7) {
				character.evadeChance = 10;
			}
			if (character.level == 15) {
				character.evadeChance = 15;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			break;

		case 3:
			if (character.level == 1) {
				character.blockChance = 0;
			}
			if (character.level == 5) {
				character.blockChance = 3;
			}
			if (character.level == 17) {
				character.blockChance = 10;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 3) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 6) {
					character.damagePercent = 110;
				}
				if (character.level == 15) {
					character.damagePercent = 125;
				}
			} else if (character.weaponId == 0) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 5) {
					character.damagePercent = 110;
				}
				if (character.level == 15) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			}
			break;

		case 5:
			if (character.level == 1) {
				character.blockChance = 0;
			}
			if (character.level == 5) {
				character.blockChance = 3;
			}
			if (character.level == 17) {
				character.blockChance = 10;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 7) {
				character.maxEnergy = 115;
			}
			if (character.level == 17) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			}
			break;

		case 6:
			if (character.level == 1) {
				character.blockChance = 0;
			}
			if (character.level == 5) {
				character.blockChance = 3;
			}
			if (character.level == 17) {
				character.blockChance = 10;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 2) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 4) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 7) {
					character.damagePercent = 110;
				}
				if (character.level == 16) {
					character.damagePercent = 125;
				}
			}
			break;

		case 1:
			if (character.level == 1) {
				character.evadeChance = 5;
			}
			if (character.level == 7) {
				character.evadeChance = 10;
			}
			if (character.level == 15) {
				character.evadeChance = 15;
			}
			if (tempWeaponArray[2] == 4) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 7) {
					character.damagePercent = 110;
				}
				if (character.level == 16) {
					character.damagePercent = 125;
				}
			} else if (character.weaponId == 0) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 5) {
					character.damagePercent = 110;
				}
				if (character.level == 15) {
					character.damagePercent = 125;
				}
				if (character.level == 1) {
					character.maxEnergy = 110;
				}
				if (character.level == 5) {
					character.maxEnergy = 125;
				}
				if (character.level == 15) {
					character.maxEnergy = 140;
				}
			}
			break;

		case 8:
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 10) {
				character.maxEnergy = 115;
			}
			if (character.level == 20) {
				character.maxEnergy = 130;
			}
			if (character.level == 1) {
				character.maxEnergy = 100;
			}
			if (character.level == 7) {
				character.maxEnergy = 115;
			}
			if (character.level == 17) {
				character.maxEnergy = 130;
			}
			if (tempWeaponArray[2] == 1) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 2) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			} else if (tempWeaponArray[2] == 0) {
				if (character.level == 1) {
					character.damagePercent = 100;
				}
				if (character.level == 8) {
					character.damagePercent = 110;
				}
				if (character.level == 18) {
					character.damagePercent = 125;
				}
			}
			break;
		}
	}

	/**
	 * Approximates the Euclidean distance in pixels between two points.
	 */
	public static final int distance(int[] from, int[] to) {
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
	private static final Actor findNearestOpponent(Actor seeker) {
		Actor resultChar = null;
		int distance = 0;
		// The starting value is larger than any real distance on the map, so the first valid
		// opponent always wins.
		int closestDistance = 0xffffff;
		for (int i = 0; i < GameCanvas.entities.length; i++) {
			if (GameCanvas.entities[i] == null) {
				continue;
			}
			if (GameCanvas.entities[i].status == 1) {
				continue;
			}
			// A matching side also skips the seeker itself.
			if (GameCanvas.entities[i].side == seeker.side) {
				continue;
			}
			// A character never targets itself.
			if (GameCanvas.entities[i].slotNumber == seeker.slotNumber) {
				continue;
			}
			distance = distance(seeker.position, GameCanvas.entities[i].position);
			if (distance >= closestDistance) {
				continue;
			}
			closestDistance = distance;
			resultChar = GameCanvas.entities[i];
		}
		return resultChar;
	}

	/**
	 * Sets a goal 20 pixels toward the target along the dominant axis.
	 */
	private static final void approach(Actor character, Actor target) {
		int tempXDist = 0;
		int tempYDist = 0;

		tempXDist = character.position[0] - target.position[0];
		tempYDist = character.position[1] - target.position[1];
		// Ties go to the y axis.
		if (Math.abs(tempXDist) > Math.abs(tempYDist)) {
			if (tempXDist > 0) {
				setDestination(character, character.position[0] - 20, character.position[1]);
			} else {
				setDestination(character, character.position[0] + 20, character.position[1]);
			}
		} else if (tempYDist > 0) {
			setDestination(character, character.position[0], character.position[1] - 20);
		} else {
			setDestination(character, character.position[0], character.position[1] + 20);
		}
	}

	/**
	 * Faces the target using screen positions. If either screen axis is equal, the facing stays as
	 * it was.
	 */
	private static final void faceTarget(Actor character, Actor target) {
		if ((character.screenPosition[0] < target.screenPosition[0])
				&& (character.screenPosition[1] > target.screenPosition[1])) {
			character.facing = 2;
		} else if ((character.screenPosition[0] > target.screenPosition[0])
				&& (character.screenPosition[1] < target.screenPosition[1])) {
			character.facing = 1;
		} else if ((character.screenPosition[0] < target.screenPosition[0])
				&& (character.screenPosition[1] < target.screenPosition[1])) {
			character.facing = 3;
		} else if ((character.screenPosition[0] > target.screenPosition[0])
				&& (character.screenPosition[1] > target.screenPosition[1])) {
			character.facing = 4;
		}
	}

	/**
	 * Picks the nearest opponent in sight as target; returns false when a
	 * non-player character moves toward it instead of attacking.
	 */
	private static final boolean pickTarget(Actor character) {
		byte tempByte = 1;
		Actor tempChar = null;
		int distance = 0;

		tempChar = findNearestOpponent(character);
		if (tempChar != null) {
			distance = distance(character.position, tempChar.position);
			if (distance <= character.sight) {
				// Within reach the character stops, takes the target, enters the attack pose and
				// faces the target.
				if (distance < character.reach) {
					character.targetPosition[0] = -1;
					character.leader = tempChar;
					character.state = 4;
					faceTarget(character, tempChar);
				} else if (character.slotNumber != 1) {
					// In sight but out of reach, non-players step 20 px closer and report false.
					// Players stay where they are and report true.
					approach(character, tempChar);
					tempByte = 0;
				}
			} else if ((character.leader != null) && (character.behaviour != 2)) {
				// Out of sight, behaviour 2 keeps its target and every other behaviour drops it.
				character.targetPosition[0] = -1;
				character.leader = null;
				character.state = 0;
			}
		} else if (character.leader != null) {
			character.leader = null;
			character.state = 0;
		}
		return tempByte != 0;
	}

	public static final void applyProfile(Actor character, int[] profile) {
		if (character == null) {
			return;
		}
		if (profile == null) {
			return;
		}
		character.profile = profile;
		character.level = (byte) profile[2];
		// Players take only their level and faction from the profile. Their other stats come from
		// the class and the save.
		if (character.slotNumber != 1) {
			character.strength = (short) profile[3];
			character.dexterity = (short) profile[4];
			character.intelligence = (short) profile[5];
			character.vitality = (short) profile[6];
			character.speed = (short) profile[7];
			character.endurance = (short) profile[8];
			character.luck = (short) profile[9];
			character.sight = (short) profile[14];
			character.reach = (short) profile[15];

			character.weaponId = (byte) profile[10];
			character.behaviour = (byte) profile[18];
			character.special = GameCanvas.dataManager.specials[profile[19]];
			character.ranged = (byte) (character.behaviour == 4 ? 1 : 0);
			// Profile column 20 is the cast delay in seconds, and 0 keeps the current attackDelay.
			// Values above 32 overflow the short.
			if (profile[20] > 0) {
				character.attackDelay = (short) (profile[20] * 1000);
			}
			// Behaviours 4 and 0 have no special; behaviour 4 sets ranged instead.
			if ((character.ranged == 1) || (character.behaviour == 0)) {
				character.special = null;
			}
			if (character.weaponId > 0) {
				addItem(character, 0, GameCanvas.dataManager.getTable(4, character.weaponId));
			}
			if (profile[11] > 0) {
				addItem(character, 1, GameCanvas.dataManager.getTable(1, profile[11]));
			}
		}
		character.side = (byte) profile[13];
		// Maximum health is level * 4 + (strength + strengthBonus) * 2 + endurance * 2 + healthBonus.
		// Level 5 with 10, 0, 8 and 0 gives 56 and a regeneration interval of 40000 / 56 = 714 ms.
		// Health and energy start full.
		character.health = character.maxHp = (short) ((character.level * 4)
				+ ((character.strength + character.strengthBonus) * 2)
				+ (character.endurance * 2) + character.healthBonus);
		character.healthRegenInterval = (short) (40000 / character.maxHp);
		character.energy = character.maxMp = (short) ((character.level * 4)
				+ (character.dexterity * 2) + character.energyBonus);
		character.energyRegenInterval = (short) (40000 / character.maxMp);
		// A sight or reach of 0 falls back to 300 or 200.
		if (character.sight == 0) {
			character.sight = defaultSight;
		}
		if (character.reach == 0) {
			character.reach = defaultReach;
		}
		recalculateStats(character);
	}

	/**
	 * Applies a hit to the target; returns true if the target died.
	 */
	private static final boolean applyHit(int damage, Actor target,
			Actor attacker, boolean critical, boolean ignoreDefense) {
		// Without an attacker, only hits that ignore defence apply. An invulnerable target takes no
		// hits.
		if ((target == null) || ((attacker == null) && (!ignoreDefense))) {
			return false;
		} else if (target.invulnerable == 1) {
			return false;
		}
		// evadeChance and blockChance count one and a half times, so 10 becomes 15.
		int useAC = target.evadeChance + (target.evadeChance >> 1);
		int useWC = target.blockChance + (target.blockChance >> 1);
		// The damage reduction is (vitality + wornProtection + armourBonus) / 8 + evasionBonus;
		// for example 20 + 12 + 0 = 32 gives 4.
		int useShield = (((target.vitality + target.wornProtection + target.armourBonus) >> 3) + target.evasionBonus);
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
		useAU = GameCanvas.random.nextInt() % 100;
		useWU = GameCanvas.random.nextInt() % 100;

		// evadePercent scales the evade value in percent. At 0 only a roll of 0 evades. With useAC 15
		// and evadePercent 150 the value is 22, so rolls 0..22 evade.
		int tempUseAC = (useAC * target.evadePercent) / 100;

		if (useAU < 0) {
			useAU = -useAU;
		}
		if (useWU < 0) {
			useWU = -useWU;
		}
		// A target without a target of its own turns on its attacker.
		if (target.leader == null) {
			target.leader = attacker;
		}
		// An evade or a block costs no health. Damage at or below the reduction does nothing and
		// sets no text.
		if (useAU <= tempUseAC) {
			target.floatingText = GameCanvas.getString(471);
			target.textY = 0;
		} else if (useWU <= useWC) {
			target.floatingText = GameCanvas.getString(470);
			target.textY = 0;
		} else if (tempDamageAmount > 0) {
			if ((target.slotNumber != 1) && (target.leader != null) && (!ignoreDefense)) {
				// A struck non-player widens its sight to the attacker's distance, so it can still
				// strike back from range.
				target.sight = ((short) Math.max(
						distance(target.position, target.leader.position),
						target.sight));
			}
			if ((attacker != null) && (attacker.ranged == 0)) {
				// This draw only advances the shared random sequence. Removing it shifts every
				// later roll.
				GameCanvas.random.nextInt();
			}
			target.health -= tempDamageAmount;
			target.floatingText = (critical ? GameCanvas.getString(472) : "")
					+ Integer.toString(tempDamageAmount);
			target.textY = 0;
			// Health of 0 or less marks the target dead.
			target.status = (byte) ((target.health <= 0) ? 1 : 0);
			if (target.status == 1) {
				if (attacker != null) {
					// The killer's timeSinceKill restarts, and it earns experience for the
					// victim's level.
					attacker.timeSinceKill = 0;
					awardExperience(attacker, target.level);
				}
				GameCanvas.random.nextInt();
				target.state = 6;
				updateSortCell(target);
				// deathEvent is set by setDeathEvent. A value of -1 means there is nothing to pass on.
				if (target.deathEvent >= 0) {
					ScriptInterpreter.pushStack((char) target.deathEvent);
				}
				int dropId;
				// Loot drops at point 2's cell, but only when dropsLoot is set and randomItem
				// returns a non-zero item.
				if ((target.dropsLoot == 1)
						&& ((dropId = GameCanvas.dataManager.randomItem()) != 0)) {
					GameCanvas.instance.addPendingMarker(dropId, false, target.cell2[0],
							target.cell2[1]);
				}
			}
		}
		return target.status == 1;
	}

	/**
	 * Moves the character out of the world, and later back onto a free tile
	 * near the first character. Returns true once it has reappeared.
	 */
	private static final boolean vanishAndReappear(Actor character) {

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

		// A vanished character is hidden off the map.
		if (character.vanished == 1) {

			// The character reappears only once mp is at -1000 or less and the first
			// character is alive.
			if ((character.mp <= -1000)
					&& (GameCanvas.entities[0].status == 0)) {
				tempCells = (byte[]) GameCanvas.layers.elementAt(0);

				// Make up to 100 attempts to find a random spot within 500
				// pixels of the first character where the cell and its
				// neighbours are free.
				while ((tempCells != null) && (!foundSpot) && (tries < 100)) {
					foundSpot = true;
					tries++;
					// Offsets are -499..499 per axis and the sum is made positive, so a spot never
					// has negative coordinates.
					tempXCoord = Math.abs(GameCanvas.entities[0].position[0]
							+ (GameCanvas.random.nextInt() % 500));
					tempYCoord = Math.abs(GameCanvas.entities[0].position[1]
							+ (GameCanvas.random.nextInt() % 500));

					possibleCentreXCell = tempXCoord >> 7;
					possibleCentreYCell = tempYCoord >> 7;

					for (int i = 0; i < (tempArray).length; i++) {
						int x = (possibleCentreXCell + tempArray[i][0])
								* GameCanvas.mapCols + possibleCentreYCell
								+ tempArray[i][1];
						// A neighbour outside the grid fails the spot.
						if ((x < 0) || (x >= tempCells.length)) {
							foundSpot = false;
							continue;
						}
						// A usable cell is unblocked and has a floor tile.
						if ((GameCanvas.blockGrid[x] == 0) && (tempCells[x] != 0)) {
							continue;
						} else {
							foundSpot = false;
							break;
						}
					}
				}

				// The character is placed at the last spot tried even when none passed. vanished
				// then stays 1, so the next call tries again.
				placeAt(character, tempXCoord, tempYCoord);
				MagicEffects.addEffectAt(8, character.position[0], character.position[1]);
				if (foundSpot) {
					character.vanished = 0;
					return true;
				}
			}
		} else {
			if (GameCanvas.entities[0].status == 0) {
				MagicEffects.addEffectAt(8, character.position[0], character.position[1]);
				character.targetPosition[0] = -1;
				character.targetPosition[1] = -1;
				// At -10000 every point lies in a negative cell, which isBlocked reports as
				// blocked.
				placeAt(character, -10000, -10000);
				character.vanished = 1;
			}
		}
		return false;
	}

	/**
	 * Performs one attack by attacker on target, or uses its special. Returns true only if the
	 * target died.
	 */
	public static final boolean attack(Actor attacker, Actor target, boolean useSpecial) {
		int roll = 0;
		int mightLevel = 0;

		boolean tempCritted = false;

		if ((attacker == null) || (target == null)) {
			return false;
		}

		// A non-player character with a special uses it instead of a normal
		// attack.
		if ((attacker.slotNumber != 1)
				&& (((attacker.special != null) || (attacker.ranged == 1)) && (useSpecial))) {
			// needEnergy is false here, so the non-player's special goes off whatever its energy.
			useSpecial(attacker, false);

			// Behaviour 3 uses its special once, then drops it and halves its reach.
			if (attacker.behaviour == 3) {
				attacker.special = null;
				attacker.reach >>= 1;
			} else if (attacker.behaviour == 2) {
				// Behaviour 2 vanishes once mp has run out. mp is reset only when
				// vanishAndReappear reports that the character has reappeared, to 2000..3999 ms.
				if (attacker.mp <= 0) {
					if (vanishAndReappear(attacker)) {
						attacker.mp = (short) ((Math.abs(GameCanvas.random
								.nextInt()) % 2000) + 2000);
					}
				}
			}
			return false;
		}

		// + binds tighter than >>, so this is (strength + strengthBonus + weaponDamage) / 2
		// + attackBonus + damageBonus. For example 10 + 0 + 6 gives 8.
		mightLevel = (attacker.strength + attacker.strengthBonus + attacker.weaponDamage >> 1)
				+ attacker.attackBonus + attacker.damageBonus;

		roll = GameCanvas.random.nextInt() % 16;
		tempCritted = false;
		// damagePercent scales in percent: a value of 20 at 125 becomes 25.
		mightLevel = mightLevel * attacker.damagePercent / 100;
		// A special replaces the value without that scaling. At or above level column 10 it uses
		// column 5, at or above column 9 it uses column 4, and otherwise column 3. Non-players
		// halve it unless the special type is 4.
		if ((attacker.special != null)) {
			if (attacker.level >= attacker.special[10]) {
				mightLevel = attacker.special[5];
			} else if (attacker.level >= attacker.special[9]) {
				mightLevel = attacker.special[4];
			} else {
				mightLevel = attacker.special[3];
			}
			if ((attacker.slotNumber != 1) && (attacker.special[2] != 4)) {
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
			mightLevel = Math.max(target.health >> 2, mightLevel << 1);
			tempCritted = true;
		}
		return applyHit(mightLevel, target, attacker, tempCritted, false);
	}

	/**
	 * Awards experience points (and possibly level) to an attacker for slaying
	 * a character of the given level.
	 */
	private static final void awardExperience(Actor character, int slainLevel) {

		// A summon's kills credit its summoner.
		if (character.summoner != null) {
			character = character.summoner;
		}
		if (character.slotNumber == 1) {
			String tempString = null;
			// slainLevel indexes killExperience, so it must be 0..25. A level-5 kill gives 24.
			character.experience += killExperience[slainLevel];
			// Experience is cumulative, and levelExperience[level + 1] is the total needed for the next
			// level; for example 100 takes level 1 to 2. A kill gains at most one level, and 25 is
			// the cap.
			if ((character.level < 25)
					&& (character.experience >= levelExperience[character.level + 1])) {
				short oldStrength = character.strength;
				short oldDexterity = character.dexterity;
				short oldIntelligence = character.intelligence;
				short oldVitality = character.vitality;
				short oldEndurance = character.endurance;
				short oldLuck = character.luck;
				tempString = new StringBuffer(GameCanvas.getString(41)).toString();

				// speed also rises, but it is not listed in the message.
				character.level += 1;
				character.strength += 1;
				character.dexterity += 1;
				character.intelligence += 1;
				character.vitality += 1;
				character.speed += 1;
				character.endurance += 1;
				character.luck += 1;
				applyLevelBonus(character);
				tempString += (" " + character.level + ": ");
				tempString += ("+" + (character.strength - oldStrength) + " " + GameCanvas
						.getString(415) + ", ");
				tempString += ("+" + (character.dexterity - oldDexterity) + " " + GameCanvas
						.getString(416) + ", ");
				tempString += ("+" + (character.intelligence - oldIntelligence) + " " + GameCanvas
						.getString(417) + ", ");
				tempString += ("+" + (character.vitality - oldVitality) + " " + GameCanvas
						.getString(418) + ", ");
				tempString += ("+" + (character.endurance - oldEndurance) + " " + GameCanvas
						.getString(419) + ", ");
				tempString += ("+" + (character.luck - oldLuck) + " " + GameCanvas
						.getString(420));
				// The maximum health and energy are recomputed, but the current values stay as
				// they were.
				character.maxHp = (short) ((character.level * 4)
						+ ((character.strength + character.strengthBonus) * 2)
						+ (character.endurance * 2) + character.healthBonus);
				character.healthRegenInterval = (short) (40000 / character.maxHp);
				character.maxMp = (short) ((character.level * 4)
						+ (character.dexterity * 2) + character.energyBonus);
				character.energyRegenInterval = (short) (40000 / character.maxMp);
				recalculateStats(character);
				GameCanvas.showMessage(tempString, 30, 4, 3);
			} else {
				tempString = new StringBuffer().append(killExperience[slainLevel]).append(" ")
						.append(GameCanvas.getString(42)).append("!!!").toString();
				GameCanvas.showMessage(tempString, 3, 4, 1);
			}
		}
	}

	/**
	 * Applies the extra class-specific stat bonus at levels 5, 10, 15 and 20.
	 */
	private static final void applyLevelBonus(Actor character) {
		// Called after the level has been raised, so it sees the new level.
		switch (character.classType) {

		case 1:
			if (character.level == 5) {
				character.speed += 25;
			}
			if (character.level == 10) {
				character.vitality++;
			}
			if (character.level == 15) {
				character.endurance += 2;
			}
			if (character.level == 20) {
				character.strength += 2;
			}
			break;

		case 4:
			if (character.level == 5) {
				character.speed += 25;
			}
			if (character.level == 10) {
				character.vitality += 2;
			}
			if (character.level == 15) {
				character.strength++;
			}
			if (character.level == 20) {
				character.strength += 2;
			}
			break;

		case 2:
			if (character.level == 5) {
				character.vitality++;
			}
			if (character.level == 10) {
				character.intelligence++;
			}
			if (character.level == 15) {
				character.dexterity += 2;
			}
			if (character.level == 20) {
				character.vitality += 2;
			}
			break;

		case 3:
			if (character.level == 5) {
				character.strength++;
			}
			if (character.level == 10) {
				character.endurance++;
			}
			if (character.level == 15) {
				character.endurance += 2;
			}
			if (character.level == 20) {
				character.strength += 2;
			}
			break;

		case 5:
			if (character.level == 5) {
				character.strength++;
			}
			if (character.level == 10) {
				character.endurance++;
			}
			if (character.level == 15) {
				character.strength += 2;
			}
			if (character.level == 20) {
				character.endurance += 2;
			}
			break;

		case 6:
			if (character.level == 5) {
				character.vitality++;
			}
			if (character.level == 10) {
				character.intelligence++;
			}
			if (character.level == 15) {
				character.dexterity += 2;
			}
			if (character.level == 20) {
				character.intelligence += 2;
			}
			break;

		case 7:
			if (character.level == 5) {
				character.dexterity++;
			}
			if (character.level == 10) {
				character.intelligence++;
			}
			if (character.level == 15) {
				character.intelligence += 2;
			}
			if (character.level == 20) {
				character.dexterity += 2;
			}
			break;

		case 8:
			if (character.level == 5) {
				character.intelligence++;
			}
			if (character.level == 10) {
				character.strength++;
			}
			if (character.level == 15) {
				character.dexterity += 2;
			}
			if (character.level == 20) {
				character.intelligence += 2;
			}
			break;
		}
	}

	/**
	 * Determines what the character is standing on, action-wise; with nothing
	 * there, the character attacks or uses its special.
	 */
	public static final byte act(Actor character, byte[] tiles) {
		character.actionTile = -1;
		if (tiles == null) {
			return character.actionTile;
		}
		int[] tempArray = { -1, -1, -1 };

		tempArray[0] = (character.cell1[0] * GameCanvas.mapCols)
				+ character.cell1[1];
		tempArray[1] = (character.cell2[0] * GameCanvas.mapCols)
				+ character.cell2[1];
		tempArray[2] = (character.cell3[0] * GameCanvas.mapCols)
				+ character.cell3[1];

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
				character.actionTile = tiles[tempArray[i]];
				return tiles[tempArray[i]];
			}
		}

		// Without a special, show the attack pose.
		if ((character.ranged == 0) && (character.special == null)) {
			character.poseTimer = 500;
			character.state = 4;
		}

		// Only act once the attack delay has passed.
		if (character.attackTimer >= character.attackDelay) {
			character.attackTimer = 0;
			// A character with a special uses it only if it has enough energy.
			if ((character.special != null) || (character.ranged == 1)) {
				useSpecial(character, true);

			} else {
				pickTarget(character);
				if (character.leader != null) {
					faceTarget(character, character.leader);
					if (attack(character, character.leader, true)) {
						character.leader = null;
						character.poisonSource = null;
						character.state = 0;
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
	private static final void useSpecial(Actor character, boolean needEnergy) {
		int attackStr = 0;
		// A ranged character fires MagicEffects effect 11 in the facing direction and spends no energy.
		if (character.ranged == 1) {
			if (character.slotNumber == 1) {
				character.poseTimer = 500;
				character.state = 7;
			}
			MagicEffects.addEffect(11, character.facing, character);
		} else {
			// The special has three tiers. At or above level column 10 it uses power 5 at cost 13,
			// at or above column 9 power 4 at cost 12, and otherwise power 3 at cost 11. Without
			// needEnergy the cost is still taken, so energy can go below zero.
			if (character.level >= character.special[10]) {
				if ((character.energy >= character.special[13]) || (!needEnergy)) {
					attackStr = character.special[5];
					character.energy -= character.special[13];
				} else {
					return;
				}
			} else if (character.level >= character.special[9]) {
				if ((character.energy >= character.special[12]) || (!needEnergy)) {
					attackStr = character.special[4];
					character.energy -= character.special[12];
				} else {
					return;
				}
			} else {
				if ((character.energy >= character.special[11]) || (!needEnergy)) {
					attackStr = character.special[3];
					character.energy -= character.special[11];
				} else {
					return;
				}
			}

			switch (character.special[2]) {

			default:
				break;

			case 0: // Armour bonus
				// A buff lasts special[6] ms and replaces the previous effect in effectSlot.
				character.buffTimer = (short) character.special[6];
				character.armourBonus = (short) attackStr;
				character.statusIcon = -48;
				MagicEffects.freeSlot(character.effectSlot);
				character.effectSlot = (byte) MagicEffects.addEffect(9, character, 5000);
				break;

			case 1: // Damage bonus
				character.buffTimer = (short) character.special[6];
				character.damageBonus = (short) attackStr;
				character.statusIcon = -50;
				MagicEffects.freeSlot(character.effectSlot);
				character.effectSlot = (byte) MagicEffects.addEffect(9, character, 5000);
				break;

			case 2: // Summon, followed by the area effect below
				// There is only one summon at a time: the previous one is removed first. The new
				// summon shares the caster's profile, credits kills to the caster and drops no
				// loot.
				if (character.summon != null) {
					GameCanvas.removeEntity(character.summon.slotNumber - 1);
				}
				character.summon = GameCanvas.instance.createEntity("/oh_scamp.cml",
						character.position[0], character.position[1], character.profile);
				character.summon.summoner = character;
				setDropsLoot(character.summon, false);
			// Everyone with a different side within special[14] px takes damage over time
			// for special[6] ms.
			case 4: // Area of effect
				for (int i = 0; i < GameCanvas.entities.length; i++) {
					if (GameCanvas.entities[i] == null) {
						continue;
					}
					if (GameCanvas.entities[i] != character
							&& GameCanvas.entities[i].side != character.side
							&& distance(character.position,
									GameCanvas.entities[i].position) <= character.special[14]) {
						applyDamageOverTime(character, GameCanvas.entities[i], attackStr,
								character.special[6]);
					}
				}
				break;

			case 3:
				if (character.special[1] == 61618) {
					// Strike every nearby opponent.
					for (int i = 0; i < GameCanvas.entities.length; i++) {
						if (GameCanvas.entities[i] == null) {
							continue;
						}
						if (GameCanvas.entities[i] != character
								&& GameCanvas.entities[i].side != character.side
								&& distance(character.position,
										GameCanvas.entities[i].position) <= character.special[14]) {
							strike(character, GameCanvas.entities[i], attackStr);
						}
					}
				} else if (character.special[1] == 61619) {
					// Heal.
					MagicEffects.addEffect(8, character);
					// Healing stops at maximum health, and a negative power heals by its size.
					character.health = (short) Math.min(character.maxHp,
							(character.health + Math.abs(attackStr)));
				} else {
					MagicEffects.addEffect(0, character.facing, character);
				}
				break;

			case 5: // Evasion bonus
				character.buffTimer = (short) character.special[6];
				// evadePercent becomes 100 + power, the percent that applyHit applies to the evade
				// value.
				character.evadePercent = (short) (attackStr + 100);
				character.statusIcon = -48;
				MagicEffects.freeSlot(character.effectSlot);
				character.effectSlot = (byte) MagicEffects.addEffect(9, character, 5000);
				break;

			case 6: // Antidote
				MagicEffects.addEffect(8, character);
				character.poisonTimer = 0;
				character.poisonTick = 0;
				character.statusIcon = -1;
				break;
			}
			recalculateStats(character);
		}
	}

	/**
	 * Sets the id passed to ScriptInterpreter.pushStack when the character dies.
	 */
	public static final void setDeathEvent(Actor character, int index, int value) {
		// The value is stored as a byte, and applyHit passes it on only when it is 0 or more.
		// Values 128..255 wrap negative and are never passed. index is not used.
		character.deathEvent = (byte) value;
	}

	/**
	 * Clears the id passed to ScriptInterpreter.pushStack when the character dies.
	 */
	public static final void clearDeathEvent(Actor character, int index) {
		character.deathEvent = -1;
	}

	/**
	 * Sets a core stat for the character.
	 */
	public static final void setStat(Actor character, int stat, int value,
			ScriptInterpreter data) {
		switch (stat) {

		default:
			break;

		case 2: // Level
			character.level = (byte) value;
			break;

		case 3:
			character.strength = (short) value;
			break;

		case 4:
			character.dexterity = (short) value;
			break;

		case 5:
			character.intelligence = (short) value;
			break;

		case 6:
			character.vitality = (short) value;
			break;

		case 7: // Speed
			character.speed = (short) value;
			break;

		case 8:
			character.endurance = (short) value;
			break;

		case 9:
			character.luck = (short) value;
			break;

		case 10: // Weapon
			character.weaponId = (byte) value;
			break;

		case 13: // Faction
			character.side = (byte) value;
			break;

		case 14: // Sight Range
			character.sight = (short) value;
			break;

		case 15: // Reach
			character.reach = (short) value;
			break;

		case 18: // Behaviour
			character.behaviour = (byte) value;
			character.ranged = (byte) (character.behaviour == 4 ? 1 : 0);
			if ((character.ranged == 1) || (character.behaviour == 0)) {
				character.special = null;
			}
			break;

		case 19: // Special
			character.special = GameCanvas.dataManager.specials[value];
			break;

		case 20: // Cast Delay
			// Converts seconds to ms; values above 32 overflow the short.
			character.attackDelay = (short) (value * 1000);
			break;
		}
		// Every change recomputes both maxima and clamps current health and energy to them.
		character.maxHp = (short) ((character.level * 4)
				+ ((character.strength + character.strengthBonus) * 2)
				+ (character.endurance * 2) + character.healthBonus);
		character.health = (short) Math.min(character.health, character.maxHp);
		character.healthRegenInterval = (short) (40000 / character.maxHp);
		character.maxMp = (short) ((character.level * 4)
				+ (character.dexterity * 2) + character.energyBonus);
		character.energy = (short) Math.min(character.energy, character.maxMp);
		character.energyRegenInterval = (short) (40000 / character.maxMp);
		if (character.weaponId > 0) {
			character.weaponDamage = (byte) data.getTable(4, character.weaponId)[3];
		}
		if (character.sight == 0) {
			character.sight = defaultSight;
		}
		if (character.reach == 0) {
			character.reach = defaultReach;
		}
		recalculateStats(character);
	}

	public static final void addItem(Actor character, int type, int[] item) {
		addItem(character, type, item, false);
	}

	/**
	 * Adds an item to the character's inventory.
	 * 
	 * @param character The character
	 * @param type Item type
	 * @param item Item to add
	 * @param force Force equipping
	 */
	public static final void addItem(Actor character, int type, int[] item,
			boolean force) {
		int tempSlot = 0;
		// The first 0 marks the end of the inventory. With no free slot, the item is not added.
		for (; (tempSlot < character.items.length)
				&& (character.items[tempSlot] != 0); tempSlot++) {
		}
		if (tempSlot < character.items.length) {
			switch (type) {

			case 0: // Weapon
				// Each entry is type << 8 | index: 0x000 for weapons, 0x100 for equipment and
				// 0x200 for consumables.
				character.items[tempSlot] = 0 | item[0];

				// An unarmed character equips a usable new weapon.
				if (((character.weaponId == 0) && (character.special == null))
						&& (canUse(character, 0, item)) || (force)) {
					// && binds before ||, so force equips the weapon whatever the other checks
					// say.
					character.weaponId = (byte) item[0];
				}
				break;

			case 2: // Consumables
				character.items[tempSlot] = 0x200 | item[0];

				// Remember as the quick-use health or energy item.
				if (item[5] == 0) {
					// Only items with 0 in column 5 become quick-use items. The first one
					// restoring health fills quickHealth; otherwise the first restoring energy fills
					// quickEnergy.
					if ((character.quickHealth == null) && (item[2] > 0)) {
						character.quickHealth = item;
						return;
					}
					if ((character.quickEnergy == null) && (item[3] > 0)) {
						character.quickEnergy = item;
						return;
					}
				}
				break;

			case 1: // Equipment
				// Equipment goes into slot item[3] if that slot is empty or force is set.
				// equip still refuses items the class cannot use.
				if ((character.wornArmour[item[3]] == -1) || (force)) {
					equip(character, item);
				}

				character.items[tempSlot] = 0x100 | item[0];
				return;
			}
		}
	}

	/**
	 * Equips the best usable weapon left in the inventory.
	 */
	private static final void equipBestWeapon(Actor character) {
		int[] tempWeapon = null;
		int[] bestWeapon = null;
		int tempSlot = 0;
		loop: for (tempSlot = 0; tempSlot < character.items.length; tempSlot++) {

			if (character.items[tempSlot] == 0) {
				break loop;
			} else if (character.items[tempSlot] > 0xff) {
				// Entries above 0xff are equipment or consumables.
				continue;
			}
			tempWeapon = GameCanvas.dataManager
					.getTable(4, character.items[tempSlot] & 0xff);
			if (canUse(character, 0, tempWeapon)) {
				// The highest column 3 wins, and a tie keeps the earlier weapon.
				if ((bestWeapon == null) || (tempWeapon[3] > bestWeapon[3])) {
					bestWeapon = tempWeapon;
				}
			}
		}

		if (bestWeapon != null) {
			character.weaponId = (byte) bestWeapon[0];
			character.ranged = (byte) (bestWeapon[2] == 4 ? 1 : 0);
		}
	}

	/**
	 * Removes an item from the character's inventory.
	 */
	public static final void removeItem(Actor character, int type, int[] item) {
		int tempSlot = 0;
		int tempItem = 0;
		boolean deletedWeapon = false;
		switch (type) {

		case 0: // Weapon
			tempItem = 0 | item[0];
			// Removing the held weapon unequips it and, further down, picks the best one that
			// remains.
			if (character.weaponId == item[0]) {
				character.weaponId = 0;
				character.ranged = 0;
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
		loop: for (tempSlot = 0; tempSlot < character.items.length; tempSlot++) {

			if (character.items[tempSlot] == 0) {
				break loop;
			} else if (character.items[tempSlot] == tempItem) {
				for (int i = tempSlot; i < (character.items).length
						&& i < character.items.length - 1; i++) {
					character.items[i] = character.items[i + 1];
				}
				character.items[character.items.length - 1] = 0;
				break loop;
			}
		}

		// The equipped weapon was removed; pick another one.
		if (deletedWeapon) {
			equipBestWeapon(character);
		}

		recalculateStats(character);
	}

	/**
	 * Height of the current frame, or 0 in pose 6.
	 */
	public static final int getFrameHeight(Actor character) {
		return character.state == 6 ? 0 : AnimationLoader.getHeight(character.animation,
				character.facing + stateFrameOffsets[character.state]);
	}

	/**
	 * Width of the current frame, or 0 in pose 6.
	 */
	public static final int getFrameWidth(Actor character) {
		return character.state == 6 ? 0 : AnimationLoader.getWidth(character.animation,
				character.facing + stateFrameOffsets[character.state]);
	}

	/**
	 * Sets character class type; unless loaded from a save, also gives the
	 * class's starting items and stats.
	 */
	public static final void setClass(Actor character, byte classType, boolean loaded) {
		character.classType = classType;
		// Class 4 is always ranged.
		if (character.classType == 4) {
			character.ranged = 1;
		}
		character.classRow = GameCanvas.dataManager.getTable(5, classType);
		character.classSpecials = GameCanvas.dataManager.classSpecials[classType];
		if (!loaded) {
			addItem(character, 0,
					GameCanvas.dataManager.getTable(4, character.classRow[4]));
			addItem(character, 1,
					GameCanvas.dataManager.getTable(1, character.classRow[5]));
			// Column 6 goes to speed, columns 7..12 to the other stats, 13 to reach and 14 to
			// sight.
			character.strength = (short) GameCanvas.dataManager.classes[classType][7];
			character.dexterity = (short) GameCanvas.dataManager.classes[classType][8];
			character.intelligence = (short) GameCanvas.dataManager.classes[classType][9];
			character.vitality = (short) GameCanvas.dataManager.classes[classType][10];
			character.speed = (short) GameCanvas.dataManager.classes[classType][6];
			character.endurance = (short) GameCanvas.dataManager.classes[classType][11];
			character.luck = (short) GameCanvas.dataManager.classes[classType][12];
			character.reach = (short) GameCanvas.dataManager.classes[classType][13];
			character.sight = (short) GameCanvas.dataManager.classes[classType][14];
		}
		recalculateStats(character);
	}

	/**
	 * Sets a character's overlay icon.
	 */
	public static final void setOverlay(Actor character, byte overlay) {
		// Frames -53 to -51 draw over background frame -54. -2 draws only the background and -1
		// draws nothing. Any other value keeps the current overlay.
		switch (overlay) {

		default:
			break;

		case 0: // Nothing
			character.overlayFrame = -1;
			break;

		case 1:
			character.overlayFrame = -53;
			return;

		case 2:
			character.overlayFrame = -52;
			return;

		case 3:
			character.overlayFrame = -51;
			return;

		case 4: // Background only
			character.overlayFrame = -2;
			return;
		}
	}

	/**
	 * Saves the character to a byte buffer.
	 */
	public static final void save(Actor character, ByteArrayOutputStream out)
			throws Exception {
		boolean tempEquipped = false;
		// ByteArrayOutputStream.write keeps only the low 8 bits of each value. This layout must
		// match loadActor field for field.
		out.write(character.slotNumber);
		out.write(character.classType);
		out.write((byte) (character.experience >> 16));
		out.write((byte) (character.experience >> 8));
		out.write((byte) character.experience);
		out.write((byte) (character.level >> 8));
		out.write((byte) character.level);
		out.write((byte) (character.strength >> 8));
		out.write((byte) character.strength);
		out.write((byte) (character.dexterity >> 8));
		out.write((byte) character.dexterity);
		out.write((byte) (character.vitality >> 8));
		out.write((byte) character.vitality);
		out.write((byte) (character.speed >> 8));
		out.write((byte) character.speed);
		out.write((byte) (character.endurance >> 8));
		out.write((byte) character.endurance);
		out.write((byte) (character.intelligence >> 8));
		out.write((byte) character.intelligence);
		out.write((byte) (character.weaponId >> 8));
		out.write((byte) character.weaponId);
		out.write((byte) (character.sight >> 8));
		out.write((byte) character.sight);
		out.write((byte) (character.reach >> 8));
		out.write((byte) character.reach);
		out.write(character.side);
		out.write((byte) (GameCanvas.gold >> 8));
		out.write((byte) GameCanvas.gold);

		// The name length is a single byte.
		out.write(character.sheet.getBytes().length);
		out.write((character.sheet).getBytes());

		// How many items do they have?
		int tempItems = 0;
		// This count stops at the first empty slot, as the loop below does, so the count and the
		// written entries agree.
		while ((tempItems < character.items.length)
				&& (character.items[tempItems] != 0)) {
			tempItems++;
		}
		out.write(tempItems);

		tempEquipped = false;
		for (int i = 0; i < character.items.length; i++) {

			if (character.items[i] == 0) {
				break;
			} else if (((character.items[i] >> 8) & 0xFF) == 1) {
				// The equipped state is worked out at save time: equipment by isEquipped, weapons
				// by isWielded. Consumables are never marked.
				tempEquipped = isEquipped(character,
						character.items[i] & 0xFF);
			} else if (((character.items[i] >> 8) & 0xFF) == 0) {
				tempEquipped = isWielded(character,
						character.items[i] & 0xFF, false);
			} else {
				tempEquipped = false;
			}
			// The high bit of the type byte marks an equipped item.
			out.write((byte) (((tempEquipped ? 1 : 0) << 7) | (character.items[i] >> 8)));
			out.write((byte) character.items[i]);
		}
		// Luck comes last, so that a record saved without it still loads.
		out.write((byte) (character.luck >> 8));
		out.write((byte) character.luck);
	}

	public static final void useItem(Actor character, int[] item) {
		// 0 in column 5 means the item acts at once.
		if (item[5] == 0) {
			// Items whose getString name equals message 158 restore health and energy at once and
			// are used up.
			if (GameCanvas.dataManager.getString(item[1])
					.equals(GameCanvas.getString(158))) {
				character.health = (short) Math.min(character.maxHp,
						(character.health + item[2]));
				character.energy = (short) Math.min(character.maxMp,
						(character.energy + item[3]));
				removeItem(character, 2, item);
				recalculateStats(character);
				return;
			}
			// Otherwise the item becomes the quick-use item. An item that only cures (column 4)
			// clears the poison and is used up.
			if (item[2] > 0) {
				character.quickHealth = item;
			} else if (item[3] > 0) {
				character.quickEnergy = item;
			} else if (item[4] > 0) {
				character.poisonTimer = 0;
				character.poisonTick = 0;
				character.statusIcon = -1;
				removeItem(character, 2, item);
				recalculateStats(character);
			}
		} else {
			// A timed potion works as follows. Column 3 raises maximum energy and refills it.
			// Columns 6, 7, 8, 10 and 11 set bonuses, and 11 also raises maximum health.
			// update clears them after column 5 ms.
			if (item[3] > 0) {
				character.energyBonus = (short) item[3];
				character.energy = character.maxMp = (short) ((character.level * 4)
						+ (character.dexterity * 2) + character.energyBonus);
				character.energyRegenInterval = (short) (40000 / character.maxMp);
			}
			if (item[6] > 0) {
				character.attackBonus = (short) item[6];
			}
			if (item[7] > 0) {
				character.armourBonus = (short) item[7];
			}
			if (item[8] > 0) {
				character.evasionBonus = (short) item[8];
			}
			if (item[10] > 0) {
				character.damageBonus = (short) item[10];
			}
			if (item[11] > 0) {
				character.strengthBonus = (short) item[11];
				character.maxHp = (short) ((character.level * 4)
						+ ((character.strength + character.strengthBonus) * 2)
						+ (character.endurance * 2) + character.healthBonus);
				character.healthRegenInterval = (short) (40000 / character.maxHp);
			}
			if (item[4] > 0) {
				character.poisonTimer = 0;
				character.poisonTick = 0;
				character.statusIcon = -1;
			}
			character.potionTimer = 0;
			character.potionDuration = (short) item[5];
			removeItem(character, 2, item);
			recalculateStats(character);
		}
	}

	/**
	 * Uses the quick-use health or energy item and picks the next one from the
	 * inventory.
	 * 
	 * @param character The character.
	 * @param health true for health, false for energy
	 */
	public static final void useQuickPotion(Actor character, boolean health) {
		int tempItem = -1;
		int[] tempPotion = null;
		if (health) {
			// Nothing happens at full health or without a quick-use item.
			if ((character.quickHealth != null) && (character.health < character.maxHp)) {
				removeItem(character, 2, character.quickHealth);
				character.health = (short) Math.min(character.maxHp,
						(character.health + character.quickHealth[2]));
				recalculateStats(character);
				character.quickHealth = null;
				// The last matching potion in the inventory becomes the next quick-use item.
				for (int i = 0; i < character.items.length; i++) {

					tempItem = ((int) (character.items[i] >> 8)) & 0xFF;
					if (tempItem == 2) {
						tempItem = character.items[i] & 0xFF;
						tempPotion = GameCanvas.dataManager.getTable(2, tempItem);
						if (tempPotion[2] > 0) {
							character.quickHealth = tempPotion;
						}
					}
				}
			}
		} else {
			if ((character.quickEnergy != null) && (character.energy < character.maxMp)) {
				removeItem(character, 2, character.quickEnergy);
				character.energy = (short) Math.min(character.maxMp,
						(character.energy + character.quickEnergy[3]));
				recalculateStats(character);
				character.quickEnergy = null;
				for (int i = 0; i < character.items.length; i++) {

					tempItem = ((int) (character.items[i] >> 8)) & 0xFF;
					if (tempItem == 2) {
						tempItem = character.items[i] & 0xFF;
						tempPotion = GameCanvas.dataManager.getTable(2, tempItem);
						if (tempPotion[3] > 0) {
							character.quickEnergy = tempPotion;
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
	public static final boolean applyNamed(Actor character, String typeName) {
		// A message 304 prefix names a special. It is stored in equipment and replaces the active
		// special only if one is already active.
		if (typeName.startsWith(GameCanvas.getString(304))) {
			typeName = typeName
					.substring(GameCanvas.getString(304).length(), typeName.length());
			character.equipment = GameCanvas.dataManager.findArray(typeName);
			character.ranged = 0;
			if (character.special != null) {
				character.special = character.equipment;
				updateSpecialIcon(character);
			}
			return true;
		}
		// A message 400 prefix marks a ranged weapon. Any other name is cut by the length of
		// message 305.
		character.ranged = (byte) (typeName.startsWith(GameCanvas.getString(400)) ? 1
				: 0);
		if (character.ranged == 1) {
			typeName = typeName.substring(GameCanvas.getString(400).length(), typeName.length());
		} else {
			typeName = typeName.substring(GameCanvas.getString(305).length(), typeName.length());
		}
		character.weaponId = (byte) GameCanvas.dataManager.findArray(typeName)[0];
		return false;
	}

	/**
	 * Puts a damage-over-time effect on the target and deals the first hit.
	 */
	public static final void applyDamageOverTime(Actor caster, Actor target, int damage,
			int duration) {
		// Damage is stored as a byte, so values above 127 wrap.
		target.poisonDamage = (byte) damage;
		target.poisonTimer = (short) duration;
		target.poisonSource = caster;
		target.statusIcon = -47;
		MagicEffects.addEffect(8, target);
		// The first hit ignores defence.
		applyHit(damage, target, caster, false, true);
	}

	/**
	 * Strikes a target directly.
	 * 
	 * @param caster The attacker
	 * @param target The target
	 * @param damage The amount of force to apply
	 */
	public static final void strike(Actor caster, Actor target, int damage) {
		MagicEffects.addEffect(10, target);
		applyHit(
				damage,
				target,
				caster,
				false,
				false);
	}

	/**
	 * Equips a character with a given piece of equipment.
	 */
	public static final void equip(Actor character, int[] item) {
		if ((item == null) || (!canUse(character, 1, item))) {
			return;
		}
		// The slot number comes from column 3, and the slot holds the item index from column 0.
		character.wornArmour[item[3]] = item[0];
		recalculateStats(character);
	}

	/**
	 * Determines if the character has equipped a given item.
	 */
	public static final boolean isEquipped(Actor character, int itemIndex) {
		for (int i = 0; i < character.wornArmour.length; i++) {
			if (character.wornArmour[i] == itemIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether the given weapon is the character's current weapon or
	 * special.
	 */
	public static final boolean isWielded(Actor character, int weaponIndex,
			boolean special) {
		int[] tempItemArray = GameCanvas.dataManager.getTable(4, weaponIndex);
		return isWielded(character, tempItemArray, special);
	}

	/**
	 * Determines whether the given weapon is the character's current weapon or
	 * special.
	 */
	public static final boolean isWielded(Actor character, int[] weapon, boolean special) {
		// A special check is false when no special is set. Otherwise the weapon id is compared
		// with weaponId.
		if ((character.equipment == null) || (!special)) {
			return (special) ? false : character.weaponId == weapon[0];
		}
		return weapon[0] == character.equipment[0];
	}

	/**
	 * Sets whether the character drops an item when killed.
	 */
	public static final void setDropsLoot(Actor character, boolean dropsLoot) {
		character.dropsLoot = (byte) (dropsLoot ? 1 : 0);
	}

	/**
	 * Raises the character to the given level.
	 */
	public static final void setLevel(Actor character, int level) {
		// Each level brings the same gains as in awardExperience, one level at a time, so that
		// applyLevelBonus and recalculateStats see every threshold. There is no cap at 25 here,
		// and current health and energy are not refilled.
		while (character.level < level) {
			character.level += 1;
			character.strength += 1;
			character.dexterity += 1;
			character.intelligence += 1;
			character.vitality += 1;
			character.speed += 1;
			character.endurance += 1;
			character.luck += 1;
			applyLevelBonus(character);
			character.maxHp = (short) ((character.level * 4)
					+ ((character.strength + character.strengthBonus) * 2)
					+ (character.endurance * 2) + character.healthBonus);
			character.healthRegenInterval = (short) (40000 / character.maxHp);
			character.maxMp = (short) ((character.level * 4)
					+ (character.dexterity * 2) + character.energyBonus);
			character.energyRegenInterval = (short) (40000 / character.maxMp);
			recalculateStats(character);
		}
	}

	/**
	 * Handles a character action passed in from outside.
	 */
	public static final boolean handleAction(Actor character, int action, long elapsed) {
		// Returns true only for the special toggle.
		switch (action) {
		case 2: // Toggle the special
			if ((character.special == null) && (character.equipment != null)) {
				character.special = character.equipment;
			} else {
				character.special = null;
			}
			updateSpecialIcon(character);
			return true;

		case 3:
			// Actions 3, 4, 5 and 6 walk in directions 2, 1, 4 and 3, in the walking pose.
			setState(character, (byte) 1);
			move(character, 2, elapsed);
			break;

		case 4:
			setState(character, (byte) 1);
			move(character, 1, elapsed);
			break;

		case 5:
			setState(character, (byte) 1);
			move(character, 4, elapsed);
			break;

		case 6:
			setState(character, (byte) 1);
			move(character, 3, elapsed);
			break;

		case 7: // Act on the current cell
			act(character, GameCanvas.tileFlags);
			break;
		}
		return false;
	}

	/**
	 * Picks the icon id for the current special, or the plain attack icon
	 * without one.
	 */
	private static final void updateSpecialIcon(Actor character) {
		// -45 is the plain attack icon. Case 3 tests the same two special[1] values that
		// useSpecial does.
		if (character.special == null) {
			character.specialIcon = -45;
		} else {
			switch (character.special[2]) {
			case 0: // Armour bonus
				character.specialIcon = -48;
				break;

			case 1: // Damage bonus
				character.specialIcon = -50;
				break;

			case 2: // Summon
				character.specialIcon = -46;
				break;

			default:
				break;

			case 3:
				if (character.special[1] == 61618) // Strike nearby opponents
				{
					character.specialIcon = -44;
				} else if (character.special[1] == 61619) // Heal
				{
					character.specialIcon = -43;
				} else {
					character.specialIcon = -50;
				}
				break;

			case 4: // Area of effect
				character.specialIcon = -47;
				break;

			case 5: // Evasion bonus
				character.specialIcon = -48;
				break;

			case 6: // Antidote
				character.specialIcon = -43;
			}
		}
	}

	/**
	 * Determines whether a character's class can use the given item.
	 */
	public static final boolean canUse(Actor character, int type, int[] item) {
		if ((character == null) || (item == null)) {
			return false;
		} else if (character.classType == -1) {
			// Class -1 can use nothing.
			return false;
		}

		// For weapons, the type selects column 5, 6, 7, 8 or 14 of containsInList. For equipment,
		// types 2, 1 and 0 select columns 4, 3 and 1. Unknown types are allowed.
		if (type == 0) {
			if (item[2] == 1) {
				return GameCanvas.dataManager.containsInList(character.classType, 5);
			} else if (item[2] == 2) {
				return GameCanvas.dataManager.containsInList(character.classType, 6);
			} else if (item[2] == 3) {
				return GameCanvas.dataManager.containsInList(character.classType, 7);
			} else if (item[2] == 4) {
				return GameCanvas.dataManager.containsInList(character.classType, 8);
			} else if (item[2] == 0) {
				return GameCanvas.dataManager.containsInList(character.classType, 14);
			}
		} else if (type == 1) {
			if (item[2] == 2) {
				return GameCanvas.dataManager.containsInList(character.classType, 4);
			} else if (item[2] == 1) {
				return GameCanvas.dataManager.containsInList(character.classType, 3);
			} else if (item[2] == 0) {
				return GameCanvas.dataManager.containsInList(character.classType, 1);
			}
		}

		return true;
	}
}
