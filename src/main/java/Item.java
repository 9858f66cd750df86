/*
 * Implements six kinds of field item on top of Sprite, each built by its own spawn factory, with
 * the kind byte picking the branch taken in every overridden method. The payload field holds
 * different per-kind state: a caller-supplied bounds array, a flame sprite, a bolt-and-captive
 * pair, or an owner-and-box pair. Timed kinds count timer down each update and, when it reaches
 * zero, either change state or try to reappear at a random field spot vetted by canSpawnHere,
 * retrying on the next tick if it is refused. Every update ends by copying pos into prevPos, so
 * sweeps in the next tick start where this one ended. All items share the static hitBuffer scratch
 * array.
 */
import javax.microedition.lcdui.Graphics;

final class Item extends Sprite {
    /**
     * Typed per kind: int[] for kind 0, Sprite for 1, Sprite[2] for 2, Object[2] for 3, and unused
     * (null) for kinds 4 and 5; each cast below assumes the matching kind.
     */
    private Object payload;
    /**
     * Has two uses: for kind 4 it is the Match.players row that the item can hit, and for kind 5
     * it is the hover direction (1 climbing, 0 sinking).
     */
    private short side;
    private byte kind;
    /**
     * Starts at -1 and is set by resetFlags for the timed kinds; the countdown branches only act
     * while it is above zero.
     */
    private short timer;
    /**
     * Assigned by reference, so every bouncer shares this one array.
     */
    private static final short[] BOUNCER_PHYSICS = {246, 0, 0, 100, 0, 0, 0};
    /**
     * Shared scratch for every Item: kind 1 builds its kick vector here, and pushAway receives the
     * intersection point here, so its contents are only valid until the next such call.
     */
    private static int[] hitBuffer = new int[3];

    @Override // Sprite
    public final String toString() {
        // Prints only the numeric kind, for example Item(2).
        return new StringBuffer().append("Item(").append((int) this.kind).append(")").toString();
    }

    static Item spawnBouncer() {
        Item item = new Item();
        item.kind = (byte) 4;
        item.setSheet(Player.ballModel);
        item.physics = BOUNCER_PHYSICS;
        return item;
    }

    /**
     * Keeps the caller's array itself, and updateBounds writes six ints into it, so the caller
     * sees the box move and must pass at least six slots.
     */
    static Item spawnSeeker(int[] area) {
        Item item = new Item();
        item.kind = (byte) 0;
        item.setSheet(Match.sheets[1]);
        item.payload = area;
        return item;
    }

    static Item spawnLauncher() {
        Item item = new Item();
        item.kind = (byte) 1;
        item.setSheet(Match.sheets[1]);
        // The flame sprite is drawn over or instead of the item, depending on its palette.
        item.payload = new Sprite(Match.sheets[2]);
        return item;
    }

    static Item spawnLaser() {
        Item item = new Item();
        item.kind = (byte) 2;
        item.setSheet(Match.sheets[1]);
        // Slot 0 is the bolt fired on release and slot 1 holds the captured Player, or null when
        // none is held.
        item.payload = new Sprite[]{new Sprite(Match.sheets[2]), null};
        return item;
    }

    static Item spawnBlinker() {
        Item item = new Item();
        item.kind = (byte) 3;
        item.setSheet(Match.sheets[1]);
        // Slot 0 is the owner item set by setOwner and slot 1 is the six-int box that setPosition
        // refills.
        item.payload = new Object[]{null, new int[6]};
        return item;
    }

    static Item spawnPowerUp() {
        Item item = new Item();
        item.kind = (byte) 5;
        item.setSheet(Match.sheets[9]);
        return item;
    }

    /**
     * Private so items come only from the factories; kind -1 matches no branch, so a bare item
     * would behave as a plain Sprite.
     */
    private Item() {
        this.payload = null;
        this.side = (short) 0;
        this.kind = (byte) -1;
        this.timer = (short) -1;
    }

