/*
 * Keeps the map data for six side-scrolling stages and draws whichever one the static stageId
 * selects. advanceStage picks the next id from stepOrder, or from a saved stage while the game is
 * loading a save, and places the camera. It then calls resetStage to drop the previous stage's
 * image, enemy sprites and arrays, and loadStage to fill the position arrays, sprite source rects
 * and animation sequences for the new id. render, called after that, shifts the Graphics origin by
 * the camera, steps the animation counters and loads the stage's image files on first use. It
 * draws that stage's layers back to front through the tile helpers, then the enemy manager's
 * bullets and souls, then pickups. Which spriteRects row each array uses is fixed per stage group
 * (0, 4 and 5; 1 and 3; 2), so the table built in loadStage and the draw calls in render must
 * change together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageRenderer {

    // ── Stage IDs ────────────────────────────────────────────────────
    public static int stageId = 0;

    /**
     * Position in stepOrder. advanceStage(true) resets it to 0, and a saved-stage override sets it
     * to that stage's place.
     */
    public byte stepIndex = 0;
    /**
     * Order in which stage ids are visited: advanceStage(false) moves stepIndex one place on and
     * reads stageId from here, so a run goes 0, 4, 2, 3, 1, 5. Once stepIndex passes the last slot
     * the else-if leaves stageId unchanged, so stage 5 is set up again rather than wrapping to 0.
     */
    public static int[] stepOrder = { 0, 4, 2, 3, 1, 5 };

    // ── Scroll state ─────────────────────────────────────────────────
    public static short cameraX;
    /**
     * World offset of the view: render translates the Graphics by minus cameraX and minus cameraY,
     * so every map position is a world coordinate. advanceStage sets both to 0, except stage 5,
     * which starts with cameraY at 104.
     */
    public static short cameraY;
    public static long frameTime = 0L;

    // ── Animation ────────────────────────────────────────────────────
    public byte fireIndex;
    /**
     * Each of these animation counters indexes its own sequence (fireSeq, steamSeq, lightningSeq,
     * fireFrameSeq). render pre-increments it once per call and sets it to 0 when it reaches the
     * sequence length, and loadStage restarts it at 0.
     */
    public byte steamIndex;
    public byte lightningIndex;
    public byte fireFrameIndex;

    // ── Reference to game canvas ──────────────────────────────────────
    public GameCanvas game;

    // ── Shared sprite atlas source rects (u, v, w, h) ────────────────
    public int[][] spriteRects;

    // ── Stage images ──────────────────────────────────────────────────
    Image stageImage;
    /**
     * Animated sheets: fire and lightning come from their own files, and the steam sheet is
     * fire.png recoloured through a palette file. releaseAll drops all three, but it keeps
     * stageImage, which only resetStage clears.
     */
    Image fireImage;
    Image lightningImage;
    Image steamImage;
    Image cachedImage;

    // ── Per-stage map data arrays ─────────────────────────────────────
    public byte[][] fireFrames;
    /**
     * fireSeq values pick a row of fireFrames, with -1 meaning no flame this tick. fireFrameSeq
     * values are spriteRects rows for the bottom-anchored sprites on layers[0].
     */
    public byte[] fireSeq;
    public byte[] fireFrameSeq;

    /**
     * Map arrays hold world positions. Two-element rows [x, y] go to drawTiles. Three-element rows
     * [x, y, count] go to drawRepeatedX or drawStackedTiles, which repeat the sprite count times.
     */
    public short[][] platformRects;
    public short[][] floorRects;
    public short[][] torchPositions;

    public short[][] ladderRects;
    public short[][] hazardRects;

    /**
     * One position array per layer. Stages 0, 4 and 5 allocate two layers, stages 1 and 3 fill all
     * seven, and stage 2 fills the first four of seven.
     */
    public short[][][] layers;

    public short[][] shelfRects;

    public short[][] slideRects;
    public short[][] cloudRects;
    public short[][] sparkRects;

    public short[][] bgStrips;
    public short[][] brickRects;
    public short[][] edgeRects;
    public short[][] blockRects;
    public short[][] blockFillRects;
    public short[][] columnRects;
    public short[][] pipeRects;

    public short[][] decoRects;
    public short[][] enemyRects;
    public short[][] menuRects;
    public short[][] bonusRects;
    public short[][] pendingTiles;

    // ── Steam animation ───────────────────────────────────────────────
    public byte[] steamSeq;
    /**
     * Rows {u, v, w, h} in steamImage, chosen by the non-negative values of steamSeq.
     */
    public byte[][] steamFrames;

    // ── Lightning ─────────────────────────────────────────────────────
    public byte[] lightningSeq;
    /**
     * Rows {u, v, w, h} in lightningImage, chosen by the non-negative values of lightningSeq.
     */
    public byte[][] lightningFrames;

    public short[][] charRects;
    public short[][] coinRects;
    public short[][] ledgeRects;
    public short[][] leftRects;

    // ── Pickups: [x, y, type] ─────────────────────────────────────────
    public short[][] pickups;

    // ── Tool markers ─────────────────────────────────────────────────
    public static final byte[][] toolIcons = {
        { 0, 9, 7, 7 },
        { 0, 1, 7, 8 },
        { 0, 17, 7, 8 },
        { 7, 14, 11, 4 },
        { 8, 2, 7, 9 },
    };
    /**
     * Sheet for the pickup icons. Each toolIcons row is {u, v, w, h} in this image, and a pickup's
     * type selects the row. Neither releaseAll nor resetStage clears it, so pickups stay drawable
     * across stage changes.
     */
    Image toolsImage;

    // ── Constructor ───────────────────────────────────────────────────
    public StageRenderer(GameCanvas gameCanvas) {
        // Kept for resetStage, which clears the enemy sprites, for advanceStage, which reads the
        // save flag and loadSave, and for render, which uses loadPaletteImage and the enemy
        // manager's bullet and soul updates.
        game = gameCanvas;
        // Loaded here instead of in loadStage, so the icons do not depend on which stage is
        // current.
        toolsImage = GameCanvas.loadImage("/tools.png");
    }

    // ── Release all stage data ────────────────────────────────────────
    // Does not touch spriteRects or stageImage.
    public void releaseAll() {
        // Dropping these lets the garbage collector reclaim the last stage, and leaves null every
        // array that the next loadStage case does not set. Along with spriteRects and stageImage,
        // platformRects, sparkRects, pickups and toolsImage are kept; the stage cases that use the
        // first three overwrite them.
        cachedImage = null;
        layers = null;
        lightningFrames = null;
        lightningSeq = null;
        cloudRects = null;
        slideRects = null;
        charRects = null;
        hazardRects = null;
        columnRects = null;
        blockRects = null;
        blockFillRects = null;
        decoRects = null;
        enemyRects = null;
        bgStrips = null;
        coinRects = null;
        ledgeRects = null;
        pipeRects = null;
        menuRects = null;
        bonusRects = null;
        floorRects = null;
        brickRects = null;
        edgeRects = null;
        leftRects = null;
        fireFrames = null;
        steamFrames = null;
        pendingTiles = null;
        shelfRects = null;
        torchPositions = null;
        ladderRects = null;
        layers = null;
        fireFrameSeq = null;
        fireSeq = null;
        steamSeq = null;
        fireImage = null;
        lightningImage = null;
        steamImage = null;
    }

    // ── Tile renderers ────────────────────────────────────────────────

    // Fills a grid of 64px cells with one sprite rect
    public void drawGrid(Graphics g, int srcRow, int tilesPerRow, int bands) {
        // Cells are placed at multiples of 64 from the world origin whatever the source rect's
        // size, in tilesPerRow columns and bands * 2 rows. render's drawGrid(g, 0, 55, 2) makes 55
        // × 4 = 220 draws covering 3520 × 256 px, and stage 5's drawGrid(g, 0, 6, 4) makes 48
        // draws covering 384 × 512 px. The 64 × 64 row 0 of stages 0, 1, 3, 4 and 5 fills each
        // cell exactly.
        for (int col = 0; col < tilesPerRow; col++)
            for (int row = 0; row < bands * 2; row++)
                GameCanvas.drawSprite(
                        g, stageImage,
                        64 * col, 64 * row,
                        spriteRects[srcRow][0], spriteRects[srcRow][1],
                        spriteRects[srcRow][2], spriteRects[srcRow][3],
                        Graphics.TOP | Graphics.LEFT);
    }

    // ── Secondary overlay ─────────────────────────────────────────────
    public void drawOverlay(Graphics g) {
        // Only stage 2 draws anything here: its layers[1] positions with row 6, a 65 × 15 rect,
        // which render does not draw for stage 2. It reads layers, so loadStage must have run
        // first.
        switch (stageId) {
            case 2: drawTiles(g, 6, layers[1]); break;
            default: break;
        }
    }

    // Draws tiles stacked vertically using a [x, y, count] position array
    public void drawStackedTiles(Graphics g, int srcRow, short[][] positions) {
        // Each entry is [x, y, count]. Copies are drawn downward, one sprite height apart. For
        // example, stage 0 ladder {219, 56, 5} with a 16px-high sprite lands at y 56, 72, 88, 104
        // and 120, covering 80px.
        for (int i = 0; i < positions.length; i++)
            for (int j = 0; j < positions[i][2]; j++)
                GameCanvas.drawSprite(
                        g, stageImage,
                        positions[i][0], positions[i][1] + j * spriteRects[srcRow][3],
                        spriteRects[srcRow][0], spriteRects[srcRow][1],
                        spriteRects[srcRow][2], spriteRects[srcRow][3],
                        Graphics.TOP | Graphics.LEFT);
    }

    // Draws tiles at fixed x,y positions
    public void drawTiles(Graphics g, int srcRow, short[][] positions) {
        // Each row supplies only x and y, and any third element is ignored. The sprite's top-left
        // corner sits on that point in world coordinates, so an empty array draws nothing.
        for (int i = 0; i < positions.length; i++)
            GameCanvas.drawSprite(
                    g, stageImage,
                    positions[i][0], positions[i][1],
                    spriteRects[srcRow][0], spriteRects[srcRow][1],
                    spriteRects[srcRow][2], spriteRects[srcRow][3],
                    Graphics.TOP | Graphics.LEFT);
    }

    // Entries of type -1 are skipped
    public void drawPickups(Graphics g) {
        // The third element picks the toolIcons row and the image is toolsImage, not the stage
        // atlas. Any type other than -1 must be 0 to 4. This runs after render has translated the
        // Graphics, so pickup positions are world coordinates.
        for (int i = 0; i < pickups.length; i++)
            if (pickups[i][2] != -1)
                GameCanvas.drawSprite(
                        g, toolsImage,
                        pickups[i][0], pickups[i][1],
                        toolIcons[pickups[i][2]][0], toolIcons[pickups[i][2]][1],
                        toolIcons[pickups[i][2]][2], toolIcons[pickups[i][2]][3],
                        Graphics.TOP | Graphics.LEFT);
    }

    // Draws tiles repeated horizontally using a [x, y, count] position array
    public void drawRepeatedX(Graphics g, int srcRow, short[][] positions) {
        // Copies are placed one sprite width apart to the right of x. For example, stage 0
        // platform {304, 192, 20} with the 32 px wide row 1 gives x 304, 336 and so on up to 912,
        // a run 640 px long. A count of 0 or less draws nothing.
        for (int i = 0; i < positions.length; i++)
            for (int j = 0; j < positions[i][2]; j++)
                GameCanvas.drawSprite(
                        g, stageImage,
                        positions[i][0] + j * spriteRects[srcRow][2], positions[i][1],
                        spriteRects[srcRow][0], spriteRects[srcRow][1],
                        spriteRects[srcRow][2], spriteRects[srcRow][3],
                        Graphics.TOP | Graphics.LEFT);
    }

    // ── Stage teardown ────────────────────────────────────────────────
    public void resetStage() {
        // The stage atlas differs by stage (stage0.png, stage1.png, stage2.png), and render and
        // loadStage reload it only when it is null. Clearing it here makes the next stage load its
        // own file instead of drawing with the last stage's atlas.
        stageImage = null;
        // The enemy sprite array may not exist yet, hence the check. Its slots are cleared, but
        // the array itself is kept.
        if (game.enemyManager.enemySprites != null) {
            for (int i = 0; i < game.enemyManager.enemySprites.length; i++) {
                game.enemyManager.enemySprites[i] = null;
            }
        }
        // Clears the per-stage arrays and animated images after the atlas and enemy sprites, so
        // nothing from the last stage is left reachable.
        releaseAll();
        // Requests a collection right after the references are dropped, before loadStage allocates
        // the next stage's data.
        System.gc();
    }

    // ── Stage data ────────────────────────────────────────────────────
    public void loadStage() {
        // Starts from the cleared state, so an array set by the previous stage but not by this
        // one, such as stage 1's charRects when entering stage 2, reads as null.
        releaseAll();
        // stageId is the static value that advanceStage has just chosen. An id outside 0 to 5
        // leaves every cleared array null.
        switch (stageId) {
            // Stage 0 sprite table, shared with stages 4 and 5. Both images load only while
            // stageImage is null; advanceStage clears it through resetStage first.
            case 0:
                // ── Lazy load stage assets ────────────────────────────
                if (stageImage == null) {
                    stageImage = GameCanvas.loadImage("/stage0.png");
                    fireImage = GameCanvas.loadImage("/fire.png");
                }
                // Two layers: render draws layers[1] with row 2 and layers[0] with row 3, then the
                // animated sprites on layers[0].
                layers = new short[2][][];
                // Three {u, v, w, h} flame frames in fire.png, selected by fireSeq values 0, 1 and
                // 2.
                fireFrames = new byte[][]{ { 0, 0, 22, 40 }, { 23, 0, 25, 48 }, { 48, 0, 16, 39 } };
                // Indices as render uses them for stages 0, 4 and 5: 0 is the background cell, 1
                // platform, 2 layers[1], 3 layers[0], 4 and 5 the animated frames, 6 the torch
                // top, 7 the torch bottom, and 8 the ladders.
                spriteRects = new int[][]{ { 0, 0, 64, 64 }, { 0, 64, 32, 16 }, { 32, 64, 32, 16 }, { 64, 0, 24, 48 },
                        { 64, 48, 16, 24 }, { 80, 48, 16, 24 }, { 88, 0, 16, 27 }, { 88, 28, 16, 13 }, { 96, 41, 5, 16 } };
                // Runs of the 32 × 16 platform tile, row 1. For example, {0, 192, 6} covers x 0 to
                // 192 and {1072, 192, 10} covers 320 px from x 1072.
                platformRects = new short[][]{ { 0, 192, 6 }, { 128, 160, 1 }, { 176, 136, 5 }, { 224, 56, 3 }, { 352, 56, 5 },
                        { 448, 128, 2 }, { 304, 192, 20 }, { 512, 100, 1 }, { 544, 80, 1 }, { 608, 56, 2 }, { 576, 128, 3 },
                        { 704, 56, 5 }, { 705, 128, 2 }, { 801, 128, 3 }, { 928, 128, 1 }, { 992, 128, 1 }, { 1024, 168, 1 },
                        { 1056, 112, 1 }, { 1088, 96, 1 }, { 1072, 192, 10 }, { 1152, 80, 1 }, { 1217, 56, 3 }, { 1200, 120, 5 },
                        { 1344, 56, 2 }, { 1392, 128, 3 }, { 1440, 56, 3 }, { 1520, 128, 4 }, { 1568, 56, 2 }, { 1552, 192, 16 },
                        { 1680, 128, 8 }, { 1712, 48, 3 }, { 1840, 48, 3 }, { 1968, 128, 2 }, { 2064, 128, 1 }, { 2096, 112, 1 },
                        { 2160, 96, 1 }, { 2192, 80, 3 }, { 2192, 192, 10 }, { 2320, 64, 5 }, { 2512, 64, 3 }, { 2640, 80, 1 },
                        { 2704, 96, 1 }, { 2768, 128, 1 }, { 2769, 192, 24 }, { 2832, 112, 5 }, { 2864, 48, 5 }, { 3056, 48, 5 },
                        { 3024, 112, 3 }, { 3167, 112, 5 }, { 3248, 48, 1 }, { 3312, 48, 1 }, { 3376, 64, 1 }, { 3424, 112, 1 } };
                // Top-left of each torch. render draws the 16 × 27 top there and the 16 × 13 lower
                // piece below it, plus the flame when fireSeq shows one.
                torchPositions = new short[][]{ { 136, 72 }, { 328, 56 }, { 680, 58 }, { 904, 40 }, { 969, 41 }, { 1064, 24 }, { 1168, 104 },
                        { 1320, 40 }, { 1544, 40 }, { 2072, 40 }, { 2168, 8 }, { 2296, 0 }, { 2712, 8 }, { 2776, 40 }, { 3000, 104 },
                        { 3432, 24 }, { 3480, 104 } };
                // Ladders drawn with the 5 × 16 row 8, stacked downward count times. {2507, 64, 8}
                // reaches from y 64 to 192.
                ladderRects = new short[][]{ { 219, 56, 5 }, { 443, 128, 4 }, { 699, 128, 4 }, { 923, 128, 4 }, { 1387, 128, 4 },
                        { 1707, 48, 5 }, { 2059, 128, 4 }, { 2507, 64, 8 }, { 2859, 48, 4 }, { 3163, 112, 4 } };
                // Each point gets the 24 × 48 row 3 tile hanging down from it and an animated 16 ×
                // 24 frame standing on it.
                layers[0] = new short[][]{ { 56, 144 }, { 384, 144 }, { 788, 144 }, { 1128, 144 }, { 1412, 80 }, { 2208, 144 },
                        { 2255, 143 }, { 3028, 64 }, { 3380, 144 } };
                // Positions drawn with the 32 × 16 row 2, before platforms, so platforms cover any
                // overlap.
                layers[1] = new short[][]{ { 48, 32 }, { 16, 96 }, { 96, 112 }, { 160, 16 }, { 256, 16 }, { 208, 160 }, { 256, 112 },
                        { 416, 16 }, { 417, 112 }, { 560, 32 }, { 624, 160 }, { 768, 16 }, { 864, 80 }, { 960, 16 }, { 1008, 64 },
                        { 1104, 64 }, { 1120, 16 }, { 1200, 160 }, { 1216, 80 }, { 1248, 16 }, { 1344, 80 }, { 1376, 16 }, { 1504, 16 },
                        { 1488, 96 }, { 1456, 160 }, { 1649, 32 }, { 1808, 32 }, { 1728, 144 }, { 1856, 80 }, { 2000, 32 },
                        { 2032, 96 }, { 2144, 144 }, { 2224, 32 }, { 2304, 112 }, { 2416, 128 }, { 2434, 16 }, { 2513, 32 },
                        { 2545, 32 }, { 2576, 128 }, { 2640, 32 }, { 2640, 160 }, { 2800, 32 }, { 2848, 144 }, { 2945, 16 },
                        { 3040, 16 }, { 3073, 80 }, { 3105, 144 }, { 3200, 16 }, { 3232, 80 }, { 3361, 16 }, { 3361, 80 }, { 3457, 48 },
                        { 3424, 144 } };
                // [x, y, type] rows for drawPickups. Every type here is 0, the first toolIcons
                // rect.
                pickups = new short[][]{ { 94, 168, 0 }, { 276, 33, 0 }, { 279, 115, 0 }, { 421, 34, 0 }, { 383, 174, 0 }, { 608, 109, 0 },
                        { 756, 172, 0 }, { 776, 29, 0 }, { 849, 107, 0 }, { 1194, 164, 0 }, { 1339, 106, 0 }, { 1239, 29, 0 },
                        { 1467, 104, 0 }, { 1479, 37, 0 }, { 1755, 29, 0 }, { 1772, 109, 0 }, { 1602, 107, 0 }, { 1645, 172, 0 },
                        { 1824, 172, 0 }, { 2006, 172, 0 }, { 2214, 62, 0 }, { 2386, 39, 0 }, { 2336, 164, 0 } };
                // The frame counter and its sequence are set together, so the counter starts in
                // range for this stage's sequence length.
                fireFrameIndex = 0;
                // Alternates spriteRects rows 4 and 5, showing each for two ticks.
                fireFrameSeq = new byte[]{ 4, 4, 5, 5 };
                fireIndex = 0;
                // A 20-tick cycle: 14 ticks without flame, then frames 0, 1 and 2 for two ticks
                // each, so the flame shows in 6 of 20 calls to render.
                fireSeq = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 1, 2, 2 };
                break;

            // Stage 1 uses stage1.png and stage1_lightning.png, loaded lazily in render, as
            // loadStage loads no images for this case.
            case 1:
                // Indices as render uses them for stages 1 and 3: 0 background, 1 charRects, 2
                // ledgeRects, 3 coinRects, 4 to 10 layers[0] to layers[6], 11 sparkRects, 12
                // leftRects, 13 cloudRects, 14 platformRects, and 15 slideRects.
                spriteRects = new int[][]{ { 0, 0, 64, 64 }, { 64, 0, 16, 17 }, { 80, 0, 16, 16 }, { 64, 16, 16, 32 }, { 80, 16, 16, 16 },
                        { 80, 32, 6, 16 }, { 88, 32, 6, 16 }, { 64, 48, 16, 16 }, { 80, 48, 16, 8 }, { 80, 56, 16, 6 },
                        { 80, 62, 8, 16 }, { 0, 64, 48, 48 }, { 48, 64, 32, 8 }, { 48, 72, 32, 12 }, { 48, 84, 32, 16 },
                        { 48, 100, 32, 16 } };
                // Pickups of type 0, drawn after the whole stage.
                pickups = new short[][]{ { 96, 175, 0 }, { 279, 52, 0 }, { 276, 174, 0 }, { 474, 171, 0 }, { 534, 106, 0 }, { 457, 40, 0 },
                        { 1006, 40, 0 }, { 1139, 37, 0 }, { 938, 117, 0 }, { 735, 170, 0 }, { 1294, 172, 0 }, { 1593, 172, 0 },
                        { 1843, 170, 0 }, { 2113, 105, 0 }, { 2055, 44, 0 }, { 2314, 170, 0 }, { 2209, 174, 0 }, { 2612, 36, 0 },
                        { 2806, 169, 0 }, { 3165, 169, 0 }, { 3310, 103, 0 } };
                // Runs of row 14, 32 px wide. {1040, 192, 12} covers 384 px, and the rows at y 192
                // form the ground line.
                platformRects = new short[][]{ { 0, 192, 6 }, { 224, 192, 9 }, { 576, 192, 7 }, { 1040, 192, 12 }, { 1460, 192, 7 },
                        { 1760, 192, 6 }, { 1984, 192, 4 }, { 2176, 192, 7 }, { 2640, 192, 12 }, { 3060, 192, 7 }, { 3360, 192, 5 },
                        { 184, 128, 2 }, { 280, 128, 2 }, { 616, 136, 2 }, { 696, 112, 1 }, { 760, 90, 1 }, { 816, 80, 1 },
                        { 800, 160, 1 }, { 848, 136, 2 }, { 992, 144, 1 }, { 1024, 160, 1 }, { 1144, 128, 3 }, { 1520, 128, 4 },
                        { 1944, 128, 2 }, { 2216, 136, 2 }, { 2296, 112, 1 }, { 2360, 96, 1 }, { 2400, 160, 1 }, { 2416, 80, 1 },
                        { 2448, 136, 2 }, { 2592, 144, 1 }, { 2624, 160, 1 }, { 2744, 128, 3 }, { 3120, 128, 3 }, { 3392, 130, 1 } };
                // Runs of the 32 × 12 row 13 drawn with drawRepeatedX near the end of the stage
                // pass.
                cloudRects = new short[][]{ { 240, 68, 4 }, { 400, 60, 4 }, { 440, 124, 5 }, { 872, 60, 9 }, { 1648, 124, 4 },
                        { 2000, 60, 4 }, { 2040, 124, 5 }, { 2472, 60, 9 }, { 3248, 124, 4 } };
                // Runs of the 32 × 16 row 15, drawn last of all in the stage pass.
                slideRects = new short[][]{ { 472, 136, 4 }, { 872, 72, 9 }, { 1648, 136, 4 }, { 2072, 136, 4 }, { 2472, 72, 9 },
                        { 3248, 136, 4 } };
                // Single positions for the 16 × 17 row 1 sprite, drawn near the end, after the
                // lightning.
                charRects = new short[][]{ { 152, 144 }, { 136, 160 }, { 152, 160 }, { 128, 176 }, { 144, 176 }, { 160, 176 },
                        { 200, 112 }, { 216, 96 }, { 216, 112 }, { 424, 144 }, { 412, 160 }, { 432, 160 }, { 400, 176 }, { 424, 176 },
                        { 676, 159 }, { 664, 176 }, { 688, 176 }, { 1104, 176 }, { 1116, 160 }, { 1128, 176 }, { 1488, 144 },
                        { 1480, 160 }, { 1496, 160 }, { 1472, 176 }, { 1488, 176 }, { 1912, 144 }, { 1896, 160 }, { 1912, 160 },
                        { 1888, 176 }, { 1904, 176 }, { 1920, 176 }, { 1960, 112 }, { 1976, 96 }, { 1976, 112 }, { 2276, 160 },
                        { 2264, 176 }, { 2288, 176 }, { 2716, 166 }, { 2704, 176 }, { 2728, 176 }, { 3088, 144 }, { 3080, 160 },
                        { 3096, 160 }, { 3072, 176 }, { 3088, 176 }, { 3432, 160 }, { 3424, 176 }, { 3440, 176 } };
                // Positions for the 16 × 32 row 3 tile, the first thing drawn after the background
                // grid.
                coinRects = new short[][]{ { 32, 160 }, { 1792, 160 } };
                // Positions for the 16 × 16 row 2 tile.
                ledgeRects = new short[][]{ { 104, 24 }, { 200, 24 }, { 328, 24 }, { 552, 24 }, { 680, 24 }, { 808, 24 }, { 1000, 24 },
                        { 1192, 24 }, { 1352, 24 }, { 1512, 24 }, { 1640, 24 }, { 1864, 24 }, { 1960, 24 }, { 2152, 24 }, { 2280, 24 },
                        { 2408, 24 }, { 2600, 24 }, { 2792, 24 }, { 2952, 24 }, { 3112, 24 }, { 3240, 24 }, { 3432, 24 }, { 8, 88 },
                        { 168, 88 }, { 132, 88 }, { 392, 88 }, { 456, 88 }, { 584, 88 }, { 840, 88 }, { 1192, 88 }, { 1384, 88 },
                        { 1448, 88 }, { 1608, 88 }, { 1928, 88 }, { 1992, 88 }, { 2056, 88 }, { 2184, 88 }, { 2440, 88 }, { 2792, 88 },
                        { 2984, 44 }, { 3048, 88 }, { 3208, 88 }, { 3496, 88 }, { 872, 184 }, { 968, 184 }, { 1704, 184 },
                        { 2472, 184 }, { 2568, 184 }, { 3304, 184 } };
                // Positions for the 32 × 8 row 12 tile.
                leftRects = new short[][]{ { 8, 120 }, { 1064, 96 }, { 1312, 88 }, { 1544, 88 }, { 2664, 96 }, { 2912, 88 }, { 3114, 88 } };
                // Seven layers, drawn in index order with rows 4 to 10, so a later layer covers an
                // earlier one where they overlap.
                layers = new short[7][][];
                layers[0] = new short[][]{ { 144, 104 }, { 360, 88 }, { 1280, 88 }, { 1384, 144 }, { 1904, 104 }, { 2880, 88 },
                        { 2984, 144 }, { 3464, 88 } };
                layers[1] = new short[][]{ { 65, 16 }, { 65, 32 }, { 65, 48 }, { 65, 64 }, { 153, 120 }, { 153, 136 }, { 281, 16 },
                        { 281, 32 }, { 281, 48 }, { 281, 64 }, { 369, 104 }, { 745, 16 }, { 745, 32 }, { 745, 48 }, { 745, 64 },
                        { 745, 96 }, { 745, 128 }, { 745, 176 }, { 1249, 16 }, { 1249, 32 }, { 1249, 48 }, { 1249, 64 }, { 1289, 104 },
                        { 1393, 160 }, { 1393, 176 }, { 1825, 16 }, { 1825, 32 }, { 1825, 48 }, { 1825, 64 }, { 1913, 120 },
                        { 1913, 136 }, { 2345, 16 }, { 2345, 32 }, { 2345, 48 }, { 2345, 64 }, { 2345, 96 }, { 2345, 128 } };
                layers[2] = new short[][]{ { 65, 0 }, { 65, 80 }, { 281, 0 }, { 369, 120 }, { 745, 0 }, { 745, 80 }, { 745, 112 },
                        { 745, 160 }, { 1249, 0 }, { 1289, 120 }, { 1825, 0 }, { 1825, 80 }, { 2345, 0 }, { 2345, 80 }, { 2345, 112 },
                        { 2345, 160 }, { 2849, 0 }, { 2889, 120 }, { 2345, 176 }, { 2849, 16 }, { 2849, 32 }, { 2849, 48 },
                        { 2849, 64 }, { 2889, 104 }, { 2993, 160 }, { 2993, 176 }, { 3385, 16 }, { 3385, 32 }, { 3385, 48 },
                        { 3385, 64 }, { 3473, 120 }, { 3385, 0 }, { 3473, 104 } };
                layers[3] = new short[][]{ { 64, 96 }, { 280, 80 }, { 1248, 80 }, { 1288, 136 }, { 1824, 96 }, { 2848, 80 }, { 2888, 136 },
                        { 3384, 80 }, { 3472, 136 } };
                layers[4] = new short[][]{ { 112, 104 }, { 312, 88 }, { 1320, 144 }, { 1368, 144 }, { 1872, 104 }, { 2920, 144 },
                        { 2968, 144 }, { 3400, 88 }, { 3488, 144 } };
                layers[5] = new short[][]{ { 80, 105 }, { 96, 105 }, { 128, 105 }, { 296, 89 }, { 328, 89 }, { 344, 89 }, { 1264, 89 },
                        { 1304, 145 }, { 1336, 145 }, { 1352, 145 }, { 1840, 105 }, { 1856, 105 }, { 1888, 105 }, { 2864, 89 },
                        { 2904, 145 }, { 2936, 145 }, { 2952, 145 }, { 3416, 89 }, { 3432, 89 }, { 3448, 89 }, { 3504, 145 } };
                layers[6] = new short[][]{ { 368, 136 }, { 744, 144 }, { 2344, 144 } };
                // Each point gets the 48 × 48 row 11 tile, and the lightning frame is drawn 8 px
                // right of and 13 px below that point. For {913, 13} the bolt lands at (921, 26).
                sparkRects = new short[][]{ { 913, 13 }, { 1057, 13 }, { 2512, 13 }, { 2657, 13 } };
                lightningIndex = 0;
                // A 15-tick cycle: after two blank ticks frames 1, 0, 0, 1, 1, 2, 2 play, then six
                // blank ticks, so a bolt shows in 7 of 15 calls to render.
                lightningSeq = new byte[]{ -1, -1, 1, 0, 0, 1, 1, 2, 2, -1, -1, -1, -1, -1, -1 };
                // Three {u, v, w, h} rects in stage1_lightning.png.
                lightningFrames = new byte[][]{ { 0, 0, 27, 23 }, { 27, 0, 34, 23 }, { 64, 0, 29, 22 } };
                break;

            // Stage 2 has its own atlas, stage2.png, loaded in render, and its own sprite table.
            // Its render pass draws bgStrips, floorRects, brickRects and hazardRects, and
            // drawOverlay draws layers[1].
            case 2:
                layers = new short[7][][];
                layers[0] = new short[][]{ { 153, 176, 2 }, { 904, 177, 4 }, { 1673, 176, 2 }, { 2185, 176, 2 }, { 2952, 176, 4 } };
                // Drawn only by drawOverlay, with the 65 × 15 row 6.
                layers[1] = new short[][]{ { 144, 173 }, { 201, 173 }, { 896, 173 }, { 1000, 173 }, { 1721, 173 }, { 1664, 173 },
                        { 2176, 173 }, { 2232, 173 }, { 2944, 173 }, { 3048, 173 } };
                layers[2] = new short[][]{ { 88, 24 }, { 103, 48 }, { 89, 97 }, { 104, 130 }, { 257, 24 }, { 273, 49 }, { 257, 111 },
                        { 297, 33 }, { 312, 88 }, { 436, 24 }, { 446, 50 }, { 447, 104 }, { 434, 136 }, { 553, 23 }, { 569, 48 },
                        { 554, 120 }, { 593, 33 }, { 601, 97 }, { 784, 40 }, { 801, 104 }, { 784, 129 }, { 832, 56 }, { 833, 120 },
                        { 849, 97 }, { 1025, 41 }, { 1040, 97 }, { 1024, 129 }, { 1112, 40 }, { 1120, 98 }, { 1112, 129 }, { 1185, 66 },
                        { 1200, 97 }, { 1313, 80 }, { 1328, 25 }, { 1442, 40 }, { 1426, 97 }, { 1432, 136 }, { 1584, 41 }, { 1600, 71 },
                        { 1592, 112 }, { 1601, 137 }, { 1657, 24 }, { 1640, 97 }, { 1648, 137 }, { 1727, 57 }, { 1712, 104 },
                        { 1728, 129 }, { 1801, 98 }, { 1816, 56 }, { 1816, 129 }, { 1873, 33 }, { 1857, 97 }, { 1856, 121 },
                        { 1873, 137 }, { 2096, 39 }, { 2105, 112 }, { 2113, 137 }, { 2169, 48 }, { 2152, 97 }, { 2160, 136 },
                        { 2241, 24 }, { 2224, 104 }, { 2240, 129 }, { 2328, 48 }, { 2312, 98 }, { 2329, 129 }, { 2433, 112 },
                        { 2448, 56 }, { 2472, 33 }, { 2489, 88 }, { 2608, 41 }, { 2625, 104 }, { 2609, 136 }, { 2832, 40 },
                        { 2848, 105 }, { 2832, 130 }, { 2890, 39 }, { 2892, 99 }, { 3074, 40 }, { 3089, 97 }, { 3075, 129 },
                        { 3161, 33 }, { 3169, 97 }, { 3159, 129 }, { 3237, 37 }, { 3245, 99 }, { 3373, 29 }, { 3378, 82 }, { 3478, 32 },
                        { 3474, 96 }, { 3485, 134 } };
                layers[3] = new short[][]{ { 271, 167, 8 }, { 1168, 167, 16 }, { 2448, 167, 8 }, { 3216, 167, 16 } };
                // Row 13 is a 176 × 208 backdrop; rows 0, 1 and 3 serve floorRects, brickRects and
                // hazardRects.
                spriteRects = new int[][]{ { 176, 102, 51, 47 }, { 176, 150, 25, 59 }, { 0, 33, 16, 17 }, { 176, 66, 28, 36 },
                        { 16, 0, 32, 28 }, { 48, 0, 16, 32 }, { 177, 40, 65, 15 }, { 32, 28, 16, 32 }, { 48, 32, 16, 28 },
                        { 32, 60, 16, 16 }, { 48, 60, 16, 17 }, { 24, 76, 24, 16 }, { 48, 77, 16, 16 }, { 0, 0, 176, 208 } };
                pipeRects = new short[][]{ { 145, 176, 4 }, { 896, 176, 6 }, { 1664, 177, 4 }, { 2176, 176, 4 }, { 2944, 176, 7 } };
                // Backdrop runs: with the 176 px wide row 13 and a count of 176, each run covers
                // 176 × 176 = 30976 px from x 0.
                bgStrips = new short[][]{ { 0, 0, 176 }, { 0, 0, 176 } };
                // Drawn with the 28 × 36 row 3.
                hazardRects = new short[][]{ { 240, 148 }, { 418, 148 }, { 1128, 148 }, { 1440, 148 }, { 1776, 144 }, { 1873, 144 },
                        { 2288, 144 }, { 2416, 148 }, { 2592, 147 }, { 3176, 148 }, { 3488, 148 } };
                // Drawn with the 51 × 47 row 0, right after the backdrop.
                floorRects = new short[][]{ { 3464, 122 }, { 2568, 122 }, { 1417, 122 }, { 393, 122 } };
                // Drawn with the 25 × 59 row 1, over the floor tiles.
                brickRects = new short[][]{ { 3224, 125 }, { 3240, 124 }, { 3256, 123 }, { 3272, 125 }, { 3288, 128 }, { 3304, 123 },
                        { 3320, 123 }, { 3336, 123 }, { 3352, 125 }, { 3368, 128 }, { 3384, 125 }, { 3400, 123 }, { 3416, 123 },
                        { 3432, 123 }, { 3448, 128 }, { 2456, 125 }, { 2472, 128 }, { 2488, 125 }, { 2504, 123 }, { 2520, 128 },
                        { 2536, 131 }, { 2552, 128 }, { 1175, 124 }, { 1191, 124 }, { 1207, 123 }, { 1223, 125 }, { 1240, 128 },
                        { 1256, 123 }, { 1272, 123 }, { 1288, 123 }, { 1304, 125 }, { 1320, 128 }, { 1336, 125 }, { 1352, 123 },
                        { 1368, 123 }, { 1384, 123 }, { 1400, 128 }, { 376, 128 }, { 360, 131 }, { 344, 128 }, { 328, 123 },
                        { 313, 125 }, { 297, 128 }, { 280, 125 } };
                edgeRects = new short[][]{ { 264, 124 }, { 1160, 122 }, { 2439, 124 }, { 3208, 122 } };
                blockRects = new short[][]{ { 288, 139 }, { 352, 139 }, { 1168, 139 }, { 1216, 139 }, { 1296, 139 }, { 1388, 139 },
                        { 3216, 139 }, { 3264, 139 }, { 3344, 139 }, { 3440, 139 }, { 2464, 139 }, { 2528, 139 } };
                blockFillRects = new short[][]{ { 272, 139 }, { 320, 139 }, { 336, 139 }, { 384, 139 }, { 1200, 139 }, { 1248, 139 },
                        { 1264, 139 }, { 1280, 139 }, { 1328, 139 }, { 1344, 139 }, { 1360, 139 }, { 1372, 139 }, { 3248, 139 },
                        { 3296, 139 }, { 3312, 139 }, { 3328, 139 }, { 3376, 139 }, { 3392, 139 }, { 3408, 139 }, { 3424, 139 },
                        { 2448, 139 }, { 2496, 139 }, { 2512, 139 }, { 2560, 139 } };
                columnRects = new short[][]{ { 3480, 0, 11 }, { 3368, 0, 11 }, { 3240, 0, 11 }, { 3168, 0, 11 }, { 3080, 0, 11 },
                        { 2888, 0, 11 }, { 2840, 0, 11 }, { 2616, 0, 11 }, { 2480, 0, 11 }, { 2440, 0, 11 }, { 2320, 0, 11 },
                        { 2232, 0, 11 }, { 2160, 0, 11 }, { 2104, 0, 11 }, { 1808, 0, 11 }, { 1720, 0, 11 }, { 1648, 0, 11 },
                        { 1592, 0, 11 }, { 1432, 0, 11 }, { 1320, 0, 11 }, { 1192, 0, 11 }, { 1120, 0, 11 }, { 1032, 0, 11 },
                        { 840, 0, 11 }, { 792, 0, 11 }, { 592, 0, 11 }, { 440, 0, 11 }, { 304, 0, 11 }, { 264, 0, 11 }, { 96, 0, 11 } };
                platformRects = new short[][]{ { 0, 176, 220 } };
                pickups = new short[][]{ { 105, 172, 0 }, { 333, 112, 0 }, { 323, 172, 0 }, { 547, 169, 0 }, { 694, 164, 0 },
                        { 1115, 166, 0 }, { 1188, 101, 0 }, { 1390, 102, 0 }, { 1591, 157, 0 }, { 1832, 161, 0 }, { 1959, 159, 0 },
                        { 2353, 161, 0 }, { 2501, 101, 0 }, { 2088, 162, 0 }, { 2666, 162, 0 } };
                break;

            // Stage 3 reuses stage 1's atlas, sprite table and lightning timing, and adds steam,
            // so render handles 1 and 3 in one branch.
            case 3:
                layers = new short[7][][];
                // ── Lightning ─────────────────────────────────────────
                lightningIndex = 0;
                lightningSeq = new byte[]{ -1, -1, 1, 0, 0, 1, 1, 2, 2, -1, -1, -1, -1, -1, -1 };
                lightningFrames = new byte[][]{ { 0, 0, 27, 23 }, { 27, 0, 34, 23 }, { 64, 0, 29, 22 } };
                // ── Steam ────────────────────────────────────────
                steamIndex = 0;
                // Same 20-tick timing as stage 0's fireSeq: steam shows in 6 of 20 calls to
                // render.
                steamSeq = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 1, 2, 2 };
                // Same rects as fireFrames, because render builds steamImage from fire.png with a
                // different palette.
                steamFrames = new byte[][]{ { 0, 0, 22, 40 }, { 23, 0, 25, 48 }, { 48, 0, 16, 39 } };
                // Identical to stage 1's table, so the shared render branch uses the same rows for
                // both stages.
                spriteRects = new int[][]{ { 0, 0, 64, 64 }, { 64, 0, 16, 17 }, { 80, 0, 16, 16 }, { 64, 16, 16, 32 }, { 80, 16, 16, 16 },
                        { 80, 32, 6, 16 }, { 88, 32, 6, 16 }, { 64, 48, 16, 16 }, { 80, 48, 16, 8 }, { 80, 56, 16, 6 },
                        { 80, 62, 8, 16 }, { 0, 64, 48, 48 }, { 48, 64, 32, 8 }, { 48, 72, 32, 12 }, { 48, 84, 32, 16 },
                        { 48, 100, 32, 16 } };
                charRects = new short[][]{ { 144, 176 }, { 160, 160 }, { 160, 176 }, { 240, 109 }, { 253, 93 }, { 264, 76 }, { 269, 93 },
                        { 264, 109 }, { 336, 176 }, { 584, 176 }, { 592, 160 }, { 608, 144 }, { 608, 160 }, { 600, 176 }, { 616, 176 },
                        { 816, 77 }, { 800, 93 }, { 816, 93 }, { 784, 109 }, { 816, 109 }, { 872, 176 }, { 936, 176 }, { 1040, 97 },
                        { 1184, 176 }, { 1488, 176 }, { 2000, 176 }, { 2016, 160 }, { 2016, 176 }, { 2096, 109 }, { 1117, 96 },
                        { 1123, 80 }, { 2120, 109 }, { 2109, 93 }, { 2125, 93 }, { 2120, 77 }, { 2192, 176 }, { 2464, 144 },
                        { 2448, 160 }, { 2464, 160 }, { 2440, 176 }, { 2456, 176 }, { 2472, 176 }, { 2672, 77 }, { 2656, 93 },
                        { 2672, 93 }, { 2640, 109 }, { 2656, 109 }, { 2672, 109 }, { 2728, 176 }, { 2792, 176 }, { 2896, 97 },
                        { 3040, 176 }, { 3344, 176 } };
                platformRects = new short[][]{ { 0, 192, 7 }, { 304, 192, 3 }, { 432, 192, 3 }, { 559, 192, 3 }, { 688, 192, 2 },
                        { 832, 192, 4 }, { 991, 192, 1 }, { 1007, 192, 1 }, { 1072, 192, 1 }, { 1088, 192, 1 }, { 1152, 192, 4 },
                        { 1328, 192, 1 }, { 1456, 192, 3 }, { 1535, 192, 1 }, { 1600, 192, 2 }, { 1649, 192, 1 }, { 1696, 192, 1 },
                        { 1712, 192, 1 }, { 1776, 192, 9 }, { 2160, 192, 3 }, { 2240, 192, 1 }, { 2304, 192, 2 }, { 2352, 192, 1 },
                        { 2416, 192, 2 }, { 2465, 192, 1 }, { 2528, 192, 3 }, { 2688, 192, 4 }, { 2848, 192, 1 }, { 2865, 192, 1 },
                        { 2928, 192, 1 }, { 2945, 192, 1 }, { 3008, 192, 4 }, { 3184, 193, 1 }, { 3312, 192, 3 }, { 3392, 192, 1 },
                        { 3456, 192, 2 } };
                cloudRects = new short[][]{ { 192, 124, 4 }, { 288, 52, 5 }, { 464, 124, 4 }, { 641, 124, 2 }, { 736, 124, 4 },
                        { 848, 52, 4 }, { 1008, 112, 4 }, { 1144, 60, 6 }, { 1344, 124, 4 }, { 2048, 124, 4 }, { 2144, 52, 5 },
                        { 2320, 124, 4 }, { 2496, 124, 2 }, { 2592, 124, 4 }, { 2704, 52, 4 }, { 2864, 112, 4 }, { 3000, 60, 6 },
                        { 3200, 124, 4 } };
                slideRects = new short[][]{ { 192, 136, 4 }, { 288, 64, 5 }, { 736, 136, 4 }, { 848, 64, 4 }, { 1344, 136, 4 },
                        { 2048, 136, 4 }, { 2144, 65, 5 }, { 2592, 136, 4 }, { 2704, 64, 4 }, { 3200, 136, 4 } };
                coinRects = new short[][]{ { 32, 160 }, { 560, 160 }, { 1608, 160 }, { 1888, 160 }, { 2416, 160 }, { 3464, 160 } };
                ledgeRects = new short[][]{ { 136, 24 }, { 72, 88 }, { 200, 88 }, { 136, 152 }, { 232, 184 }, { 264, 184 }, { 328, 88 },
                        { 584, 24 }, { 616, 88 }, { 648, 152 }, { 744, 24 }, { 904, 120 }, { 1000, 24 }, { 1096, 24 }, { 1224, 88 },
                        { 4256, 24 }, { 1384, 88 }, { 1480, 24 }, { 1640, 152 }, { 1736, 88 }, { 1736, 152 }, { 1769, 24 },
                        { 1928, 88 }, { 1992, 24 }, { 1992, 152 }, { 2065, 88 }, { 2088, 184 }, { 2120, 184 }, { 2184, 88 },
                        { 2440, 24 }, { 2472, 88 }, { 2504, 152 }, { 2600, 24 }, { 2760, 120 }, { 2920, 24 }, { 2440, 24 },
                        { 2472, 88 }, { 3240, 88 }, { 3336, 24 }, { 3464, 24 }, { 3496, 152 } };
                leftRects = new short[][]{ { 56, 40 }, { 112, 72 }, { 73, 160 }, { 673, 92 }, { 1001, 156 }, { 1081, 156 }, { 1280, 124 },
                        { 1609, 120 }, { 1801, 96 }, { 1913, 40 }, { 1968, 72 }, { 1928, 160 }, { 2529, 93 }, { 2857, 156 },
                        { 2936, 156 }, { 3137, 124 }, { 3465, 120 } };
                layers[0] = new short[][]{ { 104, 136 }, { 424, 96 }, { 528, 152 }, { 1152, 136 }, { 1576, 96 }, { 1792, 136 },
                        { 1960, 136 }, { 2280, 96 }, { 2384, 152 }, { 3008, 136 }, { 3432, 96 } };
                layers[1] = new short[][]{ { 41, 0 }, { 41, 16 }, { 41, 48 }, { 41, 64 }, { 41, 80 }, { 41, 112 }, { 113, 152 }, { 113, 168 },
                        { 113, 184 }, { 393, 16 }, { 393, 32 }, { 393, 48 }, { 393, 64 }, { 393, 80 }, { 433, 128 }, { 537, 168 },
                        { 537, 200 }, { 961, 16 }, { 961, 32 }, { 961, 48 }, { 961, 64 }, { 961, 80 }, { 961, 112 }, { 1161, 168 },
                        { 161, 184 }, { 1545, 0 }, { 1545, 24 }, { 1545, 40 }, { 1545, 56 }, { 1545, 72 }, { 1585, 128 }, { 1585, 160 },
                        { 1585, 192 }, { 1665, 0 }, { 1665, 16 }, { 1665, 48 }, { 1665, 64 }, { 1665, 80 }, { 1665, 96 }, { 1665, 112 },
                        { 1801, 168 }, { 1801, 184 }, { 1897, 0 }, { 1897, 16 }, { 1897, 48 }, { 1897, 64 }, { 1897, 80 },
                        { 1897, 112 }, { 1969, 152 }, { 1969, 168 }, { 1969, 184 }, { 2249, 16 }, { 2249, 32 }, { 2249, 48 },
                        { 2249, 64 }, { 2249, 80 }, { 2289, 128 }, { 2393, 168 }, { 2393, 200 }, { 2817, 16 }, { 2817, 32 },
                        { 2817, 48 }, { 2817, 64 }, { 2817, 80 }, { 2617, 112 }, { 3017, 168 }, { 3017, 184 }, { 3401, 0 },
                        { 3401, 24 }, { 3401, 40 }, { 3401, 56 }, { 3401, 72 }, { 3441, 128 }, { 3441, 160 }, { 3441, 192 } };
                layers[2] = new short[][]{ { 41, 32 }, { 41, 96 }, { 433, 112 }, { 537, 184 }, { 961, 0 }, { 961, 96 }, { 1545, 8 },
                        { 1585, 112 }, { 1585, 176 }, { 1665, 32 }, { 1897, 32 }, { 1897, 96 }, { 2289, 112 }, { 2393, 184 },
                        { 2817, 0 }, { 2817, 96 }, { 3401, 8 }, { 3441, 112 }, { 3441, 176 } };
                layers[3] = new short[][]{ { 40, 128 }, { 392, 88 }, { 432, 144 }, { 960, 128 }, { 1544, 88 }, { 1664, 128 }, { 1896, 128 },
                        { 2248, 88 }, { 2288, 144 }, { 2816, 128 }, { 3400, 88 } };
                // Drawn with row 8. In stage 3 these points also anchor the steam, drawn 2 px left
                // and 3 px down: {72, 136} gives steam at (70, 136 + 3 = 139).
                layers[4] = new short[][]{ { 72, 136 }, { 3040, 0 }, { 368, 0 }, { 464, 152 }, { 496, 152 }, { 976, 136 }, { 1040, 136 },
                        { 1120, 136 }, { 1680, 136 }, { 1760, 136 }, { 1928, 136 }, { 2160, 0 }, { 2224, 0 }, { 2320, 152 },
                        { 2352, 152 }, { 2832, 136 }, { 2896, 136 }, { 2976, 136 } };
                layers[5] = new short[][]{ { 56, 137 }, { 88, 137 }, { 320, 1 }, { 336, 1 }, { 351, 1 }, { 408, 97 }, { 448, 153 },
                        { 480, 153 }, { 512, 153 }, { 992, 137 }, { 1008, 137 }, { 1024, 137 }, { 1056, 137 }, { 1072, 137 },
                        { 1088, 137 }, { 1104, 137 }, { 1136, 137 }, { 1560, 97 }, { 1696, 137 }, { 1712, 137 }, { 1728, 137 },
                        { 1744, 137 }, { 1776, 137 }, { 1912, 137 }, { 1944, 137 }, { 2176, 1 }, { 2192, 1 }, { 2208, 1 }, { 2264, 97 },
                        { 2304, 153 }, { 2336, 153 }, { 2368, 153 }, { 2848, 137 }, { 2864, 137 }, { 2880, 137 }, { 2912, 137 },
                        { 2928, 137 }, { 2944, 137 }, { 2960, 137 }, { 2992, 137 }, { 3416, 97 } };
                layers[6] = new short[][]{ { 1160, 152 }, { 1584, 144 }, { 1800, 152 }, { 3016, 152 }, { 3440, 144 } };
                sparkRects = new short[][]{ { 352, 144 }, { 528, 77 }, { 889, 144 }, { 1065, 65 }, { 1209, 145 }, { 1504, 144 }, { 2209, 145 },
                        { 2385, 77 }, { 2745, 145 }, { 2921, 65 }, { 3065, 145 }, { 3361, 144 } };
                pickups = new short[][]{ { 115, 169, 0 }, { 222, 103, 0 }, { 344, 30, 0 }, { 311, 169, 0 }, { 454, 172, 0 },
                        { 482, 98, 0 }, { 756, 102, 0 }, { 706, 169, 0 }, { 886, 31, 0 }, { 847, 170, 0 }, { 1222, 34, 0 },
                        { 1162, 166, 0 }, { 1402, 99, 0 }, { 1843, 165, 0 }, { 2204, 28, 0 }, { 2347, 99, 0 }, { 2166, 164, 0 },
                        { 2572, 164, 0 }, { 2754, 27, 0 }, { 2625, 94, 0 }, { 2877, 84, 0 }, { 2705, 164, 0 }, { 3063, 36, 0 },
                        { 3018, 167, 0 }, { 3249, 94, 0 }, { 3147, 32, 0 }, { 3321, 164, 0 } };
                break;

            // Stage 4 uses the stage 0 layout rules and sprite table with a different map.
            case 4:
                layers = new short[2][][];
                layers[0] = new short[][]{ { 56, 144 }, { 384, 144 }, { 1412, 80 }, { 3027, 65 }, { 1815, 81 }, { 2439, 144 } };
                layers[1] = new short[][]{ { 48, 33 }, { 16, 96 }, { 161, 16 }, { 96, 111 }, { 257, 15 }, { 208, 160 }, { 416, 16 },
                        { 416, 112 }, { 560, 33 }, { 624, 160 }, { 769, 16 }, { 863, 80 }, { 961, 16 }, { 1008, 64 }, { 1121, 16 },
                        { 1104, 65 }, { 1217, 80 }, { 1249, 16 }, { 1200, 160 }, { 1345, 80 }, { 1377, 16 }, { 1504, 15 },
                        { 1457, 160 }, { 1729, 144 }, { 1808, 33 }, { 1857, 79 }, { 2000, 33 }, { 2032, 96 }, { 2144, 144 },
                        { 2224, 32 }, { 2305, 112 }, { 2402, 16 }, { 2416, 128 }, { 2512, 32 }, { 2576, 128 }, { 2641, 32 },
                        { 2800, 32 }, { 2945, 16 }, { 3073, 80 }, { 3232, 80 }, { 3361, 16 }, { 3295, 143 }, { 3424, 144 },
                        { 3456, 48 } };
                fireFrames = new byte[][]{ { 0, 0, 22, 40 }, { 23, 0, 25, 48 }, { 48, 0, 16, 39 } };
                spriteRects = new int[][]{ { 0, 0, 64, 64 }, { 0, 64, 32, 16 }, { 32, 64, 32, 16 }, { 64, 0, 24, 48 }, { 64, 48, 16, 24 },
                        { 80, 48, 16, 24 }, { 88, 0, 16, 27 }, { 88, 28, 16, 13 }, { 96, 41, 5, 16 } };
                torchPositions = new short[][]{ { 72, 0 }, { 240, 32 }, { 312, 0 }, { 696, 2 }, { 904, 41 }, { 968, 40 }, { 1128, 101 }, { 1160, 0 },
                        { 1320, 40 }, { 1576, 40 }, { 1752, 84 }, { 2080, 40 }, { 2293, 7 }, { 3457, 0 }, { 3383, 9 }, { 2776, 41 },
                        { 2720, 40 } };
                platformRects = new short[][]{ { 0, 80, 2 }, { 96, 128, 1 }, { 48, 192, 13 }, { 176, 144, 1 }, { 208, 136, 1 },
                        { 240, 120, 1 }, { 272, 104, 1 }, { 320, 152, 1 }, { 336, 80, 1 }, { 368, 64, 1 }, { 400, 56, 4 },
                        { 448, 128, 2 }, { 512, 100, 1 }, { 576, 128, 3 }, { 656, 64, 1 }, { 720, 72, 1 }, { 752, 64, 1 },
                        { 784, 56, 2 }, { 704, 128, 2 }, { 800, 128, 4 }, { 656, 192, 10 }, { 960, 128, 2 }, { 1024, 168, 1 },
                        { 1080, 168, 1 }, { 1056, 112, 1 }, { 1088, 96, 1 }, { 1152, 80, 1 }, { 1216, 56, 3 }, { 1200, 120, 4 },
                        { 1136, 192, 8 }, { 1344, 56, 2 }, { 1392, 128, 3 }, { 1520, 128, 4 }, { 1552, 192, 16 }, { 1680, 128, 8 },
                        { 1712, 48, 3 }, { 1840, 48, 5 }, { 1968, 128, 2 }, { 2064, 128, 1 }, { 2096, 112, 1 }, { 2160, 96, 1 },
                        { 2192, 80, 3 }, { 2288, 128, 1 }, { 2320, 144, 1 }, { 2352, 160, 1 }, { 2320, 64, 5 }, { 2384, 192, 4 },
                        { 2512, 128, 1 }, { 2544, 112, 1 }, { 2576, 96, 1 }, { 2640, 80, 1 }, { 2689, 128, 1 }, { 2736, 112, 1 },
                        { 2768, 128, 1 }, { 2800, 168, 1 }, { 2832, 112, 5 }, { 2864, 168, 1 }, { 2864, 48, 4 }, { 2928, 168, 3 },
                        { 3024, 112, 3 }, { 3024, 192, 10 }, { 3168, 112, 6 }, { 3376, 96, 1 }, { 3440, 88, 3 } };
                ladderRects = new short[][]{ { 171, 142, 3 }, { 443, 129, 4 }, { 651, 64, 4 }, { 699, 129, 4 }, { 955, 129, 4 },
                        { 1387, 129, 4 }, { 1707, 48, 5 }, { 2059, 129, 4 }, { 2507, 129, 4 }, { 2859, 48, 4 }, { 3163, 112, 5 } };
                pickups = new short[][]{ { 219, 125, 0 }, { 261, 163, 0 }, { 449, 38, 0 }, { 480, 105, 0 }, { 607, 112, 0 },
                        { 812, 33, 0 }, { 782, 170, 0 }, { 910, 168, 0 }, { 736, 113, 0 }, { 1255, 100, 0 }, { 1252, 35, 0 },
                        { 1257, 165, 0 }, { 1440, 110, 0 }, { 1744, 30, 0 }, { 1614, 170, 0 }, { 1914, 27, 0 }, { 1862, 172, 0 },
                        { 2009, 113, 0 }, { 2248, 65, 0 }, { 2397, 47, 0 }, { 2364, 135, 0 }, { 2552, 102, 0 }, { 2465, 172, 0 } };
                fireFrameIndex = 0;
                fireFrameSeq = new byte[]{ 4, 4, 5, 5 };
                fireIndex = 0;
                // A 22-tick cycle: 14 blank ticks, then frame 0 for two ticks and frames 1 and 2
                // for three each, so the flame shows in 8 of 22 calls to render.
                fireSeq = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 1, 1, 2, 2, 2 };
                break;

            // Stage 5 is a small room that uses the stage 0 drawing rules. render draws it with a
            // 6 × 8 background grid, and advanceStage starts its camera 104 px down.
            case 5:
                layers = new short[2][][];
                // Only two points get the row 3 tile and the animated sprites.
                layers[0] = new short[][]{ { 129, 247 }, { 208, 248 } };
                layers[1] = new short[][]{ { 64, 112 }, { 161, 160 }, { 289, 16 }, { 256, 256 } };
                fireFrames = new byte[][]{ { 0, 0, 22, 40 }, { 23, 0, 25, 48 }, { 48, 0, 16, 39 } };
                fireFrameIndex = 0;
                fireFrameSeq = new byte[]{ 4, 4, 5, 5 };
                fireIndex = 0;
                fireSeq = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 1, 1, 2, 2 };
                spriteRects = new int[][]{ { 0, 0, 64, 64 }, { 0, 64, 32, 16 }, { 32, 64, 32, 16 }, { 64, 0, 24, 48 }, { 64, 48, 16, 24 },
                        { 80, 48, 16, 24 }, { 88, 0, 16, 27 }, { 88, 28, 16, 13 }, { 96, 41, 5, 16 } };
                // {0, 296, 11} is the longest run, 11 × 32 = 352 px wide.
                platformRects = new short[][]{ { 0, 104, 1 }, { 64, 136, 1 }, { 0, 168, 1 }, { 0, 232, 1 }, { 48, 264, 1 }, { 0, 296, 11 },
                        { 56, 200, 2 }, { 64, 72, 1 }, { 96, 64, 1 }, { 128, 48, 2 }, { 224, 48, 2 }, { 160, 112, 2 },
                        { 128, 144, 1 }, { 256, 176, 1 }, { 256, 112, 1 }, { 320, 80, 1 }, { 321, 144, 1 }, { 320, 216, 1 } };
                // One ladder of five 16 px segments, from y 216 to 296.
                ladderRects = new short[][]{ { 315, 216, 5 } };
                torchPositions = new short[][]{ { 32, 0 }, { 200, 32 }, { 96, 216 }, { 168, 208 }, { 264, 208 } };
                pickups = new short[][]{ { 161, 35, 0 }, { 254, 30, 0 }, { 84, 189, 0 }, { 109, 270, 0 }, { 254, 275, 0 }, { 334, 63, 0 },
                        { 334, 128, 0 }, { 184, 95, 0 }, { 2, 88, 0 }, { 179, 268, 0 }, { 239, 158, 0 } };
                break;

            // No data is set for any other id, so every array releaseAll cleared stays null.
            default:
                break;
        }
    }

    // ── Stage transitions ─────────────────────────────────────────────
    // Steps through stepOrder. reset=true restarts at stage 0.
    // If the game holds a saved stage selection, that stage is used instead.
    public void advanceStage(boolean reset) {
        // reset puts both the stage and its place in stepOrder back to the start, then the save
        // check below may still override them.
        if (reset) {
            stageId = 0;
            stepIndex = 0;
        } else if (++stepIndex < stepOrder.length) {
            // Only reached without reset. stepIndex is moved first, and stageId changes only while
            // the new place is inside stepOrder. From place 5 (stage 5) a call moves stepIndex to
            // 6, the test fails, and stage 5 is set up again.
            stageId = stepOrder[stepIndex];
        }
        // The override replaces stageId, and stepIndex moves to its place in stepOrder, so the next
        // normal advance follows on from the saved stage.
        byte[] save = game.loadingSave ? game.loadSave() : null;
        // Non-null only while game.loadingSave is set and loadSave returns data; its first byte is
        // taken as the stage id.
        if (save != null) {
            stageId = save[0];
            // When the saved id is in stepOrder, stepIndex moves to its place. A saved 3 gives
            // stepIndex 3, so the next normal advance reads stepOrder[4], stage 1. An id not in
            // stepOrder leaves stepIndex as set above.
            for (int i = 0; i < stepOrder.length; i++)
                if (stepOrder[i] == stageId)
                    stepIndex = (byte) i;
        }

        // Camera is set before loading, and render applies it on the next frame.
        if (stageId == 5) {
            cameraY = 104;
            cameraX = 0;
        } else {
            cameraX = 0;
            cameraY = 0;
        }

        // Order matters: resetStage clears the previous atlas so the next render loads this
        // stage's file, and loadStage then fills the arrays for the stageId chosen above.
        resetStage();
        loadStage();
        // Cleared only after the load, so a later advance does not apply the same save again.
        game.loadingSave = false;
    }

    // ── Main render loop ──────────────────────────────────────────────
    public void render(Graphics g) {

        // World-space drawing — translate so world coordinates map to screen
        g.translate(-cameraX, -cameraY);

        // ── Per-stage rendering ───────────────────────────────────────
        switch (stageId) {

            // Stages 0, 4 and 5 share one atlas and layout scheme: background grid, layers[1],
            // platforms, ladders, layers[0] with its animated sprites, then torches.
            case 0:
            case 4:
            case 5: {
                // Pre-increment then wrap: with the four-entry fireFrameSeq the index runs 1, 2,
                // 3, 0, 1 and so on, as 3 becomes 4, which is not below 4, and so becomes 0.
                fireFrameIndex = ++fireFrameIndex >= fireFrameSeq.length
                        ? 0 : fireFrameIndex;

                // Same wrap for fireSeq, which is 20 entries long in stages 0 and 5 and 22 in
                // stage 4.
                fireIndex = ++fireIndex >= fireSeq.length ? 0 : fireIndex;

                int k = 0;

                // ── Lazy load stage assets ────────────────────────────
                if (stageImage == null) {
                    // These stages share stage0.png and fire.png, so moving between them reloads
                    // both only because resetStage nulled stageImage.
                    stageImage = GameCanvas.loadImage("/stage0.png");
                    fireImage = GameCanvas.loadImage("/fire.png");
                }

                // ── Background tiles ─────────────────────────────────
                if (stageId == 5) {
                    // Stage 5 is a taller, narrower room: 6 columns by 8 rows of 64 px (384 ×
                    // 512), against 55 by 4 for stages 0 and 4.
                    drawGrid(g, 0, 6, 4);
                } else {
                    drawGrid(g, 0, 55, 2);
                }

                if (layers != null)
                    drawTiles(g, 2, layers[1]);

                // Platforms are drawn after layers[1], so they cover layers[1] tiles where both
                // meet.
                drawRepeatedX(g, 1, platformRects);

                // Ladders go on top of the platforms.
                drawStackedTiles(g, 8, ladderRects);

                // The row 3 tile hangs down from each point, and the next loop stands a 16 × 24
                // frame 3 px right of it with its bottom edge on the same y. For stage 0 point
                // {56, 144} the tile fills y 144 to 192 and the frame y 120 to 144 at x 59.
                if (layers != null)
                    drawTiles(g, 3, layers[0]);

                // ── Animated sprites on layer 0, bottom-anchored ──────
                for (k = 0; k < layers[0].length; k++)
                    GameCanvas.drawSprite(
                            g, stageImage,
                            layers[0][k][0] + 3, layers[0][k][1],
                            spriteRects[fireFrameSeq[fireFrameIndex]][0],
                            spriteRects[fireFrameSeq[fireFrameIndex]][1],
                            spriteRects[fireFrameSeq[fireFrameIndex]][2],
                            spriteRects[fireFrameSeq[fireFrameIndex]][3],
                            Graphics.BOTTOM | Graphics.LEFT);

                // ── Torches ───────────────────────────────────────────
                for (k = 0; k < torchPositions.length; k++) {

                    // lower part, raised by 4px while no flame is shown
                    GameCanvas.drawSprite(
                            g, stageImage,
                            torchPositions[k][0], torchPositions[k][1] + spriteRects[6][3] - 4 * (fireSeq[fireIndex] == -1 ? 1 : 0),
                            spriteRects[7][0], spriteRects[7][1],
                            spriteRects[7][2], spriteRects[7][3],
                            Graphics.TOP | Graphics.LEFT);

                    // upper part
                    GameCanvas.drawSprite(
                            g, stageImage,
                            torchPositions[k][0], torchPositions[k][1],
                            spriteRects[6][0], spriteRects[6][1],
                            spriteRects[6][2], spriteRects[6][3],
                            Graphics.TOP | Graphics.LEFT);

                    // draw fire
                    if (fireSeq[fireIndex] != -1) {
                        // The flame sits 2 px left of the torch and 3 px below the 27 px top. For
                        // torch {136, 72}: the top is at y 72, the lower piece at y 99 while a
                        // flame shows (95 otherwise), and the flame at (134, 102).
                        GameCanvas.drawSprite(
                                g, fireImage,
                                torchPositions[k][0] - 2, torchPositions[k][1] + spriteRects[6][3] + 3,
                                fireFrames[fireSeq[fireIndex]][0], fireFrames[fireSeq[fireIndex]][1],
                                fireFrames[fireSeq[fireIndex]][2], fireFrames[fireSeq[fireIndex]][3],
                                Graphics.TOP | Graphics.LEFT);
                    }

                }
                // The shared enemy and pickup drawing after the switch still runs for these
                // stages.
                break;
            }

            // Stages 1 and 3 share the atlas and sprite table. Only stage 3 has steam, so its
            // counter, image and drawing are guarded by the stage id.
            case 1:
            case 3:
                lightningIndex = ++lightningIndex
                        >= lightningSeq.length ? 0 : lightningIndex;
                // steamSeq is null in stage 1, so the counter only moves in stage 3.
                if (stageId == 3) {
                    steamIndex = ++steamIndex >= steamSeq.length ? 0 : steamIndex;
                }

                // ── Lazy load stage assets ────────────────────────────
                if (stageImage == null) {
                    // Both stages use stage1.png and the lightning sheet, reloaded after each
                    // resetStage.
                    stageImage = GameCanvas.loadImage("/stage1.png");
                    lightningImage = GameCanvas.loadImage("/stage1_lightning.png");
                    // The steam sheet is fire.png coloured through steam.plte, which is why
                    // steamFrames copies fireFrames.
                    if (stageId == 3)
                        steamImage = game.loadPaletteImage("/fire.png", "/steam.plte");
                }

                // ── Background tiles ─────────────────────────────────
                drawGrid(g, 0, 55, 2);

                // After the background grid, the tiles go down in this order, each drawn over the
                // ones before it.
                drawTiles(g, 3, coinRects);

                drawTiles(g, 2, ledgeRects);
                drawTiles(g, 12, leftRects);

                // The seven layers use consecutive rows 4 to 10.
                drawTiles(g, 4, layers[0]);
                drawTiles(g, 5, layers[1]);
                drawTiles(g, 6, layers[2]);
                drawTiles(g, 7, layers[3]);
                drawTiles(g, 8, layers[4]);
                drawTiles(g, 9, layers[5]);
                drawTiles(g, 10, layers[6]);

                // Spark tiles go down before their lightning, so the bolt is drawn over its tile.
                drawTiles(g, 11, sparkRects);

                // ── Animated lightning on top of spark markers ────────
                for (int k = 0; k < sparkRects.length; k++) {
                    // The same sequence entry applies to every spark, so all bolts flash in step,
                    // and on a -1 tick none is drawn.
                    if (lightningSeq[lightningIndex] != -1) {
                        GameCanvas.drawSprite(
                                g, lightningImage,
                                sparkRects[k][0] + 8, sparkRects[k][1] + 13,
                                lightningFrames[lightningSeq[lightningIndex]][0],
                                lightningFrames[lightningSeq[lightningIndex]][1],
                                lightningFrames[lightningSeq[lightningIndex]][2],
                                lightningFrames[lightningSeq[lightningIndex]][3],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // ── Steam (stage 3 only) ──────────────────────────────
                if (stageId == 3) {
                    // Steam is drawn over the layer 4 tiles at the positions of that layer, and
                    // like the lightning all puffs share one frame.
                    for (int k = 0; k < layers[4].length; k++) {
                        if (steamSeq[steamIndex] != -1) {
                            GameCanvas.drawSprite(
                                    g, steamImage,
                                    layers[4][k][0] - 2, layers[4][k][1] + 3,
                                    steamFrames[steamSeq[steamIndex]][0],
                                    steamFrames[steamSeq[steamIndex]][1],
                                    steamFrames[steamSeq[steamIndex]][2],
                                    steamFrames[steamSeq[steamIndex]][3],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // These four arrays are drawn last, so they cover everything drawn earlier in the
                // stage, lightning and steam included.
                drawTiles(g, 1, charRects);
                drawRepeatedX(g, 14, platformRects);
                drawRepeatedX(g, 13, cloudRects);
                drawRepeatedX(g, 15, slideRects);

                break;

            // Stage 2 loads only its atlas and no animated sheets, and draws four arrays in this
            // order, later ones on top.
            case 2:
                // ── Lazy load stage assets ────────────────────────────
                if (stageImage == null)
                    stageImage = GameCanvas.loadImage("/stage2.png");

                // bgStrips rows carry a count, so the 176 × 208 backdrop repeats to the right from
                // each row's x.
                drawRepeatedX(g, 13, bgStrips);

                // Floor tiles go on the backdrop, then bricks over them, then hazards on top.
                drawTiles(g, 0, floorRects);

                drawTiles(g, 1, brickRects);

                drawTiles(g, 3, hazardRects);
                break;

            default:
                break;
        }

        // After the switch the enemy bullets, souls and pickups are drawn in the same translated
        // world space, over the stage. For ids outside 0 to 5 only these draws happen.
        game.enemyManager.updateEnemyBullets(g);
        game.enemyManager.updateSouls(g);
        drawPickups(g);
    }

}
