import javax.microedition.lcdui.Graphics;

/**
 * Animation state. frameIndex is 1-based into frameData when it is set, and into the sheet
 * otherwise. 0 is the empty frame, and a negative index draws the same frame mirrored. It is held
 * in a byte, so frame counts above 127 do not fit.
 */
class Sprite extends Widget {
	private byte[] frameData = null;
	int frameTick = 0;
	byte frameOffset = 0;
	byte frameIndex = 0;

	int prevPos[] = new int[] { 0, 0, 0 };
	int pos[] = new int[] { 0, 0, 0 };
	int vel[] = new int[] { 0, 0, 0 };

	short[] physics = null;

	SpriteSheet sheet = null;

	int frameDelay = 0;

	final void setSheet(SpriteSheet newSheet) {
		if (newSheet == null) throw new NullPointerException();
		sheet = newSheet;
		frameTick = 0;
		frameData = null;
		frameIndex = 1;
	}

	Sprite() {}
	Sprite(SpriteSheet ss) { setSheet(ss); }

	void resetFlags() {
		super.resetFlags();
		prevPos[0] = pos[0] = vel[0] = 0;
		prevPos[1] = pos[1] = vel[1] = 0;
		prevPos[2] = pos[2] = vel[2] = 0;
		frameTick = 0;
		frameIndex = 1; // first frame of the sheet
		frameData = null; // default looping frames
		frameDelay = 0;
		setFlag(1 | 16, true); // 16: looped animation
	}

	void update() {
		if (frameDelay == 0 || frameIndex == 0) return; // skip update for static graphics or an empty frame
		// update frame animation
		int advanceSteps = 0;
		int totalFrames = 0;
		int nextFrame = 0;
		// one update step; frame delays are scaled by 256
		frameTick += 256;
		// frameDelay is in 1/256 update steps. 512 advances one frame every second update, and
		// -256 steps one frame back on each update. Any leftover tick is dropped when frameTick
		// resets.
		if ((advanceSteps = frameTick / frameDelay)!= 0) {
			totalFrames = frameData == null ? sheet.frameCount :  frameData.length;
			// The step works on the zero-based magnitude so that the mirror sign survives. The
			// sign is put back after the step.
			nextFrame = (frameIndex < 0 ? -frameIndex : (int) frameIndex ) - 1 + (int) advanceSteps;

			if (advanceSteps > 0) {
					// With 4 frames at frameIndex 4, advancing 1 gives nextFrame 4, which loops to
					// 0 and shows frameIndex 1. Flag 8 marks that the end was reached, and
					// loadFrames clears it.
					if (nextFrame >= totalFrames) { // use modulo operator for repeating frames
						// loop OR reset to last frame
						nextFrame = hasFlags(16) ? nextFrame % totalFrames : (byte)(totalFrames - 1);
						setFlag(8, true);
					}
			} else {
				// Java's % keeps the dividend's sign, so -1 % 4 is -1. Adding totalFrames then
				// gives 3, the last frame.
				if (nextFrame < 0) {
					// loop OR reset to first frame
					nextFrame = hasFlags(16) ? (byte)(totalFrames + nextFrame % totalFrames) : 0;
					setFlag(8, true);
				}
			}
			// reset frame tick
			frameTick = 0;
			nextFrame++;
			frameIndex = (byte)(frameIndex < 0 ? -nextFrame : nextFrame);
		}
	}

	/**
	 * frameOffset moves the frame number away from zero by its magnitude. A negative offset also
	 * flips the mirror sign: frame 3 with offset -2 gives -5, and frame -3 with offset 2 gives -5.
	 */
	final int currentFrame() { // calculate the current drawn SpriteSheet frame
		int iframe =
		frameData == null ? frameIndex
		: frameIndex < 0 ? -frameData[-frameIndex - 1]
		: frameData[ frameIndex - 1];

		return ( frameOffset != 0 ? (iframe < 0
				? (frameOffset < 0 ? -(iframe + frameOffset) : iframe - frameOffset)
				: (frameOffset < 0 ? -(iframe - frameOffset) : iframe + frameOffset)) : iframe);
	}
	private static int scratch[] = new int[] { 0, 0, 0 };