    @Override // Sprite
    final void resetFlags() {
        // Runs the base reset first so the per-kind flags and timers below are not overwritten.
        super.resetFlags();
        if (this.kind == 4) {
            setFlag(32, true);
        } else if (this.kind == 0) {
            this.timer = (short) 0;
        } else if (this.kind == 1) {
            // Kind 1 starts with flag 1 cleared, so when these 50 ticks expire, update takes the
            // respawn path.
            this.timer = (short) 50;
            setFrame(0, false, false);
            setFlag(4097, false);
        } else if (this.kind == 2) {
            this.timer = (short) 20;
            replaceFlags(4096, 1);
            Sprite[] laserParts = (Sprite[]) this.payload;
            // Drops any held player, so a reset laser never keeps a stale captive reference.
            laserParts[1] = null;
        } else if (this.kind == 3) {
            setFrame(0, true, false);
        } else if (this.kind == 5) {
            setFlag(1, false);
            this.timer = (short) 100;
        }
    }

    @Override // Sprite
    final void drawFrame(Graphics g, int cx, int sy, int wx, boolean flip) {
        if (this.kind == 0) {
            SpriteSheet ammoSheet = Match.sheets[2];
            // Lifts the sprite one cell height above sy so it stands on its point, and altitude in
            // pos[2] raises it further once converted to pixels.
            int ammoSy = sy - this.sheet.cellBox[3];
            if (this.pos[2] > 0) {
                ammoSy -= GameView.pixelToTile(this.pos[2]);
            }
            this.sheet.drawFrame(g, cx, ammoSy, wx, flip);
            ammoSheet.drawTiled(g, cx, ammoSy, wx, flip, 1, -50);
        } else if (this.kind == 1) {
            short[] span = this.sheet.getFrameSpan(wx);
            // Both the item and the flame are drawn from the same origin, taken from the span of
            // frame wx.
            int ox = cx - span[0];
            int oy = sy - span[1];
            Sprite payload = (Sprite) this.payload;
            // While the flame shows palette 0, only the flame is drawn and the item body is
            // skipped.
            if (payload.hasPalette(0)) {
                payload.sheet.drawFrame(g, ox, oy, payload.currentFrame(), flip);
                return;
            }
            int sx = 0;
            int sy2 = 0;
            // Flag 512 is set when this item catches the ball, and the body then shakes by a
            // random -1..1 pixel on each axis every frame.
            if (hasFlags(512)) {
                sx = GameView.randomInt(-1, 1);
                sy2 = GameView.randomInt(-1, 1);
            }
            this.sheet.drawFrame(g, ox + sx, oy + sy2, wx, flip);
            if (payload.hasPalette(1)) {
                payload.sheet.drawFrame(g, ox, oy, payload.currentFrame(), flip);
            }
        } else if (this.kind == 5) {
            // blinks during the last 30 ticks before it disappears
            if (hasFlags(1) && (this.timer > 30 || this.timer % 4 < 2)) {
                super.drawFrame(g, cx, sy, wx, flip);
            }
        } else {
            // Kinds 2, 3 and 4 use the plain Sprite drawing.
            super.drawFrame(g, cx, sy, wx, flip);
        }
    }

