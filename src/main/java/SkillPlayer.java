/*
 * Runs the player character of a side-scrolling stage game as a small state machine. handleKey
 * turns one key press into a state code and flags. paint runs once per frame: it moves the player,
 * advances the current state's animation counter and draws it, applies damage from hazards,
 * enemies and bullets, draws the shadow, and drags the shared StageRenderer camera after the
 * player. The ground tests isAirborne, landOnRects, landOnPlatform and landOnSlide also snap posY
 * onto any surface they find, so calling them can move the player. Level geometry is read from
 * canvas.world and enemy rows from canvas.enemyManager, and both are written here as well.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillPlayer {
    /**
     * Gives access to canvas.world, which holds level rectangles, pickups and hazard timing, and
     * to canvas.enemyManager, which holds enemy rows, enemy bullets and souls. Both are read and
     * changed during paint.
     */
    GameCanvas canvas;
    /**
     * State codes held in state. paint and handleKey mostly assign and compare the raw numbers: 9
     * is idle, 21 and 22 are the two attacks, 23 is a throw and 100 is the skill. Changing a
     * constant here leaves those literals as they are.
     */
    public static final byte STATE_LEAP = 6;
    /**
     * Sets the size of particles and particleSpeed, and the loop bound in initParticles,
     * updateParticles and drawSkill.
     */
    public static final int PARTICLE_COUNT = 30;
    public static final byte STATE_ATTACK = 21;
    public static final byte STATE_DEATH = 7;
    public static final byte STATE_END = 99;
    public static final byte STATE_GUARD = 11;
    public static final byte STATE_CLIMB_DOWN = 3;
    public static final byte STATE_JUMP = 5;
    public static final byte STATE_WALK_LEFT = 0;
    public static final byte STATE_WALK_RIGHT = 1;
    public static final byte STATE_SLIDE = 12;
    public static final byte STATE_CROUCH = 4;
    public static final byte STATE_CROUCH_ATTACK = 22;
    public static final byte STATE_IDLE = 9;
    public static final byte STATE_THROW = 23;
    public static final byte STATE_SKILL = 100;
    public static final byte STATE_CLIMB = 2;
    /**
     * Amount taken from an enemy's [5] value on each attack frame that connects; reset sets it to
     * 80.
     */
    public short damage;
    byte[] attackFrames;
    byte[] crouchAttackFrames;
    /**
     * Shared step counter for states 21 and 22. It runs 0 to 1 and wraps to 0 when the attack
     * ends.
     */
    byte frameIndex;
    /**
     * Source regions {x, y, width, height} inside sprite. Frame tables such as walkFrames and
     * deathFrames hold row indexes into this table. Each draw copies one row, anchored at the
     * bottom-left of posY + height, except in the slide state.
     */
    public static final int[][] SPRITE_RECTS = {
        {0, 110, 26, 43},
        {0, 71, 30, 33},
        {0, 0, 22, 40},
        {23, 0, 22, 40},
        {47, 0, 35, 35},
        {84, 0, 29, 33},
        {0, 40, 23, 28},
        {23, 41, 27, 25},
        {49, 39, 24, 26},
        {74, 38, 20, 28},
        {0, 72, 29, 32},
        {27, 108, 32, 45},
        {60, 117, 37, 36},
        {0, 110, 25, 43},
        {105, 37, 31, 14},
        {113, 0, 26, 37},
        {127, 70, 32, 37},
        {98, 51, 45, 15},
        {97, 114, 24, 38},
        {122, 112, 22, 41},
        {33, 71, 52, 34},
        {86, 70, 43, 34},
        {139, 0, 30, 41},
        {145, 112, 25, 41}
    };
    /**
     * -1 means no throwable is held. 3 is the only value collectItems sets, and it also indexes
     * StageRenderer.toolIcons for the thrown item's size and picture.
     */
    public byte itemType;
    byte state = 9;
    /**
     * Damage from enemy contact and bullets is scaled by (100 - armor) / 100 in integer maths.
     * With armor 10, a 10-point touch costs 10 * 90 / 100 = 9. Guarding adds 40, giving 50 and a
     * cost of 5. Hazard damage ignores armor.
     */
    public byte armor;
    byte[] deathFrames;
    byte deathFrame;
    /**
     * Static, so every instance and every reader of SkillPlayer.facing share it. 1 is right and 0
     * is left. It picks drawSprite or drawImageRegion for each state and decides which side the
     * attack and walk checks test.
     */
    public static int facing = 1;
    byte[] skillFrames;
    /**
     * Index into skillFrames. It only advances while the player is grounded, so the length of
     * skillFrames sets how many grounded frames the skill lasts.
     */
    byte skillStep;
    /**
     * Fall distance per frame in px. It is also the look-ahead in landOnRects and landOnPlatform,
     * where a surface is taken once posY + moveSpeed reaches its top - 35.
     */
    byte moveSpeed;
    /**
     * Distance from posY down to the feet. Sprites are drawn with their bottom at posY + height,
     * and the ground tests compare posY + height with surface tops.
     */
    public byte height = 36;
    /**
     * Thrown items in flight, each a short[5] of {x, y, facing, age, 1}, added by key 49 and moved
     * and aged by drawItems.
     */
    Vector items;
    /**
     * Frames of halo left while powerUp is set. paint counts it down and clears powerUp when it
     * goes below 0.
     */
    public int haloTimer;
    byte haloFrame;
    Image itemImage;
    byte[][] effectRects;
    Image haloImage;
    byte[][] haloRects;
    Image sprite;
    /**
     * Five image slots filled at skill step 3 according to roleType. They are set to null again
     * when the skill ends.
     */
    Image[] effectImages;
    Image shadowImage;
    /**
     * Set to 3 by any hit and lowered by 1 in each paint that reaches the end of the state switch.
     * Every damage test requires 0. In most states an odd value skips the draw, which makes the
     * player blink.
     */
    byte invulnTimer;
    public boolean stunned;
    public boolean climbing;
    public boolean powerUp;
    public boolean jumping;
    public boolean blocked;
    boolean actionDone;
    byte leapStep;
    byte jumpStep;
    /**
     * Set true by the direction keys in handleKey. paint reads it to keep walking, sliding,
     * climbing and climbing down, and turns a walk state back to idle when it is false.
     */
    public static boolean keyHeld = false;
    /**
     * Counts kills made by attacks and thrown items. As a byte it holds at most 127 before
     * wrapping.
     */
    public static byte killCount = 0;
    public short health;
    public short mana;
    byte[] climbFrames;
    public byte lives;
    byte[] leapFrames;
    /**
     * Two walk poses (rows 4 and 5), chosen by walkFrame, which paint toggles between 0 and 1 on
     * each walking frame.
     */
    byte[] walkFrames = {4, 5};
    byte walkFrame;
    /**
     * shadowX, shadowY and shadowWidth give the ellipse drawn under the feet near the end of
     * paint. Each state sets them differently, and a width of 0 makes the shadow disappear.
     */
    public byte shadowWidth;
    public short shadowX;
    public short shadowY;
    /**
     * Charges for the skill; key 48 spends one. reset sets it to 0.
     */
    public byte bombs;
    /**
     * Selects the skill's images and particle motion; 0, 1 and 2 have effects. loadRole sets it
     * from its argument.
     */
    public byte roleType;
    byte[] slideFrames;
    byte slideFrame;
    public boolean sliding;
    byte[] rollFrames;
    /**
     * Static speed added twice to every particle step, so a particle with speed 3 moves 3 + 7 * 2
     * = 17 px per frame.
     */
    public static int speedFactor = 7;
    /**
     * Static particle positions {x, y}. initParticles replaces them for each skill, and drawSkill
     * adds cameraX to x when drawing.
     */
    public static short[][] particles;
    public static byte[] particleSpeed;
    public byte[][] platforms;
    /**
     * Throws left. Picking up kind 3 sets it to 10, and each throw spends one.
     */
    public byte itemCount;
    int tick;
    short[] flags;
    byte climbFrame;
    byte[] jumpSeq;
    byte[] throwFrames = {12, 12};
    byte throwStep;
    /**
     * World position of the player's top-left in px. posY + height gives the feet. The camera is
     * kept separately in StageRenderer.cameraX and cameraY.
     */
    public short posX;
    public short posY;

    public SkillPlayer(GameCanvas canvas) {
        // Frame tables below are lists of row indexes into SPRITE_RECTS, stepped by the counter
        // that belongs to each state.
        this.jumpSeq = new byte[]{6, 7, 8, 9, 10};
        this.climbFrames = new byte[]{2, 3};
        this.slideFrame = 0;
        this.slideFrames = new byte[]{22, 22, 23, 23};
        this.attackFrames = new byte[]{11, 12};
        this.rollFrames = new byte[]{0, 1};
        this.invulnTimer = 0;
        this.crouchAttackFrames = new byte[]{20, 21};
        this.leapFrames = new byte[]{6, 7, 8, 9, 10};
        this.skillStep = 0;
        // Four frames of row 18 and then row 19 until the end. Effect images load when skillStep
        // reaches 3, and particles run from step 4 on.
        this.skillFrames = new byte[]{18, 18, 18, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
                19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19};
        this.deathFrame = 0;
        // deathFrame runs 0 to 6. When it reaches 7 a life is spent, so the death animation lasts
        // seven frames.
        this.deathFrames = new byte[]{16, 16, 17, 17, 17, 17, 17, 17};
        this.platforms = new byte[][]{{0, 0, 24, 4}, {24, 0, 16, 9}};
        this.climbing = false;
        this.jumping = false;
        this.sliding = false;
        this.health = 0;
        this.mana = 0;
        this.damage = 0;
        this.roleType = 0;
        this.armor = 0;
        this.powerUp = false;
        this.lives = 0;
        this.moveSpeed = 14;
        this.haloFrame = 0;
        this.actionDone = false;
        this.haloRects = new byte[][]{{0, 0, 30, 33}, {29, 0, 34, 33}, {63, 0, 31, 33}};
        // Nothing in this class reads or writes these flags or platforms after this point.
        this.flags = new short[]{0, 0, 1, 0, 0, 0, 0};
        this.items = new Vector();
        this.itemCount = 0;
        this.itemType = -1;
        this.haloTimer = 50;
        this.blocked = false;
        this.stunned = false;
        this.tick = 0;
        this.canvas = canvas;
        // reset reads StageRenderer.stageId for the start position and receives it as the lives
        // argument. So lives is 1 only when the player is created on stage 0 and otherwise stays
        // at the 0 set above.
        reset(StageRenderer.stageId);
        this.haloImage = GameCanvas.loadImage("/halo.png");
    }

    /**
     * Same test as landOnRects, but rows are {x, top} with a fixed width in px. The horizontal
     * test is strict, and the feet must be strictly above top + depth. Only the first matching row
     * counts.
     */
    public boolean landOnPlatform(short[][] rows, int width, int depth) {
        // Rows are tested in order, and the first one that catches the feet decides the snap.
        for (int i = 0; i < rows.length; i++) {
            // Example with top 100, width 16 and depth 2. posY + 14 >= 65 needs posY >= 51, and
            // feet below 102 need posY < 66. Horizontally posX must lie strictly between x - 13
            // and x + 11. Any posY from 51 to 65 there snaps to 65.
            if (this.posY + this.moveSpeed >= rows[i][1] - 35 && (this.posX + 13 > rows[i][0] && this.posX + 5 < rows[i][0] + width && this.posY + this.height < rows[i][1] + depth)) {
                // top - 35 puts the feet, posY + 36, 1 px below the surface top.
                this.posY = (short) (rows[i][1] - 35);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns one key press into state and flag changes; the movement and drawing happen in later
     * paint calls. Digit keys arrive as their MIDP codes 48 to 57 (KEY_NUM0 to KEY_NUM9), and the
     * negative codes -1 to -5 share the actions of 2, 8, 4, 6 and 5. Every path except the early
     * returns ends by clearing actionDone.
     */
    public void handleKey(int key) {
        switch (key) {
            case -5:
            case 53:
                // Attacks need a surface underfoot; isAirborne may snap posY while checking.
                if (!isAirborne(StageRenderer.stageId)) {
                    // From a crouch this gives the crouch attack, and from idle the standing
                    // attack. In any other state the key does nothing.
                    if (this.state == STATE_CROUCH) {
                        this.state = (byte) 22;
                        break;
                    }
                    if (this.state == STATE_IDLE) {
                        this.state = (byte) 21;
                    }
                }
                break;
            case -4:
            case 54:
                keyHeld = true;
                // In a slide the key turns the slide to face right and sets sliding, so paint's
                // slide branch moves the player that way.
                if (this.state == STATE_SLIDE) {
                    facing = 1;
                    this.sliding = true;
                }
                // A walk can start only from idle, a walk or a crouch. During a jump, leap or
                // attack the key leaves facing unchanged as well.
                if (this.state != STATE_IDLE && this.state != STATE_WALK_LEFT && this.state != STATE_WALK_RIGHT && this.state != STATE_CROUCH) {
                    break;
                }
                this.state = (byte) 1;
                facing = 1;
                break;
            case -3:
            case 52:
                keyHeld = true;
                if (this.state == STATE_SLIDE) {
                    facing = 0;
                    this.sliding = true;
                }
                if (this.state != STATE_IDLE && this.state != STATE_WALK_LEFT && this.state != STATE_WALK_RIGHT && this.state != STATE_CROUCH) {
                    break;
                }
                this.state = (byte) 0;
                facing = 0;
                break;
            case -2:
            case 56:
                keyHeld = true;
                // In the air, unless blocked beside a column, the key is ignored and the method
                // returns before clearing actionDone.
                if (!this.blocked && isAirborne(StageRenderer.stageId)) {
                    return;
                }
                // While climbing, down switches to climbing down (state 3), which paint moves 3 px
                // per frame until a surface is found.
                if (this.climbing) {
                    this.state = (byte) 3;
                    break;
                }
                if (this.state == STATE_IDLE) {
                    this.state = (byte) 4;
                }
                break;
            case -1:
            case 50:
                keyHeld = true;
                if (!this.blocked && isAirborne(StageRenderer.stageId)) {
                    return;
                }
                // Up from a crouch only stands the player up. Up from idle starts a jump.
                if (this.state == STATE_CROUCH) {
                    this.state = (byte) 9;
                    break;
                }
                if (this.blocked) {
                    // Beside a column, tryClimb starts the climb as state 2. When it fails, it has
                    // already reset state and cleared blocked, and a jump starts instead.
                    if (tryClimb(StageRenderer.stageId, facing, true)) {
                        this.state = (byte) 2;
                        this.actionDone = true;
                        return;
                    }
                    this.state = (byte) 5;
                    this.jumping = true;
                    this.jumpStep = (byte) 0;
                    break;
                }
                if (this.state == STATE_IDLE) {
                    this.state = (byte) 5;
                    this.jumping = true;
                    this.jumpStep = (byte) 0;
                }
                break;
            case 48:
                // The skill needs a bomb, no active halo, the idle state, and more than 14500
                // bytes of free heap, since it loads up to four images when it reaches step 3.
                if (this.bombs >= (byte) 1 && !this.powerUp && this.state == STATE_IDLE && hasFreeMemory(14500)) {
                    this.state = (byte) 100;
                    this.bombs = (byte) (this.bombs - 1);
                }
                break;
            case 49:
                if (!isAirborne(StageRenderer.stageId) && this.state != 23 && this.itemType == (byte) 3 && this.itemCount > (byte) 0) {
                    // The item starts 20 px right of posX when facing right, or at posX when
                    // facing left, 5 px below posY. Its age starts at 0.
                    short[] tem = new short[]{(short) (facing == 1 ? this.posX + 20 : this.posX), (short) (this.posY + 5), (short) facing, (short) 0, (short) 1};
                    this.items.addElement(tem);
                    this.itemCount = (byte) (this.itemCount - 1);
                    this.state = (byte) 23;
                }
                break;
            case 51:
                if (!isAirborne(StageRenderer.stageId) && this.state == STATE_IDLE) {
                    // jumping keeps the fall branch in paint off the leap's rise until step 3
                    // clears it.
                    this.state = STATE_LEAP;
                    this.jumping = true;
                }
                break;
            case 55:
                if (!isAirborne(StageRenderer.stageId) && this.state == STATE_IDLE) {
                    // Guarding adds 40 armor. The death path in paint takes those 40 back if the
                    // player dies while guarding.
                    this.state = (byte) 11;
                    this.armor = (byte) (this.armor + 40);
                }
                break;
            default:
                break;
        }
        this.actionDone = false;
    }

    /**
     * Runs one frame of player logic and drawing, in a fixed order. First come item bookkeeping,
     * the level-end check, thrown items, pickups and the death checks. Then come sliding, falling,
     * which returns early, walking, the per-state switch, the invulnerability countdown, the halo,
     * leap motion, damage checks, the shadow and the camera follow and clamps. A falling frame
     * skips everything after its draw.
     */
    public void paint(Graphics g) {
        // With no throws left and none in flight, itemType goes back to -1, which stops drawItems
        // and checkItemHits from handling items.
        if (this.itemCount <= (byte) 0 && this.items.size() == 0) {
            this.itemType = (byte) -1;
        }
        // Once the level is over the screen switches to the fade and nothing else runs this frame.
        if (isLevelOver()) {
            GameCanvas.screen = GameCanvas.SCREEN_FADE;
            return;
        }
        // drawItems runs checkItemHits first, so thrown items strike enemies before they move this
        // frame.
        drawItems(g);
        collectItems();
        // Health under 1 starts the death state only while standing; in the air the fall goes on
        // until a surface is found. A guard ended this way gives back its 40 armor, as a release
        // does.
        if (this.health < 1 && !isAirborne(StageRenderer.stageId)) {
            if (this.state == STATE_GUARD) {
                this.armor = (byte) (this.armor - 40);
            }
            this.state = (byte) 7;
        }
        // Feet below 208 px outside stage 5 count as falling out of the level. Health -1 keeps the
        // health check above true on later frames, and shadowWidth 0 makes the shadow zero wide.
        // The death animation starts next frame.
        if (StageRenderer.stageId != 5 && this.posY + this.height > 208 && this.state != 7) {
            this.state = (byte) 7;
            this.health = (short) -1;
            this.shadowWidth = (byte) 0;
            return;
        }
        // While sliding, with the key still held, losing the slide surface drops back to idle.
        // Otherwise slideFrame cycles through the four slideFrames entries, and player and camera
        // move 3 px on every second frame.
        if (this.sliding && keyHeld) {
            // landOnSlide also snaps posY onto the slide it finds.
            if (!landOnSlide(StageRenderer.stageId)) {
                this.state = (byte) 9;
                this.sliding = false;
                this.jumping = false;
            } else {
                this.slideFrame = (byte) (this.slideFrame + 1);
                // The wrap keeps slideFrame within 0 to 3, the indexes of slideFrames.
                this.slideFrame = this.slideFrame >= this.slideFrames.length ? (byte) 0 : this.slideFrame;
                if (this.slideFrame % 2 == 0) {
                    if (facing == 1) {
                        this.posX += (short) 3;
                        StageRenderer.cameraX += 3;
                    } else {
                        this.posX -= (short) 3;
                        StageRenderer.cameraX -= 3;
                    }
                }
            }
        }
        // Falling: nothing under the feet
        if (!this.jumping && !this.climbing && (isAirborne(StageRenderer.stageId) && this.state != 7 && this.state != 12)) {
            // The fall moves moveSpeed px per frame. Only stage 5 scrolls the camera down with it,
            // and only while cameraY + moveSpeed stays below 104.
            switch (StageRenderer.stageId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    this.posY += this.moveSpeed;
                    break;
                case 5:
                    this.posY += this.moveSpeed;
                    if (StageRenderer.cameraY + this.moveSpeed < 104) {
                        StageRenderer.cameraY += this.moveSpeed;
                    }
                    break;
                default:
                    break;
            }
            // Falling always uses pose row 15; facing only chooses which of the two draw calls is
            // used.
            if (facing == 1) {
                GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[15][0], SPRITE_RECTS[15][1], SPRITE_RECTS[15][2], SPRITE_RECTS[15][3], 36);
            } else {
                GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[15][0], SPRITE_RECTS[15][1], SPRITE_RECTS[15][2], SPRITE_RECTS[15][3], 36);
            }
            // This return skips the invulnerability countdown, halo, damage checks, shadow and
            // camera clamps for every falling frame.
            return;
        }
        // Walking moves 6 px per frame. Going left the camera follows while it is within 120 px of
        // posX, and going right once they are more than 30 px apart. The right limit is posX below
        // 332 on stage 5 and below 3520 elsewhere. canMove always allows the step, but it can set
        // blocked and clears climbing.
        if (keyHeld && (this.state == STATE_WALK_LEFT || this.state == STATE_WALK_RIGHT)) {
            switch (facing) {
                case 0:
                    this.walkFrame = (byte) (this.walkFrame == (byte) 0 ? 1 : 0);
                    if (canMove(StageRenderer.stageId, 0) && this.posX > 0) {
                        this.posX -= (short) 6;
                        if (Math.abs(StageRenderer.cameraX - this.posX) < 120) {
                            StageRenderer.cameraX -= 6;
                        }
                    }
                    break;
                case 1:
                    this.walkFrame = (byte) (this.walkFrame == (byte) 0 ? 1 : 0);
                    if (canMove(StageRenderer.stageId, 1) && this.posX < (StageRenderer.stageId == 5 ? 332 : 3520)) {
                        this.posX += (short) 6;
                        if (Math.abs(StageRenderer.cameraX - this.posX) > 30) {
                            StageRenderer.cameraX += 6;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (!keyHeld && (this.state == STATE_WALK_LEFT || this.state == STATE_WALK_RIGHT)) {
            this.state = (byte) 9;
        }
        switch (this.state) {
            case 0:
                // Even invulnTimer values draw and odd ones skip, so the player blinks while
                // immune. shadowX, shadowY and shadowWidth feed the shadow ellipse drawn near the
                // end of paint.
                if (this.invulnTimer % 2 == 0) {
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.walkFrames[this.walkFrame]][0], SPRITE_RECTS[this.walkFrames[this.walkFrame]][1], SPRITE_RECTS[this.walkFrames[this.walkFrame]][2], SPRITE_RECTS[this.walkFrames[this.walkFrame]][3], 36);
                }
                // Facing left puts the shadow 10 px further right than facing right does.
                this.shadowX = (short) (this.posX + 10);
                this.shadowY = (short) (this.posY + this.height);
                this.shadowWidth = (byte) 10;
                break;
            case 1:
                if (this.invulnTimer % 2 == 0) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.walkFrames[this.walkFrame]][0], SPRITE_RECTS[this.walkFrames[this.walkFrame]][1], SPRITE_RECTS[this.walkFrames[this.walkFrame]][2], SPRITE_RECTS[this.walkFrames[this.walkFrame]][3], 36);
                }
                this.shadowX = this.posX;
                this.shadowY = (short) (this.posY + this.height);
                this.shadowWidth = (byte) 10;
                break;
            case 2:
                // Each frame with the key held climbs 6 px and alternates the two climbFrames. When
                // tryClimb finds no column it has already ended the climb.
                if (keyHeld && tryClimb(StageRenderer.stageId, facing, false)) {
                    this.climbing = true;
                    this.climbFrame = (byte) (this.climbFrame == (byte) 0 ? 1 : 0);
                    if (StageRenderer.stageId == 5) {
                        if (StageRenderer.cameraY - 6 > 0) {
                            int feetY = this.posY + this.height;
                            if (feetY - StageRenderer.cameraY <= 64) {
                                StageRenderer.cameraY -= 6;
                            }
                        } else {
                            StageRenderer.cameraY = 0;
                        }
                    }
                    this.posY -= (short) 6;
                }
                // Snap onto the ladder being climbed
                for (int i = 0; i < this.canvas.world.ladderRects.length; i++) {
                    // Example with a column at x 100. posX + 26 must lie between 92 and 115, so
                    // posX 67 to 88 snaps to 91. The same window is used by canMove to set
                    // blocked.
                    if (this.posX + 26 > this.canvas.world.ladderRects[i][0] - 8 && this.posX + 26 < this.canvas.world.ladderRects[i][0] + 15) {
                        this.posX = (short) (this.canvas.world.ladderRects[i][0] - 9);
                        this.shadowX = this.posX;
                        this.shadowWidth = (byte) 10;
                    }
                }
                if (facing == 1) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.climbFrames[this.climbFrame]][0], SPRITE_RECTS[this.climbFrames[this.climbFrame]][1], SPRITE_RECTS[this.climbFrames[this.climbFrame]][2], SPRITE_RECTS[this.climbFrames[this.climbFrame]][3], 36);
                    break;
                }
                GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.climbFrames[this.climbFrame]][0], SPRITE_RECTS[this.climbFrames[this.climbFrame]][1], SPRITE_RECTS[this.climbFrames[this.climbFrame]][2], SPRITE_RECTS[this.climbFrames[this.climbFrame]][3], 36);
                break;
            // With the key held, the player steps 3 px down per frame and swaps climb poses while
            // nothing is underfoot. Once isAirborne finds a surface, the climb ends in idle.
            case 3:
                if (keyHeld) {
                    if (isAirborne(StageRenderer.stageId)) {
                        this.climbFrame = (byte) (this.climbFrame == (byte) 0 ? 1 : 0);
                        this.posY += (short) 3;
                    } else {
                        this.climbing = false;
                        this.state = (byte) 9;
                    }
                }
                if (this.invulnTimer % 2 == 0) {
                    if (facing == 1) {
                        GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.climbFrames[this.climbFrame]][0], SPRITE_RECTS[this.climbFrames[this.climbFrame]][1], SPRITE_RECTS[this.climbFrames[this.climbFrame]][2], SPRITE_RECTS[this.climbFrames[this.climbFrame]][3], 36);
                        break;
                    }
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.climbFrames[this.climbFrame]][0], SPRITE_RECTS[this.climbFrames[this.climbFrame]][1], SPRITE_RECTS[this.climbFrames[this.climbFrame]][2], SPRITE_RECTS[this.climbFrames[this.climbFrame]][3], 36);
                }
                break;
            case 4:
                if (this.invulnTimer % 2 == 0) {
                    if (facing == 1) {
                        GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[1][0], SPRITE_RECTS[1][1], SPRITE_RECTS[1][2], SPRITE_RECTS[1][3], 36);
                        break;
                    }
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[1][0], SPRITE_RECTS[1][1], SPRITE_RECTS[1][2], SPRITE_RECTS[1][3], 36);
                }
                break;
            // jumpStep 0 to 2 lift the player 15 px each, 45 px in all. From step 3 jumping is
            // false, so with nothing underfoot the fall branch above returns before this switch on
            // later frames and jumpStep waits. After landing, the remaining step runs and reaching
            // 5 returns to idle.
            case 5:
                if (facing == 1) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.jumpSeq[this.jumpStep]][0], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][1], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][2], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][3], 36);
                } else {
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.jumpSeq[this.jumpStep]][0], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][1], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][2], SPRITE_RECTS[this.jumpSeq[this.jumpStep]][3], 36);
                }
                if (this.jumpStep < (byte) 3) {
                    this.posY -= (short) 15;
                }
                if (this.jumpStep >= (byte) 3) {
                    this.jumping = false;
                    if (StageRenderer.stageId == 5) {
                        if (StageRenderer.cameraY - 10 > 0) {
                            int feetY = this.posY + this.height;
                            if (feetY - StageRenderer.cameraY <= 64) {
                                StageRenderer.cameraY -= 10;
                            }
                        } else {
                            StageRenderer.cameraY = 0;
                        }
                    }
                    if (isAirborne(StageRenderer.stageId)) {
                        this.posY += (short) 15;
                    }
                }
                this.jumpStep = (byte) (this.jumpStep + 1);
                if (this.jumpStep == (byte) 5) {
                    if (isAirborne(StageRenderer.stageId)) {
                        this.posY += (short) 15;
                    }
                    this.jumpStep = (byte) 0;
                    this.state = (byte) 9;
                }
                // A jump that meets a slide rectangle on stages 1 or 3 becomes a slide;
                // landOnSlide has already snapped posY onto it.
                if (landOnSlide(StageRenderer.stageId)) {
                    this.state = (byte) 12;
                    this.jumping = false;
                }
                break;
            case 6:
                if (facing == 1) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.leapFrames[this.leapStep]][0], SPRITE_RECTS[this.leapFrames[this.leapStep]][1], SPRITE_RECTS[this.leapFrames[this.leapStep]][2], SPRITE_RECTS[this.leapFrames[this.leapStep]][3], 36);
                    break;
                }
                GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.leapFrames[this.leapStep]][0], SPRITE_RECTS[this.leapFrames[this.leapStep]][1], SPRITE_RECTS[this.leapFrames[this.leapStep]][2], SPRITE_RECTS[this.leapFrames[this.leapStep]][3], 36);
                break;
            case 7:
                if (facing == 1) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.deathFrames[this.deathFrame]][0], SPRITE_RECTS[this.deathFrames[this.deathFrame]][1], SPRITE_RECTS[this.deathFrames[this.deathFrame]][2], SPRITE_RECTS[this.deathFrames[this.deathFrame]][3], 36);
                } else {
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.deathFrames[this.deathFrame]][0], SPRITE_RECTS[this.deathFrames[this.deathFrame]][1], SPRITE_RECTS[this.deathFrames[this.deathFrame]][2], SPRITE_RECTS[this.deathFrames[this.deathFrame]][3], 36);
                }
                // Each death frame is drawn before the counter moves on, so frames 0 to 6 show and
                // reaching 7 spends a life.
                this.deathFrame = (byte) (this.deathFrame + 1);
                if (this.deathFrame == (byte) 7) {
                    this.deathFrame = (byte) 0;
                    this.lives = (byte) (this.lives - 1);
                    // With lives left the player respawns at (20, 50), or (30, 200) on stage 5,
                    // with full health, no mana and no enemy bullets. Otherwise screen becomes 15,
                    // the same value isLevelOver leads to.
                    if (this.lives > (byte) 0) {
                        // Respawn with one life less
                        this.itemType = (byte) -1;
                        this.powerUp = false;
                        // Clearing enemy bullets keeps old shots from hitting the player again at
                        // the respawn point.
                        this.canvas.enemyManager.enemyBullets.removeAllElements();
                        this.health = (short) 100;
                        this.mana = (short) 0;
                        this.posX = (short) 20;
                        this.posY = (short) 50;
                        this.jumping = false;
                        this.climbing = false;
                        // The stage 5 respawn is (30, 200), while reset uses (30, 220) for the
                        // same stage.
                        if (StageRenderer.stageId == 5) {
                            this.posX = (short) 30;
                            this.posY = (short) 200;
                        }
                        StageRenderer.cameraX = 0;
                        this.state = (byte) 9;
                        break;
                    }
                    this.itemType = (byte) -1;
                    GameCanvas.screen = GameCanvas.SCREEN_FADE;
                }
                break;
            case 9:
                if (this.invulnTimer % 2 == 0) {
                    if (facing == 1) {
                        GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[0][0], SPRITE_RECTS[0][1], SPRITE_RECTS[0][2], SPRITE_RECTS[0][3], 36);
                        this.shadowX = (short) (this.posX + 5);
                        this.shadowY = (short) (this.posY + this.height);
                        this.shadowWidth = (byte) 20;
                        break;
                    }
                    GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[0][0], SPRITE_RECTS[0][1], SPRITE_RECTS[0][2], SPRITE_RECTS[0][3], 36);
                    this.shadowX = (short) (this.posX + 1);
                    this.shadowY = (short) (this.posY + this.height);
                    this.shadowWidth = (byte) 20;
                }
                break;
            case 11:
                if (facing == 1) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[13][0], SPRITE_RECTS[13][1], SPRITE_RECTS[13][2], SPRITE_RECTS[13][3], 36);
                    break;
                }
                GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[13][0], SPRITE_RECTS[13][1], SPRITE_RECTS[13][2], SPRITE_RECTS[13][3], 36);
                break;
            case 12:
                // The last argument here is 20, the value of Graphics.TOP | Graphics.LEFT, where
                // other states pass 36, BOTTOM | LEFT. The second slideFrames frame draws 3 px
                // further right, and shadowY stays fixed at 113 while sliding.
                if (this.invulnTimer % 2 == 0) {
                    if (facing == 1) {
                        GameCanvas.drawSprite(g, this.sprite, this.posX + (this.slideFrames[this.slideFrame] == 22 ? 0 : 3), this.posY + this.height, SPRITE_RECTS[this.slideFrames[this.slideFrame]][0], SPRITE_RECTS[this.slideFrames[this.slideFrame]][1], SPRITE_RECTS[this.slideFrames[this.slideFrame]][2], SPRITE_RECTS[this.slideFrames[this.slideFrame]][3], 20);
                    } else {
                        GameCanvas.drawImageRegion(g, this.sprite, this.posX + (this.slideFrames[this.slideFrame] == 22 ? 0 : 3), this.posY + this.height, SPRITE_RECTS[this.slideFrames[this.slideFrame]][0], SPRITE_RECTS[this.slideFrames[this.slideFrame]][1], SPRITE_RECTS[this.slideFrames[this.slideFrame]][2], SPRITE_RECTS[this.slideFrames[this.slideFrame]][3], 20);
                    }
                }
                this.shadowX = this.posX;
                this.shadowY = (short) 113;
                this.shadowWidth = (byte) 10;
                break;
            // The attack only advances while grounded. applyDamage runs on both of its frames, so
            // an enemy held in range loses damage twice, 160 with the reset value of 80. Facing
            // left, the sprite is drawn 12 px further left.
            case 21:
                if (!isAirborne(StageRenderer.stageId)) {
                    if (this.invulnTimer % 2 == 0) {
                        if (facing == 1) {
                            GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.attackFrames[this.frameIndex]][0], SPRITE_RECTS[this.attackFrames[this.frameIndex]][1], SPRITE_RECTS[this.attackFrames[this.frameIndex]][2], SPRITE_RECTS[this.attackFrames[this.frameIndex]][3], 36);
                        } else {
                            GameCanvas.drawImageRegion(g, this.sprite, this.posX - 12, this.posY + this.height, SPRITE_RECTS[this.attackFrames[this.frameIndex]][0], SPRITE_RECTS[this.attackFrames[this.frameIndex]][1], SPRITE_RECTS[this.attackFrames[this.frameIndex]][2], SPRITE_RECTS[this.attackFrames[this.frameIndex]][3], 36);
                        }
                    }
                    applyDamage();
                    this.frameIndex = (byte) (this.frameIndex + 1);
                    if (this.frameIndex == (byte) 2) {
                        this.frameIndex = (byte) 0;
                        this.state = (byte) 9;
                    }
                }
                break;
            case 22:
                // Same two-frame pattern as state 21, but using crouchAttackFrames and returning to
                // state 4.
                if (!isAirborne(StageRenderer.stageId)) {
                    if (this.invulnTimer % 2 == 0) {
                        if (facing == 1) {
                            GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][0], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][1], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][2], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][3], 36);
                        } else {
                            GameCanvas.drawImageRegion(g, this.sprite, this.posX - 12, this.posY + this.height, SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][0], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][1], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][2], SPRITE_RECTS[this.crouchAttackFrames[this.frameIndex]][3], 36);
                        }
                    }
                    applyDamage();
                    this.frameIndex = (byte) (this.frameIndex + 1);
                    if (this.frameIndex == (byte) 2) {
                        this.frameIndex = (byte) 0;
                        this.state = STATE_CROUCH;
                    }
                }
                break;
            // A throw shows two frames and then returns to idle. The item itself was already added
            // by handleKey.
            case 23:
                if (this.invulnTimer % 2 == 0) {
                    if (facing == 1) {
                        GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.throwFrames[this.throwStep]][0], SPRITE_RECTS[this.throwFrames[this.throwStep]][1], SPRITE_RECTS[this.throwFrames[this.throwStep]][2], SPRITE_RECTS[this.throwFrames[this.throwStep]][3], 36);
                    } else {
                        GameCanvas.drawImageRegion(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.throwFrames[this.throwStep]][0], SPRITE_RECTS[this.throwFrames[this.throwStep]][1], SPRITE_RECTS[this.throwFrames[this.throwStep]][2], SPRITE_RECTS[this.throwFrames[this.throwStep]][3], 36);
                    }
                }
                this.throwStep = (byte) (this.throwStep + 1);
                if (this.throwStep == (byte) 2) {
                    this.throwStep = (byte) 0;
                    this.state = (byte) 9;
                }
                break;
            case 100:
                // Every skill step, including loading and the final strike, waits while the player
                // is in the air.
                if (!isAirborne(StageRenderer.stageId)) {
                    GameCanvas.drawSprite(g, this.sprite, this.posX, this.posY + this.height, SPRITE_RECTS[this.skillFrames[this.skillStep]][0], SPRITE_RECTS[this.skillFrames[this.skillStep]][1], SPRITE_RECTS[this.skillFrames[this.skillStep]][2], SPRITE_RECTS[this.skillFrames[this.skillStep]][3], 36);
                    if (this.skillStep == (byte) 3) {
                        // Slots used per role: role 0 fills 0, 3 and 4 and needs effectRects for
                        // drawSkill. Role 1 fills 0 to 3, and drawSkill uses 0 to 2. Role 2 fills
                        // only slot 0.
                        this.effectImages = new Image[5];
                        switch (this.roleType) {
                            case 0:
                                this.effectRects = new byte[][]{{0, 0, 11, 11}, {11, 0, 7, 7}, {18, 0, 3, 3}, {11, 7, 5, 5}, {16, 7, 5, 5}};
                                this.effectImages[0] = GameCanvas.loadImage("/skill0.png");
                                this.effectImages[3] = GameCanvas.loadImage("/skill0_effect.png");
                                this.effectImages[4] = this.canvas.loadPaletteImage("/skill0_effect.png", "/skill0_1.plte");
                                break;
                            case 1:
                                this.effectRects = new byte[][]{{0, 0, 32, 27}, {32, 0, 32, 28}};
                                this.effectImages[0] = GameCanvas.loadImage("/skill1.png");
                                this.effectImages[1] = GameCanvas.loadImage("/skill1_s.png");
                                this.effectImages[2] = GameCanvas.loadImage("/skill1_m.png");
                                this.effectImages[3] = GameCanvas.loadImage("/skill1_effect.png");
                                break;
                            case 2:
                                this.effectImages[0] = GameCanvas.loadImage("/skill2.png");
                                break;
                            default:
                                break;
                        }
                        // New particle positions are made for each skill, so particles from an
                        // earlier skill do not carry over.
                        initParticles();
                    }
                    if (this.skillStep > (byte) 3) {
                        updateParticles(this.roleType);
                        drawSkill(g, this.roleType);
                    }
                    this.skillStep = (byte) (this.skillStep + 1);
                    if (this.skillStep == this.skillFrames.length) {
                        // The finished skill hits every enemy on screen
                        for (int i = 0; i < this.canvas.enemyManager.enemies.length; i++) {
                            if (this.canvas.enemyManager.enemies[i][10] != 0) {
                                // Each visible active enemy loses 1000. Enemies at 0 or below are
                                // recorded in souls and deactivated; others keep the
                                // reduced value.
                                if (GameCanvas.isVisible(this.canvas.enemyManager.enemies[i][0], this.canvas.enemyManager.enemies[i][1], 40, 40, 36)
                                        && (this.canvas.enemyManager.enemies[i][5] -= 1000) <= 0) {
                                    short[] b6 = new short[]{this.canvas.enemyManager.enemies[i][0], this.canvas.enemyManager.enemies[i][1], this.canvas.enemyManager.enemies[i][3], (short) 0};
                                    this.canvas.enemyManager.souls.addElement(b6);
                                    this.canvas.enemyManager.enemies[i][10] = (short) 0;
                                }
                            }
                        }
                        // When the skill ends, mana is emptied and the effect images and rects are
                        // dropped before returning to idle.
                        this.mana = (short) 0;
                        this.effectImages = null;
                        this.effectRects = null;
                        this.skillStep = (byte) 0;
                        this.state = (byte) 9;
                    }
                }
                break;
            default:
                break;
        }
        // The countdown stops at 0. A falling frame returns before this line and does not lower
        // it.
        if (this.invulnTimer > (byte) 0) {
            this.invulnTimer = (byte) (this.invulnTimer - 1);
        }
        // The halo cycles three haloRects frames and lasts 50 frames through haloTimer, which
        // resets to 50 whenever powerUp is off. It draws 30 px lower in state 12.
        if (this.powerUp) {
            GameCanvas.drawSprite(g, this.haloImage, this.posX - 2, this.posY + 2 + this.height + (this.state == (byte) 12 ? 30 : 0), this.haloRects[this.haloFrame][0], this.haloRects[this.haloFrame][1], this.haloRects[this.haloFrame][2], this.haloRects[this.haloFrame][3], 36);
            this.haloFrame = (byte) (this.haloFrame + 1);
            if (this.haloFrame == (byte) 3) {
                this.haloFrame = (byte) 0;
            }
            this.haloTimer--;
            if (this.haloTimer < 0) {
                this.powerUp = false;
            }
        } else {
            this.haloTimer = 50;
        }
        // Movement for state 6 runs here, after the switch has drawn it: 12 px per frame sideways
        // within the stage limits, rising 12 px for leapStep 0 to 2. From step 3 jumping is
        // cleared, so while airborne the fall branch takes over on later frames, as with a jump.
        if (this.state == (byte) 6) {
            if (facing == 1) {
                this.shadowX = this.posX;
                // The camera advances only after posX reaches 40 and while cameraX is below 3392.
                // It is held at the stage width minus 128: 3520 - 128 = 3392, or 384 - 128 = 256
                // on stage 5.
                if (this.posX >= 40 && StageRenderer.cameraX < 3392 && canMove(StageRenderer.stageId, 1)) {
                    if (StageRenderer.cameraX + 12 > (StageRenderer.stageId == 5 ? 384 : 3520) - 128) {
                        StageRenderer.cameraX = (short) ((StageRenderer.stageId == 5 ? 384 : 3520) - 128);
                    } else {
                        StageRenderer.cameraX += 12;
                    }
                }
                if (this.posX < (StageRenderer.stageId == 5 ? 364 : 3520) && canMove(StageRenderer.stageId, 1)) {
                    this.posX += (short) 12;
                }
            } else {
                this.shadowX = (short) (this.posX + 8);
                // Going left, the camera follows while posX is at most the stage width minus 78
                // (3442, or 306 on stage 5), and it stops at 0.
                if (StageRenderer.cameraX > 0 && this.posX <= (StageRenderer.stageId == 5 ? 384 : 3520) - 78 && canMove(StageRenderer.stageId, 0)) {
                    if (StageRenderer.cameraX - 12 < 0) {
                        StageRenderer.cameraX = 0;
                    } else {
                        StageRenderer.cameraX -= 12;
                    }
                }
                if (this.posX > 0 && canMove(StageRenderer.stageId, 0)) {
                    this.posX -= (short) 12;
                }
            }
            if (this.leapStep < (byte) 3) {
                this.posY -= (short) 12;
                if (StageRenderer.stageId == 5) {
                    if (StageRenderer.cameraY - 12 > 0) {
                        int feetY = this.posY + this.height;
                        if (feetY - StageRenderer.cameraY < 64) {
                            StageRenderer.cameraY -= 12;
                        }
                    } else {
                        StageRenderer.cameraY = 0;
                    }
                }
            } else {
                this.jumping = false;
                if (isAirborne(StageRenderer.stageId)) {
                    this.posY += (short) 12;
                }
            }
            this.leapStep = (byte) (this.leapStep + 1);
            if (this.leapStep == (byte) 5) {
                if (isAirborne(StageRenderer.stageId)) {
                    this.posY += (short) 12;
                }
                this.leapStep = (byte) 0;
                this.state = (byte) 9;
            }
            this.shadowWidth = (byte) 10;
        }
        // With the halo on or during the skill, no hazard, enemy or bullet damage is taken.
        if (!this.powerUp && this.state != 100) {
            checkHits();
        }
        // Shadow under the feet
        if (this.state != 12) {
            // platformRects widths are in 32 px tiles. The ellipse, shadowWidth wide and 3 px tall,
            // is drawn once for each ground row the shadow span overlaps.
            for (int j = 0; j < this.canvas.world.platformRects.length; j++) {
                // Example: a row at x 64 that is 3 tiles wide spans 64 to 160, so a 10 px shadow
                // at shadowX 55 or more, up to 160, is drawn once for that row.
                if (this.shadowX + this.shadowWidth >= this.canvas.world.platformRects[j][0] && this.shadowX <= this.canvas.world.platformRects[j][0] + this.canvas.world.platformRects[j][2] * 32) {
                    g.setColor(0);
                    g.fillArc(this.shadowX, this.shadowY - 1, this.shadowWidth, 3, 0, 360);
                }
            }
            // Stages 1 and 3 also shade over cloudRects, but only while shadowY is at most 10 px
            // below the cloud top.
            if (StageRenderer.stageId == 1 || StageRenderer.stageId == 3) {
                for (int j = 0; j < this.canvas.world.cloudRects.length; j++) {
                    if (this.shadowY <= this.canvas.world.cloudRects[j][1] + 10 && (this.shadowX + this.shadowWidth >= this.canvas.world.cloudRects[j][0] && this.shadowX <= this.canvas.world.cloudRects[j][0] + this.canvas.world.cloudRects[j][2] * 32)) {
                        g.setColor(0);
                        g.fillArc(this.shadowX, this.shadowY - 1, this.shadowWidth, 3, 0, 360);
                    }
                }
            }
        }
        // Outside the skill, the camera drifts 7 px per frame. Facing left it moves toward 0 while
        // within 120 px of posX. Facing right it moves up while at least 30 px away, up to 176 on
        // stage 5 or 176 * 19 = 3344 elsewhere.
        if (this.state != 100) {
            if (facing == 0) {
                if (Math.abs(StageRenderer.cameraX - this.posX) <= 120) {
                    StageRenderer.cameraX = (short) Math.max(StageRenderer.cameraX - 7, 0);
                }
            } else {
                if (Math.abs(StageRenderer.cameraX - this.posX) >= 30) {
                    StageRenderer.cameraX = (short) Math.min(StageRenderer.cameraX + 7, StageRenderer.stageId == 5 ? 176 : 176 * 19);
                }
            }
        }
        // Only the exact value 261 on stage 5 fixes cameraY at 104.
        if (this.posY == 261 && StageRenderer.stageId == 5) {
            StageRenderer.cameraY = 104;
        }
        // Final bounds for every frame that reaches here: cameraX between 0 and 176 (stage 5) or
        // 3344, and cameraY not below 0.
        StageRenderer.cameraX = (short) Math.max(StageRenderer.cameraX, 0);
        StageRenderer.cameraX = (short) Math.min(StageRenderer.cameraX, StageRenderer.stageId == 5 ? 176 : 176 * 19);
        StageRenderer.cameraY = (short) Math.max(StageRenderer.cameraY, 0);
    }

    /**
     * Draws all particles for the current skill at their x plus cameraX and y plus tick >> 1,
     * anchored top-left. Type 0 picks a random region from the first four effectRects on every
     * frame, so its particles flicker. Type 1 spreads particles over images 0 to 2 by p % 3, and
     * type 2 draws image 0 whole.
     */
    public void drawSkill(Graphics g, int effectType) {
        int offsetY = this.tick >> 1;
        for (int p = 0; p < PARTICLE_COUNT; p++) {
            switch (effectType) {
                case 0:
                    int frame = Math.abs(GameCanvas.random.nextInt() % 4);
                    GameCanvas.drawSprite(g, this.effectImages[0], particles[p][0] + StageRenderer.cameraX, particles[p][1] + offsetY, this.effectRects[frame][0], this.effectRects[frame][1], this.effectRects[frame][2], this.effectRects[frame][3], 20);
                    break;
                case 1:
                    GameCanvas.drawSprite(g, this.effectImages[p % 3], particles[p][0] + StageRenderer.cameraX, particles[p][1] + offsetY, 0, 0, this.effectImages[p % 3].getWidth(), this.effectImages[p % 3].getHeight(), 20);
                    break;
                case 2:
                    GameCanvas.drawSprite(g, this.effectImages[0], particles[p][0] + StageRenderer.cameraX, particles[p][1] + offsetY, 0, 0, this.effectImages[0].getWidth(), this.effectImages[0].getHeight(), 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles thrown items only while itemType is 3. Each frame an item moves 10 px its way and
     * ages by one. Right-moving items are dropped at age 40 (400 px) and left-moving ones at age
     * 60 (600 px). Items are drawn with toolIcons row 3 at y + 8.
     */
    public void drawItems(Graphics g) {
        checkItemHits();
        switch (this.itemType) {
            case 3:
                for (int i = 0; i < this.items.size(); i++) {
                    short[] p = (short[]) this.items.elementAt(i);
                    if (p[2] == (short) 1) {
                        if (p[3] >= (short) 40) {
                            this.items.removeElementAt(i);
                            continue;
                        }
                        p[0] = (short) (p[0] + 10);
                    } else {
                        if (p[3] >= (short) 60) {
                            this.items.removeElementAt(i);
                            continue;
                        }
                        p[0] = (short) (p[0] - 10);
                    }
                    p[3] = (short) (p[3] + 1);
                    GameCanvas.drawSprite(g, this.canvas.world.toolsImage, p[0], p[1] + 8, StageRenderer.toolIcons[this.itemType][0], StageRenderer.toolIcons[this.itemType][1], StageRenderer.toolIcons[this.itemType][2], StageRenderer.toolIcons[this.itemType][3], 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies one frame of incoming damage. The checks run in order: torches on stages 0, 4 and 5
     * (-10), steam on stage 3 (-12), lightning on stages 1 and 3 (-13), enemy contact off stage 5
     * or the boss on stage 5 (-25), then enemy bullets. Each test requires invulnTimer 0 and a hit
     * sets it to 3, so at most one hit lands per call. The return value is always false.
     */
    public boolean checkHits() {
        // A -1 entry in the fire sequence skips the torch check; any other entry indexes
        // fireFrames for the flame's size, shrunk by 8 px each way.
        if ((StageRenderer.stageId == 0 || StageRenderer.stageId == 4 || StageRenderer.stageId == 5) && this.canvas.world.fireSeq[this.canvas.world.fireIndex] != -1) {
            for (int i = 0; i < this.canvas.world.torchPositions.length; i++) {
                if (rectsOverlap(this.canvas.world.torchPositions[i][0] - 2, this.canvas.world.torchPositions[i][1] + this.canvas.world.spriteRects[6][3] + 3,
                        this.canvas.world.fireFrames[this.canvas.world.fireSeq[this.canvas.world.fireIndex]][2] - 8,
                        this.canvas.world.fireFrames[this.canvas.world.fireSeq[this.canvas.world.fireIndex]][3] - 8,
                        this.posX + 5, this.posY + 5, 21, 25) && this.invulnTimer == 0) {
                    this.health = (short) (this.health - 10);
                    this.invulnTimer = (byte) 3;
                }
            }
        }
        if (StageRenderer.stageId == 3 && this.canvas.world.steamSeq[this.canvas.world.steamIndex] != -1) {
            for (int i = 0; i < this.canvas.world.layers[4].length; i++) {
                if (rectsOverlap(this.canvas.world.layers[4][i][0] + 1, this.canvas.world.layers[4][i][1] + 3,
                        this.canvas.world.steamFrames[this.canvas.world.steamSeq[this.canvas.world.steamIndex]][2] - 10,
                        this.canvas.world.steamFrames[this.canvas.world.steamSeq[this.canvas.world.steamIndex]][3] - 15,
                        this.posX + 5, this.posY + 5, 21, 21) && this.invulnTimer == 0) {
                    this.health = (short) (this.health - 12);
                    this.invulnTimer = (byte) 3;
                }
            }
        }
        if ((StageRenderer.stageId == 1 || StageRenderer.stageId == 3) && this.canvas.world.lightningSeq[this.canvas.world.lightningIndex] != -1) {
            for (int i = 0; i < this.canvas.world.sparkRects.length; i++) {
                if (rectsOverlap(this.posX + 5, this.posY + 5, 20, 22, this.canvas.world.sparkRects[i][0] + 8, this.canvas.world.sparkRects[i][1] + 13,
                        this.canvas.world.lightningFrames[this.canvas.world.lightningSeq[this.canvas.world.lightningIndex]][2] - 10,
                        this.canvas.world.lightningFrames[this.canvas.world.lightningSeq[this.canvas.world.lightningIndex]][3] - 10) && this.invulnTimer == 0) {
                    this.health = (short) (this.health - 13);
                    this.invulnTimer = (byte) 3;
                }
            }
        }
        if (StageRenderer.stageId != 5) {
            for (int i = 0; i < this.canvas.enemyManager.enemies.length; i++) {
                if (this.canvas.enemyManager.enemies[i][10] != 0) {
                    // An enemy row gives type in [3] and animation step in [9]. animFrames maps
                    // these to a frame, and spriteRegions gives its size. [1] is the enemy's
                    // bottom, so its top is [1] minus the frame height.
                    short frameH = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][3];
                    short frameW = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][2];
                    short ex = this.canvas.enemyManager.enemies[i][0];
                    short ey = (short) (this.canvas.enemyManager.enemies[i][1] - frameH);
                    switch (StageRenderer.stageId) {
                        case 0:
                        case 4:
                            // On stages 0 and 4, the x of the hit box shifts by type and by the
                            // direction in [2]. Type 2 shifts differently on its frame 2.
                            switch (this.canvas.enemyManager.enemies[i][3]) {
                                case 0:
                                    if (this.canvas.enemyManager.enemies[i][2] == 0) {
                                        ex += 10;
                                        break;
                                    }
                                    ex -= 7;
                                    break;
                                case 1:
                                    if (this.canvas.enemyManager.enemies[i][2] == 0) {
                                        ex += 2;
                                        break;
                                    }
                                    ex += 0;
                                    break;
                                case 2:
                                    if (this.canvas.enemyManager.enemies[i][2] == 0) {
                                        if (this.canvas.enemyManager.animFrames[2][this.canvas.enemyManager.enemies[i][9]] == 2) {
                                            ex -= 5;
                                            break;
                                        }
                                        ex += 7;
                                        break;
                                    }
                                    if (this.canvas.enemyManager.animFrames[2][this.canvas.enemyManager.enemies[i][9]] == 2) {
                                        ex -= 2;
                                        break;
                                    }
                                    ex -= 7;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    if (rectsOverlap(this.posX, this.posY + 5, 26, 24, ex, ey, frameW, frameH - 10) && this.invulnTimer == 0) {
                        // Type 2 on frame 2 hits for 20 scaled by armor, 18 at armor 10; other
                        // contact hits for 10, 9 at armor 10.
                        if (this.canvas.enemyManager.enemies[i][3] == 2 && this.canvas.enemyManager.animFrames[2][this.canvas.enemyManager.enemies[i][9]] == 2) {
                            this.health -= 20 * (100 - this.armor) / 100;
                        } else {
                            this.health -= 10 * (100 - this.armor) / 100;
                        }
                        this.invulnTimer = (byte) 3;
                    }
                }
            }
        } else {
            // Boss attack frames
            if (this.canvas.enemyManager.animFrames[3][this.canvas.enemyManager.enemies[0][9]] >= 3) {
                short frameW = (short) this.canvas.enemyManager.spriteRegions[3][this.canvas.enemyManager.animFrames[3][this.canvas.enemyManager.enemies[0][9]] + 2][2];
                short frameH = (short) this.canvas.enemyManager.spriteRegions[3][this.canvas.enemyManager.animFrames[3][this.canvas.enemyManager.enemies[0][9]] + 2][3];
                short ex = this.canvas.enemyManager.enemies[0][0];
                short ey = (short) (this.canvas.enemyManager.enemies[0][1] - frameW);
                switch (this.canvas.enemyManager.animFrames[3][this.canvas.enemyManager.enemies[0][9]]) {
                    case 3:
                        if (this.canvas.enemyManager.enemies[0][2] == 0) {
                            ex -= 22;
                            ey += 22;
                            break;
                        }
                        ex += 47;
                        ey += 22;
                        break;
                    case 4:
                        if (this.canvas.enemyManager.enemies[0][2] == 0) {
                            ex -= 24;
                            ey += 42;
                            break;
                        }
                        ex += 47;
                        ey += 42;
                        break;
                    case 5:
                        if (this.canvas.enemyManager.enemies[0][2] == 0) {
                            ex -= 24;
                            ey += 12;
                            break;
                        }
                        ex += 44;
                        ey += 12;
                        break;
                    default:
                        break;
                }
                if (rectsOverlap(this.posX, this.posY + 5, 26, 24, ex, ey, frameH, frameW) && this.invulnTimer == 0) {
                    this.health = (short) (this.health - 25);
                    this.invulnTimer = (byte) 3;
                }
            }
        }
        // Bullets are 6 by 6 boxes tested against a 25 by 25 box starting 15 px above the feet. A
        // bullet that hits is removed.
        for (int i = 0; i < this.canvas.enemyManager.enemyBullets.size(); i++) {
            if (rectsOverlap(((short[]) this.canvas.enemyManager.enemyBullets.elementAt(i))[0], ((short[]) this.canvas.enemyManager.enemyBullets.elementAt(i))[1], 6, 6, this.posX,
                    this.posY + this.height + 5 - 20, 25, 25) && this.invulnTimer == 0) {
                this.health -= 10 * (100 - this.armor) / 100;
                this.invulnTimer = (byte) 3;
                this.canvas.enemyManager.enemyBullets.removeElementAt(i);
            }
        }
        return false;
    }

    /**
     * Drops the sprite reference. loadRole sets it again.
     */
    public void releaseImage() {
        this.sprite = null;
    }

    /**
     * Runtime.freeMemory reports bytes, and the test is strict, so exactly mem bytes free gives
     * false.
     */
    public static boolean hasFreeMemory(int mem) {
        return Runtime.getRuntime().freeMemory() > mem;
    }

    /**
     * The second and third parameters are the second box's position, not sizes: a 4 by 4 box at
     * (x, y) is tested against a 17 by 17 box at (w + 5, h + 5).
     */
    public static boolean overlapsPoint(int x, int y, int w, int h) {
        return rectsOverlap(x, y, 4, 4, w + 5, h + 5, 17, 17);
    }

    /**
     * Pickup rows are {x, y, kind}. Kind 0 (a box still closed, opened by applyDamage) and -1
     * (taken) are skipped. Kind 1 heals 20, up to 100. Kind 2 adds 20 mana with no cap. Kind 3
     * gives 10 throws and selects itemType 3. Kind 4 starts the 50-frame halo. Any collected row
     * is then set to -1.
     */
    public void collectItems() {
        for (int i = 0; i < this.canvas.world.pickups.length; i++) {
            if (this.canvas.world.pickups[i][2] != -1 && this.canvas.world.pickups[i][2] != (short) 0) {
                short ax = this.canvas.world.pickups[i][0];
                short ay = this.canvas.world.pickups[i][1];
                // The horizontal probe is posX + 15 within ax to ax + 10 facing right, or posX +
                // 20 within ax to ax + 20 facing left. Vertically, posY to posY + 36 must overlap
                // ay to ay + 15, or posY + 41 must lie within ay to ay + 35.
                if (this.posX + (facing == 1 ? 15 : 20) >= ax && this.posX + (facing == 1 ? 15 : 20) <= ax + (facing == 1 ? 10 : 20) && ((this.posY <= ay + 15 && this.posY + 36 >= ay) || (this.posY + 25) + 16 >= ay && (this.posY + 25) + 16 <= ay + 35)) {
                    switch (this.canvas.world.pickups[i][2]) {
                        case 1:
                            this.health = (short) Math.min(100, this.health + 20);
                            break;
                        case 2:
                            this.mana += 20;
                            break;
                        case 3:
                            this.itemCount = (byte) 10;
                            break;
                        case 4:
                            this.powerUp = true;
                            this.haloTimer = 50;
                            break;
                        default:
                            break;
                    }
                    if (this.canvas.world.pickups[i][2] == (short) 3) {
                        this.itemType = (byte) this.canvas.world.pickups[i][2];
                    }
                    this.canvas.world.pickups[i][2] = (short) -1;
                }
            }
        }
    }

    /**
     * Edges count as touching because every test uses <=. Example: (0, 0, 10, 10) and (10, 0, 5,
     * 5) overlap, since 10 <= 0 + 10.
     */
    public static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        return r1x <= r2x + r2w && r2x <= r1x + r1w && r1y <= r2y + r2h && r2y <= r1y + r1h;
    }

    /**
     * The start position comes from StageRenderer.stageId. The argument only decides lives: 0
     * gives one life, any other value keeps the count.
     */
    public void reset(int stageId) {
        this.bombs = (byte) 0;
        this.posX = (short) 20;
        this.posY = (short) 50;
        // Stage 5 starts at (30, 220); every other stage starts at (20, 50).
        if (StageRenderer.stageId == 5) {
            this.posX = (short) 30;
            this.posY = (short) 220;
        }
        this.shadowX = (short) 20;
        this.shadowY = (short) 190;
        this.damage = (short) 80;
        this.armor = (byte) 10;
        this.health = (short) 100;
        this.mana = (short) 0;
        this.jumping = false;
        this.blocked = false;
        if (stageId == 0) {
            this.lives = (byte) 1;
        }
        // paint sets haloTimer back to 50 on the next frame that reaches the halo step without a
        // halo.
        this.haloTimer = 0;
        this.itemType = (byte) -1;
        facing = 1;
        this.powerUp = false;
        this.itemCount = (byte) 0;
        this.state = (byte) 9;
        this.skillStep = (byte) 0;
    }

    /**
     * roles[0] picks the palette for role.png: 0 plain, 1 or 2 through loadPaletteImage; any
     * other value leaves sprite null. roleType is roles[2] - 6, so roles[2] values 6 to 8 give
     * skill types 0 to 2. roles[1] has no effect.
     */
    public void loadRole(byte[] roles) {
        this.sprite = null;
        // roleType is taken before the sprite is loaded, so it is set even when roles[0] leaves
        // sprite null.
        this.roleType = (byte) (roles[2] - 6);
        switch (roles[0]) {
            case 0:
                this.sprite = GameCanvas.loadImage("/role.png");
                break;
            case 1:
                this.sprite = this.canvas.loadPaletteImage("/role.png", "role_plte1.plte");
                break;
            case 2:
                this.sprite = this.canvas.loadPaletteImage("/role.png", "role_plte2.plte");
                break;
            default:
                break;
        }
    }

    /**
     * Places particles at x from -127 to 0, left of the camera, and y from -207 to 207, since
     * nextInt % 208 keeps the sign. Speeds are 1 to 7.
     */
    public void initParticles() {
        particles = new short[PARTICLE_COUNT][2];
        particleSpeed = new byte[PARTICLE_COUNT];
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            particles[i][0] = (short) (-Math.abs(GameCanvas.random.nextInt() % 128));
            particles[i][1] = (short) (GameCanvas.random.nextInt() % 208);
            particleSpeed[i] = (byte) ((Math.abs(GameCanvas.random.nextInt()) % 7) + 1);
        }
    }

    /**
     * Applies one attack frame. It tests a box in front of the player: off stage 5 against every
     * active enemy, on stage 5 against the boss in enemies[0]. It then tests closed pickup boxes.
     * It always returns false.
     */
    public boolean applyDamage() {
        int hitW = 12;
        int hitH = 13;
        if (StageRenderer.stageId != 5) {
            for (int i = 0; i < this.canvas.enemyManager.enemies.length; i++) {
                short frameH = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][3];
                short frameW = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][2];
                short enemyX = this.canvas.enemyManager.enemies[i][0];
                short enemyY = (short) (this.canvas.enemyManager.enemies[i][1] - frameH);
                // Rows with [10] equal to 0 are skipped, though their frame size has already been
                // read above.
                if (this.canvas.enemyManager.enemies[i][10] != (short) 0) {
                    if (facing == 1) {
                        // Facing right, the box spans posX + 35 to posX + 47, so with posX 100 an
                        // enemy x from 116 to 147 is in reach. Vertically, posY + 15 or posY + 28
                        // must lie within 35 px below the enemy's top.
                        if (this.posX + 35 + hitW >= enemyX && this.posX + 35 < enemyX + 20 && ((this.posY + 15 <= enemyY + 35 && this.posY + 15 >= enemyY) || (this.posY + 15) + hitH >= enemyY && (this.posY + 15) + hitH <= enemyY + 35)) {
                            this.canvas.enemyManager.enemies[i][15] = (short) 1;
                            // A hit sets [15] and lowers [5] by damage, 80 after reset. At 0 or
                            // below, {x, y, type, 0} goes into souls and [10] is cleared
                            // so the enemy stops counting.
                            if ((this.canvas.enemyManager.enemies[i][5] -= this.damage) <= 0) {
                                short[] soul = new short[]{this.canvas.enemyManager.enemies[i][0], this.canvas.enemyManager.enemies[i][1], this.canvas.enemyManager.enemies[i][3], (short) 0};
                                this.canvas.enemyManager.souls.addElement(soul);
                                this.canvas.enemyManager.enemies[i][10] = (short) 0;
                                killCount = (byte) (killCount + 1);
                            }
                        }
                    } else if (this.posX - hitW - 5 <= enemyX + frameW && this.posX > enemyX
                            && ((this.posY + 15 <= enemyY + 35 && this.posY + 15 >= enemyY) || (this.posY + 15) + hitH >= enemyY && (this.posY + 15) + hitH <= enemyY + 35)) {
                        this.canvas.enemyManager.enemies[i][15] = (short) 1;
                        if ((this.canvas.enemyManager.enemies[i][5] -= this.damage) <= 0) {
                            short[] soul = new short[]{this.canvas.enemyManager.enemies[i][0], this.canvas.enemyManager.enemies[i][1], this.canvas.enemyManager.enemies[i][3], (short) 0};
                            this.canvas.enemyManager.souls.addElement(soul);
                            this.canvas.enemyManager.enemies[i][10] = (short) 0;
                            killCount = (byte) (killCount + 1);
                        }
                    }
                }
            }
        } else {
            int bossW = 15;
            short bossX = this.canvas.enemyManager.enemies[0][0];
            // The boss box starts 20 px above the boss's y and is shifted per animation frame and
            // direction in [2].
            short bossY = (short) (this.canvas.enemyManager.enemies[0][1] - 20);
            // Boss hit box offset per animation frame
            offsets: {
                switch (this.canvas.enemyManager.animFrames[3][this.canvas.enemyManager.enemies[0][9]]) {
                    case 0:
                        if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                            bossY += 13;
                            break offsets;
                        }
                        bossX += 40;
                        bossY += 13;
                        break offsets;
                    case 1:
                        if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                            bossY += 33;
                            break offsets;
                        }
                        bossX += 40;
                        bossY += 33;
                        break offsets;
                    case 2:
                        break;
                    case 3:
                        if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                            bossY += 12;
                            break offsets;
                        }
                        bossX += 40;
                        bossY += 10;
                        break offsets;
                    case 4:
                        if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                            bossY += 30;
                            break offsets;
                        }
                        bossX += 40;
                        bossY += 28;
                        break offsets;
                    case 5:
                        if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                            break offsets;
                        }
                        bossX += 30;
                        break offsets;
                    default:
                        break offsets;
                }
                // Reached only from case 2, whose plain break leaves just the switch; every other
                // case leaves with break offsets and skips this.
                if (this.canvas.enemyManager.enemies[0][2] == (short) 0) {
                    bossY += 2;
                } else {
                    bossX += 30;
                    bossY += 2;
                }
            }
            // Facing right, a boss hit removes a fixed 100; facing left removes damage, 80 after
            // reset. Each hit adds a souls entry but does not clear [10]; isLevelOver ends the
            // stage once [5] reaches 0.
            if (facing == 1) {
                if (this.posX + 35 + hitW >= bossX && this.posX + 35 < bossX + 20 && ((this.posY + 15 <= bossY + 35 && this.posY + 15 >= bossY) || (this.posY + 15) + hitH >= bossY && (this.posY + 15) + hitH <= bossY + 35)) {
                    this.canvas.enemyManager.enemies[0][5] -= 100;
                    short[] soul = new short[]{this.canvas.enemyManager.enemies[0][0], this.canvas.enemyManager.enemies[0][1], this.canvas.enemyManager.enemies[0][3], (short) 0};
                    this.canvas.enemyManager.souls.addElement(soul);
                }
            } else if (this.posX - hitW - 5 <= bossX + bossW && this.posX > bossX
                    && ((this.posY + 15 <= bossY + 35 && this.posY + 15 >= bossY) || (this.posY + 15) + hitH >= bossY && (this.posY + 15) + hitH <= bossY + 35)) {
                this.canvas.enemyManager.enemies[0][5] -= this.damage;
                short[] soul = new short[]{this.canvas.enemyManager.enemies[0][0], this.canvas.enemyManager.enemies[0][1], this.canvas.enemyManager.enemies[0][3], (short) 0};
                this.canvas.enemyManager.souls.addElement(soul);
            }
        }
        // Hitting an empty pickup box reveals a random item
        for (int i = 0; i < this.canvas.world.pickups.length; i++) {
            short boxX = this.canvas.world.pickups[i][0];
            short boxY = this.canvas.world.pickups[i][1];
            if (facing == 1) {
                if (this.posX + 35 + 15 >= boxX && this.posX + 35 < boxX + 20
                        && ((this.posY + 15 <= boxY + 35 && this.posY + 15 >= boxY) || (this.posY + 15) + 16 >= boxY && (this.posY + 15) + 16 <= boxY + 35)
                        && this.canvas.world.pickups[i][2] == 0) {
                    this.canvas.world.pickups[i][2] = (short) (Math.abs(GameCanvas.random.nextInt() % 4) + 1);
                }
            } else if (this.posX - 15 <= boxX + 20 && this.posX > boxX
                    && ((this.posY + 15 <= boxY + 35 && this.posY + 15 >= boxY) || (this.posY + 15) + 16 >= boxY && (this.posY + 15) + 16 <= boxY + 35)
                    && this.canvas.world.pickups[i][2] == 0) {
                this.canvas.world.pickups[i][1] += 10;
                this.canvas.world.pickups[i][2] = (short) (Math.abs(GameCanvas.random.nextInt() % 4) + 1);
            }
        }
        return false;
    }

    /**
     * Always returns true, so callers never block movement through it; its effects are the real
     * output. Every call clears climbing. On stages 0, 4 and 5 with dir 1, it also sets blocked
     * while posX + 26 lies between x - 8 and x + 15 of any ladderRects row. In this class blocked
     * is cleared only by tryClimb and reset.
     */
    public boolean canMove(int stageId, int dir) {
        switch (stageId) {
            case 0:
            case 4:
            case 5:
                for (int i = 0; i < this.canvas.world.ladderRects.length; i++) {
                    if (dir == 1 && this.posX + 26 > this.canvas.world.ladderRects[i][0] - 8 && this.posX + 26 < this.canvas.world.ladderRects[i][0] + 15) {
                        this.blocked = true;
                    }
                }
                break;
            default:
                break;
        }
        this.climbing = false;
        return true;
    }

    /**
     * Returns true while the player stands beside a ladderRects column with posY between the
     * column top - 25 and its bottom. Stages 0 and 4 check only when facing right and use a column
     * height of r[2] * 16 px; stage 5 checks either facing with a fixed 128 px. Any other stage,
     * or any miss, reaches the exit path, which ends the climb: state 9, blocked and actionDone
     * cleared, stunned set.
     */
    public boolean tryClimb(int stageId, int dir, boolean starting) {
        switch (stageId) {
            case 0:
            case 4:
                if (facing == 1) {
                    for (int i = 0; i < this.canvas.world.ladderRects.length; i++) {
                        if (this.posX + 26 > this.canvas.world.ladderRects[i][0] - 8 && this.posX + 26 < this.canvas.world.ladderRects[i][0] + 20 && this.posY < this.canvas.world.ladderRects[i][1] + this.canvas.world.ladderRects[i][2] * 16 && this.posY > this.canvas.world.ladderRects[i][1] - 25) {
                            return true;
                        }
                    }
                }
                break;
            case 5:
                for (int i = 0; i < this.canvas.world.ladderRects.length; i++) {
                    if (this.posX + 26 > this.canvas.world.ladderRects[i][0] - 8 && this.posX + 26 < this.canvas.world.ladderRects[i][0] + 20 && this.posY < this.canvas.world.ladderRects[i][1] + 128 && this.posY > this.canvas.world.ladderRects[i][1] - 25) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        // When continuing a climb (starting false) to the right, the exit also steps the player 6
        // px right and 9 px up, and the camera 6 px, to leave the top of the column.
        if (!starting && dir == 1) {
            StageRenderer.cameraX += 6;
            this.posX += (short) 6;
            this.posY -= (short) 9;
        }
        this.stunned = true;
        this.state = (byte) 9;
        this.blocked = false;
        this.actionDone = false;
        return false;
    }

    /**
     * Only stages 1 and 3 have slides. posX + 13 must lie within the slide's tiles of 32 px, and
     * the feet within top to top + 40. posY then snaps to top - height + 12: with top 120, posY
     * becomes 96 and the feet sit at 132.
     */
    public boolean landOnSlide(int stageId) {
        switch (stageId) {
            case 1:
            case 3:
                for (int i = 0; i < this.canvas.world.slideRects.length; i++) {
                    if (this.posX + 13 >= this.canvas.world.slideRects[i][0] && this.posX + 13 <= this.canvas.world.slideRects[i][0] + this.canvas.world.slideRects[i][2] * 32
                            && (this.posY + this.height - 20 <= this.canvas.world.slideRects[i][1] + 20 && this.posY + this.height >= this.canvas.world.slideRects[i][1])) {
                        this.posY = (short) (this.canvas.world.slideRects[i][1] - this.height + 12);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns false when a surface holds the feet, after snapping posY onto it; otherwise it
     * returns true. The first matching surface wins. Stages other than 0 to 5 always return true.
     */
    public boolean isAirborne(int stageId) {
        switch (stageId) {
            case 0:
            case 4:
            case 5:
                if (landOnRects(this.canvas.world.platformRects, 10)) {
                    return false;
                }
                break;
            case 1:
            case 3:
                // On stages 1 and 3 a climbing player (state 2) ignores every surface, so this
                // returns true for the whole climb.
                if (this.state != (byte) 2) {
                    if (landOnRects(this.canvas.world.cloudRects, 4)) {
                        // A cloud leaves the player 2 px higher than other surfaces, at its top -
                        // 37.
                        this.posY -= (short) 2;
                        return false;
                    }
                    if (landOnPlatform(this.canvas.world.charRects, 16, 2)) {
                        return false;
                    }
                    if (landOnRects(this.canvas.world.platformRects, 4)) {
                        return false;
                    }
                }
                break;
            case 2:
                if (landOnRects(this.canvas.world.platformRects, 13)) {
                    // On stage 2 a ground row catches the feet up to 13 px below its top, and the
                    // player then sits 10 px lower, at top - 25.
                    this.posY += (short) 10;
                    return false;
                }
                // Hazard rows are checked even while climbing, unlike the floor, brick and block
                // rows below.
                if (landOnPlatform(this.canvas.world.hazardRects, 24, 3)) {
                    return false;
                }
                if (this.state != (byte) 2 && landOnPlatform(this.canvas.world.floorRects, 16, 7)) {
                    return false;
                }
                if (this.state != (byte) 2 && landOnPlatform(this.canvas.world.brickRects, 16, 7)) {
                    return false;
                }
                if (this.state != (byte) 2 && landOnPlatform(this.canvas.world.blockRects, 16, 7)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Each active enemy is tested against every item in flight. A hit sets [15] and removes 100. A
     * kill records a soul, deactivates the enemy and removes that item, while a hit that does not
     * kill leaves the item flying so it can strike again. Always returns false.
     */
    public boolean checkItemHits() {
        for (int i = 0; i < this.canvas.enemyManager.enemies.length; i++) {
            if (this.canvas.enemyManager.enemies[i][10] != (short) 0) {
                short enemyH = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][3];
                short enemyW = (short) this.canvas.enemyManager.spriteRegions[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.animFrames[this.canvas.enemyManager.enemies[i][3]][this.canvas.enemyManager.enemies[i][9]]][2];
                short enemyX = this.canvas.enemyManager.enemies[i][0];
                short enemyY = (short) (this.canvas.enemyManager.enemies[i][1] - enemyH);
                if (this.itemType == (byte) 3) {
                    for (int a = 0; a < this.items.size(); a++) {
                        short[] item = (short[]) this.items.elementAt(a);
                        short itemX = item[0];
                        short itemY = item[1];
                        byte itemW = StageRenderer.toolIcons[this.itemType][2];
                        if (rectsOverlap(itemX, itemY, itemW, StageRenderer.toolIcons[this.itemType][3], enemyX, enemyY, enemyW, enemyH)) {
                            this.canvas.enemyManager.enemies[i][15] = (short) 1;
                            if ((this.canvas.enemyManager.enemies[i][5] -= 100) <= 0) {
                                short[] soul = new short[]{this.canvas.enemyManager.enemies[i][0], this.canvas.enemyManager.enemies[i][1], this.canvas.enemyManager.enemies[i][3], (short) 0};
                                this.canvas.enemyManager.souls.addElement(soul);
                                this.canvas.enemyManager.enemies[i][10] = (short) 0;
                                killCount = (byte) (killCount + 1);
                                this.items.removeElementAt(a);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Type 0 moves each particle diagonally by its speed + 14 and resets it to x 0 at a random y
     * when x + speed passes 208. Type 1 moves the same way but resets when y + speed passes 176.
     * Type 2 moves only in x, resets past 176 with a y from 0 to 207, and adds 5 to that
     * particle's speed at each reset.
     */
    public void updateParticles(int effectType) {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            switch (effectType) {
                case 0:
                    particles[i][0] += particleSpeed[i] + speedFactor * 2;
                    particles[i][1] += particleSpeed[i] + speedFactor * 2;
                    if (particles[i][0] + particleSpeed[i] > 208) {
                        particles[i][0] = (short) 0;
                        particles[i][1] = (short) (GameCanvas.random.nextInt() % 208);
                        particleSpeed[i] = (byte) ((Math.abs(GameCanvas.random.nextInt()) % 7) + 1);
                        break;
                    }
                    break;
                case 1:
                    particles[i][0] += particleSpeed[i] + speedFactor * 2;
                    particles[i][1] += particleSpeed[i] + speedFactor * 2;
                    if (particles[i][1] + particleSpeed[i] > 176) {
                        particles[i][0] = (short) 0;
                        particles[i][1] = (short) (GameCanvas.random.nextInt() % 208);
                        particleSpeed[i] = (byte) ((Math.abs(GameCanvas.random.nextInt()) % 7) + 1);
                        break;
                    }
                    break;
                case 2:
                    particles[i][0] += particleSpeed[i] + speedFactor * 2;
                    if (particles[i][0] > 176) {
                        particles[i][0] = (short) 0;
                        particles[i][1] = (short) Math.abs(GameCanvas.random.nextInt() % 208);
                        particleSpeed[i] += 5;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stages 0 to 4 end when posX reaches 3480. Stage 5 ends when enemies[0], the boss, has [5] at
     * 0 or below.
     */
    public boolean isLevelOver() {
        switch (StageRenderer.stageId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (this.posX >= (short) 3480) {
                    return true;
                }
                break;
            case 5:
                if (this.canvas.enemyManager.enemies[0][5] <= 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Rows are {x, top, width in 32 px tiles}, so r[2] << 5 is the width in px. The parameter
     * height is the depth below the top where the feet are still caught; the feet themselves use
     * the field. Example: row {64, 150, 2} with depth 10 catches posX 49 to 123 and posY 101 to
     * 124, snapping posY to 115.
     */
    public boolean landOnRects(short[][] r, int height) {
        for (int i = 0; i < r.length; i++) {
            if (this.posY + this.moveSpeed >= (short) (r[i][1] - 35) && (this.posX + 15 >= r[i][0] && this.posX + 5 <= r[i][0] + (r[i][2] << 5) && this.posY + this.height <= r[i][1] + height)) {
                this.posY = (short) (r[i][1] - 35);
                return true;
            }
        }
        return false;
    }
}