	void drawFrame(Graphics g, int x, int y, int iframe, boolean flipHorz) {
		int l = 0, t = 0, w = 0, h = 0;
		if (pos[2] != 0) {
			// bound clipping on the Sky-Plane
			if (pos[2] < 0 && hasFlags(1024)) {
				// Below the ground plane the clip is cut off at the base line y, so only the part
				// above it shows. The old clip is saved here and restored at the end.
				l = g.getClipX();
				t = g.getClipY();
				w = g.getClipWidth();
				h = g.getClipHeight();
				// Nothing above the base line is visible, and the clip has not been changed yet.
				if (t > y) return;
				g.clipRect(l, t, w, y - t);
			}
			y -= GameView.pixelToTile(pos[2]);
		}
		final short[] spans =  sheet.getFrameSpan(iframe);
		if (GameView.overlapsRectAt(x - spans[0],
				y - spans[1], sheet.cellBox)) {
			// the mark of a player given the sprint power-up
			if (hasFlags(Integer.MIN_VALUE)) {
			// The mark is drawn before the sprite so that the sprite covers it.
			final short[] mark = Match.sheets[8].getFrameSpan(1);
			Match.sheets[8].drawFrame(g, x - mark[0], y - mark[1], 1, false);
			}
			sheet.drawFrame(g, x - spans[0], y - spans[1], iframe, flipHorz);
		}
		// This restores the clip saved above. w stays 0 when the clip was not touched.
		if (w > 0) g.setClip(l, t, w, h);
	}
	void drawMarker(Graphics g) {
		int iframe;
		if ((iframe = currentFrame()) != 0) {
			final short[] spans =  sheet.getFrameSpan(iframe);
			// The ellipse is centred on the sprite position. A span height of 10 gives a marker 25
			// wide and 10 high.
			final int w = (spans[2] * 5 >> 1), x = GameView.toScreenX(pos[0]) - (w >> 1), y = GameView.toScreenY(pos[1]) - (spans[2] >> 1);
			if (GameView.overlapsView(x, y, x + w, y + spans[2])) {
				g.setColor(Match.THEME_COLORS[Match.worldIndex][2]);
				// elliptic marker, 2.5 times as wide as it is high
				g.fillArc(x, y, w, spans[2], 0, 360);
			}
		}
	}

	final void paintFrame(Graphics g) {
		final int iframe = currentFrame();
		drawFrame(g, GameView.toScreenX(pos[0]), GameView.toScreenY(pos[1]), iframe, hasFlags(4)); // 4: flipped horizontally
	}

	final int getX() { return pos[0]; }
	final int getY() { return pos[1]; }

	final int getContentHeight() { return GameView.tileToPixel(sheet.cellBox[3]); }
	final int getContentWidth() { return GameView.tileToPixel(sheet.cellBox[2]); }

	final int getFrameCount() { return frameData == null ? sheet.frameCount : frameData.length; }

	final int getFrameWidth(int iframe) {
		return GameView.tileToPixel(sheet.getFrameSpan(iframe)[2]);
	}

	final int getFrameHeight(int iframe) {
		return GameView.tileToPixel(sheet.getFrameSpan(iframe)[3]);
	}