    @Override // Sprite
    final void update() {
        // Base update runs before the kind logic, and prevPos is only copied at the very end, so
        // any sweep here still sees last tick's position.
        super.update();
        // The current Match widget, which gets flag 134217728 when this item kicks the ball.
        Widget mainRef = Match.peekInstance();
        if (this.kind == 4) {
            // Frame 1 is the flying state; a hit or the loss of flag 32 switches to frame 2, and
            // flag 1 is cleared ten ticks later.
            if (this.frameIndex == 1) {
                applyPhysics();
                // Sweeps from prevPos at the width of frame 1 against every player in the row
                // chosen by side.
                int col = findOverlap(Match.players[this.side], 0, this.prevPos[0], this.prevPos[1], this.prevPos[2], getFrameWidth(1), 0, 32768);
                if (col >= 0) {
                    // Passes a quarter of the velocity as knockback; a vel[0] of 3000 gives 750.
                    Match.players[this.side][col].hitBy(50, this.vel[0] >> 2, this.vel[1] >> 2, 0);
                    if (isVisible()) {
                        Match.queueSound(this.side == 0 ? 12 : 11);
                    }
                }
                if (col >= 0 || !hasFlags(32)) {
                    this.timer = (short) 10;
                    this.frameIndex = (byte) 2;
                }
            } else if (this.timer > 0) {
                this.timer--;
                if (this.timer == 0) {
                    setFlag(1, false);
                }
            }
        } else if (this.kind == 0) {
            if (this.timer > 0) {
                this.timer--;
            } else {
                this.pos[0] += this.vel[0];
                this.pos[1] += this.vel[1];
                this.pos[2] += this.vel[2];
                // On touching the ground it clamps to 0, reverses the vertical speed and rests for
                // a random 10 to 100 ticks before moving again.
                if (this.pos[2] < 0) {
                    this.pos[2] = 0;
                    this.vel[2] = -this.vel[2];
                    this.timer = (short) GameView.randomInt(10, 100);
                } else if (this.pos[2] > 15360) {
                    this.pos[2] = 15360;
                    this.vel[2] = -this.vel[2];
                }
                // Reverses the horizontal speed and steps back once, so an item that crossed an
                // edge moves back toward the field on the same tick.
                if (this.pos[0] < Match.FIELD_LEFT || this.pos[0] > Match.FIELD_RIGHT - getContentWidth()) {
                    this.vel[0] = -this.vel[0];
                    this.pos[0] += this.vel[0];
                }
                if (this.pos[1] < Match.FIELD_TOP || this.pos[1] > Match.FIELD_BOTTOM) {
                    this.vel[1] = -this.vel[1];
                    this.pos[1] += this.vel[1];
                }
                // Keeps the caller's shared area array in step with the new position.
                updateBounds();
            }
        } else if (this.kind == 1) {
            // After resetFlags, each branch that lets timer reach zero sets it again, so the flame
            // item always has a positive countdown.
            Sprite flame = (Sprite) this.payload;
            if (this.timer > 0) {
                this.timer--;
                if (this.timer == 0) {
                    if (!hasFlags(1)) {
                        int halfW = getContentWidth() >> 1;
                        int halfH = getContentHeight() >> 1;
                        // The random spot is inset by half the content size on each axis, so the
                        // whole item lies inside the field.
                        setPosition(GameView.randomInt(Match.FIELD_LEFT + halfW, Match.FIELD_RIGHT - halfW), GameView.randomInt(Match.FIELD_TOP + halfH, Match.FIELD_BOTTOM - halfH), 0);
                        if (canSpawnHere()) {
                            // A random frame from 1 to 4 also picks the kick direction used later.
                            this.frameIndex = (byte) GameView.randomInt(1, 4);
                            flame.setFrame(0, false, false);
                            this.timer = (short) GameView.randomInt(450, 550);
                            setFlag(4097, true);
                        } else {
                            // A refused spot retries on the next tick with a fresh random
                            // position.
                            this.timer = (short) 1;
                        }
                    } else if (hasFlags(512)) {
                        // Maps frame 1..4 to the odd DIRECTIONS rows 1, 3, 5 and 7; for example
                        // frame 3 gives (3 << 1) - 1 = 5.
                        int bDir = (this.frameIndex << 1) - 1;
                        hitBuffer[0] = GameView.DIRECTIONS[bDir][0];
                        hitBuffer[1] = GameView.DIRECTIONS[bDir][1];
                        GameView.scaleVector2(hitBuffer, 100, 8000);
                        Match.ball.setFlag(513, true);
                        Match.ball.kick(hitBuffer[0], hitBuffer[1], 0);
                        mainRef.setFlag(134217728, true);
                        setFlag(512, false);
                        this.timer = (short) 20;
                        Match.queueSound(10);
                        GameView.setShake(10);
                    } else {
                        // When the timer runs out while not holding the ball, the flame's second
                        // frame starts and the item waits another 50 ticks.
                        replaceFlags(4096, 256);
                        this.timer = (short) 50;
                        flame.setFrame(1, false, true);
                    }
                } else {
                    flame.update();
                    // Flag 8 on the flame ends a flame frame; frameDelay's sign then picks the
                    // next step, and the path that loads null frames under palette 0 also retires
                    // the item.
                    if (flame.hasFlags(8)) {
                        boolean moving = flame.frameDelay > 0;
                        if (flame.hasPalette(0)) {
                            if (moving) {
                                flame.setFrame(1, false, false);
                            } else {
                                flame.loadFrames(null, 0, false);
                                setFlag(1, false);
                            }
                        } else if (flame.hasPalette(1)) {
                            if (moving) {
                                flame.loadFrames(null, 0, false);
                                replaceFlags(256, 4096);
                            } else {
                                flame.setFrame(0, false, true);
                            }
                        }
                    }
                    // Catches only when armed with flag 256 and a player has the ball, taking it
                    // from that player.
                    if (hasFlags(256) && Match.isBallLive() && Match.activePlayer != null && collidesWith(Match.ball, getFrameWidth(currentFrame()))) {
                        Match.activePlayer.releaseBall();
                        Match.ball.setFlag(513, false);
                        // Parks the ball 2560 units above the item, and the 20-tick timer then
                        // fires the kick branch.
                        Match.ball.setPosition(this.pos[0], this.pos[1], this.pos[2] + 2560);
                        replaceFlags(512, 256);
                        this.timer = (short) 20;
                    }
                }
            }
        } else if (this.kind == 2) {
            Sprite[] laserParts = (Sprite[]) this.payload;
            Sprite bolt = laserParts[0];
            // The countdown pauses while a player is held (flag 512).
            if (this.timer > 0 && !hasFlags(512)) {
                this.timer--;
                if (this.timer == 0) {
                    if (!hasFlags(1)) {
                        int halfW2 = getContentWidth() >> 1;
                        int halfH2 = getContentHeight() >> 1;
                        setPosition(GameView.randomInt(Match.FIELD_LEFT + halfW2, Match.FIELD_RIGHT - halfW2), GameView.randomInt(Match.FIELD_TOP + halfH2, Match.FIELD_BOTTOM - halfH2), 0);
                        if (canSpawnHere()) {
                            setFrame(0, false, false);
                            // On a successful spawn it sets flags 1 and 256 together and hides any
                            // bolt left from before.
                            setFlag(257, true);
                            bolt.setFlag(1, false);
                            this.timer = (short) GameView.randomInt(150, 250);
                        } else {
                            this.timer = (short) 1;
                        }
                    } else {
                        // When the timer ends on an active laser, it picks its next frame by
                        // palette and drops flag 256, so it stops capturing.
                        if (hasPalette(0)) {
                            setFrame(0, false, true);
                        } else if (hasPalette(1)) {
                            setFrame(2, false, false);
                        }
                        setFlag(256, false);
                    }
                }
            }
            if (hasFlags(256)) {
                if (Match.isBallLive()) {
                    int reach = getFrameWidth(currentFrame());
                    Player victim = null;
                    // Both teams are scanned without stopping, so if each has a touching player,
                    // the team 1 player is kept.
                    for (int t = 0; t < 2; t++) {
                        int j = findCollision(Match.players[t], 0, reach, 0, 96);
                        if (j >= 0) {
                            victim = Match.players[t][j];
                        }
                    }
                    if (victim != null) {
                        victim.releaseBall();
                        // The captive loses the ball, its target references and the flags in
                        // 33571872, then is snapped to the laser's ground point.
                        victim.clearTargetRefs();
                        victim.replaceFlags(33571872, 0);
                        victim.actionTimer = (short) 0;
                        victim.setPosition(this.pos[0], this.pos[1], 0);
                        laserParts[1] = victim;
                        if (!hasPalette(1)) {
                            setFrame(1, false, false);
                        }
                        replaceFlags(512, 256);
                    }
                }
            } else if (hasFlags(512)) {
                Player bouncer = (Player) laserParts[1];
                int bHeight = bouncer.getFrameHeight(bouncer.currentFrame());
                // Releases once the held player's top, pos[2] plus its frame height, drops below
                // zero.
                if (bouncer.pos[2] + bHeight < 0) {
                    bouncer.resetFlags();
                    bouncer.setFlag(33570816, true);
                    // The freed player gets flags 33570816 and a 300-tick action timer.
                    bouncer.actionTimer = (short) 300;
                    bolt.resetFlags();
                    bolt.setFrame(0, false, false);
                    // The bolt starts at the laser's position and joins Match.sprites so the scene
                    // updates and draws it.
                    bolt.setPosition(this.pos[0], this.pos[1], this.pos[2]);
                    bolt.setFlag(2048, true);
                    Match.sprites.addElement(bolt);
                    if (isVisible()) {
                        Match.queueSound(10);
                    }
                    laserParts[1] = null;
                    replaceFlags(256, 512);
                }
            } else if (hasFlags(9)) {
                setFlag(1, false);
                this.timer = (short) 20;
            }
            // The bolt runs only while flag 1 is set, and it is taken out of Match.sprites once it
            // reports flag 8.
            if (bolt.hasFlags(1)) {
                bolt.update();
                if (bolt.hasFlags(8)) {
                    bolt.setFlag(1, false);
                    Match.sprites.removeElement(bolt);
                }
            }
        } else if (this.kind == 5) {
            if (this.timer > 0) {
                this.timer--;
                if (this.timer == 0) {
                    // When the lifetime ends on a shown power-up it hides and waits 50 to 150
                    // ticks; with no live ball it rechecks after 100 ticks.
                    if (hasFlags(1)) {
                        setFlag(1, false);
                        this.timer = (short) GameView.randomInt(50, 150);
                    } else if (Match.isBallLive()) {
                        int halfW3 = getContentWidth() >> 1;
                        int halfH3 = getContentHeight() >> 1;
                        setPosition(GameView.randomInt(Match.FIELD_LEFT + halfW3, Match.FIELD_RIGHT - halfW3), GameView.randomInt(Match.FIELD_TOP + halfH3, Match.FIELD_BOTTOM - halfH3), 0);
                        if (canSpawnHere()) {
                            // A random frame from 1 to 5 is the effect granted, and side = 1
                            // starts the hover climbing.
                            this.frameIndex = (byte) GameView.randomInt(1, 5);
                            this.side = (short) 1;
                            setFlag(1, true);
                            // The lifetime is 250 to 350 ticks, and drawFrame blinks it in its
                            // last 30.
                            this.timer = (short) GameView.randomInt(250, 350);
                        } else {
                            this.timer = (short) 1;
                        }
                    } else {
                        this.timer = (short) 100;
                    }
                }
            }
            if (hasFlags(1)) {
                // hovers up and down between the two heights
                if (this.side == 1) {
                    if (this.pos[2] < 1700) {
                        this.vel[2] += 80;
                    } else {
                        this.side = (short) 0;
                    }
                } else if (this.pos[2] > 1300) {
                    this.vel[2] -= 80;
                } else {
                    this.side = (short) 1;
                }
                // Speed is clamped to ±350; climbing from rest, it goes 80, 160, 240, 320, then
                // stays capped at 350.
                if (this.vel[2] < -350) {
                    this.vel[2] = -350;
                } else if (this.vel[2] > 350) {
                    this.vel[2] = 350;
                }
                this.pos[2] += this.vel[2];
                if (Match.isBallLive()) {
                    int reach = getFrameWidth(currentFrame());
                    Player poacher = null;
                    // Team 0 is checked first and the loop stops at the first hit, so a team 0
                    // toucher wins a tie.
                    for (int team = 0; team < 2; team++) {
                        int index = findCollision(Match.players[team], 0, reach, 0, 0);
                        if (index >= 0) {
                            poacher = Match.players[team][index];
                            break;
                        }
                    }
                    if (poacher != null) {
                        // The frame picks the effect: frame 1 sets the ball's action timer, and
                        // frames 2 to 5 call a method on the player or Match.
                        if (this.frameIndex == 1) {
                            Match.ball.actionTimer = 100;
                        } else if (this.frameIndex == 2) {
                            poacher.enterStun();
                        } else if (this.frameIndex == 3) {
                            poacher.startSprint();
                        } else if (this.frameIndex == 4) {
                            poacher.startBoost();
                        } else if (this.frameIndex == 5) {
                            Match.startSolo(poacher);
                        }
                        Match.queueSound(4);
                        // Once collected, the item hides and reappears after 50 to 150 ticks.
                        setFlag(1, false);
                        this.timer = (short) GameView.randomInt(50, 150);
                    }
                }
            }
        }
        this.prevPos[0] = this.pos[0];
        this.prevPos[1] = this.pos[1];
        this.prevPos[2] = this.pos[2];
    }

