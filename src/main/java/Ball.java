// the match ball: flight, bounces, carrying, goals and the lines it goes out over
final class Ball extends Sprite {
	// air damping, ground drag, friction, gravity, bounce threshold, bounce factor
	private static final short[] BALL_PHYSICS = { 250, 242, 40, 300, -600, -100, 0 };
	private static int[] hit = new int[3];

	byte zone = -1; // index in GOAL_BOXES of the goal the ball is in
	byte side = 0; // team that touched the ball last
	int[] outAt = new int[] { 0, 0 }; // where the ball crossed the field's edge
	private boolean out = false;
	// the four cells of the 5 x 7 formation grid around the ball, weights sum to 1024
	int[] weights = new int[4];
	int[] indices = new int[4];
	short actionTimer = 0; // the ball cannot be taken while it runs

	Ball() {
		super(Match.sheets[4]);
		physics = BALL_PHYSICS;
	}

	final void resetFlags() {
		super.resetFlags();
		setPosition(Match.FIELD_CENTER_X, Match.FIELD_CENTER_Y, 0);
		zone = -1;
		out = false;
		actionTimer = 0;
	}

	final boolean isOut() {
		return out;
	}

	final boolean attachTo(Player player) {
		if (out || actionTimer > 0 || player.hasFlags(33554432)) return false; // 33554432: just kicked or knocked
		Match.activePlayer = player;
		Match.passReceiver = null;
		side = player.team;
		vel[0] = vel[1] = vel[2] = 0;
		setFlag(32, false);
		return true;
	}

	final void kick(int vx, int vy, int vz) {
		if (Match.activePlayer != null) Match.activePlayer.releaseBall();
		vel[0] = vx;
		vel[1] = vy;
		vel[2] = vz;
		// The airborne flag stays set while the ball is rising or is still above the ground.
		setFlag(32, vz > 0 || pos[2] > 0);
	}

	final void update() {
		super.update();
		if (actionTimer > 0) --actionTimer;
		if (Match.activePlayer == null) {
			applyPhysics();
			findTarget(Match.BARRIERS, hit);
			findTarget(Match.GOAL_POSTS, hit);
			findTarget(Match.GOAL_WALLS, hit);
			findTarget(Match.bouncerSegments, hit);
			if (Match.isBallLive()) {
				// a loose ball goes to the first player who touches it
				for (int t = 0; t < 2 && Match.activePlayer == null; ++t) {
					int i = -1;
					// When attachTo refuses, the scan resumes after that player, so a player who
					// cannot take the ball does not block the rest of the team.
					while ((i = findCollision(Match.players[t], i + 1, getFrameWidth(1), 0, 32768)) >= 0
							&& !attachTo(Match.players[t][i])) { }
				}
			}
		}
		// a power shot or a launched ball flies unstoppable until it is taken or comes to rest
		if (Match.activePlayer != null || (vel[0] | vel[1] | vel[2]) == 0) Match.peekInstance().setFlag(134217728, false);
		zone = -1;
		for (int i = 0; i < Match.GOAL_BOXES.length; ++i) {
			final int[] box = Match.GOAL_BOXES[i];
			// Box entries are x1, y1, z1, x2, y2, z2. The ball counts as in a goal only at or
			// below the box's top height, and when boxes overlap the later one wins.
			if (GameView.rectOverlaps(pos[0], pos[1], pos[0], pos[1], box[0], box[1], box[3], box[4]) && pos[2] <= box[5]) zone = (byte) i;
		}
		// Out is latched once, on the frame the ball leaves the field away from a goal box. Only
		// resetFlags clears it.
		if (!out && zone < 0 && Match.isBallLive() && inField(prevPos) && isOutsideField()) {
			out = true;
			outAt[0] = Math.min(Math.max(pos[0], Match.FIELD_LEFT), Match.FIELD_RIGHT);
			outAt[1] = Math.min(Math.max(pos[1], Match.FIELD_TOP), Match.FIELD_BOTTOM);
		}
		// bilinear weights of the cell centres around the ball
		int fx = pos[0] - Match.FIELD_LEFT - (Match.CELL_WIDTH >> 1);
		int fy = pos[1] - Match.FIELD_TOP - (Match.CELL_HEIGHT >> 1);
		// Clamping col to 0..3 and row to 0..5 keeps the +1, +5 and +6 neighbours inside the 35
		// cells. tx and ty run 0..32, so the weights sum to 32 * 32 = 1024; a ball midway between
		// centres gives 256 to each cell.
		int col = Math.min(Math.max(fx / Match.CELL_WIDTH, 0), 3);
		int row = Math.min(Math.max(fy / Match.CELL_HEIGHT, 0), 5);
		int tx = Math.min(Math.max((fx - col * Match.CELL_WIDTH) * 32 / Match.CELL_WIDTH, 0), 32);
		int ty = Math.min(Math.max((fy - row * Match.CELL_HEIGHT) * 32 / Match.CELL_HEIGHT, 0), 32);
		indices[0] = row * 5 + col;
		indices[1] = indices[0] + 1;
		indices[2] = indices[0] + 5;
		indices[3] = indices[0] + 6;
		weights[0] = (32 - tx) * (32 - ty);
		weights[1] = tx * (32 - ty);
		weights[2] = (32 - tx) * ty;
		weights[3] = tx * ty;
		// This is copied last, so the next frame's crossing test compares against this frame's
		// position.
		prevPos[0] = pos[0];
		prevPos[1] = pos[1];
		prevPos[2] = pos[2];
	}

	private static boolean inField(int[] p) {
		return GameView.rectOverlaps(p[0], p[1], p[0], p[1],
				Match.FIELD_LEFT, Match.FIELD_TOP, Match.FIELD_RIGHT, Match.FIELD_BOTTOM);
	}

	// bounces off walls, posts and seekers; the net stops the ball
	final void onTargetFound(int[][] zone, int idxEdge, int[] v) {
		for (int axis = 0; axis < 3; ++axis) {
			// The edge has no extent along this axis, so its plane is the one that was hit.
			if (zone[idxEdge][axis] == zone[idxEdge][axis + 3]) {
				if (!Match.isCollisionTable(zone)) {
					setPosition(v[0], v[1], v[2]);
					setFlag(32, v[2] > 0);
				} else if (prevPos[axis] != v[axis]) {
					// This mirrors the position across the plane: v = 100 and pos = 104 give 96.
					// The velocity reverses at half speed; -7 >> 1 is -4.
					pos[axis] = (v[axis] << 1) - pos[axis];
					vel[axis] = -vel[axis] >> 1;
				}
				break;
			}
		}
	}
}