	/////////////////////////////////////////////////////////////////
	// Programmatic Targeting
	/////////////////////////////////////////////////////////////////
	/* Identify colliding sprites within a configurable pixel range
	 * @param others the array of sprites to find collision against
	 * @param tick  index of the first sprite to test
	 * @param range the range's buffer radius in pixels
	 * @return index of the collided sprite OR -1 if none.
	 */
	final int findCollision(Sprite[] others,
			int tick, int range, int extra, int exceptFlags) {
		// Unlike findOverlap, entries are not checked for null or for this sprite, so others must
		// hold no nulls.
		for (int i = tick; i < others.length; ++i) {
		if (others[i].hasFlagsAndNot(0, exceptFlags) && collidesWith(others[i], range)) return i;
		}
		return -1;
	}
	final boolean collidesWith(Sprite other, int range) {
		// The sphere radius is range plus the other's current frame width in pixels, so it changes
		// with the frame drawn.
		return GameView.withinSphere(
		pos[0], pos[1], pos[2],
		other.pos[0], other.pos[1], other.pos[2],
			range + other.getFrameWidth(other.currentFrame()));
	}
	// find the overlapping collision sprite for a transient trajectory
	/* x, y, z specify an independent position for collision testing
	 * other parameters are identical to findCollision
	 */
	final int findOverlap(Sprite[] others, int tick,
			int x, int y, int z,
			int range, int extra, int exceptFlags) {
		for (int i = tick; i < others.length; i++) {
		if (others[i] != null && others[i] != this
		&& others[i].hasFlagsAndNot(0, exceptFlags) && overlaps(others[i], x, y, z, range)) return i;
		}
		return -1;
	}
	final boolean overlaps(Sprite other, int x, int y, int z, int padding) {
		short[] spans = other.sheet.getFrameSpan(other.currentFrame());
		final int paddingHoriz = padding + GameView.tileToPixel(spans[2]); // inflates rectangular bounds
		final int paddingVert = GameView.tileToPixel(spans[3]); // border for vertical axis
		int v = -1, u = -1;
		// broad-phasing AABBs
		// collider is colliding by flat x-axis
		if ((v = other.pos[0] + paddingHoriz) < pos[0] && v < x) return false;
		if ((u = other.pos[0] - paddingHoriz) > pos[0] && u > x) return false;
		// collider is colliding by flat y-axis
		if ((v = other.pos[1] + paddingHoriz) < pos[1] && v < y) return false;
		if ((u = other.pos[1] - paddingHoriz) > pos[1] && u > y) return false;
		// collider is colliding by vertical z-axis
		if ((v = other.pos[2] + paddingVert + padding) < pos[2] && v < z) return false;
		if ((u = other.pos[2] - padding) > pos[2] && u > z) return false;
		// test if either sprite contains the other (solid-surface)
		if (v >= pos[2] && u <= pos[2] && GameView.withinSphere(
		pos[0], pos[1], 0,
		other.pos[0], other.pos[1], 0, paddingHoriz)) return true;
		boolean hasMove;
		if ((hasMove = (pos[0] != x || pos[1] != y))
		|| pos[2] != z) {
		// collider: is contained by sprite's orthogonal cylinder
			if (v >= z && u <= z && GameView.withinSphere(x, y, z,
			other.pos[0], other.pos[1], other.pos[2], paddingHoriz)) return true;
		// sprite's trajectory: overlapping collider AB
			if (hasMove && GameView.pointNearLine(other.pos[0], other.pos[1],
			pos[0], pos[1], x, y, paddingHoriz)) {
				// intersecting trajectory (projected by axis normal)
				// normal == AB * const = (x, y) - (pos[0], pos[1])
				v = x - pos[0];
				u = y - pos[1];
				// The collider lies between the start and end of the move when its offsets from
				// the two ends project onto the move direction with opposite signs. Long products
				// keep large coordinates from overflowing.
				return ((long)(other.pos[0] - pos[0]) * v + (long)(other.pos[1] - pos[1]) * u < 0)
				!= ((long)(other.pos[0] - x) * v + (long)(other.pos[1] - y) * u < 0);
			 }
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////
	// Programmatic animation
	/////////////////////////////////////////////////////////////////

	final void loadFrames(byte[] frames, int frameDelay, boolean forever) {
		frameData = frames;
		this.frameDelay = frameDelay;
		setFlag(16, forever);
		setFlag(8, false);
		frameTick = 0;
		// A negative delay plays backward, so it starts at the last frame.
		frameIndex = frameDelay < 0 ? (byte) getFrameCount() : (byte) 1;
	}
	final void setFrame(int iframe, boolean forever, boolean frozen) {
		// Palette delays count whole updates and are scaled by 256 to match update, so delay 3
		// gives frameDelay 768. frozen negates the delay, which starts the palette at its last
		// frame and runs it backward.
		loadFrames(sheet.paletteData[iframe], (frozen ?
		-(sheet.paletteIndex[iframe]) : sheet.paletteIndex[iframe]) << 8,
		forever);
	}
	final boolean hasPalette(int index) {
		// This compares array identity, not content.
		return frameData == sheet.paletteData[index] ? true : false; }

	/////////////////////////////////////////////////////////////////
	// Overrides
	/////////////////////////////////////////////////////////////////

	public String toString() { return super.toString() + "\n" + sheet; }

	/////////////////////////////////////////////////////////////////
	// Route Planning
	/////////////////////////////////////////////////////////////////

	final int findTarget(int[][] zone, int[] v) {
		int nearest = Integer.MAX_VALUE;
		int idxEdge = -1;
		if (zone != null) {
			// closest intersection between the route and the zone's polygons
			final int height = getFrameHeight(currentFrame());
			for (int j = 0; j < zone.length; ++j) {
				// Tests the segment from prevPos to pos, and the hit nearest prevPos wins. scratch
				// is static and shared, so each hit is copied into v before the next test. v is
				// left untouched when nothing is hit.
				if (GameView.intersectPolygon(
				pos[0], pos[1], pos[2],
				prevPos[0], prevPos[1], prevPos[2], height, zone[j], scratch)) {
					final int radius = (int) GameView.length3(
					scratch[0] - prevPos[0], scratch[1] - prevPos[1], scratch[2] - prevPos[2]);
					if (radius < nearest) {
					nearest = radius;
					idxEdge = j;
					v[0] = scratch[0];
					v[1] = scratch[1];
					v[2] = scratch[2];
					}
				}
			}
			if (idxEdge != -1) onTargetFound(zone, idxEdge, v);
		}
		return idxEdge;
	}
	void onTargetFound(int[][] zone, int idxEdge, int[] v) { }

	/////////////////////////////////////////////////////////////////
	// Transient Effects
	/////////////////////////////////////////////////////////////////

	final void applyPhysics() { // dynamics requires physics properties
		if (physics == null) return;
		// physics holds factors over 256. [0] scales all axes, [1] scales x and y on the ground,
		// [2] is the friction cutoff, [3] gravity, [4] the bounce threshold and [5] the bounce
		// factor. A velocity of 100 with physics[0] at 240 becomes 93.
		long x = vel[0], y =vel[1], z=vel[2];
		// Gravity applies only with flag 32 set and flag 64 clear.
		if (hasFlagsAndNot(32, 64)) {
			z -= physics[3]; // gravity
		}
		x = (x * physics[0]) >> 8;
		y = (y * physics[0]) >> 8;
		z = (z * physics[0]) >> 8;
		// Without flag 32 the sprite stays on the ground, so vertical speed and height are zeroed.
		if (!hasFlags(32)) {
			if (!hasFlags(128)) {
			// drag force
			x = (x * physics[1]) >> 8;
			y = (y * physics[1]) >> 8;
			}
		// Arithmetic shifts round toward negative infinity, so -1 * 240 >> 8 stays -1. This cutoff
		// is what brings small x and y speeds to zero.
		if (Math.abs(x) < physics[2]) x = 0; // friction:  prevent residual vel
		if (Math.abs(y) < physics[2]) y = 0;
			z = 0;
			pos[2] = 0;
		}
		// position accumulates from sequential decimation of velocity over delta time
		pos[0] += x;
		pos[1] += y;
		pos[2] += z;

		// 1088 is 1024 | 64.
		if (pos[2] <= 0 && z <= 0 && hasFlagsAndNot(32, 1088)) {
			// Only a downward speed beyond physics[4] bounces, and a negative physics[5] flips its
			// sign: z of -40 with physics[5] at -128 becomes 20.
			if (physics[5] < 0 && z < physics[4]) {
			// bouncing negates vertical momentum
			z = z * physics[5] >> 8;
			final int dh = prevPos[2] - pos[2];
			// The depth below ground is mirrored upward. It is then lowered by gravity scaled by
			// the share of the last drop that lay below ground, in 1/256 units doubled by the
			// 7-bit shift. A dh of 0 skips the division.
			pos[2] = -pos[2];
			long offset = dh == 0 ? 0 : (pos[2] << 8) / dh;
			pos[2] -= (offset * physics[3] >> 7);
			} else {
			z = 0;
			pos[2] = 0;
			// Landing clears flag 32, so gravity stops until the flag is set again.
			setFlag(32, false);
			}
		}
		vel[0] = (int) x;
		vel[1] = (int) y;
		vel[2] = (int) z;
	}
	void setPosition(int x, int y, int z) {
		// prevPos is set as well, so findTarget sees a zero-length segment until prevPos changes.
		pos[0] = prevPos[0] = x;
		pos[1] = prevPos[1] = y;
		pos[2] = prevPos[2] = z;
		vel[0] = vel[1] = vel[2] = 0;
	}

	final boolean isBelow(Sprite other) {
		// A sprite with flag 4096 always counts as below one without it. Between equals, the one
		// with the smaller y is below.
		if (hasFlags(4096)) {
			if (!other.hasFlags(4096)) return true; }
		else { if (other.hasFlags(4096)) return false; }

		if (pos[1] < other.pos[1]) return true;
		return false;
	}

	final boolean inZone(final int r) {
		if (Match.blinkers != null)
		for (int i = 0; i < Match.blinkers.length; i++) {
			// The loop stops at the first blinker whose pushAway returns true, and later blinkers
			// are not called.
			if (Match.blinkers[i].pushAway(this, r)) return true;
		}
		return false;
	}
	final boolean isOutsideField() {
	// The sprite is tested as a zero-size rectangle at its position.
	if (!GameView.rectOverlaps(pos[0], pos[1],
	pos[0], pos[1], Match.FIELD_LEFT, Match.FIELD_TOP,
	Match.FIELD_RIGHT, Match.FIELD_BOTTOM)) return true;
		return false;
	}
	final boolean isVisible() {
		final int r = getFrameWidth(currentFrame());
		// The square has a half-width r equal to the current frame width, centred on the position.
		return GameView.overlapsWorld(pos[0]-r, pos[1]-r, pos[0]+r, pos[1]+r);
	}
}