    @Override // Sprite
    final void drawMarker(Graphics g) {
        // Only a flying bouncer, kind 3 and kind 5 get the base marker, while kind 0 draws its own
        // bar.
        if ((this.kind == 4 && this.frameIndex == 1) || this.kind == 3 || this.kind == 5) {
            super.drawMarker(g);
        } else if (this.kind == 0) {
            int sx = GameView.toScreenX(this.pos[0]);
            int sy = GameView.toScreenY(this.pos[1]);
            g.setColor(Match.THEME_COLORS[Match.worldIndex][2]);
            // A 4-pixel bar as wide as the sheet cell, placed just above the item's screen point
            // in the world's third theme colour.
            g.fillRect(sx, sy - 4, this.sheet.cellBox[2], 4);
        }
    }

    private void updateBounds() {
        // Valid for kind 0 only: x runs from pos to pos plus width, y is flat, and z rises by the
        // content height.
        int[] bounds = (int[]) this.payload;
        bounds[0] = this.pos[0];
        bounds[1] = this.pos[1];
        bounds[2] = this.pos[2];
        bounds[3] = this.pos[0] + getContentWidth();
        bounds[4] = this.pos[1];
        bounds[5] = this.pos[2] + getContentHeight();
    }

    final void setOwner(Item owner) {
        // Assumes a kind 3 payload; on any other kind the Object[] cast throws ClassCastException.
        Object[] stored = (Object[]) this.payload;
        stored[0] = owner;
    }

