/*
 * Runs every footballer on the pitch: per-tick movement, user input, AI decisions, kicks, passes,
 * each team's special move and drawing. Static state is shared by all players, including the
 * loaded team sheets, the per-side strategy and situation tables, per-side tuning, a scratch
 * vector, and pass-planning values. rateShot and scoreSpot write some of these values and the next
 * kick or carrier step reads them. loadTeam, loadStrategy and loadSitTable must run before init or
 * update touch models, strategyData or animTable. Each tick, update counts down the timers and
 * runs one of three controllers (user-controlled, goalkeeper, field player). It then steers toward
 * targetX/targetY, applies physics and animation, and saves prevPos last so the next tick can
 * detect standing still.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class Player extends Sprite {
	/**
	 * Rows are selected by Match.worldIndex, and init stores the row as physics. Column 7 scales
	 * speed (value >> 8, so 256 keeps it unchanged and 100 gives about 0.39×). Column 6 is the
	 * speed below which an arriving player snaps onto its target. The dive code reads columns 0, 1
	 * and 3 through physics.
	 */
	private static final short[][] tuningTable = { { 235, 200, 10, 240, -400, -50, 150, 256 }, { 235, 205, 10, 240, -400, -100, 150, 256 }, { 235, 180, 10, 240, -400, 0, 150, 256 }, { 235, 245, 10, 240, -400, -100, 50, 100 }, { 235, 190, 10, 160, -400, -50, 150, 256 } };
	/**
	 * Team id loaded on each side, indexed by team 0 or 1. -1 means nothing is loaded, and ids 0
	 * to 4 choose which special move a side uses.
	 */
	static byte[] teamIds = { -1, -1 };
	private static SpriteSheet[] models = null;
	private static SpriteSheet[] altModels = null;
	/**
	 * Alignment whose .tac data currently fills strategyData for each side, so loadStrategy can
	 * skip a reload when the alignment has not changed.
	 */
	private static byte[] loadedStrategies = { -1, -1 };
	/**
	 * Per side, 10 rows of 35 packed bytes. A player uses row playerNumber, or row playerNumber +
	 * 5 while its own team holds the ball. The high nibble of each byte is an x fraction and the
	 * low nibble a y fraction.
	 */
	private static byte[][][] strategyData = new byte[2][10][35];
	/**
	 * Per-side AI tuning set by setTuning. aggression is compared against randomInt(0, 100) as a
	 * percent chance. reactChance is compared against ranges of 300 to 2000 depending on the move.
	 * kickJitter widens kick spread as it falls below 100.
	 */
	private static byte[] aggression = { 0, 0 };
	private static byte[] reactChance = { 0, 0 };
	private static byte[] kickJitter = { 0, 0 };
	private static int[] speedScale = { 0, 0 };
	/**
	 * Situation table from sit.sit, 10 rows × 18 packed bytes. Columns 0-13 are two groups of
	 * seven ball-height bands, and columns 14 to 17 are used by specific match states.
	 */
	private static byte[][] animTable = new byte[10][18];
	byte team = -1;
	private byte opponentTeam = -1;
	private byte playerNumber = -1;
	/**
	 * Index 0-7 into GameView.DIRECTIONS. setFacing also derives frameOffset from it.
	 */
	private byte facing = -1;
	private int speed = 0;
	/**
	 * Ticks left on the current knockdown or kick. The tick it reaches zero, update clears the
	 * 34652288 flags.
	 */
	short actionTimer = 0;
	/**
	 * Shared by startSprint (150 ticks) and startBoost (100 ticks). Expiry clears both of their
	 * top-bit flags together.
	 */
	private short sprintTimer = 0;
	/**
	 * Ticks left for a special move. At zero, update clears the 851968 flags. clearBall's hover
	 * also reads it while positive.
	 */
	private short cooldown = 0;
	/**
	 * Rotating index of the teammate the AI carrier will weigh as a pass next. Only one candidate
	 * is checked per tick.
	 */
	private byte markIndex = 0;
	int targetX = 0;
	int targetY = 0;
	/**
	 * When true, the player first heads to holdX/holdY, a waypoint on the FIELD_LEFT line, and
	 * then to targetX/targetY.
	 */
	private boolean hasTarget;
	private int holdX;
	private int holdY;
	/**
	 * Steering acceleration for this tick. It is zeroed at the start of update and added to vel
	 * just before applyPhysics.
	 */
	private int[] velocity = { 0, 0, 0 };
	/**
	 * Shared temporary vector. Almost every helper overwrites it, so a value read from it must be
	 * copied out before the next GameView or Player call.
	 */
	private static int[] scratch3 = new int[3];
	/**
	 * These counters, nearbyPlayers and closestToBall are rebuilt only when scoreSpot runs on the
	 * ball carrier. Between rebuilds they keep their last values.
	 */
	private static byte nearCount;
	private static byte faceCount;
	private static byte ballCount;
	private static Player[] nearbyPlayers = new Player[6];
	private static Player closestToBall = null;
	/**
	 * Set by rateShot and read by the kickToward call that follows it. A pass is chipped only if
	 * rateShot was last called for the same target.
	 */
	private static boolean useLongPass = false;
	/**
	 * 0-5 means the teammate to pass to, 6 means the aim point on the opponent goal, and -1 means
	 * no target. targetTimer counts the ticks before the choice expires.
	 */
	private static byte passTarget = -1;
	private static byte targetTimer = 0;
	/**
	 * Allocated only while team id 2 is loaded: 5 rows of 16 ints, holding eight screen x/y pairs
	 * per player, one pair per facing. Integer.MIN_VALUE marks an unset point.
	 */
	private static int[][] trail = null;
	/**
	 * specialModel exists only while team id 4 is loaded, and ballModel and ballController only
	 * while team id 3 is loaded. loadTeam creates and frees them.
	 */
	private static SpriteSheet specialModel = null;
	static SpriteSheet ballModel = null;
	static Item ballController = null;

	/**
	 * Requires loadTeam to have filled models and altModels. Player number 5 takes the alternate
	 * sheet and, through resetFlags, the goalkeeper flag.
	 */
	final void init(byte team, byte number) {
		this.team = team;
		this.playerNumber = number;
		this.opponentTeam = (byte) (this.team == 0 ? 1 : 0);
		this.facing = 0;
		this.physics = tuningTable[Match.worldIndex];
		if (this.playerNumber == 5) {
			this.setSheet(altModels[this.team]);
		} else {
			this.setSheet(models[this.team]);
		}

		this.resetFlags();
	}

	public final String toString() {
		// The team name comes from Settings.strings at offset 26 plus this side's team id, so
		// teamIds must be loaded first.
		return new StringBuffer().append("Player(").append(Settings.strings[26 + teamIds[team]]).append(this.team).append(" player").append(this.playerNumber).append(")").toString();
	}

	/**
	 * Reloads assets per side while keeping any sheet whose team id is still in use. First it
	 * frees ids no longer present, together with their extras, and collects garbage. Then each new
	 * side copies assets from the old slot with the same id, or from an earlier new side with the
	 * same id, or loads /Team<id>.pak. Example: old {0,2} and new {2,1}. Id 0 is freed, side 0
	 * reuses the old slot-1 assets, and side 1 loads Team1.pak.
	 */
	static void loadTeam(byte firstTeam, byte secondTeam) {
		SpriteSheet[] oldModels = models;
		SpriteSheet[] oldAltModels = altModels;
		byte[] oldTeamIds = teamIds;

		// Sound slots 11 and 12 hold each side's sound from the pak, which spin, pullBall and
		// clearBall play as 11 + team.
		SoundPlayer[] oldSounds = new SoundPlayer[] { Match.sounds[11], Match.sounds[12] };

		teamIds = new byte[] { firstTeam, secondTeam };
		models = new SpriteSheet[] { null, null };
		altModels = new SpriteSheet[] { null, null };
		SoundPlayer[] newSounds = new SoundPlayer[] { null, null };
		// Clearing the slots here, before System.gc, means the only remaining references to
		// dropped sounds are in oldSounds.
		Match.sounds[11] = null;
		Match.sounds[12] = null;
		int i;
		if (oldModels != null) {
			for (i = 0; i < oldModels.length; ++i) {
				// Only ids used by neither new side are dropped. A kept id stays in oldModels so
				// the copy loop below can find it.
				if (oldTeamIds[i] != firstTeam && oldTeamIds[i] != secondTeam) {
					if (oldTeamIds[i] == 3) {
						ballController = null;
						ballModel = null;
					} else if (oldTeamIds[i] == 4) {
						specialModel = null;
					} else if (oldTeamIds[i] == 2) {
						trail = null;
					}

					oldModels[i] = null;
					oldAltModels[i] = null;
					oldTeamIds[i] = -1;
					oldSounds[i] = null;
				}
			}

			System.gc();
		}

		Settings settings = new Settings();

		for (i = 0; i < teamIds.length; ++i) {
			int k;
			if (oldModels != null) {
				for (k = 0; k < oldTeamIds.length; ++k) {
					if (teamIds[i] == oldTeamIds[k]) {
						models[i] = oldModels[k];
						altModels[i] = oldAltModels[k];
						newSounds[i] = oldSounds[k];
						break;
					}
				}
			}

			// When both sides use the same id, the second side shares the first side's sheets and
			// sound instead of loading the pak twice.
			for (k = 0; k < i; ++k) {
				if (teamIds[i] == teamIds[k]) {
					models[i] = models[k];
					altModels[i] = altModels[k];
					newSounds[i] = newSounds[k];
					break;
				}
			}

			if (models[i] == null) {
				// Pak object 0 is the field sheet, 1 the sheet for player 5, and 2 the extra model
				// for ids 3 and 4. Data entry 17 is the team sound.
				settings.loadTable(new StringBuffer().append("/Team").append(teamIds[i]).append(".pak").toString(), true);
				models[i] = settings.getObject(0);
				altModels[i] = settings.getObject(1);
				if (teamIds[i] == 3) {
					ballModel = settings.getObject(2);
					// Team 3's launcher starts with flag 1 cleared, which kickAt and the AI
					// require before a launch.
					ballController = Item.spawnBouncer();
					ballController.resetFlags();
					ballController.setFlag(1, false);
				} else if (teamIds[i] == 4) {
					specialModel = settings.getObject(2);
				} else if (teamIds[i] == 2) {
					trail = new int[5][16];
				}

				newSounds[i] = settings.getData(17);
			}

			GameView.serviceFrame();
		}

		Match.sounds[11] = newSounds[0];
		Match.sounds[12] = newSounds[1];
	}

	/**
	 * Reads 10 rows of 35 bytes from /<alignment>.tac into this side's strategyData unless that
	 * alignment is already cached. A missing resource raises IOException, and rethrow passes it on
	 * unchecked. doLoad only turns on progress reporting and the frame service call.
	 */
	static void loadStrategy(byte team, byte alignment, boolean doLoad) {
		try {
			InputStream stream;
			if (loadedStrategies[team] != alignment) {
				if ((stream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(alignment).append(".tac").toString())) != null) {
					if (doLoad) {
						Settings.startProgress(350);
					}

					for (int i = 0; i < strategyData[team].length; ++i) {
						Settings.readBytes(stream, strategyData[team][i], 0, strategyData[team][i].length);
					}
					stream.close();

					// Recorded only after every row is read, so a failed read does not mark this
					// alignment as loaded.
					loadedStrategies[team] = alignment;
				} else {
					throw new IOException(new StringBuffer().append("Strategy not found: ").append(alignment).toString());
				}
			}

			if (doLoad) {
				GameView.serviceFrame();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Always rereads /sit.sit into the 10 × 18 animTable, with no cache. A missing file or read
	 * error is rethrown unchecked.
	 */
	static void loadSitTable() {
		try {
			InputStream stream;
			if ((stream = "".getClass().getResourceAsStream("/sit.sit")) != null) {
				Settings.startProgress(180);

				for (int i = 0; i < animTable.length; ++i) {
					Settings.readBytes(stream, animTable[i], 0, animTable[i].length);
				}
				stream.close();

				GameView.serviceFrame();
			} else {
				throw new IOException("sit.sit file not found");
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static void setTuning(int team, int aggressionValue, int reactValue, int jitterValue, int speedValue) {
		aggression[team] = (byte) aggressionValue;
		reactChance[team] = (byte) reactValue;
		kickJitter[team] = (byte) jitterValue;
		// Speeds are stored six times the given value. Example: speedValue 100 gives 600, and in
		// world 3 (column 7 = 100) resetFlags turns that into 600 * 100 >> 8 = 234.
		speedScale[team] = speedValue * 6;
	}

	final void resetFlags() {
		super.resetFlags();
		// The goalkeeper flag is tied to player number 5 here, and the keeper branches of update
		// test for it.
		if (this.playerNumber == 5) {
			this.setFlag(67108864, true);
		}

		// Puts the player at its line-up spot off the field and recomputes the base speed from the
		// current world's tuning row.
		this.computeOffset(this.pos);
		this.setPosition(this.pos[0], this.pos[1], this.pos[2]);
		this.speed = speedScale[this.team] * tuningTable[Match.worldIndex][7] >> 8;
	}

	/**
	 * Line-up spot for this player. x steps left from zero by three frame widths per number, and y
	 * is one frame width off centre toward this side's half. Example: width 10 puts player 0 at x
	 * -30 and player 5 at x -180.
	 */
	private void computeOffset(int[] out) {
		int frameWidth = this.getFrameWidth(this.currentFrame());
		int sideDir = Match.sides[this.team] == 0 ? -1 : 1;
		out[0] = -frameWidth * 3 * (this.playerNumber + 1);
		out[1] = Match.FIELD_CENTER_Y + sideDir * frameWidth;
		out[2] = 0;
	}

	/**
	 * Despite its name, this scans this player's own teammates and returns the one with the lowest
	 * scoreSpot, optionally adding the rateShot cost of passing to it. Random noise of ±(100 -
	 * aggression) / 10 is added, so aggression 70 gives ±3 and aggression 100 gives none. Each
	 * rateShot call overwrites useLongPass, so callers re-rate the chosen player before kicking.
	 */
	private Player findNearestOpponent(boolean withShotRating) {
		Player best = null;
		int jitterBand = (100 - aggression[this.team]) / 10;
		int bestScore = Integer.MAX_VALUE;

		for (int i = 0; i <= 5; ++i) {
			if (this != Match.players[this.team][i]) {
				int score = Match.players[this.team][i].scoreSpot();
				if (withShotRating) {
					score += this.rateShot(Match.players[this.team][i].pos[0], Match.players[this.team][i].pos[1]);
				}

				if (jitterBand > 0) {
					score += GameView.randomInt(-jitterBand, jitterBand);
				}

				if (best == null || score < bestScore) {
					best = Match.players[this.team][i];
					bestScore = score;
				}
			}
		}

		return best;
	}

	/**
	 * Nearest teammate by squared distance. Longs keep dx * dx from overflowing int on large
	 * coordinates.
	 */
	final Player findClosestPlayer() {
		Player closest = null;
		long bestDistSq = Long.MAX_VALUE;

		for (int i = 0; i <= 5; ++i) {
			if (this != Match.players[this.team][i]) {
				long dx = this.pos[0] - Match.players[this.team][i].pos[0];
				long dy = this.pos[1] - Match.players[this.team][i].pos[1];
				long distSq = dx * dx + dy * dy;
				if (closest == null || distSq < bestDistSq) {
					closest = Match.players[this.team][i];
					bestDistSq = distSq;
				}
			}
		}

		return closest;
	}

	/**
	 * Keeper or defender clearance. If the chosen teammate stands within a third of the field
	 * height of this side's own goal line, the ball is booted straight upfield ((0, ±2500, 2500))
	 * instead of passed. Otherwise the teammate is re-rated so useLongPass matches it, and then
	 * passed to.
	 */
	private void steerToward() {
		Player target = this.findNearestOpponent(false);
		int goalY = Match.GOAL_BOXES[Match.sides[this.team]][Match.sides[this.team] == 0 ? 4 : 1];
		if (Math.abs(target.pos[1] - goalY) < Match.FIELD_HEIGHT / 3) {
			scratch3[0] = 0;
			scratch3[1] = Match.sides[this.team] == 0 ? 2500 : -2500;
			scratch3[2] = 2500;
			this.applyKick(scratch3);
		} else {
			this.rateShot(target.pos[0], target.pos[1]);
			this.kickToward(target, useLongPass);
		}

	}

	/**
	 * Steps through indices 0-5 with wraparound and skips this player's own number, so the result
	 * is never this player. Example: this is 2 and from is 1 going forward, giving 3. The loop
	 * runs at most twice.
	 */
	private Player nextPlayer(Player from, boolean forward) {
		Player[] teamCars = Match.players[this.team];
		int index = from.playerNumber;

		do {
			if (forward) {
				++index;
				if (index > 5) {
					index = 0;
				}
			} else {
				--index;
				if (index < 0) {
					index = 5;
				}
			}
		} while (index == this.playerNumber);

		return teamCars[index];
	}

	/**
	 * Sets velocity to the vector toward (x, y, 0) at length speed. The z argument is not read, so
	 * height is always pulled toward 0. With stopOnOvershoot, an axis is zeroed when the current
	 * vel already covers more than the remaining gap. Example: gap -50 with vel -80 zeroes that
	 * axis so the player coasts in.
	 */
	private void moveTowards(int x, int y, int z, boolean stopOnOvershoot) {
		this.velocity[0] = x - this.pos[0];
		this.velocity[1] = y - this.pos[1];
		this.velocity[2] = 0 - this.pos[2];
		if (stopOnOvershoot) {
			for (int axis = 0; axis < 3; ++axis) {
				if (this.velocity[axis] < 0) {
					if (this.vel[axis] < this.velocity[axis]) {
						this.velocity[axis] = 0;
					}
				} else if (this.vel[axis] > this.velocity[axis]) {
					this.velocity[axis] = 0;
				}
			}
		}

		if (this.velocity[0] != 0 || this.velocity[1] != 0 || this.velocity[2] != 0) {
			GameView.scaleVector3ToLength(this.velocity, this.speed);
		}

	}

	/**
	 * Keeps the ball in front of its carrier along vel, or along facing when the carrier has not
	 * moved. A keeper not flagged 1048576 holds it up at twice the ball's width, one ball width
	 * out. Anyone else keeps it on the ground, player width plus ball width ahead.
	 */
	private void carryBall() {
		if (this == Match.activePlayer) {
			if (this.prevPos[0] == this.pos[0] && this.prevPos[1] == this.pos[1] && this.prevPos[2] == this.pos[2]) {
				scratch3[0] = GameView.DIRECTIONS[this.facing][0];
				scratch3[1] = GameView.DIRECTIONS[this.facing][1];
			} else {
				scratch3[0] = this.vel[0];
				scratch3[1] = this.vel[1];
			}

			int ballWidth = Match.ball.getFrameWidth(Match.ball.currentFrame());
			int thisFrame = this.getFrameWidth(this.currentFrame());
			if (this.hasFlagsAndNot(67108864, 1048576)) {
				scratch3[2] = ballWidth << 1;
				GameView.scaleVector2ToLength(scratch3, ballWidth);
			} else {
				scratch3[2] = 0;
				GameView.scaleVector2ToLength(scratch3, thisFrame + ballWidth);
			}

			Match.ball.pos[0] = this.pos[0] + scratch3[0];
			Match.ball.pos[1] = this.pos[1] + scratch3[1];
			Match.ball.pos[2] = this.pos[2] + scratch3[2];
		}

	}

	final void update() {
		super.update();
		int width = this.getFrameWidth(this.currentFrame());
		this.velocity[0] = 0;
		this.velocity[1] = 0;
		this.velocity[2] = 0;
		// Each timer is decremented only while positive, and its flags are cleared on exactly the
		// tick it reaches zero.
		if (this.actionTimer > 0 && --this.actionTimer == 0) {
			this.setFlag(34652288, false);
		}

		if (this.sprintTimer > 0 && --this.sprintTimer == 0) {
			this.setFlag(-1073741824, false);
		}

		if (this.cooldown > 0 && --this.cooldown == 0) {
			this.setFlag(851968, false);
		}

		// Hover set by clearBall. While cooldown runs, the ball is not held by a teammate, and the
		// ball is out of reach, the player rises toward four frame widths. Otherwise it sinks by
		// pos[2] / 20 each tick and lands, clearing the hover flags, once below one frame width.
		if (this.hasFlags(131072)) {
			if (this.cooldown > 0 && (Match.activePlayer == null || Match.activePlayer.team != this.team) && !GameView.withinSphere(this.pos[0], this.pos[1], 0, Match.ball.pos[0], Match.ball.pos[1], 0, width + Match.ball.getFrameWidth(Match.ball.currentFrame()) << 1)) {
				this.vel[2] += ((width << 2) - this.pos[2]) / 20;
			} else if (this.pos[2] < width) {
				this.setFlag(131136, false);
			} else {
				this.vel[2] -= this.pos[2] / 20;
			}
		}

		// Speed is recomputed every tick except during the hover, which keeps the 300 set by
		// clearBall. Boost (1073741824) uses a fixed base of 720 in place of the side's
		// speedScale.
		if (!this.hasFlags(131072)) {
			if (this.hasFlags(1073741824)) {
				this.speed = 720 * tuningTable[Match.worldIndex][7] >> 8;
			} else {
				this.speed = speedScale[this.team] * tuningTable[Match.worldIndex][7] >> 8;
			}
		}

		if (this.canAct()) {
			if (this == Match.controlledPlayer) {
				// player under user control
				Player self = this;
				Widget state = Match.peekInstance();
				int heldKeys = 0;
				int pressedKeys = 0;
				// While the top state has flag 131072, input reads as zero, so the controlled
				// player stands still and takes no key actions.
				if (!state.hasFlags(131072)) {
					heldKeys = GameView.getHeldKeys();
					pressedKeys = GameView.getPressedKeys();
				}

				byte direction = GameView.directionFromFlags(heldKeys);
				// Marking mode: key bits 36 cycle the marked teammate (bit 32 moves forward), and
				// bit 512 passes to it and leaves the mode. Until then, passTarget follows the
				// marked player.
				if (Match.markedPlayer != null) {
					if ((pressedKeys & 36) != 0) {
						Match.markedPlayer = self.nextPlayer(Match.markedPlayer, (pressedKeys & 32) != 0);
					}

					if ((pressedKeys & 512) != 0) {
						self.rateShot(Match.markedPlayer.pos[0], Match.markedPlayer.pos[1]);
						self.kickToward(Match.markedPlayer, useLongPass);
						Match.markedPlayer = null;
					} else {
						passTarget = Match.markedPlayer.playerNumber;
						Match.skipHint = 8;
					}

					if (Match.markedPlayer != null) {
						self.turnToward(Match.markedPlayer);
					}
				} else if (self == Match.activePlayer && self.hasFlags(67108864)) {
					Match.markedPlayer = self.findClosestPlayer();
				} else {
					if (direction >= 0) {
						self.facing = direction;
						self.velocity[0] = GameView.DIRECTIONS[direction][0];
						self.velocity[1] = GameView.DIRECTIONS[direction][1];
						// A controlled player without the ball runs at 12/10 of speed, while the
						// carrier uses plain speed.
						GameView.scaleVector2(self.velocity, 100, self == Match.activePlayer ? self.speed : self.speed * 12 / 10);
					}

					int aimX = 0;
					int aimY = 0;
					if (Match.activePlayer == self) {
						if (self.hasFlags(536870912)) {
							Match.skipHint = 7;
							passTarget = -1;
							targetTimer = 0;
						} else {
							// look for a teammate in the direction the carrier is facing
							Player bestMate = null;
							long bestDistSq = Long.MAX_VALUE;
							int ballWidth = Match.ball.getFrameWidth(1);
							if (self.vel[0] == 0 && self.vel[1] == 0) {
								scratch3[0] = GameView.DIRECTIONS[self.facing][0];
								scratch3[1] = GameView.DIRECTIONS[self.facing][1];
								GameView.scaleVector2(scratch3, 100, 51200);
							} else {
								scratch3[0] = self.vel[0];
								scratch3[1] = self.vel[1];
								GameView.scaleVector2ToLength(scratch3, 51200);
							}

							scratch3[2] = 0;
							int lookX = Match.ball.pos[0] + scratch3[0];
							int lookY = Match.ball.pos[1] + scratch3[1];
							int index = -1;

							do {
								if ((index = Match.ball.findOverlap(Match.players[self.team], index + 1, lookX, lookY, Match.ball.pos[2], ballWidth, 0, 32768)) >= 0 && index != self.playerNumber) {
									long dx = Match.players[self.team][index].pos[0] - Match.ball.pos[0];
									long dy = Match.players[self.team][index].pos[1] - Match.ball.pos[1];
									long distSq;
									if ((distSq = dx * dx + dy * dy) < bestDistSq) {
										bestDistSq = distSq;
										bestMate = Match.players[self.team][index];
									}
								}
							} while (index >= 0);

							if (bestMate != null) {
								passTarget = bestMate.playerNumber;
								targetTimer = 10;
							} else if (Match.sides[self.team] == 0 && GameView.DIRECTIONS[self.facing][1] > 0 || Match.sides[self.team] == 1 && GameView.DIRECTIONS[self.facing][1] < 0) {
								int goalLineY = Match.sides[self.opponentTeam] == 0 ? Match.GOAL_BOXES[Match.sides[self.opponentTeam]][4] : Match.GOAL_BOXES[Match.sides[self.opponentTeam]][1];
								if (GameView.intersectLineClipped(Match.ball.pos[1], Match.ball.pos[0], lookY, lookX, goalLineY, Match.GOAL_BOXES[Match.sides[self.opponentTeam]][0], Match.GOAL_BOXES[Match.sides[self.opponentTeam]][3], scratch3)) {
									passTarget = 6;
									targetTimer = 1;
									aimX = scratch3[1];
									aimY = scratch3[0];
								}
							}

							// targetTimer drops by one each tick, and passTarget is cleared on the
							// tick it goes below zero. A teammate stays selected for 10 more ticks
							// after the last sighting. A goal aim (timer 1) is cleared the very
							// next tick, so passTarget 6 only reaches the kick code on a tick when
							// aimX/aimY were just computed.
							if (passTarget == self.playerNumber) {
								passTarget = -1;
								targetTimer = 0;
							} else if (targetTimer >= 0 && --targetTimer < 0) {
								passTarget = -1;
							}

							if (passTarget < 0) {
								Match.skipHint = 10;
							} else if (passTarget <= 5) {
								Match.skipHint = 8;
							} else {
								Match.skipHint = 9;
							}
						}
					} else {
						Match.skipHint = (byte) (teamIds[self.team] + 2);
					}

					// Kick key. With no target the carrier boots along movement (3500 flat, 2800
					// lift). A goal target shoots at the aim point, length 7000, at a random
					// height up to goal box column 5. A teammate target gets a rated pass.
					if ((pressedKeys & 512) != 0) {
						if (Match.activePlayer == self) {
							if (passTarget < 0) {
								Player kicker = self;
								if (self.vel[0] == 0 && kicker.vel[1] == 0) {
									scratch3[0] = GameView.DIRECTIONS[kicker.facing][0];
									scratch3[1] = GameView.DIRECTIONS[kicker.facing][1];
									GameView.scaleVector2(scratch3, 100, 3500);
								} else {
									scratch3[0] = kicker.vel[0];
									scratch3[1] = kicker.vel[1];
									GameView.scaleVector2ToLength(scratch3, 3500);
								}

								scratch3[2] = 2800;
								kicker.applyKick(scratch3);
							} else if (passTarget > 5) {
								scratch3[0] = aimX - Match.ball.pos[0];
								scratch3[1] = aimY - Match.ball.pos[1];
								scratch3[2] = GameView.randomInt(0, Match.GOAL_BOXES[Match.sides[self.opponentTeam]][5]) - Match.ball.pos[2];
								GameView.scaleVector3ToLength(scratch3, 7000);
								self.scaleByTeamSkill(scratch3, 7000L);
								self.applyKick(scratch3);
							} else {
								Player receiver = Match.players[self.team][passTarget];
								self.rateShot(receiver.pos[0], receiver.pos[1]);
								self.kickToward(receiver, useLongPass);
							}
						} else if (!self.hasFlags(67108864)) {
							if (teamIds[self.team] == 0) {
								if (self.vel[0] == 0 && self.vel[1] == 0) {
									self.dribbleTo(GameView.DIRECTIONS[self.facing][0], GameView.DIRECTIONS[self.facing][1]);
								} else {
									self.dribbleTo(self.vel[0], self.vel[1]);
								}
							} else if (teamIds[self.team] == 1) {
								self.pullBall();
							} else if (teamIds[self.team] == 2) {
								self.spin();
							} else if (teamIds[self.team] == 3) {
								self.kickAt(GameView.DIRECTIONS[self.facing][0], GameView.DIRECTIONS[self.facing][1]);
							} else if (teamIds[self.team] == 4) {
								self.clearBall();
							}
						}
					}
				}
			} else if (!this.hasFlags(16384)) {
				if (this.hasFlags(4194304)) {
					this.setFlag(2097152, true);
				} else if (this.hasFlags(67108864)) {
					// goalkeeper
					Player self = this;
					Widget state;
					// During state flag 256 the keeper moves only when state flag 4096 is set and
					// its team is serving. It then walks to the ball.
					if ((state = Match.peekInstance()).hasFlags(256)) {
						if (state.hasFlags(4096) && Match.servingTeam == self.team) {
							self.followBall();
							self.hasTarget = false;
							self.setFlag(2097152, true);
						}
					} else {
						boolean moving = true;
						if (self.hasFlags(134217728)) {
							// Retries attachTo each tick until the ball attaches, and holds still
							// meanwhile.
							if (Match.ball.attachTo(self)) {
								self.setFlag(134217728, false);
							}

							moving = false;
						} else if (self.hasFlags(268435456)) {
							self.followBall();
							self.hasTarget = false;
						} else if (self == Match.activePlayer) {
							self.steerToward();
							state.setFlag(4096, false);
							moving = false;
						} else if (!Match.ball.isOutsideField()) {
							if (Match.activePlayer == null || Match.activePlayer.team != self.team) {
								// dive when the ball is heading across the goal line
								if (GameView.randomInt(0, 100) <= aggression[self.team] && (Match.sides[self.team] == 0 && Match.ball.vel[1] < 0 || Match.sides[self.team] == 1 && Match.ball.vel[1] > 0)) {
									int nextX = Match.ball.pos[0] + Match.ball.vel[0];
									int nextY = Match.ball.pos[1] + Match.ball.vel[1];
									if (GameView.intersectLine(Match.ball.pos[1], Match.ball.pos[0], nextY, nextX, Match.sides[self.team] == 0 ? Match.GOAL_BOXES[Match.sides[self.team]][4] : Match.GOAL_BOXES[Match.sides[self.team]][1], Match.GOAL_BOXES[Match.sides[self.team]][0], Match.GOAL_BOXES[Match.sides[self.team]][3], scratch3)) {
										int side;
										// The sign of the cross product tells which side of the
										// ball path the keeper is on. The step (-vy, vx) is
										// flipped so it points from the keeper toward the path.
										int distance = Math.abs(side = GameView.crossProduct2(self.pos[0], self.pos[1], Match.ball.pos[0], Match.ball.pos[1], nextX, nextY));
										int stepX = -Match.ball.vel[1];
										int stepY = Match.ball.vel[0];
										if (side < 0) {
											stepX = -stepX;
											stepY = -stepY;
										}

										int ballSide = GameView.crossProduct2(Match.ball.pos[0], Match.ball.pos[1], self.pos[0], self.pos[1], self.pos[0] + stepX, self.pos[1] + stepY);
										// The second cross product checks that the ball lies ahead
										// across that step, that is, the ball has not already
										// passed the keeper.
										if (((side < 0 ? 1 : 0) ^ (ballSide < 0 ? 1 : 0)) != 0) {
											int ballDistance = Math.abs(ballSide);
											int ballSpeed;
											int ticks;
											// Only balls that arrive within 8 ticks count, so a
											// still ball (speed 0) fails this test before the
											// division. Example: distance 4000 at speed 1000 gives
											// ticks = 4.
											if ((ballSpeed = (int) GameView.length2((long) Match.ball.vel[0], (long) Match.ball.vel[1])) << 3 > ballDistance && (ticks = ballDistance / ballSpeed) > 0) {
												// Distance the keeper covers per tick, from speed
												// scaled by physics columns 1 and 0 (each >> 8).
												int reach = (self.speed * self.physics[1] >> 8) * self.physics[0] >> 8;
												int ballHeight = 0;
												if (Match.ball.hasFlags(32)) {
													ballHeight = Match.ball.pos[2];
													int fallSpeed = Match.ball.vel[2];
													// Predicts the airborne ball's height at arrival by
													// stepping gravity (physics[3]) and damping
													// (physics[0] >> 8) once per tick.
													for (int step = 0; step < ticks; step++) {
														fallSpeed = (fallSpeed - Match.ball.physics[3]) * Match.ball.physics[0] >> 8;
														ballHeight += fallSpeed;
													}
												}

												scratch3[0] = stepX;
												scratch3[1] = stepY;
												int reachHeight = self.getFrameWidth(self.currentFrame()) + Match.ball.getFrameWidth(Match.ball.currentFrame());
												// If walking can reach the path within ticks - 1 and
												// the ball will be low enough, the keeper just runs
												// there. Otherwise it dives.
												if (distance < (ticks - 1) * reach && ballHeight < reachHeight) {
													GameView.scaleVector2ToLength(scratch3, distance);
													self.targetX = self.pos[0] + scratch3[0];
													self.targetY = self.pos[1] + scratch3[1];
													self.hasTarget = false;
													self.setFlag(2097152, true);
												} else {
													self.setFlag(1048736, true);
													self.setFrame(3, false, false);
													self.actionTimer = (byte) ticks;
													int diveSpeed = distance / ticks;
													GameView.scaleVector2ToLength(scratch3, diveSpeed > 1600 ? 1600 : diveSpeed);
													self.vel[0] = scratch3[0];
													self.vel[1] = scratch3[1];
													// Vertical launch chosen so the keeper meets the
													// predicted height after ticks steps under gravity.
													// It is clamped between 2 × physics[3] and 1600, and
													// the whole dive vector then gets team jitter.
													self.vel[2] = (ballHeight + self.physics[3] * (ticks * ticks)) / ticks;
													if (self.vel[2] > 1600) {
														self.vel[2] = 1600;
													} else if (self.vel[2] < self.physics[3] << 1) {
														self.vel[2] = self.physics[3] << 1;
													}

													self.scaleByTeamSkill(self.vel, (int) GameView.length3(self.vel[0], self.vel[1], self.vel[2]));
												}
											}
										}
									}
								}

								if (!self.hasFlags(1048576)) {
									if (GameView.withinSphere(self.pos[0], self.pos[1], 0, Match.ball.pos[0], Match.ball.pos[1], 0, 15360)) {
										self.targetX = Match.ball.pos[0];
										self.targetY = Match.ball.pos[1];
										self.hasTarget = false;
										moving = true;
									} else {
										// stand on the arc between the ball and the goal centre
										int goalCenterX = Match.GOAL_BOXES[Match.sides[self.team]][0] + Match.GOAL_BOXES[Match.sides[self.team]][3] >> 1;
										int goalLineY = Match.GOAL_BOXES[Match.sides[self.team]][Match.sides[self.team] == 0 ? 4 : 1];
										scratch3[0] = Match.ball.pos[0] - goalCenterX;
										scratch3[1] = Match.ball.pos[1] - goalLineY;
										int radius = Match.GOAL_BOXES[Match.sides[self.team]][3] - Match.GOAL_BOXES[Match.sides[self.team]][0] >> 1;
										GameView.scaleVector2ToLength(scratch3, radius);
										self.targetX = goalCenterX + scratch3[0];
										self.targetY = goalLineY + scratch3[1];
										self.hasTarget = false;
										int minY = Match.pitchWidth;
										int maxY = 0;

										for (int i = 0; i < Match.players[self.opponentTeam].length; ++i) {
											if (Match.players[self.opponentTeam][i].pos[1] < minY) {
												minY = Match.players[self.opponentTeam][i].pos[1];
											}
											if (Match.players[self.opponentTeam][i].pos[1] > maxY) {
												maxY = Match.players[self.opponentTeam][i].pos[1];
											}
										}

										int upperY;
										int lowerY;
										if (Match.sides[self.team] == 0) {
											upperY = minY;
											lowerY = goalLineY;
										} else {
											lowerY = maxY;
											upperY = goalLineY;
										}

										if (self.targetY < lowerY) {
											self.targetY = lowerY;
										} else if (self.targetY > upperY) {
											self.targetY = upperY;
										}

										moving = true;
									}
								} else {
									moving = false;
								}
							}
						} else {
							moving = false;
						}

						self.setFlag(2097152, moving);
					}
				} else {
					// field player
					Player self = this;
					Widget state = Match.peekInstance();
					boolean moving = false;
					// Only the side's nearest player (Match.nearestPlayers) chases or acts on the
					// ball, and not while the match is finishing or a keeper has the ball.
					if (!Match.isFinishing() && self == Match.nearestPlayers[self.team] && !Match.keeperHasBall()) {
						if (self == Match.activePlayer) {
							if (GameView.randomInt(0, 100) <= aggression[self.team]) {
								int goalLineY = Match.sides[self.opponentTeam] == 0 ? Match.GOAL_BOXES[Match.sides[self.opponentTeam]][4] : Match.GOAL_BOXES[Match.sides[self.opponentTeam]][1];
								boolean forced;
								// A shot is tried with aggression percent chance when the player
								// is within 38400 of the opponent goal line, or always under flag
								// 536870912. The random aim x across the goal is dropped if an
								// opponent covers it, unless the shot is forced.
								if ((forced = self.hasFlags(536870912)) || Math.abs(goalLineY - self.pos[1]) < 38400) {
									int aimX = GameView.randomInt(Match.GOAL_BOXES[Match.sides[self.opponentTeam]][0], Match.GOAL_BOXES[Match.sides[self.opponentTeam]][3]);
									int blocker;
									if ((blocker = forced ? -1 : Match.ball.findOverlap(Match.players[self.opponentTeam], 0, aimX, goalLineY, 0, Match.ball.getFrameWidth(Match.ball.currentFrame()), 0, 0)) < 0) {
										scratch3[0] = aimX - Match.ball.pos[0];
										scratch3[1] = goalLineY - Match.ball.pos[1];
										scratch3[2] = GameView.randomInt(0, Match.GOAL_BOXES[Match.sides[self.opponentTeam]][5]);
										GameView.scaleVector3ToLength(scratch3, 7000);
										self.scaleByTeamSkill(scratch3, 7000L);
										self.applyKick(scratch3);
									}
								}
							}

							// Each stage rechecks that this player still has the ball, so nothing
							// follows once the ball has left it.
							if (self == Match.activePlayer) {
								if (GameView.randomInt(0, 100) <= aggression[self.team]) {
									int spotScore;
									// A high spot score (over 11) while the ball sits in this
									// side's own goal area triggers a clearance.
									if ((spotScore = self.scoreSpot()) > 11 && GameView.rectOverlaps(Match.ball.pos[0], Match.ball.pos[1], Match.ball.pos[0], Match.ball.pos[1], Match.GOAL_AREAS[Match.sides[self.team]][0], Match.GOAL_AREAS[Match.sides[self.team]][1], Match.GOAL_AREAS[Match.sides[self.team]][2], Match.GOAL_AREAS[Match.sides[self.team]][3])) {
										self.steerToward();
									}

									// Weighs one teammate per tick, chosen by markIndex. It passes
									// when the teammate is free of the 34701344 flags, within
									// 51200 of the ball, and its spot score plus pass cost beats
									// this player's own spot score. rateShot has just set
									// useLongPass for that teammate.
									if (self == Match.activePlayer && Match.passReceiver == null && !self.hasFlags(536870912)) {
										Player candidate = self.nextPlayer(Match.players[self.team][self.markIndex], true);
										self.markIndex = candidate.playerNumber;
										int candidateScore;
										if (!candidate.hasAnyFlag(34701344) && GameView.withinSphere(Match.ball.pos[0], Match.ball.pos[1], Match.ball.pos[2], candidate.pos[0], candidate.pos[1], candidate.pos[2], 51200) && (candidateScore = candidate.scoreSpot() + self.rateShot(candidate.pos[0], candidate.pos[1])) < spotScore) {
											self.kickToward(candidate, useLongPass);
										}
									}
								}
							}

							if (self == Match.activePlayer) {
								// run toward the goal, sidestepping the nearest opponent in front
								self.targetX = Match.GOAL_BOXES[Match.sides[self.opponentTeam]][0] + Match.GOAL_BOXES[Match.sides[self.opponentTeam]][3] >> 1;
								self.targetY = Match.GOAL_BOXES[Match.sides[self.opponentTeam]][1] + Match.GOAL_BOXES[Match.sides[self.opponentTeam]][4] >> 1;
								self.hasTarget = false;
								int dirX = self.targetX - self.pos[0];
								int dirY = self.targetY - self.pos[1];
								// When an opponent ahead is known and sprint is off, the run
								// direction turns 90° away from that opponent, to the side given
								// by the cross product. The result is scaled to 12/16 of speed, so
								// 600 gives 450.
								if (closestToBall != null && !self.hasFlags(Integer.MIN_VALUE)) {
									int awayX = closestToBall.pos[0] - self.pos[0];
									int awayY = closestToBall.pos[1] - self.pos[1];
									if (GameView.crossProduct2Fixed(dirX, dirY, awayX, awayY) < 0) {
										dirX = -awayY;
										dirY = awayX;
									} else {
										dirX = awayY;
										dirY = -awayX;
									}
								}

								self.velocity[0] = dirX;
								self.velocity[1] = dirY;
								GameView.scaleVector2ToLength(self.velocity, self.speed * 12 >> 4);
							}
						} else if (!self.hasFlags(16384)) {
							if (teamIds[self.team] == 0) {
								// Team 0 tackles by lunging at the ball. The lunge is skipped when
								// the segment from the ball a quarter field height further along
								// the same line crosses this side's own goal line.
								if (Match.activePlayer != null && Match.activePlayer.team != self.team && self.collidesWith(Match.ball, 10240) && GameView.randomInt(0, 2000) < reactChance[self.team]) {
									int dx = Match.ball.pos[0] - self.pos[0];
									int dy = Match.ball.pos[1] - self.pos[1];
									scratch3[0] = dx;
									scratch3[1] = dy;
									GameView.scaleVector2ToLength(scratch3, Match.FIELD_HEIGHT / 4);
									if (!GameView.intersectLineClipped(Match.ball.pos[1], Match.ball.pos[0], Match.ball.pos[1] + scratch3[1], Match.ball.pos[0] + scratch3[0], Match.GOAL_BOXES[Match.sides[self.team]][1], Match.GOAL_BOXES[Match.sides[self.team]][0], Match.GOAL_BOXES[Match.sides[self.team]][3], scratch3)) {
										self.dribbleTo(dx, dy);
									}
								}
							} else if (teamIds[self.team] == 1) {
								if (Match.activePlayer == null && Match.servingTeam != self.team && GameView.randomInt(0, 2000) < reactChance[self.team]) {
									self.pullBall();
								}
							} else if (teamIds[self.team] == 2) {
								int victim;
								// Team 2 spins when an opponent is within two frame widths, with a
								// 1 in 750 scale chance.
								if (GameView.randomInt(0, 750) < reactChance[self.team] && (victim = self.findCollision(Match.players[self.opponentTeam], 0, self.getFrameWidth(self.currentFrame()) << 1, 0, 32768)) >= 0) {
									self.turnToward(Match.players[self.opponentTeam][victim]);
									self.spin();
								}
							} else if (teamIds[self.team] == 3) {
								if (Match.activePlayer != null && Match.activePlayer.team != self.team && !ballController.hasFlags(1) && self.collidesWith(Match.activePlayer, 38400) && GameView.randomInt(0, 2000) < reactChance[self.team]) {
									self.turnToward(Match.activePlayer);
									scratch3[0] = Match.activePlayer.pos[0] - self.pos[0];
									scratch3[1] = Match.activePlayer.pos[1] - self.pos[1];
									scratch3[2] = 0;
									self.scaleByTeamSkill(scratch3, (int) GameView.length2((long) scratch3[0], (long) scratch3[1]));
									self.kickAt(scratch3[0], scratch3[1]);
								}
							} else if (teamIds[self.team] == 4 && !self.hasFlags(32) && self.team != Match.servingTeam && GameView.randomInt(0, 300) < reactChance[self.team] && !self.collidesWith(Match.ball, 7680)) {
								int dx = self.pos[0] - Match.ball.pos[0];
								int dy = self.pos[1] - Match.ball.pos[1];
								if (((dx < 0 ? 1 : 0) ^ (Match.ball.vel[0] < 0 ? 1 : 0)) != 0 || ((dy < 0 ? 1 : 0) ^ (Match.ball.vel[1] < 0 ? 1 : 0)) != 0) {
									self.clearBall();
								}
							}

							self.targetX = Match.ball.pos[0];
							self.targetY = Match.ball.pos[1];
							self.hasTarget = false;
							moving = true;
						}
					} else if (self.hasFlags(134217728)) {
						if (self == Match.activePlayer) {
							if (state.hasAnyFlag(19456)) {
								Player receiver = self.findNearestOpponent(true);
								self.rateShot(receiver.pos[0], receiver.pos[1]);
								self.kickToward(receiver, useLongPass);
							}
						} else {
							self.followBall();
							if (self.isIdle()) {
								Match.ball.attachTo(self);
							} else {
								self.hasTarget = false;
								moving = true;
							}
						}
					} else if (self.hasFlags(268435456)) {
						self.followBall();
						self.hasTarget = false;
						moving = true;
					} else {
						self.updateTargetPosition();
						moving = true;
					}

					self.setFlag(2097152, moving);
				}

				Player self = this;
				if (this.hasFlags(2097152)) {
					if (self.hasTarget) {
						// Within 1024 of the waypoint, the waypoint is dropped and the next tick
						// heads to the real target.
						if (GameView.withinSphere(self.pos[0], self.pos[1], 0, self.holdX, self.holdY, 0, 1024)) {
							self.hasTarget = false;
						}
					} else if (GameView.withinSphere(self.pos[0], self.pos[1], 0, self.targetX, self.targetY, 0, 1024)) {
						// At the target, the moving flags clear and each axis snaps exactly onto
						// the target once its speed is below tuning column 6.
						self.setFlag(6291456, false);
						self.velocity[0] = 0;
						self.velocity[1] = 0;
						self.velocity[2] = 0;
						if (Math.abs(self.vel[0]) < tuningTable[Match.worldIndex][6]) {
							self.vel[0] = 0;
							self.pos[0] = self.targetX;
						}

						if (Math.abs(self.vel[1]) < tuningTable[Match.worldIndex][6]) {
							self.vel[1] = 0;
							self.pos[1] = self.targetY;
						}
					}

					// Rechecked because the arrival step above may have just cleared the moving
					// flag.
					if (self.hasFlags(2097152)) {
						if (self.hasTarget) {
							self.moveTowards(self.holdX, self.holdY, 0, false);
						} else {
							self.moveTowards(self.targetX, self.targetY, 0, true);
						}
					}
				}
			}
		} else if (this.hasFlags(262144)) {
			// pull a loose ball toward this player
			this.turnToward(Match.ball);
			if (Match.isBallLive() && Match.activePlayer == null) {
				scratch3[0] = this.pos[0] - Match.ball.pos[0];
				scratch3[1] = this.pos[1] - Match.ball.pos[1];
				scratch3[2] = this.pos[2] - Match.ball.pos[2];
				GameView.scaleVector3ToLength(scratch3, 500);
				Match.ball.vel[0] += scratch3[0];
				Match.ball.vel[1] += scratch3[1];
				Match.ball.vel[2] += scratch3[2];
			}
		} else if (this.hasFlags(524288)) {
			// Spin move: facing advances one step per tick, the point two frame widths out is
			// stored in trail for drawing, and opponents within that reach are knocked down for
			// 150 ticks.
			int next;
			if ((next = this.facing + 1) > 7) {
				next = 0;
			}

			this.setFacing((byte) next);
			scratch3[0] = GameView.DIRECTIONS[this.facing][0];
			scratch3[1] = GameView.DIRECTIONS[this.facing][1];
			int reach = width << 1;
			GameView.scaleVector2(scratch3, 100, reach);
			scratch3[0] += this.pos[0];
			scratch3[1] += this.pos[1];
			trail[this.playerNumber][this.facing << 1] = GameView.toScreenX(scratch3[0]);
			trail[this.playerNumber][(this.facing << 1) + 1] = GameView.toScreenY(scratch3[1]);

			for (int i = 0; i < Match.players[this.opponentTeam].length; ++i) {
				Player other;
				// hasFlagsAndNot(0, 32768) selects only opponents without flag 32768.
				if ((other = Match.players[this.opponentTeam][i]).hasFlagsAndNot(0, 32768) && GameView.withinSphere(scratch3[0], scratch3[1], 0, other.pos[0], other.pos[1], other.pos[2], reach)) {
					other.hitBy(150, 0, 0, 0);
				}
			}
		}

		this.vel[0] += this.velocity[0];
		this.vel[1] += this.velocity[1];
		this.vel[2] += this.velocity[2];
		this.applyPhysics();
		// Outside palette 1 and with none of the 2064416 action flags, the player returns to
		// sequence 1 at a random frame, so several players do not step in unison.
		if (!this.hasPalette(1) && !this.hasAnyFlag(2064416)) {
			this.setFrame(1, true, false);
			this.frameIndex = (byte) GameView.randomInt(1, this.getFrameCount());
		}

		if (this.hasPalette(1)) {
			if (this.prevPos[0] == this.pos[0] && this.prevPos[1] == this.pos[1]) {
				this.frameDelay = 0;
				this.frameIndex = 4;
				if (this != Match.controlledPlayer) {
					this.turnToward(Match.ball);
				}
			} else {
				// Animation speed follows squared movement per tick. Under 256 the player holds
				// frame 4. Under 55296 the delay is 1024, under 262144 it is 512, and otherwise
				// 256. Example: a step of (100, 100) gives 20000, so 1024.
				int dx = this.pos[0] - this.prevPos[0];
				int dy = this.pos[1] - this.prevPos[1];
				this.setFacing(GameView.directionFromVector(dx, dy));
				long distSq;
				if ((distSq = dx * dx + dy * dy) < 256L) {
					this.frameDelay = 0;
					this.frameIndex = 4;
				}

				if (distSq < 55296L) {
					this.frameDelay = 1024;
				} else if (distSq < 262144L) {
					this.frameDelay = 512;
				} else {
					this.frameDelay = 256;
				}
			}
		} else if (teamIds[this.team] == 4 && this.hasPalette(3) || this.hasFlags(67108864) && this.hasPalette(3)) {
			this.setFacing(GameView.directionFromVector(this.pos[0] - this.prevPos[0], this.pos[1] - this.prevPos[1]));
		}

		if (this.pos[0] == this.prevPos[0] && this.pos[1] == this.prevPos[1] && this.pos[2] == this.prevPos[2]) {
			if (this.hasFlags(67108864)) {
				this.carryBall();
			}
		} else {
			Player self = this;
			Widget state = Match.peekInstance();
			int ownWidth = self.getFrameWidth(self.currentFrame());
			if (self == Match.activePlayer) {
				self.carryBall();
			} else {
				int victim;
				// A dribble lunge (65536) knocks down an opponent it runs into for 50 ticks and
				// passes on half its velocity.
				if (self.hasFlags(65536) && (victim = self.findCollision(Match.players[self.opponentTeam], 0, ownWidth, 0, 98304)) >= 0) {
					Match.players[self.opponentTeam][victim].hitBy(50, self.vel[0] >> 1, self.vel[1] >> 1, 0);
				}
			}

			// The zone flag 8192 is set on entering a zone and cleared once no blinker overlaps
			// within 1280.
			if (!state.hasFlags(256)) {
				if (self.hasFlags(8192)) {
					if (self.findCollision(Match.blinkers, 0, 1280, 0, 0) < 0) {
						self.setFlag(8192, false);
					}
				} else if (self.inZone(ownWidth)) {
					self.setFlag(8192, true);
				}

				// findTarget may push the player back through onTargetFound. marker records
				// whether a bouncer, or an off-field barrier for non-keepers, was hit.
				int marker = 0 | (self.findTarget(Match.bouncerSegments, scratch3) >= 0 ? 1 : 0);
				if (self.isOutsideField() && !self.hasFlags(67108864)) {
					marker |= self.findTarget(Match.BARRIERS, scratch3) >= 0 ? 1 : 0;
				}

				if (self.hasFlags(67108864)) {
					// keep the goalkeeper inside its own area
					if (GameView.rectOverlaps(self.prevPos[0], self.prevPos[1], self.prevPos[0], self.prevPos[1], Match.GOAL_AREAS[Match.sides[self.team]][0], Match.GOAL_AREAS[Match.sides[self.team]][1], Match.GOAL_AREAS[Match.sides[self.team]][2], Match.GOAL_AREAS[Match.sides[self.team]][3]) && !GameView.rectOverlaps(self.pos[0], self.pos[1], self.pos[0], self.pos[1], Match.GOAL_AREAS[Match.sides[self.team]][0], Match.GOAL_AREAS[Match.sides[self.team]][1], Match.GOAL_AREAS[Match.sides[self.team]][2], Match.GOAL_AREAS[Match.sides[self.team]][3])) {
						self.pos[0] = self.prevPos[0];
						self.pos[1] = self.prevPos[1];
					}
				} else if (marker != 0 && teamIds[self.team] == 4 && self != Match.controlledPlayer) {
					self.clearBall();
				}
			}
		}

		// Saved last. The next tick compares against it to detect a still player, and
		// onTargetFound rewrites it during collisions.
		this.prevPos[0] = this.pos[0];
		this.prevPos[1] = this.pos[1];
		this.prevPos[2] = this.pos[2];
	}

	/**
	 * Lower means a better spot to hold or receive the ball. Each opponent within 15360 adds 5,
	 * within 7680 another 5, and in front toward the opponent goal another 5. Distance to that
	 * goal adds distance * 20 / FIELD_HEIGHT. Any of the sprint, boost or flag-536870912 bits
	 * subtract 10, standing in this side's own goal area adds 10, and standing in the opponent's
	 * area subtracts 5. Example: one opponent 10000 away in front, with the goal half a field
	 * height away, gives 5 + 5 + 10 = 20.
	 */
	private int scoreSpot() {
		int score = 0;
		boolean isCarrier;
		if ((isCarrier = this == Match.activePlayer)) {
			nearCount = 0;
			faceCount = 0;
			ballCount = 0;
			closestToBall = null;
		}

		int bestDistSq = Integer.MAX_VALUE;
		int toGoalX = (Match.GOAL_BOXES[Match.sides[this.opponentTeam]][0] + Match.GOAL_BOXES[Match.sides[this.opponentTeam]][3] >> 1) - this.pos[0];
		int toGoalY = (Match.GOAL_BOXES[Match.sides[this.opponentTeam]][1] + Match.GOAL_BOXES[Match.sides[this.opponentTeam]][4] >> 1) - this.pos[1];

		for (int i = 0; i < Match.players[this.opponentTeam].length; ++i) {
			Player other = Match.players[this.opponentTeam][i];
			if (GameView.withinSphere(this.pos[0], this.pos[1], this.pos[2], other.pos[0], other.pos[1], other.pos[2], 15360)) {
				score += 5;
				if (isCarrier) {
					nearbyPlayers[nearCount] = other;
					++nearCount;
				}

				if (GameView.withinSphere(this.pos[0], this.pos[1], this.pos[2], other.pos[0], other.pos[1], other.pos[2], 7680)) {
					score += 5;
					if (isCarrier) {
						++faceCount;
					}
				}

				int dx = other.pos[0] - this.pos[0];
				int dy = other.pos[1] - this.pos[1];
				if (GameView.dotProduct2(dx, dy, toGoalX, toGoalY) > 0) {
					score += 5;
					if (isCarrier) {
						++ballCount;
						int distSq;
						if ((distSq = dx * dx + dy * dy) < bestDistSq) {
							bestDistSq = distSq;
							closestToBall = other;
						}
					}
				}
			}
		}

		int goalDistance = (int) GameView.length3(toGoalX, toGoalY, 0L);
		score += goalDistance * 20 / Match.FIELD_HEIGHT;
		if (this.hasAnyFlag(-536870912)) {
			score -= 10;
		}

		int zone;
		if ((zone = GameView.findRect(this.pos[0], this.pos[1], this.pos[0], this.pos[1], Match.GOAL_AREAS, 0)) == Match.sides[this.team]) {
			score += 10;
		} else if (zone == Match.sides[this.opponentTeam]) {
			score -= 5;
		}

		return score;
	}

	/**
	 * Pass cost from the ball to (x, y): 5, plus 10 when an opponent overlaps the target, plus
	 * distance * 20 / FIELD_HEIGHT. Either a blocked target or a distance score above 7 sets
	 * useLongPass. Example: FIELD_HEIGHT 100000 and distance 40000 give 8, so the pass is long.
	 */
	private int rateShot(int x, int y) {
		int score = 5;
		useLongPass = false;
		if (Match.ball.findOverlap(Match.players[this.opponentTeam], 0, x, y, 0, Match.ball.getFrameWidth(Match.ball.currentFrame()), 0, 0) >= 0) {
			score = score + 10;
			useLongPass = true;
		}

		int distanceScore;
		if ((distanceScore = (int) GameView.length3(x - Match.ball.pos[0], y - Match.ball.pos[1], 0L) * 20 / Match.FIELD_HEIGHT) > 7) {
			useLongPass = true;
		}

		return score + distanceScore;
	}

	/**
	 * Marks the target as pass receiver and aims at it. The planar length is clamped to 3000-7000,
	 * so 9000 becomes 7000. A flat pass lifts by dist / 16 (437 at 7000), and a chip sets lift
	 * equal to dist before shrinking by 181. Jitter is applied last, and a controlled passer gives
	 * up control.
	 */
	private void kickToward(Player target, boolean useChip) {
		Match.passReceiver = target;
		scratch3[0] = target.pos[0] - this.pos[0];
		scratch3[1] = target.pos[1] - this.pos[1];

		scratch3[2] = 0;
		GameView.shrinkVector3(scratch3, 20);
		int dist;
		if ((dist = (int) GameView.length3(scratch3[0], scratch3[1], scratch3[2])) < 3000) {
			GameView.scaleVector3(scratch3, dist, 3000);
			dist = 3000;
		} else if (dist > 7000) {
			GameView.scaleVector3(scratch3, dist, 7000);
			dist = 7000;
		}

		if (useChip) {
			scratch3[2] = dist;
			GameView.shrinkVector3(scratch3, 181);
		} else {
			scratch3[2] = dist >> 4;
		}

		this.scaleByTeamSkill(scratch3, dist);
		this.applyKick(scratch3);
		if (this == Match.controlledPlayer) {
			Match.controlledPlayer = null;
		}

	}

	/**
	 * Adds magnitude * random(-spread, spread) >> 10 to each component, with spread = 100 -
	 * kickJitter. Example: magnitude 7000 and jitter 80 give up to ±136 per axis, and jitter 100
	 * gives none.
	 */
	private void scaleByTeamSkill(int[] vector, long magnitude) {
		int spread;
		if ((spread = 100 - kickJitter[this.team]) > 0) {
			vector[0] = (int) (vector[0] + (magnitude * GameView.randomInt(-spread, spread) >> 10));
			vector[1] = (int) (vector[1] + (magnitude * GameView.randomInt(-spread, spread) >> 10));
			vector[2] = (int) (vector[2] + (magnitude * GameView.randomInt(-spread, spread) >> 10));
		}

	}

	/**
	 * Has effect only for the ball holder. Under flag 536870912 the kick becomes a flat 7000 shot
	 * with shake and sets state flag 134217728. Either way the state's 23552 flags clear and the
	 * kicker is locked for 10 ticks.
	 */
	private void applyKick(int[] impulse) {
		if (this == Match.activePlayer) {
			Widget state = Match.peekInstance();
			if (this.hasFlags(536870912)) {
				scratch3[0] = impulse[0];
				scratch3[1] = impulse[1];
				GameView.scaleVector2ToLength(scratch3, 7000);
				state.setFlag(134217728, true);
				Match.ball.kick(scratch3[0], scratch3[1], 0);
				Match.queueSound(1);
				GameView.setShake(10);
			} else {
				Match.ball.kick(impulse[0], impulse[1], impulse[2]);
				Match.queueSound(9);
			}

			state.setFlag(23552, false);
			this.actionTimer = 10;
			this.replaceFlags(33554432, 939524096);
		}

	}

	/**
	 * One-shot lunge at speed 3000 in the given direction, lasting 10 ticks. It is ignored while a
	 * lunge is already running.
	 */
	private void dribbleTo(int dirX, int dirY) {
		if (!this.hasFlags(65536)) {
			this.setFlag(65536, true);
			this.cooldown = 10;
			this.setFrame(3, false, false);
			this.vel[0] = dirX;
			this.vel[1] = dirY;
			this.vel[2] = 0;
			GameView.scaleVector3ToLength(this.vel, 3000);
			this.clearTargetRefs();
		}

	}

	private void spin() {
		if (!this.hasFlags(524288)) {
			this.setFlag(524288, true);
			this.cooldown = 8;
			byte startIndex;
			// Starts two facings back so the per-tick rotation in update sweeps around from
			// behind. The trail is wiped so drawFrame draws only points recorded in this spin.
			if ((startIndex = (byte) (this.facing - 2)) < 0) {
				startIndex = (byte) (startIndex + 8);
			}

			this.setFacing(startIndex);
			this.setFrame(3, false, false);

			for (int i = 0; i < trail[this.playerNumber].length; ++i) {
				trail[this.playerNumber][i] = Integer.MIN_VALUE;
			}

			this.clearTargetRefs();
			if (this.isVisible()) {
				Match.queueSound(11 + this.team);
			}
		}

	}

	private void pullBall() {
		if (!this.hasFlags(262144)) {
			this.setFlag(262144, true);
			// Pull duration is reactChance / 5 ticks, with a minimum of 2. Example: 30 gives 6.
			this.cooldown = (short) (reactChance[this.team] * 10 / 50);
			if (this.cooldown < 2) {
				this.cooldown = 2;
			}

			this.setFrame(3, false, false);
			this.clearTargetRefs();
			if (this.isVisible()) {
				Match.queueSound(11 + this.team);
			}
		}

	}

	/**
	 * Launches team 3's ballController only when it exists and its flag 1 is clear, and stops this
	 * player's steering for the tick.
	 */
	private void kickAt(int dirX, int dirY) {
		if (ballController != null && !ballController.hasFlags(1)) {
			this.setFrame(3, false, false);
			this.velocity[0] = 0;
			this.velocity[1] = 0;
			this.velocity[2] = 0;
			ballController.launchFrom(this, dirX, dirY);
		}

	}

	/**
	 * A second call while hovering ends the cooldown, so update brings the player down. A first
	 * call starts the hover at speed 300.
	 */
	private void clearBall() {
		if (this.hasFlags(131072)) {
			this.cooldown = 0;
		} else {
			this.setFlag(131168, true);
			this.cooldown = (short) (reactChance[this.team] * 50 / 50);
			if (this.cooldown < 2) {
				this.cooldown = 5;
			}

			this.setFrame(3, false, false);
			this.speed = 300;
			if (this.isVisible()) {
				Match.queueSound(11 + this.team);
			}
		}

	}

	/**
	 * Knocks the player down for lifeTicks unless sprint (Integer.MIN_VALUE) is active, in which
	 * case it returns false and nothing changes. At most one running special move is cancelled,
	 * any held ball is dropped with this player's velocity, and a nonzero push turns the player to
	 * face it.
	 */
	final boolean hitBy(int lifeTicks, int velX, int velY, int velZ) {
		if (!this.hasFlags(Integer.MIN_VALUE)) {
			this.cooldown = 0;
			if (this.hasFlags(131072)) {
				this.setFlag(131136, false);
				this.speed = speedScale[this.team] * tuningTable[Match.worldIndex][7] >> 8;
			} else if (this.hasFlags(524288)) {
				this.setFlag(524288, false);
			} else if (this.hasFlags(262144)) {
				this.setFlag(262144, false);
			} else if (this.hasFlags(65536)) {
				this.setFlag(65536, false);
			}

			this.releaseBall();
			this.setFlag(33587232, true);
			this.actionTimer = (short) lifeTicks;
			this.setFrame(2, false, false);
			this.clearTargetRefs();
			this.vel[0] += velX;
			this.vel[1] += velY;
			this.vel[2] += velZ;
			if (velX != 0 || velY != 0) {
				this.setFacing(GameView.directionFromVector(velX, velY));
			}

			if (this.isVisible()) {
				Match.queueSound(8);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The dropped ball keeps the carrier's velocity, and the carrier is locked for 20 ticks.
	 */
	final void releaseBall() {
		if (Match.activePlayer == this) {
			this.actionTimer = 20;
			this.setFlag(33554432, true);
			Match.ball.vel[0] = this.vel[0];
			Match.ball.vel[1] = this.vel[1];
			Match.ball.vel[2] = this.vel[2];
			Match.activePlayer = null;
		}

	}

	/**
	 * Negative indices are ignored. frameOffset is row 0 of the sheet's palette data for this
	 * facing, moved one step toward zero.
	 */
	private void setFacing(byte index) {
		if (index >= 0) {
			this.facing = index;
			this.frameOffset = this.sheet.paletteData[0][this.facing];
			if (this.frameOffset < 0) {
				++this.frameOffset;
			} else {
				--this.frameOffset;
			}
		}

	}

	/**
	 * Chooses where the player should stand. Line-up states (4292608) use a kickoff row, or the
	 * computeOffset line when 32768 is unset. A keeper otherwise heads to its own end line. Open
	 * play blends formation cells, and set pieces read animTable. Coordinates come as 0-15
	 * sixteenths of the field, are mirrored for side 1, and are offset by FIELD_LEFT/FIELD_TOP.
	 */
	final void updateTargetPosition() {
		Widget state;
		if ((state = Match.peekInstance()).hasAnyFlag(4292608)) {
			if (state.hasFlags(32768)) {
				int sideDir = Match.sides[this.team] == 0 ? -1 : 1;
				int frameWidth = this.getFrameWidth(this.currentFrame());
				int spacing = frameWidth * 3;
				this.targetX = Match.FIELD_CENTER_X - spacing * this.playerNumber;
				// Kickoff line: each player one step further left and one step back from seven
				// double widths toward this side's half.
				this.targetY = Match.FIELD_CENTER_Y + 7 * (frameWidth << 1) * sideDir - this.playerNumber * (frameWidth << 1) * sideDir;
			} else {
				this.computeOffset(scratch3);
				this.targetX = scratch3[0];
				this.targetY = scratch3[1];
			}
		} else if (this.hasFlags(67108864)) {
			this.targetX = Match.FIELD_CENTER_X;
			this.targetY = Match.sides[this.team] == 0 ? Match.FIELD_TOP : Match.FIELD_BOTTOM;
		} else {
			if (!state.hasAnyFlag(32256) && !Match.keeperHasBall()) {
				// blend formation cells weighted by the ball's position
				byte row = (byte) (Match.activePlayer == null || this.team != Match.activePlayer.team ? this.playerNumber : this.playerNumber + 5);
				long sumX = 0L;
				long sumY = 0L;

				for (int k = 0; k < 4; ++k) {
					if (Match.ball.weights[k] > 0 && Match.ball.indices[k] < strategyData[this.team][row].length) {
						int cell = Match.sides[this.team] == 0 ? (int) Match.ball.indices[k] : strategyData[this.team][row].length - 1 - Match.ball.indices[k];
						sumX += (long) (strategyData[this.team][row][cell] >>> 4 & 15) * Match.FIELD_WIDTH * Match.ball.weights[k];
						sumY += (long) (strategyData[this.team][row][cell] & 15) * Match.FIELD_HEIGHT * Match.ball.weights[k];
					}
				}

				// A negative sum means the long arithmetic wrapped, and it is reported as an error
				// instead of placing the player.
				if (sumX < 0L || sumY < 0L) {
					throw new RuntimeException("strategy position overflow");
				}

				this.targetX = (int) (sumX >> 14);
				this.targetY = (int) (sumY >> 14);
			} else {
				byte row = (byte) (this.team == Match.servingTeam ? this.playerNumber + 5 : this.playerNumber);
				byte packed;
				if (state.hasAnyFlag(16896)) {
					packed = animTable[row][14];
				} else if (!Match.keeperHasBall() && !state.hasFlags(4096)) {
					if (state.hasFlags(2048)) {
						int band;
						// Ball-height band 0-6 in CELL_HEIGHT steps. Column group 0 or 7 depends
						// on which half of the field width the ball is in, and both are mirrored
						// for side 1.
						if ((band = (Match.ball.pos[1] - Match.FIELD_TOP) / Match.CELL_HEIGHT) < 0) {
							band = 0;
						} else if (band > 6) {
							band = 6;
						}

						int column = (Match.ball.pos[0] < Match.FIELD_CENTER_X) ^ (Match.sides[this.team] != 0) ? 0 : 7;
						if (Match.sides[this.team] != 0) {
							band = 6 - band;
						}

						packed = animTable[row][column + band];
					} else {
						if (!state.hasFlags(1024)) {
							// Reaching this point without state flag 1024 means no situation
							// column applies.
							throw new IllegalStateException();
						}

						int column = (Match.ball.pos[0] < Match.FIELD_CENTER_X) ^ (Match.sides[this.team] != 0) ? 16 : 17;
						packed = animTable[row][column];
					}
				} else {
					packed = animTable[row][15];
				}

				// Example: packed 0x48 gives x = 4 × FIELD_WIDTH / 16 and y = 8 × FIELD_HEIGHT /
				// 16 before mirroring.
				this.targetX = (packed >>> 4 & 15) * Match.FIELD_WIDTH >> 4;
				this.targetY = (packed & 15) * Match.FIELD_HEIGHT >> 4;
			}

			if (Match.sides[this.team] == 1) {
				this.targetX = Match.FIELD_WIDTH - this.targetX;
				this.targetY = Match.FIELD_HEIGHT - this.targetY;
			}

			this.targetX += Match.FIELD_LEFT;
			this.targetY += Match.FIELD_TOP;
		}

		// A path that crosses the x = FIELD_LEFT line goes through a waypoint on it. Entering
		// keeps the current y, and leaving uses the target y.
		if (this.pos[0] < Match.FIELD_LEFT && this.targetX > Match.FIELD_LEFT) {
			this.holdX = Match.FIELD_LEFT;
			this.holdY = this.pos[1];
			this.hasTarget = true;
		} else if (this.pos[0] > Match.FIELD_LEFT && this.targetX < Match.FIELD_LEFT) {
			this.holdX = Match.FIELD_LEFT;
			this.holdY = this.targetY;
			this.hasTarget = true;
		} else {
			this.hasTarget = false;
		}

	}

	/**
	 * Draws marker frame 1 of sheet 5 over the controlled player, aligned by that frame's box
	 * offset.
	 */
	final void drawMarker(Graphics graphics) {
		super.drawMarker(graphics);
		if (this == Match.controlledPlayer) {
			int screenX = GameView.toScreenX(this.pos[0]);
			int screenY = GameView.toScreenY(this.pos[1]);
			short[] box = Match.sheets[5].getFrameBox(1);
			Match.sheets[5].drawFrame(graphics, screenX - box[0], screenY - box[1], 1, false);
		}

	}

	final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flip) {
		int index;
		if (this.hasFlags(131072)) {
			// The hover shows specialModel, advancing one frame every two ticks. Example:
			// frameCount 4 gives indices 1 to 4.
			index = 1 + (Match.tick % (specialModel.frameCount << 1) >> 1);
			short[] box = specialModel.getFrameBox(index);
			specialModel.drawFrame(graphics, x - box[0], y - box[1], index, false);
		} else if (this.hasFlags(524288)) {
			// fading trail of the spin
			int lift = GameView.pixelToTile(this.getFrameWidth(this.currentFrame()));
			int color = 16777215;
			index = this.facing;
			int previous;
			if ((previous = this.facing - 1) < 0) {
				previous = 7;
			}

			// Walks backward from the current facing through recorded trail points and stops at
			// the first unset one. Each segment starts at white and is darkened by an equal step
			// in every RGB channel.
			do {
				if (trail[this.playerNumber][index << 1] == Integer.MIN_VALUE || trail[this.playerNumber][previous << 1] == Integer.MIN_VALUE) {
					break;
				}

				graphics.setColor(color);
				graphics.drawLine(trail[this.playerNumber][index << 1], trail[this.playerNumber][(index << 1) + 1] - lift, trail[this.playerNumber][previous << 1], trail[this.playerNumber][(previous << 1) + 1] - lift);
				color -= 2105376;
				index = previous;
				--previous;
				if (previous < 0) {
					previous = 7;
				}
			} while (index != this.facing);
		}

		// In the last 20 sprint ticks the sprint flag is hidden from the base draw for 2 of every
		// 4 ticks, then restored.
		if (this.hasFlags(Integer.MIN_VALUE) && this.sprintTimer <= 20 && this.sprintTimer % 4 < 2) {
			this.setFlag(Integer.MIN_VALUE, false);
			super.drawFrame(graphics, x, y, frame, flip);
			this.setFlag(Integer.MIN_VALUE, true);
		} else {
			super.drawFrame(graphics, x, y, frame, flip);
		}

	}

	/**
	 * Collision response. prevPos is redone as the offset plus a 5-unit vector along the old
	 * prevPos-minus-offset direction. On the first axis where the hit box is flat, vel is zeroed
	 * and pos reset to prevPos. If pos still differs from prevPos, the remaining collisions are
	 * checked again.
	 */
	final void onTargetFound(int[][] boxes, int boxIndex, int[] offset) {
		this.prevPos[0] -= offset[0];
		this.prevPos[1] -= offset[1];
		this.prevPos[2] -= offset[2];
		GameView.scaleVector3ToLength(this.prevPos, GameView.UNIT * 5);
		this.prevPos[0] += offset[0];
		this.prevPos[1] += offset[1];
		this.prevPos[2] += offset[2];

		for (int axis = 0; axis < 3; ++axis) {
			if (boxes[boxIndex][axis] == boxes[boxIndex][axis + 3]) {
				this.vel[axis] = 0;
				this.pos[axis] = this.prevPos[axis];
				break;
			}
		}

		if (this.pos[0] != this.prevPos[0] || this.pos[1] != this.prevPos[1] || this.pos[2] != this.prevPos[2]) {
			this.findTarget(boxes, offset);
		}

	}

	/**
	 * True when neither moving flag (2097152 or 4194304) is set.
	 */
	final boolean isIdle() {
		if (!this.hasFlags(6291456)) {
			return true;
		} else {
			return false;
		}
	}

	final void snapToTarget() {
		this.setPosition(this.targetX, this.targetY, 0);
		this.hasTarget = false;
	}

	/**
	 * False during any of the 1933312 states, or when flag 32 is set without the hover flag
	 * 131072.
	 */
	final boolean canAct() {
		if (!this.hasAnyFlag(1933312) && !this.hasFlagsAndNot(32, 131072)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops this player from the controlled and pass-receiver slots so no user input or pass stays
	 * aimed at it.
	 */
	final void clearTargetRefs() {
		if (this == Match.controlledPlayer) {
			Match.controlledPlayer = null;
		}

		if (this == Match.passReceiver) {
			Match.passReceiver = null;
		}

	}

	private void turnToward(Sprite other) {
		this.setFacing(GameView.directionFromVector(other.pos[0] - this.pos[0], other.pos[1] - this.pos[1]));
	}

	/**
	 * Stands one ball width off the ball. y shifts by side under state flags 20480 (the opposite
	 * way under 1024), and x shifts outward toward the ball's half under 3072.
	 */
	final void followBall() {
		Widget state = Match.peekInstance();
		int offset = Match.ball.getFrameWidth(1);
		this.targetX = Match.ball.pos[0];
		this.targetY = Match.ball.pos[1];
		if (state.hasAnyFlag(20480)) {
			if (Match.sides[this.team] == 0) {
				this.targetY -= offset;
			} else {
				this.targetY += offset;
			}
		} else if (state.hasAnyFlag(1024)) {
			if (Match.sides[this.team] != 0) {
				this.targetY -= offset;
			} else {
				this.targetY += offset;
			}
		}

		if (state.hasAnyFlag(3072)) {
			if (Match.ball.pos[0] < Match.FIELD_CENTER_X) {
				this.targetX -= offset;
			} else {
				this.targetX += offset;
			}
		}

	}

	final void startSprint() {
		this.setFlag(Integer.MIN_VALUE, true);
		this.sprintTimer = 150;
		Match.queueSound(6);
	}

	final void startBoost() {
		this.setFlag(1073741824, true);
		this.sprintTimer = 100;
	}

	final void enterStun() {
		this.setFlag(536870912, true);
	}

	final boolean isBallCarrier() {
		// True when this is the marked player while the marker shows a nonzero frame. Outside
		// marking mode it is also true when this is the pending pass target of a controlled
		// teammate who holds the ball.
		if (this == Match.markedPlayer && Match.marker.currentFrame() != 0 || Match.markedPlayer == null && Match.controlledPlayer != null && passTarget == this.playerNumber && Match.controlledPlayer == Match.activePlayer && Match.controlledPlayer.team == this.team) {
			return true;
		} else {
			return false;
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Callers write throw rethrow(...), so the compiler sees each branch end. The unchecked
		// cast lets the original throwable escape unchanged.
		throw (T) thrown;
	}
}