    final boolean pushAway(Sprite actor, int margin) {
        Object[] stored = (Object[]) this.payload;
        Item owner = (Item) stored[0];
        if (owner == null) {
            return false;
        }
        int[] bounds = (int[]) stored[1];
        // Tests the actor's step from prevPos to pos, both raised by margin, against this item's
        // box, and the hit point lands in hitBuffer.
        if (GameView.intersectPolygon(actor.pos[0], actor.pos[1], actor.pos[2] + margin, actor.prevPos[0], actor.prevPos[1], actor.prevPos[2] + margin, 0, bounds, hitBuffer)) {
            // Shifts the actor by the offset from this item to its owner; for example, this at x
            // 1000 and owner at x 5000 moves an actor at 1100 to 5100.
            int dx = owner.pos[0] - this.pos[0];
            int dy = owner.pos[1] - this.pos[1];
            int dz = owner.pos[2] - this.pos[2];
            actor.pos[0] = actor.pos[0] + dx;
            actor.pos[1] = actor.pos[1] + dy;
            actor.pos[2] = actor.pos[2] + dz;
            // prevPos becomes the hit point plus the same offset, so the next sweep starts at the
            // owner's matching point.
            actor.prevPos[0] = hitBuffer[0] + dx;
            actor.prevPos[1] = hitBuffer[1] + dy;
            actor.prevPos[2] = hitBuffer[2] + dz;
            if (isVisible()) {
                Match.queueSound(10);
            }
            return true;
        }
        return false;
    }

    @Override // Sprite
    final void setPosition(int px, int py, int pz) {
        if (this.kind == 5) {
            // A power-up always sits at height 1500, whatever pz is passed.
            pz = 1500;
        }
        super.setPosition(px, py, pz);
        if (this.kind == 0) {
            updateBounds();
            // Each axis picks its sign at random: ±100 on x and y, and ±50 on z.
            this.vel[0] = GameView.randomInt(1, 2) == 1 ? 100 : -100;
            this.vel[1] = GameView.randomInt(1, 2) == 1 ? 100 : -100;
            this.vel[2] = GameView.randomInt(1, 2) == 1 ? 50 : -50;
            return;
        }
        if (this.kind == 3) {
            Object[] stored = (Object[]) this.payload;
            int[] box = (int[]) stored[1];
            int hw = getFrameWidth(1);
            int hh = getFrameHeight(1);
            // The kind 3 box is centred on x, spanning ±frame 1 width, unlike the kind 0 box,
            // which starts at x.
            box[0] = this.pos[0] - hw;
            box[1] = this.pos[1];
            box[2] = this.pos[2];
            box[3] = this.pos[0] + hw;
            box[4] = this.pos[1];
            box[5] = this.pos[2] + hh;
        }
    }

    final boolean canSpawnHere() {
        if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 5) {
            int hw = getFrameWidth(1);
            // The test square is ±hw around the position, using the width of frame 1, and it fails
            // on any overlap with a goal area.
            int idx = GameView.findRect(this.pos[0] - hw, this.pos[1] - hw, this.pos[0] + hw, this.pos[1] + hw, Match.GOAL_AREAS, 0);
            if (idx >= 0 || GameView.pointNearLine(this.pos[0], this.pos[1], 0, Match.FIELD_CENTER_X, Match.FIELD_CENTER_Y, 0, Match.BORDER_SIZE + hw)) {
                return false;
            }
            // A power-up also has to pass isVisible to be placed.
            if (this.kind == 5 && !isVisible()) {
                return false;
            }
            // Kinds 1, 2 and 5 are also refused when they collide with any other sprite that has
            // flag 1, while kind 3 skips this check.
            if (this.kind == 1 || this.kind == 2 || this.kind == 5) {
                int limit = Match.sprites.size();
                for (int i = 0; i < limit; i++) {
                    Sprite other = (Sprite) Match.sprites.elementAt(i);
                    if (other != this && other.hasFlags(1) && collidesWith(other, hw)) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
        // Kinds 0 and 4 accept any spot.
        return true;
    }

    final void launchFrom(Player kicker, int dx, int dy) {
        // Ignored while flag 1 is set, so an item already in play is not launched again.
        if (!hasFlags(1)) {
            resetFlags();
            // Starts at the kicker's x and y, at the height of the kicker's current frame.
            setPosition(kicker.pos[0], kicker.pos[1], kicker.getFrameHeight(kicker.currentFrame()));
            this.vel[0] = dx;
            this.vel[1] = dy;
            // Only the direction of (dx, dy) is kept; its length is set to 3000, then an upward
            // speed of 375 is added.
            GameView.scaleVector2ToLength(this.vel, 3000);
            this.vel[2] = 375;
            // Targets the other team; a team 0 kicker sets side 1, so the item hits
            // Match.players[1].
            this.side = (short) (kicker.team == 0 ? 1 : 0);
        }
    }
}
