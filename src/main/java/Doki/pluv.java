/*
 * Runs a whole game on a 120-pixel-wide screen. run loops forever through a menu, stages built
 * from 640-byte level grids, a game-over animation and saving of the score records. In a
 * non-scrolling play frame, playStage calls the update methods in a fixed order (player, blocks,
 * dig effect, enemies, bonus, then partner and penguin or the bonus count) and then renderScreen.
 * These methods pass state only through shared fields, mostly packed ints with a mode in bits 8-11
 * and a frame in bits 0-3. Collision goes through tileAt, which maps pixels to grid cells via
 * scrollRow and leaves any block it hits in blockHitIndex.
 */
package Doki;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads input, the frame counter and the drawing surfaces from static SpriteRenderer members. Bits
 * of keysPressed drive jump, dig and menu steps, and bits of keysHeld drive walking.
 */
public class pluv extends SpriteRenderer
{
    /**
     * Set only when a life is lost while lives is already zero. It ends the stage loop in run and
     * switches to the game-over screen.
     */
    private boolean   gameOver;
    /**
     * While true, playStage first runs the opening scroll, and the frame loop skips the player,
     * block, dig, enemy and bonus updates. run sets it for the first stage, and
     * updatePenguinMovement sets it again when the penguin reaches the bottom of a fully scrolled
     * level, so a cleared stage leads into another opening scroll.
     */
    private boolean   introPhase;
    /**
     * Set once the penguin has rolled to x 56 in the end phase. From then on the partner reaching
     * the penguin starts the stage bonus. loadLevelData clears it.
     */
    private boolean   eggDropReady;
    /**
     * Ends playStage's frame loop; set after a lost life, or one frame after the bonus count
     * finishes.
     */
    private boolean   roundEnded;
    /**
     * True while the stage-clear points are counted. The frame loop then calls updateBonusTimer
     * instead of updatePartner and updatePenguinMovement, and drawGameField adds the bonus
     * figures.
     */
    private boolean   bonusActive;
    private boolean   scrolling;
    /**
     * Recomputed every non-scrolling frame: blockMoving is true when any block has a nonzero mode,
     * and movingBlock is the first such slot.
     */
    private boolean   blockMoving;
    private int       movingBlock;
    /**
     * Marks a lost life. loadLevelData subtracts the life when it loads the next grid, then clears
     * the flag.
     */
    private boolean   deathFlag;
    /**
     * While true, handlePause zeroes softKeys on every pass, so the pause can be neither resumed
     * nor quit.
     */
    private boolean   inputLocked = false;
    /**
     * Chooses what renderScreen draws: 0 to 4 are the menu pages, 5 the level select, 9 the play
     * field and 10 the game-over figures with the field. Other values draw nothing.
     */
    private int       screenState;
    /**
     * Each flag is set when its record was absent at load, passed to saveRecord on the next save
     * of that record, then cleared. loadHiScores also sets rkFileMissing, but loadRankStages runs
     * after it and sets that flag again from its own record.
     */
    private boolean   hiScoreFileMissing;
    private boolean   hiStageFileMissing;
    private boolean   rkFileMissing;
    /**
     * Set by the quit soft key in handlePause. Every menu, stage and game-over loop checks it, and
     * loadLevelData clears it.
     */
    private boolean   quitRequested;
    /**
     * Counts 4-pixel scroll steps. Two steps move the field one 8-pixel row, so scrollRow / 2 is
     * the grid-row offset used by tileAt, dig, spawnFromRow and the item pickup. Play scrolling
     * stops at 84.
     */
    private int       scrollRow;
    /**
     * Title-animation counter, lowered each time the walking player passes x 68; see animateStart.
     */
    private int       pushTimer;
    /**
     * Five best scores, highest first. rankStages holds the stage reached for the entry at the
     * same index.
     */
    private int[]     hiScores = new int[5];
    /**
     * Highest stage number reached so far (level + 1). The level select wraps level into 0 to
     * hiStage - 1.
     */
    private byte      hiStage;
    private byte[]    rankStages = new byte[5];
    /**
     * Kept at or below 9999999, the most the seven-digit display shows.
     */
    private int       score;
    private int       lives;
    /**
     * Zero-based stage index, 0 to 24. It picks the grid entry and the tile theme, and it isn't
     * reset between games, so the level select opens on the last stage played.
     */
    private int       level;
    /**
     * Items picked up this stage. Reaching exactly 6 gives one extra life, and the count, capped
     * at 6, picks the stage bonus from scoreTable.
     */
    private int       itemsCollected;
    private int       tileTheme;
    /**
     * True while the player touches or rides the penguin this frame. It caps momentum at 5, and it
     * decides whether the bonus touching the penguin removes the bonus or ends the round.
     */
    private boolean   pushing;
    /**
     * How many more frames the penguin keeps rolling. Pushes by the player, sliding blocks and
     * enemies add to it, and a roll into a wall with more than 6 ends the round.
     */
    private int       momentum;
    /**
     * Counts 4-pixel drops in the penguin's current fall. Landing after more than 6 of them (28
     * pixels or more) ends the round, and an open trapdoor closes when the count reaches 3.
     */
    private int       fallCounter;
    // bits 8-11: movement state, bits 5-7: roll frame, bit 4: facing left, bits 0-3: sprite frame
    private int       penguinState;
    /**
     * Top-left corner of the penguin's 6-by-6 box; players, enemies and the bonus use the same box
     * size.
     */
    private int       penguinX;
    private int       penguinY;
    /**
     * Shared countdown. It times the player's jump, slide, hop, knockback and crushed modes, and
     * after a stage clear it delays the bonus count.
     */
    private int       actionTimer;
    /**
     * Index 0 is the player and index 1 the partner. Each flags word holds a mode in bits 8-11,
     * facing left in 0x10, an animation toggle in 0x20 and a frame in bits 0-3.
     */
    private int[]     spriteFlags = new int[2];
    private int[]     spriteX = new int[2];
    private int[]     spriteY = new int[2];
    /**
     * Upper limit for the current jump, set when the jump starts: the top of the row just below
     * the first blocked row found up to three rows above, or 0 when all three are free.
     */
    private int       ledgeY;
    /**
     * Ten enemy slots. In enemyState, 0x8000 marks a live slot, 0x40 the second type (other
     * sprites, 200 points instead of 100), bits 8-11 the behaviour kind, 0x10 facing left and 0x20
     * the animation toggle. enemyTimer is a per-kind countdown.
     */
    private int[]     enemyState = new int[10];
    private int[]     enemyTimer = new int[10];
    private int[]     enemyX = new int[10];
    private int[]     enemyY = new int[10];
    /**
     * bonusTimer counts down to the next spawn attempt (300 updates) and, while the bonus is live,
     * between its actions (4 updates). bonusState holds 0x8000 live, a mode in bits 8-11, a
     * counter in bits 4-7 and the drawn kind in bits 0-3.
     */
    private int       bonusTimer;
    private int       bonusState;
    private int       bonusX;
    private int       bonusY;
    /**
     * Thirty 8-by-8 block slots: 0x8000 live, mode in bits 8-11 (0 resting or sliding, 1 wobbling
     * then falling, 2 pushed this frame), 0x10 moving left, frame in bits 0-3.
     */
    private int[]     blockState = new int[30];
    private int[]     blockX = new int[30];
    private int[]     blockY = new int[30];
    /**
     * Block stacked on a block that has just started to fall, to be dropped when that one lands;
     * 30, one past the last slot, means none.
     */
    private int       pushedBlockIndex = 30;
    /**
     * y of the block last seen in its wobble-and-fall mode. While a block moves, a penguin above
     * that y holds still.
     */
    private int       fallLimitY;
    /**
     * digCol and digRow start as pixel values in dig and are turned into cell units before
     * drawDigEffect reads them.
     */
    private int       digState;
    private int       digCol;
    private int       digRow;
    /**
     * While a trapdoor is open, trapdoorTile holds 0x8000 with the cell's original value in the
     * low byte, trapdoorCell its grid index, and trapdoorX and trapdoorY where drawPenguinExtras
     * draws it. A trapdoorTile of 0 means closed.
     */
    private int       trapdoorCell;
    private int       trapdoorTile;
    private int       trapdoorX;
    private int       trapdoorY;
    /**
     * Stage-clear count: bonusCountdown is the points still to add in steps of 50, itemBonus the
     * extra from scoreTable, and bonusIndex the slot in bonusSpriteIds that drawStageBonus shows.
     */
    private int       bonusCountdown;
    private int       itemBonus;
    private int       bonusIndex;
    /**
     * gameOverTimer drives updateGameOver; gameOverPhase (0 to 2) offsets the figure sprites, and
     * at 2 sprite 76 is added.
     */
    private int       gameOverTimer;
    private int       gameOverPhase;
    /**
     * Current positions of the eight game-over figures.
     */
    private int[]     figureXs = new int[8];
    private int[]     figureYs = new int[8];
    /**
     * Only the second entries are read: startRows[1] is the level-select cursor x, and
     * levelRows[1] holds the cursor y for its two rows.
     */
    private int[]     startRows = {27, 12};
    private int[][]   levelRows = {
        {75, 91, 0},
        {46, 76, 98}
    };
    /**
     * Level cells, 40 rows of 16, replaced by loadLevelData. Values handled: 0 empty, 1 and 2
     * diggable solid, 3 block start, 4 to 6 solid (5 and 6 can open as a trapdoor), 7 hidden until
     * a trapdoor above closes, 8 item, 9 and 10 enemy starts, 21 an open trapdoor. tileAt treats
     * only 1, 2, 4, 5 and 6 as solid.
     */
    private byte[]    grid = new byte[640];
    /**
     * Tile image per grid value; null entries draw nothing.
     */
    private Image[]   blockSprites = new Image[11];
    private static Image titleImage;
    private static Image glyphSheet;
    /**
     * Thirty-six 5-by-8 glyphs: digits 0-9, then A-Z at 10-35, used by drawNumber and drawText.
     */
    private static Image[] digitGlyphs;
    /**
     * Eight 120-by-8 strips drawn above the level grid, and five drawn below it; see
     * drawScrollingField.
     */
    private Image[]   scrollImages = new Image[8];
    private Image[]   scrollPanels = new Image[5];
    /**
     * 129 frames. The second strip read in loadSprites starts at index 63, where drawDigits finds
     * the digit frames 63-72.
     */
    private Image[]   sprites;
    private int       startDelay;
    /**
     * Consecutive frames the player has walked the same way; see the end of updatePlayer.
     */
    private int       walkStreak;
    /**
     * Player facing at the start of updatePlayer, compared at the end to notice a turn.
     */
    private int       facingBit;
    /**
     * Toggles each time the player drops off the bottom in mode 6, so only every second such drop
     * clears that mode.
     */
    private boolean   ledgeFlag = false;
    /**
     * Set when the player lands on the penguin with only its left side blocked, so later frames of
     * the same contact keep moving the player left. Cleared once they stop touching.
     */
    private boolean   stuckLeft = false;
    /**
     * Set when the penguin, resting on the player, turns between two blocked sides. It stops
     * further turning until the penguin is back in mode 0.
     */
    private boolean   turnedAround;
    /**
     * Frames the penguin has spent resting on the player during a fall; more than 20 ends the
     * round.
     */
    private int       bounceCount;
    /**
     * Slot of the block last found by tileAt; valid only right after a probe returned 2.
     */
    private int       blockHitIndex;
    /**
     * Sprite for each bonus level, indexed like scoreTable in updatePartner.
     */
    private static final int bonusSpriteIds[] = {110, 112, 111, 109, 113, 114, 115};
    /**
     * scrollRow at the last field draw, capped at 84. A new bottom row is painted only when
     * scrollRow changes.
     */
    int lastScrollRow;
    /**
     * Set by addScore; drawScore redraws the digits only while it is set.
     */
    boolean scoreDirty;

    /**
     * Never returns. Each pass shows the menu, starts a game with 5 lives and no score, plays
     * stages until a quit or game over, then records the score. The level only advances in
     * updateBonusTimer, so after a lost life the same grid is loaded again.
     */
    public void run()
    {
        loadSprites();
        do
        {
            // The player layer stays off in the menu; loadLevelData turns it on again.
            SpriteRenderer.playerLayer.active = false;
            showPlayMenu();
            lives = 5;
            score = 0;
            scoreDirty = true;
            // introPhase makes the first stage open with the level scroll.
            introPhase = true;
            gameOver = false;
            deathFlag = false;
            do
            {
                loadLevelData();
                if (!quitRequested)
                    playStage();
            } while(!quitRequested && !gameOver);
            // Game over shows its animation until the fire key (0x10) is pressed, then the scores
            // are saved.
            if (gameOver)
            {
                SpriteRenderer.setSoftKeys(null, null);
                lives = 0;
                screenState = 10;
                do
                {
                    // updateGameOver only moves the figures; renderScreen draws them on top of the
                    // field.
                    updateGameOver();
                    handlePause();
                    renderScreen();
                } while(!quitRequested && (SpriteRenderer.keysPressed & 0x10) == 0);
            }
            // Runs after a quit as well, so the score of an abandoned game can still enter the
            // table.
            saveHiScores();
            saveRankStages();
            SpriteRenderer.setSoftKeys(null, null);
        } while(true);
    }

    /**
     * Shows the menu pages until the fire bit picks one, then the level select, and returns only
     * when the Level row (choice 0) is confirmed; confirming Back starts again at the pages. Both
     * inner loops also end on soft-key bit 0x20000, keeping whatever is current.
     */
    private void showPlayMenu()
    {
        SpriteRenderer.delay(10);
        int choice;
        do
        {
            // sel is the page: 0 title, 1 high scores, 2 controls, 3 and 4 text pages. It is
            // copied into screenState each pass.
            int sel = 0;
            scrolling = false;
            SpriteRenderer.fullRedraw = true;
            // Resets the title scene that animateStart moves: the player at x 52, the penguin 12
            // pixels ahead and one live kind-0 enemy 20 pixels behind, all at y 60. The partner is
            // parked off screen and the other enemy slots are emptied.
            spriteFlags[0] = 1;
            spriteX[0] = 52;
            spriteY[0] = 60;
            spriteX[1] = -10;
            spriteY[1] = -10;
            penguinState = 0;
            penguinX = spriteX[0] + 12;
            penguinY = 60;
            enemyState[0] = 32768;
            enemyX[0] = spriteX[0] - 20;
            enemyY[0] = 60;
            trapdoorTile = 0;
            for (int idx = 1; idx < 10; idx++)
                enemyState[idx] = 0;

            pushTimer = 2;
            SpriteRenderer.setSoftKeys("Play", null);
            do
            {
                // Bit 8 steps to the next page and bit 4 to the previous one. The wrap below turns
                // 5 into 0 and -1 into 4, and fullRedraw repaints the new page.
                if ((SpriteRenderer.keysPressed & 8) != 0)
                {
                    sel++;
                    SpriteRenderer.fullRedraw = true;
                } else
                if ((SpriteRenderer.keysPressed & 4) != 0)
                {
                    sel--;
                    SpriteRenderer.fullRedraw = true;
                }
                // The title scene moves only while page 0 is showing.
                if (sel == 0)
                    animateStart();
                if (sel > 4)
                    sel = 0;
                else
                if (sel < 0)
                    sel = 4;
                screenState = sel;
                renderScreen();
                if ((SpriteRenderer.softKeys & 0x20000) != 0)
                {
                    SpriteRenderer.setSoftKeys(null, null);
                    break;
                }
            } while((SpriteRenderer.keysPressed & 0x10) == 0);
            // Level select: choice 0 is the Level row, 1 the Back row.
            screenState = 5;
            SpriteRenderer.fullRedraw = true;
            choice = 0;
            spriteFlags[0] = 1;
            spriteX[0] = startRows[1];
            SpriteRenderer.setSoftKeys("Pick", null);
            do
            {
                // Bits 1 and 2 both add one, and the modulo keeps choice at 0 or 1, so either key
                // toggles between the rows.
                if ((SpriteRenderer.keysPressed & 1) != 0)
                    choice++;
                else
                if ((SpriteRenderer.keysPressed & 2) != 0)
                    choice++;
                choice %= 2;
                if (choice == 0)
                {
                    // Left adds hiStage - 1, which after the modulo is one step back with wrap:
                    // with hiStage 3, level 0 becomes 2. A hiStage of 0 forces level 0, which also
                    // keeps the modulo from dividing by zero.
                    if ((SpriteRenderer.keysPressed & 4) != 0)
                        level += hiStage - 1;
                    else
                    if ((SpriteRenderer.keysPressed & 8) != 0)
                        level++;
                    if (hiStage != 0)
                        level %= hiStage;
                    else
                        level = 0;
                }
                // The cursor sits at x 12 and y 46 or 76 for the two rows, and its animation bit
                // flips every fourth frame.
                spriteY[0] = levelRows[1][choice];
                if ((SpriteRenderer.frameCount & 3) == 0 && (SpriteRenderer.frameCount & 1) == 0)
                    spriteFlags[0] ^= 0x20;
                renderScreen();
                if ((SpriteRenderer.softKeys & 0x20000) != 0)
                {
                    SpriteRenderer.setSoftKeys(null, null);
                    break;
                }
            } while((SpriteRenderer.keysPressed & 0x10) == 0);
        } while(choice != 0);
        // Clears the screen before the stage starts.
        SpriteRenderer.screen.setColor(0);
        SpriteRenderer.screen.fillRect(0, 0, 120, 126);
    }

    /**
     * Reads the menu and game images from pack 1 in a fixed order (title, glyph sheet, top strips,
     * bottom strips, two sprite strips), so the read calls must match the pack's layout. Sheets
     * are cut into small images and released, with System.gc between steps, then the title scene
     * is set up and the score and stage records are read.
     */
    private void loadSprites()
    {
      SpriteRenderer.showProgress(0);
      SpriteRenderer.openPack(1);
      titleImage = SpriteRenderer.readImage();
      glyphSheet = SpriteRenderer.readImage();
      digitGlyphs = new Image[36];
      for(int idx = 0; idx < digitGlyphs.length; idx++)
      {
          // Each glyph is cut by drawing the sheet shifted left by idx * 5 into its own 5-by-8
          // image; anchor 20 is Graphics.TOP | LEFT. For idx 10 the sheet lands at x -50, giving
          // the glyph drawText uses for 'A'.
          digitGlyphs[idx] = Image.createImage(5, 8);
          digitGlyphs[idx].getGraphics().drawImage(glyphSheet, -idx * 5, 0, 20);
      }

      // Only the cut glyphs are kept; the sheet is released before the next image is read.
      glyphSheet = null;
      System.gc();
      SpriteRenderer.showProgress(20);
      Image sheet = SpriteRenderer.readImage();
      scrollImages = new Image[8];
      for(int idx = 0; idx < scrollImages.length; idx++)
      {
          scrollImages[idx] = Image.createImage(120, 8);
          // Strips are 8 rows apart, starting 4 pixel rows into the sheet: strip 2 is drawn at y
          // -20.
          scrollImages[idx].getGraphics().drawImage(sheet, 0, -(idx * 8) - 4, 20);
      }

      System.gc();
      SpriteRenderer.showProgress(20);
      Image sheet1 = SpriteRenderer.readImage();
      scrollPanels = new Image[5];
      Graphics graphics[] = new Graphics[5];
      for(int idx = 0; idx < scrollPanels.length; idx++)
      {
          scrollPanels[idx] = Image.createImage(120, 8);
          graphics[idx] = scrollPanels[idx].getGraphics();
          graphics[idx].drawImage(sheet1, 0, -(idx * 8), 20);
      }

      System.gc();
      SpriteRenderer.showProgress(20);
      Image frames[] = SpriteRenderer.readImageStrip();
      // Room for 129 frames; the second strip is copied in from index 63, and the highest index
      // read later is 128, the last dig phase.
      sprites = new Image[129];
      for(int idx = 0; idx < frames.length; idx++)
          sprites[idx] = frames[idx];
      System.gc();
      SpriteRenderer.showProgress(10);
      Image frames1[] = SpriteRenderer.readImageStrip();
      for(int idx = 0; idx < frames1.length; idx++)
          sprites[idx + 63] = frames1[idx];

      SpriteRenderer.showProgress(10);
      System.gc();
      System.gc();
      SpriteRenderer.showProgress(20);
      SpriteRenderer.closePack();
      SpriteRenderer.playerLayer.active = false;
      SpriteRenderer.showProgress(20);
      // Same title scene as at the start of showPlayMenu, so the first menu pass starts from it.
      spriteFlags[0] = 1;
      spriteX[0] = 52;
      spriteY[0] = 60;
      spriteX[1] = -10;
      spriteY[1] = -10;
      penguinState = 0;
      penguinX = spriteX[0] + 12;
      penguinY = 60;
      enemyState[0] = 32768;
      enemyX[0] = spriteX[0] - 20;
      enemyY[0] = 60;
      // loadHiStage sets the upper bound used by the level select.
      loadHiScores();
      loadRankStages();
      loadHiStage();
      SpriteRenderer.showProgress(255);
    }

    /**
     * Plays one life or one stage. It optionally runs the opening scroll, places the player and
     * penguin, lets advancePenguin walk them in, then runs the frame loop until the round ends,
     * the game is over or the player quits. Each frame either scrolls the field by 4 pixels or
     * updates the actors, then clamps the score and renders.
     */
    private void playStage()
    {
        SpriteRenderer.pauseRequested = false;
        screenState = 9;
        SpriteRenderer.fullRedraw = true;
        scrollRow = 0;
        int delay = 20;
        scrolling = false;
        itemsCollected = 0;
        startDelay = 30;
        // Player and penguin are parked at -10 so they neither show nor collide during the opening
        // scroll.
        penguinX = -10;
        penguinY = -10;
        spriteX[0] = -10;
        spriteY[0] = -10;
        // initLevel runs before the scroll so the starting blocks and enemies travel up with it,
        // and again afterwards to put them back at their start positions.
        initLevel();
        if (introPhase)
        {
            SpriteRenderer.fullRedraw = true;
            boolean more;
            do
            {
                handlePause();
                more = scrollStep();
                renderScreen();
                if (quitRequested)
                    return;
            } while(more);
        }
        SpriteRenderer.fullRedraw = true;
        scrollRow = 0;
        introPhase = false;
        quitRequested = false;
        bonusActive = false;
        roundEnded = false;
        penguinX = 48;
        penguinY = 58;
        // 33025 is 0x8101: walk mode 1 with frame 1, so the player walks in animated, 16 pixels
        // behind the penguin.
        spriteFlags[0] = 33025;
        spriteX[0] = penguinX - 16;
        spriteY[0] = penguinY;
        initLevel();
        renderScreen();
        do
        {
            handlePause();
            // advancePenguin returns false once both have arrived; the frame loop below then runs
            // until the stage ends, and the method returns from inside it.
            if (!advancePenguin())
            {
                scrollRow = 0;
                scrolling = true;
                do
                {
                    // Scroll while the penguin rests or rolls and penguinY + 6 is over 58, moving
                    // everything up 4 pixels. For example penguinY 60 gives 66 and scrolls to 56,
                    // 62 scrolls again to 52, and 58 stops. After scrollRow 84 nothing scrolls.
                    if (scrollRow < 84 && ((penguinState & 0xf00) == 0 || (penguinState & 0xf00) == 256) && penguinY + 6 > 58 && scrollRow != 856)
                    {
                        scrollRow++;
                        penguinY -= 4;
                        spriteY[0] -= 4;
                        spriteY[1] -= 4;
                        for(int slot = 0; slot < 30; slot++)
                            blockY[slot] -= 4;

                        for(int slot = 0; slot < 10; slot++)
                            enemyY[slot] -= 4;

                        bonusY -= 4;
                        // spawnFromRow adds actors from the rows entering at the bottom;
                        // clearOffscreenSprites frees those that left the top.
                        spawnFromRow();
                        clearOffscreenSprites();
                    } else
                    if (bonusActive || (penguinState & 0xf00) != 768)
                    {
                        blockMoving = false;
                        for(int slot = 0; slot < 30; slot++)
                            if ((blockState[slot] & 0xf00) != 0)
                            {
                                blockMoving = true;
                                movingBlock = slot;
                                break;
                            }

                        if (!introPhase)
                        {
                            // The 0x308 written when the bonus count starts sets bit 3, so the
                            // player and blocks stop during the count while the dig effect,
                            // enemies and bonus still update.
                            if ((penguinState & 8) == 0)
                            {
                                updatePlayer();
                                updateBlocks();
                            }
                            // drawDigEffect draws straight onto the screen and also steps the
                            // digging player.
                            drawDigEffect();
                            updateEnemies();
                            updateBonus();
                            clearOffscreenSprites();
                        }
                        if (!bonusActive)
                        {
                            updatePartner();
                            updatePenguinMovement();
                        } else
                        {
                            updateBonusTimer();
                        }
                    } else
                    {
                        // Penguin in mode 3 with no bonus running: the round is lost. deathFlag
                        // makes the next loadLevelData take a life, and with no lives left the
                        // game-over figures start from the penguin's position.
                        roundEnded = true;
                        deathFlag = true;
                        if (lives == 0)
                        {
                            for(int slot = 0; slot < 8; slot++)
                            {
                                gameOverTimer = 0;
                                gameOverPhase = 0;
                                figureXs[slot] = penguinX;
                                figureYs[slot] = penguinY;
                            }

                            gameOver = true;
                        }
                    }
                    if (score > 9999999)
                        score = 9999999;
                    renderScreen();
                    handlePause();
                } while(!quitRequested && !roundEnded && !gameOver);
                // After a lost life or a clear, 30 more frames are rendered before the field is
                // cleared; game over skips this and leaves the field for the game-over screen.
                int slot = 30;
                if (!gameOver)
                {
                    do
                        renderScreen();
                    while(--slot > 0);
                    SpriteRenderer.screen.fillRect(0, 0, 120, 120);
                }
                return;
            }
            renderScreen();

        } while(!quitRequested);
    }

    private boolean scrollStep()
    {
        // The opening scroll runs 72 steps, then waits startDelay frames (30) before play starts.
        if(scrollRow < 72)
        {
            scrollRow++;
            for(int idx = 0; idx < 30; idx++)
                blockY[idx] -= 4;

            for(int idx = 0; idx < 10; idx++)
                enemyY[idx] -= 4;

            spawnFromRow();
            clearOffscreenSprites();
            return true;
        }
        // startDelay starts at 30, so 30 more calls return true and the 31st returns false.
        if(--startDelay < 0)
            return false;
        else
            return true;
    }

    /**
     * Walks the player and rolls the penguin in: each moves right 1 pixel per frame, then, past x
     * 76 (player) or 77 (penguin), jumps to y 80 and moves down to y 90. Returns false when both
     * have arrived, after placing the player 16 pixels behind the penguin.
     */
    private boolean advancePenguin()
    {
        int playerArrived = 0;
        int penguinArrived = 0;
        if(spriteX[0] > 76)
        {
            if(spriteY[0] >= 90)
                playerArrived = 1;
            else
            if(spriteY[0] < 80)
                spriteY[0] = 80;
            else
            {
                // Clears bits 5-7, which stops the player's animation toggle while it moves down.
                spriteFlags[0] &= ~0xe0;
                spriteY[0]++;
            }
        } else
        if(spriteY[0] >= 90)
            playerArrived = 1;
        else
        {
            spriteX[0]++;
            if((SpriteRenderer.frameCount & 1) == 0)
                spriteFlags[0] ^= 0x20;
        }
        if(penguinX > 77)
        {
            if(penguinY >= 90)
            {
                penguinState &= ~0xe0;
                penguinArrived = 1;
            } else
            if(penguinY < 80)
                penguinY = 80;
            else
                penguinY++;
        } else
        {
            penguinX++;
        }
        if(penguinArrived == 0)
        {
            // The roll frame advances one step per frame, 7 wrapping to 0, until the penguin has
            // arrived.
            int frame = (penguinState & 0xe0) >>> 5;
            frame++;
            int wrapped = frame % 8;
            penguinState &= ~0xe0;
            penguinState |= wrapped << 5;
        }
        if(playerArrived != 0 && penguinArrived != 0)
        {
            spriteX[0] = penguinX - 16;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Counts the stage-clear bonus. After the 20 frames of actionTimer set in updatePartner, each
     * frame moves 50 points from bonusCountdown to the score, adds itemBonus on the frame the
     * countdown reaches zero, and ends the round one frame later with level advanced, wrapping
     * after 25. At level 10 the countdown is 3000: 60 frames of 50, then the item bonus.
     */
    private void updateBonusTimer()
    {
       if(--actionTimer < 0)
            if(bonusCountdown <= 0)
            {
                level++;
                level %= 25;
                roundEnded = true;
            } else
            {
                // -1 makes the next call count down again at once, so one step happens per frame.
                actionTimer = -1;
                bonusCountdown -= 50;
                addScore(50);
                if(bonusCountdown <= 0)
                    addScore(itemBonus);
            }
    }

    /**
     * Frees enemies, blocks and the bonus whose box has left the field: bottom at or above y 16,
     * or top below 114 for enemies and 112 for blocks and the bonus. A freed bonus waits 300
     * updates before the next spawn attempt.
     */
    private void clearOffscreenSprites()
    {
        for(int idx = 0; idx < 10; idx++)
            if((enemyState[idx] & 0x8000) != 0 && (enemyY[idx] + 6 <= 16 || enemyY[idx] > 114))
                enemyState[idx] = 0;

        for(int idx = 0; idx < 30; idx++)
            if((blockState[idx] & 0x8000) != 0 && (blockY[idx] + 6 <= 16 || blockY[idx] > 112))
                blockState[idx] = 0;

        if((bonusY + 6 <= 16 || bonusY > 112) && (bonusState & 0x8000) != 0)
        {
            bonusState = 0;
            bonusTimer = 300;
        }
    }

    /**
     * Moves the player one frame. The current mode runs first, then key input may start a jump,
     * walk or dig, then items under the player are collected and the player wraps at the screen
     * edges. The whole update is skipped while a moving block is lower on screen than the player,
     * while a dig animation plays, or while the penguin falls.
     */
    private void updatePlayer()
    {
        int dir = 0;
        // vertical step per frame of a jump
        byte dy[] = {
            5, 5, 4, 4, 3, 3,
            2, 0, -2, -3, -3, -4,
            -4, -5, -5
        };
        int dx = 0;
        boolean blocked = false;
        int walked = 0;
        if((!blockMoving || blockY[movingBlock] <= spriteY[0]) && (digState & 0x8000) == 0 && (penguinState & 0xf00) != 512)
        {
            // Flips the animation bit on even frames; drawPenguinSprite uses it to alternate walk
            // frames.
            if((SpriteRenderer.frameCount & 1) == 0)
                spriteFlags[0] ^= 0x20;
            // startMode and facingBit keep the state from before this frame for the walk-streak
            // check at the end.
            int moveMode = (spriteFlags[0] & 0xf00) >>> 8;
            int startMode = moveMode;
            facingBit = (spriteFlags[0] & 0x10) >>> 4;
            switch(moveMode)
            {
            // Modes 0 and 1 drop back to 0 each frame, and held keys below set walking again. The
            // player settles on ground below, stands on the penguin, or starts falling in mode 4.
            case 0:
            case 1:
                pushing = false;
                spriteFlags[0] &= ~0xf0f;
                if(probeTile(spriteX[0], spriteY[0], false, 4) != 0 && spriteY[0] <= 104)
                {
                    // Snaps the top to two pixels below the row top, so the 6-pixel box ends on
                    // the row's last pixel: y 61 becomes 58.
                    spriteY[0] = (spriteY[0] & ~7) + 8 - 6;
                    break;
                }
                blocked = landsOnPenguin(4);
                if(!blocked)
                {
                    spriteFlags[0] |= 0x400;
                    spriteY[0] += 4;
                }
                break;

            // Slide after a walk: 2 pixels per frame in the facing direction while actionTimer
            // lasts, stopping at tiles and shoving the penguin instead of moving into it.
            case 2:
                if(--actionTimer >= 0)
                {
                    if(probeTile(spriteX[0], spriteY[0], false, 4) != 0 && spriteY[0] <= 104)
                    {
                        spriteY[0] = (spriteY[0] & ~7) + 8 - 6;
                        if(facingBit == 0)
                        {
                            dir = 1;
                            dx = 2;
                        } else
                        {
                            dir = 0;
                            dx = -2;
                        }
                        byte ahead = probeTileOffset(spriteX[0], spriteY[0], dx, false);
                        if(spriteY[0] + 6 > 16 && ahead != 0)
                            break;
                        // The penguin overlaps the player vertically and sits just ahead of it in
                        // the direction of travel.
                        if(spriteY[0] + 6 >= penguinY && spriteY[0] <= penguinY + 6 && (dir != 0 && spriteX[0] + 6 >= penguinX && spriteX[0] < penguinX || dir == 0 && spriteX[0] > penguinX && spriteX[0] <= penguinX + 6))
                        {
                            momentum++;
                            penguinState &= ~0xf1f;
                            if(dir != 0)
                                penguinState |= 0x100;
                            else
                                penguinState |= 0x110;
                            pushing = true;
                            break;
                        }
                        spriteX[0] += dx;
                        pushing = false;
                        break;
                    }
                    blocked = landsOnPenguin(4);
                    if(!blocked)
                        spriteY[0] += 4;
                    break;
                }
                spriteFlags[0] &= ~0xf0f;
                break;

            case 3:
            {
                byte dy1;
                // actionTimer counts down from 14 and picks the step from dy: entries 14 to 8 lift
                // the player 26 pixels in total, 7 is a pause, and 6 to 0 bring it down. Below 0
                // it keeps dropping 5 pixels a frame until it lands.
                if(actionTimer >= 0)
                    dy1 = dy[actionTimer];
                else
                    dy1 = dy[0];
                if(actionTimer > 7)
                {
                    // blockHitIndex is saved after the first probe because the second probe may
                    // overwrite it; the saved index is used when the first probe found the block.
                    byte block1 = tileAt(spriteX[0], spriteY[0] + dy1);
                    int hitIdx = blockHitIndex;
                    byte block2 = tileAt(spriteX[0] + 6 - 1, spriteY[0] + dy1);
                    if(block1 == 0 && block2 == 0)
                    {
                        // Rising stops at ledgeY: a step that would pass it snaps the top to the
                        // row boundary instead.
                        if(spriteY[0] + dy1 >= ledgeY)
                            spriteY[0] += dy1;
                        else
                            spriteY[0] &= ~7;
                    } else
                    {
                        spriteY[0] = spriteY[0] & ~7;
                        // A head hit on a block while no block moves makes it wobble and fall
                        // (mode 1, unless it already has a mode). The block resting on top of it
                        // is queued in pushedBlockIndex, unless tiles wedge that one on both
                        // sides.
                        if((block1 == 2 || block2 == 2) && !blockMoving)
                        {
                            if(block1 == 2)
                                blockHitIndex = hitIdx;
                            if((blockState[blockHitIndex] & 0xf00) == 0)
                            {
                                blockState[blockHitIndex] &= ~0xf0f;
                                blockState[blockHitIndex] |= 0x100;
                            }
                            for(int idx1 = 0; idx1 < 30; idx1++)
                                if((blockState[idx1] & 0x8000) != 0 && blockX[blockHitIndex] == blockX[idx1] && blockY[blockHitIndex] - 8 == blockY[idx1])
                                {
                                    byte tileRight = probeTileOffset(blockX[idx1], blockY[idx1], 4, true);
                                    byte tileLeft = probeTileOffset(blockX[idx1], blockY[idx1], -4, true);
                                    if(tileRight != 0 && tileLeft != 0)
                                    {
                                        pushedBlockIndex = 30;
                                        break;
                                    }
                                    pushedBlockIndex = idx1;
                                    break;
                                }

                        }
                    }
                } else
                if(actionTimer < 7)
                {
                    if(probeTile(spriteX[0], spriteY[0], false, dy1) != 0 && spriteY[0] <= 104)
                    {
                        // Landing: the top is set so the box ends on the last pixel of the row
                        // holding its bottom edge, and the jump mode ends.
                        spriteY[0] = (spriteY[0] + 6 - 1 & ~7) + 2;
                        spriteFlags[0] &= ~0xf0f;
                    } else
                    {
                        blocked = landsOnPenguin(dy1);
                        if(!blocked)
                            spriteY[0] += dy1;
                    }
                }
                actionTimer--;
                break;
            }

            // Mode 4 drops 4 pixels a frame until it meets ground or the penguin.
            case 4:
                if(probeTile(spriteX[0], spriteY[0], false, 4) != 0 && spriteY[0] <= 104)
                {
                    spriteY[0] = (spriteY[0] & ~7) + 8 - 6;
                    spriteFlags[0] &= ~0xf0f;
                    break;
                }
                blocked = landsOnPenguin(4);
                if(!blocked)
                    spriteY[0] += 4;
                break;

            // Mode 6, set by an enemy: while on ground, actionTimer counts down from 20, and for
            // values above 10 the player is pushed 2 pixels a frame in its facing direction, nine
            // frames or 18 pixels, then stands until the timer runs out.
            case 6:
                if(probeTile(spriteX[0], spriteY[0], false, 4) != 0 && spriteY[0] <= 104)
                {
                    spriteY[0] = (spriteY[0] & ~7) + 8 - 6;
                    if(--actionTimer < 0)
                    {
                        spriteFlags[0] &= ~0xf0f;
                        break;
                    }
                    if(actionTimer > 10)
                    {
                        if((spriteFlags[0] & 0x10) == 0)
                        {
                            dx = 2;
                            dir = 1;
                        } else
                        {
                            dx = -2;
                            dir = 0;
                        }
                        byte ahead = probeTileOffset(spriteX[0], spriteY[0], dx, false);
                        if(spriteY[0] + 6 > 16 && ahead != 0)
                            break;
                        if(spriteY[0] + 6 >= penguinY && spriteY[0] <= penguinY + 6 && (dir != 0 && spriteX[0] + 6 >= penguinX && spriteX[0] < penguinX || dir == 0 && spriteX[0] > penguinX && spriteX[0] <= penguinX + 6))
                        {
                            if(probeTileOffset(penguinX, penguinY, dx, false) == 0)
                            {
                                momentum++;
                                penguinState &= ~0xf1f;
                                if(dir != 0)
                                    penguinState |= 0x100;
                                else
                                    penguinState |= 0x110;
                                pushing = true;
                                spriteX[0] += dx;
                            }
                            break;
                        }
                        spriteX[0] += dx;
                        pushing = false;
                    }
                    break;
                }
                blocked = landsOnPenguin(4);
                if(!blocked)
                    spriteY[0] += 4;
                break;

            // Mode 7, set when a falling block reaches the player's row: once actionTimer (set to
            // 10) runs out, the player reappears above the field at y -6 and falls back in.
            case 7:
                if(--actionTimer < 0)
                {
                    spriteY[0] = -6;
                    spriteFlags[0] &= ~0xf0f;
                }
                break;

            // Mode 8 moves 2 pixels a frame in the facing direction until actionTimer runs out,
            // then switches to mode 4 so the player falls.
            case 8:
                if(--actionTimer < 0)
                {
                    spriteFlags[0] &= ~0xf00;
                    spriteFlags[0] |= 0x400;
                    break;
                }
                if((spriteFlags[0] & 0x10) == 0)
                {
                    spriteX[0] += 2;
                    break;
                }
                spriteX[0] -= 2;
                break;

            default:
                break;
            }
            int curMode = (spriteFlags[0] & 0xf00) >>> 8;
            // Keys are read only when this frame's move did not end on the penguin, penguinY + 6
            // is at most 56 and the penguin isn't falling. Jump, walk and dig are tried in that
            // order.
            if(!blocked && penguinY + 6 <= 56 && (penguinState & 0xf00) != 512)
            {
                if(curMode == 0 && curMode != 2 && (SpriteRenderer.keysPressed & 1) != 0)
                {
                    // Before jumping, looks up to three rows above both of the player's edges for
                    // the first blocked row, to set ledgeY.
                    int probeRow;
                    for(probeRow = 0; probeRow < 3; probeRow++)
                    {
                        byte block3 = tileAt(spriteX[0], spriteY[0] - (probeRow + 1) * 8);
                        byte block4 = tileAt(spriteX[0] + 6 - 1, spriteY[0] - (probeRow + 1) * 8);
                        if(block3 != 0 || block4 != 0)
                            break;
                    }

                    // Example: standing at y 58 with a tile two rows up (probeRow 1), ledgeY is 56
                    // - 8 = 48.
                    if(probeRow < 3)
                        ledgeY = (spriteY[0] & ~7) - probeRow * 8;
                    else
                        ledgeY = 0;
                    int reach;
                    boolean goRight;
                    if((spriteFlags[0] & 0x10) == 0)
                    {
                        reach = 6;
                        goRight = true;
                    } else
                    {
                        reach = -6;
                        goRight = false;
                    }
                    // Standing next to the penguin (within 6 pixels, same y) with both tiles next
                    // to it blocked triggers a short assisted hop (mode 8, 3 ticks) instead of a
                    // full jump. momentum is raised by 3 so the penguin keeps moving.
                    if((spriteX[0] - penguinX) * (spriteX[0] - penguinX) <= reach * reach && spriteY[0] == penguinY && countBlockedAround(goRight) == 2)
                    {
                        spriteY[0] = spriteY[0] & ~7;
                        if(goRight)
                        {
                            penguinState &= ~0xf1f;
                            penguinState |= 0x110;
                        } else
                        {
                            penguinState &= ~0xf1f;
                            penguinState |= 0x100;
                        }
                        spriteFlags[0] &= ~0xf0f;
                        spriteFlags[0] |= 0x804;
                        actionTimer = 3;
                        momentum += 3;
                    } else
                    {
                        // Normal jump: mode 3, frame 4, running through the dy table for 14
                        // frames.
                        spriteFlags[0] &= ~0xf0f;
                        spriteFlags[0] |= 0x304;
                        actionTimer = 14;
                    }
                } else
                if(curMode < 5 && curMode != 2 && (SpriteRenderer.keysHeld & 0xc) != 0)
                {
                    // Walk: held bit 8 goes right and bit 4 left, facing being cleared first and
                    // set again for left. Modes 2 and 5 and up ignore walking.
                    spriteFlags[0] &= ~0x10;
                    if((SpriteRenderer.keysHeld & 8) != 0)
                    {
                        dx = 2;
                        dir = 1;
                    } else
                    if((SpriteRenderer.keysHeld & 4) != 0)
                    {
                        spriteFlags[0] |= 0x10;
                        dx = -2;
                        dir = 0;
                    }
                    byte block5 = probeTileOffset(spriteX[0], spriteY[0], dx, false);
                    // Something is ahead. A block gets a push request; anything else snaps the
                    // player against it: going right, x 21 becomes (29 & ~7) - 2 = 22; going left,
                    // x 21 becomes 16 + 4 = 20.
                    if(spriteY[0] + 6 > 16 && block5 != 0)
                    {
                        if(block5 == 2)
                        {
                            // The push is requested as mode 2 with the walking direction, unless
                            // the block is already wobbling in mode 1; updateBlocks then moves
                            // block and player together.
                            if((blockState[blockHitIndex] & 0xf00) != 256)
                            {
                                int dirBits;
                                if(dir != 0)
                                    dirBits = 0;
                                else
                                    dirBits = 16;
                                blockState[blockHitIndex] &= ~0xf10;
                                blockState[blockHitIndex] |= 0x200 | dirBits;
                            }
                        } else
                        if(dir != 0)
                            spriteX[0] = (spriteX[0] + 8 & ~7) - 6 + 4;
                        else
                            spriteX[0] = (spriteX[0] & ~7) + 4;
                    } else
                    {
                        // With the penguin just ahead, the player stays put and sets it rolling in
                        // the same direction with one more unit of momentum.
                        if(spriteY[0] + 6 >= penguinY && spriteY[0] <= penguinY + 6 && (dir != 0 && spriteX[0] + 6 >= penguinX && spriteX[0] < penguinX || dir == 0 && spriteX[0] > penguinX && spriteX[0] <= penguinX + 6))
                        {
                            momentum++;
                            penguinState &= ~0xf1f;
                            if(dir != 0)
                                penguinState |= 0x100;
                            else
                                penguinState |= 0x110;
                            pushing = true;
                        } else
                        {
                            spriteX[0] += dx;
                            pushing = false;
                        }
                        walked = 1;
                    }
                    // Walking from mode 0 switches to mode 1, frame 1.
                    if(curMode == 0)
                    {
                        spriteFlags[0] &= ~0xf0f;
                        spriteFlags[0] |= 0x101;
                    }
                } else
                if(curMode == 0 && curMode != 2 && (SpriteRenderer.keysPressed & 0x10) != 0)
                    dig();
            }

            // walkStreak grows while the player keeps walking the same way; pushing the penguin
            // for more than 8 such frames adds one momentum per frame. Stopping after more than 4
            // frames of walking starts a 3-frame slide in mode 2.
            if(walked != 0 && startMode == 1 && startMode == (spriteFlags[0] & 0xf00) >>> 8 && facingBit == (spriteFlags[0] & 0x10) >>> 4)
            {
                walkStreak++;
                if(pushing && walkStreak > 8)
                    momentum++;
            } else
            {
                if((spriteFlags[0] & 0xf00) >>> 8 == 0 && walkStreak > 4)
                {
                    actionTimer = 3;
                    spriteFlags[0] &= ~0xf0f;
                    spriteFlags[0] |= 0x203;
                }
                walkStreak = 0;
            }
            // collect items under every tile the sprite overlaps
            int probeX = 0;
            for(int idx1 = 0; idx1 < 2; idx1++)
            {
                int probeY = 0;
                for(int idx2 = 0; idx2 < 2; idx2++)
                {
                    // probeX is the row offset and probeY the column offset (each 0 or 8), so up
                    // to four cells under the player's box are checked; only screen rows 2 to 13
                    // map onto the grid.
                    if((spriteY[0] + probeX) / 8 >= 2 && (spriteY[0] + probeX) / 8 <= 13)
                    {
                        int cell = (scrollRow / 2 + (spriteY[0] + probeX) / 8 - 2 - 8) * 16 + (spriteX[0] + 4 + probeY) / 8;
                        if(cell >= 0 && cell < 640 && grid[cell] == 8)
                        {
                            itemsCollected++;
                            grid[cell] = 0;
                            SpriteRenderer.screen.setColor(0);
                            // Erases the item on the ring-buffered field: 88 is -16 modulo 104,
                            // taking off the field's 16-pixel top offset before scrollOffset is
                            // added.
                            SpriteRenderer.screen.fillRect(cell % 16 * 8 - 4, (spriteY[0] / 8 * 8 + probeX + 88 + SpriteRenderer.playerLayer.scrollOffset) % 104, 8, 8);
                            addScore(100);
                            // Only the sixth item gives a life; later items add none.
                            if(itemsCollected == 6)
                            {
                                lives++;
                                drawLives();
                            }
                        }
                        if((spriteX[0] - 4) / 8 != (spriteX[0] - 4 + 6 - 1) / 8)
                            probeY = 8;
                    }
                }

                if(spriteY[0] / 8 != (spriteY[0] + 6 - 1) / 8)
                    probeX = 8;
            }

            // Horizontal wrap: past x -10 the player reappears at 124, and at 126 or more at -10.
            if(spriteX[0] + 10 < 0)
            {
                spriteX[0] = 124;
                return;
            }
            if(spriteX[0] >= 126)
            {
                spriteX[0] = -10;
                return;
            }
            // Dropping off the bottom puts the player back above the top at y -6. In mode 6 the
            // mode is only cleared on every second such drop, tracked by ledgeFlag.
            if(spriteY[0] >= 108)
            {
                if((spriteFlags[0] & 0xf00) == 1536)
                {
                    if(ledgeFlag)
                    {
                        ledgeFlag = false;
                        spriteFlags[0] &= ~0xf0f;
                    } else
                    {
                        ledgeFlag = true;
                    }
                } else
                {
                    ledgeFlag = false;
                }
                spriteY[0] = -6;
            }
        }
    }

    /**
     * Checks whether moving the player down by dy puts its bottom edge inside the penguin's box.
     * If so the player stands on the penguin, pushing is set and the penguin is shoved out from
     * under it: with both sides blocked the round is lost, otherwise the penguin rolls toward the
     * open side, or away from the side the player sits on, while the player shifts 2 pixels the
     * other way. Returns true when it handled the contact.
     */
    private boolean landsOnPenguin(int dy)
    {
        if(spriteX[0] + 6 - 1 >= penguinX && spriteX[0] <= penguinX + 6 - 1 && spriteY[0] + 6 - 1 + dy >= penguinY && spriteY[0] + 6 - 1 + dy <= penguinY + 6 - 1)
        {
            pushing = true;
            spriteY[0] = penguinY - 6;
            byte tileRight = probeTileOffset(penguinX, penguinY, 4, false);
            byte tileLeft = probeTileOffset(penguinX, penguinY, -4, false);
            if(tileRight != 0 && tileLeft != 0)
            {
                penguinState &= ~0xf0f;
                penguinState |= 0x308;
            } else
            if(tileRight != 0 && tileLeft == 0)
            {
                // When a tile is in the way, the player is placed 2 pixels past the start of its
                // column instead of moving.
                if(probeTileOffset(spriteX[0], spriteY[0], 2, false) != 0)
                    spriteX[0] = (spriteX[0] - 4 & ~7) + 4 + 2;
                else
                    spriteX[0] += 2;
                penguinState &= ~0xf10;
                penguinState |= 0x110;
                momentum++;
            } else
            if(tileRight == 0 && tileLeft != 0)
            {
                if(probeTileOffset(spriteX[0], spriteY[0], -2, false) != 0)
                    spriteX[0] = (spriteX[0] - 4 & ~7) + 4;
                else
                    spriteX[0] -= 2;
                penguinState &= ~0xf10;
                penguinState |= 0x100;
                momentum++;
                // stuckLeft makes later frames of this contact keep moving the player left, even
                // when it sits right of the penguin's x.
                stuckLeft = true;
            } else
            if(spriteX[0] >= penguinX && !stuckLeft)
            {
                if(probeTileOffset(spriteX[0], spriteY[0], 2, false) != 0)
                    spriteX[0] = (spriteX[0] - 4 & ~7) + 4 + 2;
                else
                    spriteX[0] += 2;
                penguinState &= ~0xf10;
                penguinState |= 0x110;
                momentum++;
            } else
            {
                if(probeTileOffset(spriteX[0], spriteY[0], -2, false) != 0)
                    spriteX[0] = (spriteX[0] - 4 & ~7) + 4;
                else
                    spriteX[0] -= 2;
                penguinState &= ~0xf10;
                penguinState |= 0x100;
                momentum++;
            }
            return true;
        } else
        {
            // Without contact, the stuck state and pushing are reset.
            stuckLeft = false;
            pushing = false;
            return false;
        }
    }

    /**
     * Runs the dig animation one phase per call, drawing straight onto the screen at the dug cell:
     * phase 1 shows the theme's dig sprite, phases 2-5 sprites 125-128, and the next call paints
     * the cell empty or with the item sprite, ends the effect and returns the player to mode 0.
     * While active it moves the player 1 pixel a frame toward the column beside the hole on the
     * side it dug from.
     */
    private void drawDigEffect()
    {
        // digCol and digRow are in cell units here; column c starts at x c * 8 - 4.
        int drawX = digCol * 8 - 4;
        // Converts the dug cell back to field pixels on the 104-pixel ring buffer, the same
        // mapping used when collecting items.
        int drawY = (digRow * 8 + 88 + SpriteRenderer.playerLayer.scrollOffset) % 104;
        if((digState & 0x8000) != 0)
        {
            // The low nibble of digState counts animation phases 1-5. Bit 0x10 is set when the
            // dug cell held value 2; it leaves an item sprite instead of blank. Bit 0x8000 means
            // the effect is active.
            int phase = digState & 0xf;
            if(++phase == 1)
            {
                SpriteRenderer.screen.drawImage(sprites[117 + tileTheme], drawX, drawY, 20);
                digState &= ~0xf;
                digState |= phase;
            } else
            if(phase <= 5)
            {
                SpriteRenderer.screen.drawImage(sprites[123 + phase], drawX, drawY, 20);
                digState &= ~0xf;
                digState |= phase;
            } else
            {
                if((digState & 0xf0) == 0)
                {
                    SpriteRenderer.screen.setColor(0);
                    SpriteRenderer.screen.fillRect(drawX, drawY, 8, 8);
                } else
                {
                    SpriteRenderer.screen.drawImage(sprites[103], drawX, drawY, 20);
                }
                digState = 0;
                spriteFlags[0] &= ~0xf0f;
            }
            // The target column wraps: one left of column 0 is x 116, one right of column 15 is x
            // -4.
            int targetX;
            if((spriteFlags[0] & 0x10) == 0)
            {
                if(digCol == 0)
                    targetX = 116;
                else
                    targetX = (digCol - 1) * 8 - 4;
            } else
            if(digCol == 15)
                targetX = -4;
            else
                targetX = (digCol + 1) * 8 - 4;
            if(targetX < spriteX[0])
                spriteX[0]--;
            else
            if(targetX > spriteX[0])
                spriteX[0]++;
        }
    }

    /**
     * Moves every live block one frame. Blocks off the column grid slide 2 pixels a frame, mode 1
     * blocks wobble and then fall 4 pixels a frame, and mode 2 blocks take one push step together
     * with the player. Sliding and falling blocks shove or squash enemies and set the penguin
     * rolling, and a falling block reaching the penguin's row ends the round. Skipped while the
     * penguin falls, unless a block is moving.
     */
    private void updateBlocks()
    {
        if((penguinState & 0xf00) != 512 || blockMoving)
        {
            for(int idx = 0; idx < 30; idx++)
                if((blockState[idx] & 0x8000) != 0)
                {
                    int mode = (blockState[idx] & 0xf00) >>> 8;
                    switch(mode)
                    {
                    case 0:
                    case 1:
                    {
                        // Off the 8-pixel column grid means the block is sliding: a penguin just
                        // ahead is set rolling the same way, and the block moves 2 pixels.
                        if((blockX[idx] - 4) % 8 != 0)
                        {
                            int hit = 0;
                            if((blockState[idx] & 0x10) == 0)
                            {
                                if(penguinX < blockX[idx] + 8 + 2 && penguinX + 6 > blockX[idx] + 2 && (penguinY & ~7) == blockY[idx])
                                    hit = 1;
                            } else
                            if(penguinX + 6 > blockX[idx] - 2 && penguinX < blockX[idx] + 8 - 2 && (penguinY & ~7) == blockY[idx])
                                hit = 1;
                            if(hit == 1)
                            {
                                momentum++;
                                penguinState &= ~0xf10;
                                if((blockState[idx] & 0x10) == 0)
                                    penguinState |= 0x100;
                                else
                                    penguinState |= 0x110;
                            }
                            int dx;
                            if((blockState[idx] & 0x10) == 0)
                                dx = 2;
                            else
                                dx = -2;
                            blockX[idx] += dx;
                            // Enemies in the block's path are pushed along, or squashed (kind 7
                            // for 10 frames) when a tile stops them.
                            for(int en = 0; en < 10; en++)
                                if((enemyState[en] & 0x8000) != 0 && (enemyState[en] & 0xf00) >>> 8 != 7 && (enemyState[en] & 0xf00) >>> 8 != 5 && enemyX[en] <= blockX[idx] + 7 && enemyX[en] + 6 > blockX[idx] && (enemyY[en] & ~7) == blockY[idx])
                                    if(probeTileOffset(enemyX[en], enemyY[en], dx, false) == 0)
                                        enemyX[en] += dx;
                                    else
                                    {
                                        enemyState[en] &= ~0xf0f;
                                        enemyState[en] |= 0x706;
                                        enemyTimer[en] = 10;
                                    }

                            // Still supported, it keeps sliding. Unsupported, it becomes mode 1 at
                            // frame 13; it keeps sliding while off the grid and drops soon after
                            // reaching a column boundary.
                            if(probeTile(blockX[idx], blockY[idx], true, 4) != 0 && blockY[idx] < 104)
                            {
                                break;
                            }
                            blockState[idx] &= ~0xf0f;
                            blockState[idx] |= 0x10d;
                            break;
                        }
                        // An aligned block in mode 0 rests.
                        if(mode == 0)
                        {
                            break;
                        }
                        // Mode 1: the frame counts up on even frames and the fall begins at 14, so
                        // a block set to 0x100 wobbles for 14 even frames while one set to frame
                        // 13 drops almost at once. fallLimitY holds the block's y meanwhile.
                        fallLimitY = blockY[idx];
                        int frameBits = blockState[idx] & 0xf;
                        if((SpriteRenderer.frameCount & 1) == 0)
                            frameBits++;
                        if(frameBits < 14)
                        {
                            blockState[idx] &= ~0xf;
                            blockState[idx] |= frameBits;
                            break;
                        }
                        // Landing: the block snaps to the row, returns to mode 0 with frame 3, and
                        // the queued block above, unless wedged on both sides, starts its own
                        // wobble with the block above it queued next, so a stack drops one block
                        // at a time.
                        if(probeTile(blockX[idx], blockY[idx], true, 4) != 0 && blockY[idx] < 104)
                        {
                            blockY[idx] = blockY[idx] & ~7;
                            blockState[idx] &= ~0xf1f;
                            blockState[idx] |= 3;
                            if(pushedBlockIndex != 30)
                            {
                                byte tileL = tileAt(blockX[pushedBlockIndex] - 8, blockY[pushedBlockIndex]);
                                byte tileR = tileAt(blockX[pushedBlockIndex] + 8, blockY[pushedBlockIndex]);
                                if(tileL != 0 && tileR != 0)
                                {
                                    pushedBlockIndex = 30;
                                    break;
                                }
                                blockState[pushedBlockIndex] &= ~0xf0f;
                                blockState[pushedBlockIndex] |= 0x100;
                                int scan = 0;
                                for(; scan < 30; scan++)
                                    if((blockState[scan] & 0x8000) != 0 && blockX[pushedBlockIndex] == blockX[scan] && blockY[pushedBlockIndex] - 8 == blockY[scan])
                                        break;

                                pushedBlockIndex = scan;
                            }
                            break;
                        }
                        // Each falling step puts an overlapping player on the block's row into
                        // mode 7, the penguin into mode 3 (lost round), and squashes enemies
                        // there.
                        blockY[idx] += 4;
                        if(spriteX[0] <= blockX[idx] + 7 && spriteX[0] + 6 > blockX[idx] && (spriteY[0] & ~7) == blockY[idx])
                        {
                            spriteFlags[0] &= ~0xf0f;
                            spriteFlags[0] |= 0x707;
                            actionTimer = 10;
                        }
                        if(penguinX <= blockX[idx] + 7 && penguinX + 6 > blockX[idx] && (penguinY & ~7) == blockY[idx])
                        {
                            penguinState &= ~0xf0f;
                            penguinState |= 0x308;
                        }
                        for(int en = 0; en < 10; en++)
                            if((enemyState[en] & 0x8000) != 0 && (enemyState[en] & 0xf00) >>> 8 != 7 && (enemyState[en] & 0xf00) >>> 8 != 5 && enemyX[en] <= blockX[idx] + 7 && enemyX[en] + 6 > blockX[idx] && (enemyY[en] & ~7) == blockY[idx])
                            {
                                enemyState[en] &= ~0xf0f;
                                enemyState[en] |= 0x706;
                                enemyTimer[en] = 10;
                            }

                        break;
                    }

                    case 2:
                    {
                        // The mode is cleared at once, so a block moves only while the player
                        // keeps walking into it.
                        blockState[idx] &= ~0xf00;
                        // On a column boundary, the push is refused when the penguin fills the
                        // next cell and the cell beyond it is occupied, so the penguin can't be
                        // squeezed.
                        if((blockX[idx] - 4) % 8 == 0)
                        {
                            int probeX;
                            if((blockState[idx] & 0x10) == 0)
                                probeX = 16;
                            else
                                probeX = -9;
                            byte tileA = tileAt(blockX[idx] + probeX, blockY[idx]);
                            int edge;
                            if((blockState[idx] & 0x10) == 0)
                                edge = 0;
                            else
                                edge = -16;
                            if(tileA != 0 && penguinX >= blockX[idx] + 8 + edge && penguinX + 6 <= blockX[idx] + 16 + edge && (penguinY & ~7) == blockY[idx])
                                break;
                        }
                        int hitType = 0;
                        if((blockState[idx] & 0x10) == 0)
                        {
                            if(penguinX < blockX[idx] + 8 + 2 && penguinX + 6 > blockX[idx] + 2 && (penguinY & ~7) == blockY[idx])
                                hitType = 1;
                        } else
                        if(penguinX + 6 > blockX[idx] - 2 && penguinX < blockX[idx] + 8 - 2 && (penguinY & ~7) == blockY[idx])
                            hitType = 1;
                        if(hitType == 1)
                        {
                            momentum++;
                            penguinState &= ~0xf10;
                            if((blockState[idx] & 0x10) == 0)
                                penguinState |= 0x100;
                            else
                                penguinState |= 0x110;
                        }
                        // First pixel of the neighbouring cell: x + 8 to the right, x - 1 to the
                        // left.
                        int aheadX;
                        if((blockState[idx] & 0x10) == 0)
                            aheadX = 8;
                        else
                            aheadX = -1;
                        if(tileAt(blockX[idx] + aheadX, blockY[idx]) == 0)
                        {
                            // Leaving a cell boundary takes away the support of the block on top,
                            // which starts to wobble unless wedged; the block above that is
                            // queued.
                            if((blockX[idx] - 4) % 8 == 0)
                            {
                                for(int other = 0; other < 30; other++)
                                    if((blockState[other] & 0x8000) != 0 && blockX[idx] == blockX[other] && blockY[idx] - 8 == blockY[other])
                                    {
                                        byte tileC = probeTileOffset(blockX[other], blockY[other], 4, true);
                                        byte tileD = probeTileOffset(blockX[other], blockY[other], -4, true);
                                        if(tileC != 0 && tileD != 0)
                                            break;
                                        blockState[other] &= ~0xf0f;
                                        blockState[other] |= 0x100;
                                        int scan = 0;
                                        for(; scan < 30; scan++)
                                            if((blockState[scan] & 0x8000) != 0 && blockX[other] == blockX[scan] && blockY[other] - 8 == blockY[scan])
                                                break;

                                        pushedBlockIndex = scan;
                                        break;
                                    }

                            }
                            int stepDx;
                            if((blockState[idx] & 0x10) == 0)
                                stepDx = 2;
                            else
                                stepDx = -2;
                            // The player moves with the block it pushes.
                            blockX[idx] += stepDx;
                            spriteX[0] += stepDx;
                            for(int en = 0; en < 10; en++)
                                if((enemyState[en] & 0x8000) != 0 && (enemyState[en] & 0xf00) >>> 8 != 7 && (enemyState[en] & 0xf00) >>> 8 != 5 && enemyX[en] <= blockX[idx] + 7 && enemyX[en] + 6 > blockX[idx] && (enemyY[en] & ~7) == blockY[idx])
                                    if(probeTileOffset(enemyX[en], enemyY[en], stepDx, false) == 0)
                                        enemyX[en] += stepDx;
                                    else
                                    {
                                        enemyState[en] &= ~0xf0f;
                                        enemyState[en] |= 0x706;
                                        enemyTimer[en] = 10;
                                    }

                            // Without support after the step, the block drops as in the sliding
                            // case.
                            if(probeTile(blockX[idx], blockY[idx], true, 4) == 0 || blockY[idx] >= 104)
                            {
                                blockState[idx] &= ~0xf0f;
                                blockState[idx] |= 0x10d;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                    }
                }

        }
    }

    /**
     * Walks the partner once it is on screen and starts the stage bonus when it reaches the
     * penguin after eggDropReady.
     */
    private void updatePartner()
    {
        int scoreTable[] = {
            500, 1000, 2000, 3000, 5000, 10000, 50000
        };
        // The partner starts at y 434 and moves only with the 4-pixel scroll steps until it is at
        // 112 or above; after the full 84 steps it sits at 434 - 336 = 98. It then walks 1 pixel a
        // frame, turning at x 4 and 110.
        if(spriteY[1] <= 112)
        {
            if(spriteX[1] < 4 || spriteX[1] + 6 >= 116)
                spriteFlags[1] ^= 0x10;
            if((spriteFlags[1] & 0x10) == 0)
                spriteX[1]++;
            else
                spriteX[1]--;
            if((SpriteRenderer.frameCount & 1) == 0)
                spriteFlags[1] ^= 0x20;
        }
        // Touching the partner while eggDropReady is set ends the stage with a bonus. The extra
        // bonus comes from scoreTable by items collected, capped at index 6. The countdown is 1000
        // per five levels, for example 3000 at level 10.
        if(eggDropReady && spriteX[1] + 6 + 5 >= penguinX && spriteX[1] <= penguinX + 6 + 5)
        {
            // Setting 0x308 on the penguin sets bit 3, which stops the player and block updates in
            // playStage during the count; actionTimer 20 delays the first step of
            // updateBonusTimer.
            bonusActive = true;
            actionTimer = 20;
            penguinState &= 0xf0f;
            penguinState |= 0x308;
            bonusIndex = itemsCollected;
            if(itemsCollected > 6)
                bonusIndex = 6;
            itemBonus = scoreTable[bonusIndex];
            bonusCountdown = (level / 5 + 1) * 1000;
        }
    }

    /**
     * Runs each live enemy by kind: 0 patrols, 1 waits at an edge, 2 and 3 pause after hitting the
     * penguin, 4 waits below the penguin, 5 falls, 6 chases the player, 7 is squashed and scores.
     * Kinds 7, 5, 3 and 2 are checked first; any other kind then tests penguin contact, then the
     * chase range, then its own behaviour. Enemies without ground below switch to kind 5, and
     * every slot wraps at the screen sides.
     */
    private void updateEnemies()
    {
        for(int idx = 0; idx < 10; idx++)
        {
            if((enemyState[idx] & 0x8000) != 0)
            {
                int kind = (enemyState[idx] & 0xf00) >>> 8;
                int playerMode = (spriteFlags[0] & 0xf00) >>> 8;
                int reps = 1;
                // A chasing enemy runs its step twice per frame.
                if(kind == 6)
                    reps = 2;
                if((SpriteRenderer.frameCount & 1) == 0)
                    enemyState[idx] ^= 0x20;
                for(int rep = 0; rep < reps; rep++)
                {
                    int dxToPlayer = enemyX[idx] - spriteX[0];
                    if(kind == 7)
                    {
                        // Points are added once, while the timer still reads 10: 100, or 200 for
                        // the second type. The slot is freed on the 11th update.
                        if(enemyTimer[idx] == 10)
                            addScore((((enemyState[idx] & 0x40) >>> 6) + 1) * 100);
                        if(--enemyTimer[idx] < 0)
                            enemyState[idx] = 0;
                    } else
                    if(kind == 5)
                    {
                        // Falls 4 pixels a frame and goes back to patrol on landing, top snapped
                        // so the box ends on the row's last pixel.
                        enemyY[idx] += 4;
                        if(probeTile(enemyX[idx], enemyY[idx], false, 4) != 0)
                        {
                            enemyY[idx] = (enemyY[idx] & ~7) + 8 - 6;
                            enemyState[idx] &= ~0xf0f;
                        }
                    } else
                    if(kind == 3)
                    {
                        // After hitting the penguin the enemy waits out a 16-frame timer in kind
                        // 3, then another in kind 2, then patrols.
                        if(--enemyTimer[idx] < 0)
                        {
                            enemyState[idx] &= ~0xf0f;
                            enemyState[idx] |= 0x203;
                            enemyTimer[idx] = 16;
                        }
                    } else
                    if(kind == 2)
                    {
                        if(--enemyTimer[idx] < 0)
                            enemyState[idx] &= ~0xf0f;
                    } else
                    if(enemyX[idx] + 6 > penguinX && enemyX[idx] < penguinX + 6 && enemyY[idx] / 8 == penguinY / 8)
                    {
                        // Touching the penguin on the same 8-pixel row sets it rolling away from
                        // the enemy with 8 more momentum (mode 1 with bit 0x1000), and the enemy
                        // pauses. An 8 is enough for a roll straight into a wall to end the round.
                        enemyTimer[idx] = 16;
                        enemyState[idx] &= ~0xf1f;
                        enemyState[idx] |= 0x302;
                        momentum += 8;
                        penguinState &= ~0x1f1f;
                        penguinState |= 0x1100;
                        if(enemyX[idx] > penguinX)
                        {
                            enemyState[idx] |= 0x10;
                            penguinState |= 0x110;
                        }
                    } else
                    if(playerMode <= 5 && enemyY[idx] + 6 > spriteY[0] && enemyY[idx] < spriteY[0] + 6 && dxToPlayer <= 24 && dxToPlayer >= -24)
                    {
                        // Chase: the player overlaps the enemy's rows within 24 pixels and isn't
                        // in mode 6 or higher. The enemy faces the player and steps 1 pixel toward
                        // it on even frames when the way is clear.
                        enemyState[idx] &= ~0xf0f;
                        enemyState[idx] |= 0x600;
                        enemyState[idx] &= ~0x10;
                        int stepE;
                        if(dxToPlayer >= -24 && dxToPlayer <= 0)
                        {
                            stepE = 1;
                        } else
                        {
                            enemyState[idx] |= 0x10;
                            stepE = -1;
                        }
                        if(probeTileOffset(enemyX[idx], enemyY[idx], stepE, false) == 0 && (SpriteRenderer.frameCount & 1) == 0)
                            enemyX[idx] += stepE;
                        // Touching a player in modes 0 to 2 knocks it back: mode 6 with 20 frames,
                        // facing away from the enemy, while the enemy pauses.
                        if(playerMode <= 2 && enemyX[idx] + 6 > spriteX[0] && enemyX[idx] < spriteX[0] + 6)
                        {
                            enemyTimer[idx] = 16;
                            enemyState[idx] &= ~0xf1f;
                            enemyState[idx] |= 0x302;
                            actionTimer = 20;
                            spriteFlags[0] &= ~0xf1f;
                            spriteFlags[0] |= 0x606;
                            if(enemyX[idx] > spriteX[0])
                            {
                                enemyState[idx] |= 0x10;
                                spriteFlags[0] |= 0x10;
                            }
                        }
                    } else
                    if(kind == 4)
                    {
                        // Kind 4 flips facing every frame until its timer runs out, then steps 1
                        // pixel and patrols again.
                        if(--enemyTimer[idx] < 0)
                        {
                            enemyState[idx] &= ~0xf0f;
                            if((enemyState[idx] & 0x10) == 0)
                                enemyX[idx]++;
                            else
                                enemyX[idx]--;
                        } else
                        {
                            enemyState[idx] ^= 0x10;
                        }
                    } else
                    if(kind == 1)
                    {
                        // Kind 1 stays at the edge until the penguin is on its row.
                        if(enemyY[idx] / 8 == penguinY / 8)
                            enemyState[idx] &= ~0xf0f;
                    } else
                    {
                        // Patrol: turn at a wall; at a ledge, turn if level with the penguin,
                        // otherwise wait there as kind 1; directly below the penguin, switch to
                        // kind 4; else step 1 pixel on even frames.
                        enemyState[idx] &= ~0xf0f;
                        int stepE;
                        if((enemyState[idx] & 0x10) == 0)
                            stepE = 1;
                        else
                            stepE = -1;
                        if(probeTileOffset(enemyX[idx], enemyY[idx], stepE, false) != 0)
                        {
                            enemyState[idx] ^= 0x10;
                        } else
                        if(probeTileBelow(enemyX[idx], enemyY[idx], stepE) == 0)
                        {
                            if(enemyY[idx] == penguinY)
                            {
                                enemyState[idx] ^= 0x10;
                            } else
                            {
                                enemyState[idx] &= ~0xf0f;
                                enemyState[idx] |= 0x105;
                            }
                        } else
                        if(enemyX[idx] == penguinX && enemyY[idx] > penguinY)
                        {
                            enemyTimer[idx] = 10;
                            enemyState[idx] &= ~0xf2f;
                            enemyState[idx] |= 0x400;
                        } else
                        if((SpriteRenderer.frameCount & 1) == 0)
                            enemyX[idx] += stepE;
                    }
                    // With no ground below, any kind becomes kind 5 and skips its second chase
                    // step.
                    if(probeTile(enemyX[idx], enemyY[idx], false, 4) == 0)
                    {
                        enemyState[idx] &= ~0xf00;
                        enemyState[idx] |= 0x500;
                        break;
                    }
                }

            }
            // Wrap: past x -6 to 120, at 122 or more to -6; runs for empty slots too.
            if(enemyX[idx] + 6 < 0)
                enemyX[idx] = 120;
            else
            if(enemyX[idx] >= 122)
                enemyX[idx] = -6;
        }
    }

    /**
     * Moves the penguin one frame by its mode: 0 rests and finishes a roll, 1 rolls on momentum, 2
     * falls. It holds still while a moving block is lower on screen, while a dig animation plays,
     * and in the end phase, where it only rolls to x 56 and then sets eggDropReady.
     */
    private void updatePenguinMovement()
    {
        if(blockMoving && (!blockMoving || penguinY < fallLimitY) || introPhase || (digState & 0x8000) != 0)
        {
            if(introPhase)
            {
                // roll toward the middle of the screen
                int dir = (penguinState & 0xe0) >>> 5;
                if(penguinX == 56)
                {
                    eggDropReady = true;
                } else
                if(penguinX < 56)
                {
                    penguinX += 2;
                    dir++;
                    int wrapped = dir % 8;
                    penguinState &= ~0xe0;
                    penguinState |= wrapped << 5;
                    if(penguinX > 56)
                        penguinX = 56;
                } else
                {
                    penguinX -= 2;
                    dir += 7;
                    int wrapped = dir % 8;
                    penguinState &= ~0xe0;
                    penguinState |= wrapped << 5;
                    if(penguinX < 56)
                        penguinX = 56;
                }
            }
        } else
        {
            // While the player pushes, momentum is capped at 5, so the crash test of more than 6
            // below can't pass from a push.
            if(momentum > 5 && pushing)
                momentum = 5;
            int mode = (penguinState & 0xf00) >>> 8;
            // standing: the penguin's two middle pixels (x + 3 and x + 4) both have ground in the
            // row under it.
            byte tileA = tileAt(penguinX + 3, penguinY + 6 + 4);
            byte tileB = tileAt(penguinX + 3 + 1, penguinY + 6 + 4);
            int standing = 0;
            if(tileA != 0 && tileB != 0)
                standing = 1;
            switch(mode)
            {
            case 0:
            {
                turnedAround = false;
                penguinState &= ~0x1000;
                if(standing != 0)
                {
                    int dir = (penguinState & 0xe0) >>> 5;
                    // The penguin rests only at roll frames 2 and 6; at any other frame it rolls
                    // one more step, 2 pixels toward its facing, moving only when no tile or
                    // player is in the way (a player in mode 8 is ignored).
                    if(dir != 2 && dir != 6)
                    {
                        int stepP;
                        if((penguinState & 0x10) == 0)
                        {
                            stepP = 2;
                            dir++;
                        } else
                        {
                            stepP = -2;
                            dir += 7;
                        }
                        byte tileC = probeTileOffset(penguinX, penguinY, stepP, false);
                        if((spriteFlags[0] & 0xf00) == 2048 || tileC == 0 && (spriteX[0] >= penguinX + stepP + 6 || spriteX[0] + 6 <= penguinX + stepP || spriteY[0] >= penguinY + 6 || spriteY[0] + 6 <= penguinY))
                            penguinX += stepP;
                        int wrapped = dir % 8;
                        penguinState &= ~0xe0;
                        penguinState |= wrapped << 5;
                    }
                    break;
                }
                penguinState &= ~0xf10;
                byte tileC = tileAt(penguinX, penguinY + 6 + 4);
                byte tileD = tileAt(penguinX + 6 - 1, penguinY + 6 + 4);
                // With no ground under either foot the penguin falls (mode 2). If only one foot is
                // unsupported, it rolls toward that side, gaining momentum.
                if(tileC == 0 && tileD == 0)
                {
                    penguinState |= 0x200;
                    break;
                }
                if(tileC == 0)
                {
                    penguinState |= 0x110;
                    momentum++;
                    break;
                }
                penguinState |= 0x100;
                momentum++;
                break;
            }

            case 1:
            {
                // Falls when unsupported in the middle and its box fits in one column; when it
                // straddles two columns it keeps rolling across the gap.
                if(standing == 0 && (penguinX - 4) / 8 == (penguinX - 4 + 6 - 1) / 8)
                {
                    penguinState &= ~0xf00;
                    penguinState |= 0x200;
                    break;
                }
                if(momentum < 0)
                {
                    momentum = 0;
                    penguinState &= ~0xf0f;
                    break;
                }
                int dir = (penguinState & 0xe0) >>> 5;
                int stepP;
                int stepQ;
                if((penguinState & 0x10) == 0)
                {
                    stepP = 1;
                    stepQ = 2;
                } else
                {
                    stepP = 0;
                    stepQ = -2;
                }
                byte tileC = probeTileOffset(penguinX, penguinY, stepQ, false);
                // Blocked ahead by a tile or the player (unless the player is in mode 8). A push
                // from a walking player ends here with momentum and walkStreak zeroed; otherwise
                // more than 6 momentum ends the round and less turns the penguin back.
                if((spriteFlags[0] & 0xf00) != 2048 && (tileC != 0 || spriteX[0] < penguinX + stepQ + 6 && spriteX[0] + 6 > penguinX + stepQ && spriteY[0] < penguinY + 6 && spriteY[0] + 6 > penguinY))
                {
                    if(pushing && (spriteFlags[0] & 0xf00) == 256)
                    {
                        walkStreak = 0;
                        momentum = 0;
                    }
                    if(momentum > 6)
                    {
                        penguinState &= ~0xf0f;
                        penguinState |= 0x308;
                    } else
                    {
                        penguinState ^= 0x10;
                        if(dir != 2 && dir != 6)
                        {
                            if(stepP != 0)
                                dir++;
                            else
                                dir += 7;
                            int wrapped = dir % 8;
                            penguinState &= ~0xe0;
                            penguinState |= wrapped << 5;
                        }
                    }
                } else
                {
                    penguinX += stepQ;
                    if(stepP != 0)
                        dir++;
                    else
                        dir += 7;
                    int wrapped = dir % 8;
                    penguinState &= ~0xe0;
                    penguinState |= wrapped << 5;
                    if(pushing && (spriteFlags[0] & 0xf00) == 256)
                        if(stepP != 0)
                            spriteX[0] += stepQ;
                        else
                            spriteX[0] += stepQ;
                }
                // momentum is spent one per rolling frame. Below zero the penguin stops (checked
                // at the top of this case).
                momentum--;
                break;
            }

            case 2:
                if(standing != 0)
                {
                    bounceCount = 0;
                    penguinState &= ~0xf0f;
                    if(momentum != 0)
                        penguinState |= 0x100;
                    if(penguinY + 6 > 104)
                        penguinState |= 0x308;
                    else
                    if(fallCounter > 6)
                    {
                        penguinY = (penguinY + 4 & ~7) + 8 - 6;
                        penguinState |= 0x308;
                    } else
                    {
                        penguinY = (penguinY + 4 & ~7) + 8 - 6;
                    }
                    fallCounter = 0;
                } else
                if(scrollRow >= 84 && penguinY + 6 >= 104)
                    introPhase = true;
                else
                if(penguinY + 6 > 104)
                {
                    penguinState &= ~0xf0f;
                    penguinState |= 0x308;
                } else
                if(spriteX[0] + 6 > penguinX && spriteX[0] < penguinX + 6 && spriteY[0] <= penguinY + 6 + 4 && spriteY[0] + 6 >= penguinY + 6 + 4 && (spriteFlags[0] & 0xf00) >>> 8 != 7)
                {
                    penguinY = spriteY[0] - 6;
                    if(++bounceCount > 20)
                    {
                        penguinState &= ~0xf0f;
                        penguinState |= 0x308;
                    } else
                    {
                        int stepJ;
                        if(momentum < 0)
                        {
                            momentum = 0;
                            if(penguinX <= spriteX[0])
                                stepJ = -2;
                            else
                                stepJ = 2;
                        } else
                        if((penguinState & 0x10) == 0)
                            stepJ = 2;
                        else
                            stepJ = -2;
                        if(!turnedAround)
                        {
                            byte tileC = probeTileOffset(penguinX, penguinY, stepJ * 2, false);
                            byte tileD = probeTileOffset(penguinX, penguinY, -stepJ * 2, false);
                            if(tileC != 0 && tileD != 0)
                            {
                                byte tileE = probeTileSide(penguinX, penguinY + 6 - 1, stepJ * 2);
                                byte tileF = probeTileSide(penguinX, penguinY + 6 - 1, -stepJ * 2);
                                if(tileE != 0 && tileF != 0)
                                {
                                    penguinState &= ~0xf0f;
                                    penguinState |= 0x308;
                                } else
                                {
                                    if(tileE != 0)
                                        stepJ *= -1;
                                    turnedAround = true;
                                }
                            } else
                            if(tileC != 0 && tileD == 0)
                                stepJ *= -1;
                        }
                        momentum++;
                        penguinState &= ~0x10;
                        if(stepJ < 0)
                            penguinState |= 0x10;
                        penguinX += stepJ;
                        int dir = (penguinState & 0xe0) >>> 5;
                        if(stepJ > 0)
                            dir++;
                        else
                            dir += 7;
                        int wrapped = dir % 8;
                        penguinState &= ~0xe0;
                        penguinState |= wrapped << 5;
                    }
                } else
                {
                    byte tileC = tileAt(penguinX, penguinY + 6 + 4);
                    byte tileD = tileAt(penguinX + 6 - 1, penguinY + 6 + 4);
                    if(tileC == 0 && tileD == 0)
                    {
                        penguinY += 4;
                        fallCounter++;
                    } else
                    if(tileC == 0)
                    {
                        penguinState &= ~0xf10;
                        penguinState |= 0x110;
                        momentum++;
                    } else
                    {
                        penguinState &= ~0xf10;
                        penguinState |= 0x100;
                        momentum++;
                    }
                    if(momentum > 0)
                    {
                        int dir = (penguinState & 0xe0) >>> 5;
                        int stepP;
                        int stepQ;
                        if((penguinState & 0x10) == 0)
                        {
                            stepP = 1;
                            stepQ = 2;
                        } else
                        {
                            stepP = 0;
                            stepQ = -2;
                        }
                        if(probeTileOffset(penguinX, penguinY, stepQ, false) != 0)
                        {
                            penguinState ^= 0x10;
                        } else
                        {
                            penguinX += stepQ;
                            if(stepP != 0)
                                dir++;
                            else
                                dir += 7;
                            int wrapped = dir % 8;
                            penguinState &= ~0xe0;
                            penguinState |= wrapped << 5;
                        }
                        momentum--;
                    }
                }
                // the trapdoor closes three steps into the fall through it
                if(trapdoorTile != 0 && fallCounter == 3)
                {
                    grid[trapdoorCell] = (byte)(trapdoorTile & 0xff);
                    trapdoorTile = 0;
                    if(grid[trapdoorCell + 16] == 7)
                        grid[trapdoorCell + 16] = 8;
                }
                break;

            default:
                break;
            }
        }
        if(penguinX + 6 < 0)
            penguinX = 120;
        else
        if(penguinX >= 122)
            penguinX = -6;
    }

    private void updateBonus()
    {
        if((penguinState & 0xf00) != 512)
        {
            if((bonusState & 0x8000) != 0)
            {
                if(--bonusTimer == 0)
                {
                    bonusTimer = 4;
                    if((SpriteRenderer.frameCount & 1) == 0)
                        bonusState ^= 4;
                    switch((bonusState & 0xf00) >>> 8)
                    {
                    case 0:
                        if((SpriteRenderer.frameCount & 4) == 0)
                        {
                            int cnt = (bonusState & 0xf0) >>> 4;
                            if(--cnt == 0)
                            {
                                bonusState &= ~0xf00;
                                bonusState |= 0x100;
                                break;
                            }
                            bonusState &= ~0xf0;
                            bonusState |= cnt << 4;
                        }
                        break;

                    case 1:
                        bonusState &= ~0xf0f;
                        if(penguinY < bonusY)
                        {
                            bonusState |= 0x402;
                            break;
                        }
                        if(penguinX >= bonusX)
                        {
                            bonusState |= 0x201;
                            break;
                        }
                        bonusState |= 0x209;
                        break;

                    case 2:
                    {
                        int step;
                        if((bonusState & 8) == 0)
                            step = 2;
                        else
                            step = -2;
                        if(probeTile(bonusX, bonusY, false, 4) != 0)
                        {
                            if(probeTileOffset(bonusX, bonusY, step, false) == 0)
                            {
                                bonusX += step;
                            } else
                            {
                                bonusState &= ~0xf0f;
                                bonusState |= 0x402;
                            }
                        } else
                        {
                            bonusState &= ~0xf00;
                            bonusState |= 0x300;
                        }
                        if(!pushing && bonusX + 6 > penguinX && bonusX < penguinX + 6 && bonusY + 6 > penguinY && bonusY < penguinY + 6)
                        {
                            penguinState &= ~0xf0f;
                            penguinState |= 0x308;
                        }
                        break;
                    }

                    case 4:
                    {
                        int cnt = (bonusState & 0xf0) >>> 4;
                        if(++cnt > 8)
                        {
                            bonusState = 0;
                            bonusTimer = 300;
                            break;
                        }
                        bonusState &= ~0xf0;
                        bonusState |= cnt << 4;
                        break;
                    }

                    default:
                        break;
                    }
                }
                if((bonusState & 0xf00) >>> 8 == 1 || (bonusState & 0xf00) >>> 8 == 3)
                {
                    if(probeTile(bonusX, bonusY, false, 4) != 0)
                    {
                        bonusState &= ~0xf0f;
                        if(penguinY < bonusY)
                            bonusState |= 0x402;
                        else
                        if(penguinX >= bonusX)
                            bonusState |= 0x201;
                        else
                            bonusState |= 0x209;
                    } else
                    {
                        bonusY += 4;
                        if(!pushing && bonusX + 6 > penguinX && bonusX < penguinX + 6 && bonusY + 6 > penguinY && bonusY < penguinY + 6)
                        {
                            penguinState &= ~0xf0f;
                            penguinState |= 0x308;
                        }
                    }
                }
                if(pushing && bonusX + 6 + 4 > penguinX && bonusX < penguinX + 6 + 4 && bonusY + 6 + 4 > penguinY && bonusY < penguinY + 6 + 4)
                {
                    bonusState = 0;
                    bonusTimer = 300;
                }
                if(bonusX + 6 + 4 > spriteX[0] && bonusX < spriteX[0] + 6 + 4 && bonusY + 6 + 4 > spriteY[0] && bonusY < spriteY[0] + 6 + 4)
                {
                    bonusState = 0;
                    bonusTimer = 300;
                }
                if((bonusState & 0xf00) != 1024)
                {
                    for(int idx = 0; idx < 30; idx++)
                    {
                        if((blockState[idx] & 0x8000) != 0 && bonusX + 6 > blockX[idx] && bonusX < blockX[idx] + 8 && bonusY + 6 > blockY[idx] && bonusY < blockY[idx] + 8)
                        {
                            bonusState = 0;
                            bonusTimer = 300;
                        }
                    }
                }
            } else
            if(--bonusTimer < 0)
            {
                // pick a random cell to spawn the bonus in
                bonusX = SpriteRenderer.random(14);
                bonusX++;
                bonusY = SpriteRenderer.random(5);
                int cellIdx = (scrollRow / 2 - 8 + bonusY) * 16 + bonusX;
                bonusX = bonusX * 8 - 4;
                bonusY = (bonusY + 2) * 8 + 2;
                int blockedHere = 0;
                if(cellIdx >= 0 && cellIdx < 640)
                {
                    for(int idx = 0; idx < 30; idx++)
                    {
                        if((blockState[idx] & 0x8000) != 0 && (blockState[idx] & 0xf00) == 0)
                        {
                            if(blockX[idx] == bonusX && blockY[idx] == bonusY - 2)
                            {
                                blockedHere = 1;
                                break;
                            }
                            if(grid[cellIdx] == 0 && blockX[idx] == bonusX && blockY[idx] == bonusY + 6)
                            {
                                bonusState = 32898;
                                break;
                            }
                        }
                    }
                    if(blockedHere == 0 && grid[cellIdx] == 0 && grid[cellIdx + 16] == 1)
                        bonusState = 32898;
                    if((bonusState & 0x8000) != 0)
                        bonusTimer = 4;
                }
            }
        }
        if(bonusX + 6 < 0)
            bonusX = 120;
        else
        if(bonusX >= 122)
            bonusX = -6;
    }

    // 0 = free, 1 = solid tile, 2 = pushable block (index in blockHitIndex)
    private byte tileAt(int x, int y)
    {
        int result = 0;
        if(x + 4 < 0)
            x = 124 + (x + 4);
        if(x >= 124)
            x = -4 + x - 124;
        int cell = (scrollRow / 2 + y / 8 - 2 - 8) * 16 + (x + 4) / 8;
        if(y >= 16 && cell >= 0 && cell < 640)
        {
            if(grid[cell] > 6 || grid[cell] == 0 || grid[cell] == 3)
            {
                int alignX = (x - 4 & ~7) + 4;
                int alignY = y & ~7;
                for(int idx = 0; idx < 30; idx++)
                {
                    if((blockState[idx] & 0x8000) != 0)
                    {
                        if(blockX[idx] == alignX && blockY[idx] == alignY)
                        {
                            blockHitIndex = idx;
                            return 2;
                        }
                        if(blockX[idx] <= x && blockX[idx] + 7 >= x && blockY[idx] <= y && blockY[idx] + 7 >= y)
                        {
                            blockHitIndex = idx;
                            return 2;
                        }
                    }
                }
                return (byte) result;
            }
            result = 1;
        }
        return (byte) result;
    }

    private byte countBlockedAround(boolean goRight)
    {
        byte count = 0;
        int dx = 0;
        int dy = -8;
        for(int pass = 0; pass < 2; pass++)
        {
            if(tileAt(penguinX + dx, penguinY + dy) != 0)
                count++;
            if(goRight)
                dx = 8;
            else
                dx = -3;
            dy = 0;
        }

        return count;
    }

    private byte probeTile(int x, int y, boolean flag, int dy)
    {
        int span;
        if(flag)
            span = 8;
        else
            span = 6;
        byte result = tileAt(x, y + span - 1 + dy);
        if(result == 0 && ((x + 4) / 8 != (x + 4 + span - 1) / 8 || x == -6))
            result = tileAt(x + 6 - 1, y + span - 1 + dy);
        return result;
    }

    private byte probeTileOffset(int x, int y, int dx, boolean flag)
    {
        byte tileB = 0;
        if(dx > 0)
        {
            if(flag)
                dx += 8;
            else
                dx += 5;
        }
        byte tileA = tileAt(x + dx, y);
        if(y / 8 != (y + 6 - 1) / 8)
            tileB = tileAt(x + dx, y + 6 - 1);
        if(tileA == 0 && tileB == 0)
            return 0;
        if(tileA != 1 && tileB != 1)
            return 2;
        else
            return 1;
    }

    private byte probeTileSide(int x, int y, int dx)
    {
        if(dx > 0)
            dx += 5;
        return tileAt(x + dx, y);
    }

    private byte probeTileBelow(int x, int y, int dx)
    {
        if(dx > 0)
            dx += 6;
        return tileAt(x + dx, y + 6);
    }

    private void dig()
    {
        int blockedAhead = 0;
        int groundAhead = 0;
        digRow = spriteY[0] + 6;
        if(digRow % 8 == 0 && digRow >= 16 && spriteY[0] < 96)
        {
            int dxEgg;
            if((spriteFlags[0] & 0x10) == 0)
            {
                digCol = (spriteX[0] + 6 + 4 + 5 & ~7) - 4;
                dxEgg = -8;
            } else
            {
                digCol = (spriteX[0] + 4 - 4 & ~7) - 4;
                dxEgg = 8;
            }
            if(digCol + 4 < 0)
                digCol = 116;
            else
            if(digCol >= 124)
                digCol = -4;
            int altX = digCol + dxEgg;
            if(altX + 4 < 0)
                altX = 116;
            else
            if(altX >= 124)
                altX = -4;
            int cellA = (scrollRow / 2 + spriteY[0] / 8 - 2 - 8) * 16 + (digCol + 4) / 8;
            if(spriteY[0] + 6 > 16 && cellA >= 0 && cellA < 640)
            {
                if(grid[cellA] > 6 || grid[cellA] == 0 || grid[cellA] == 3)
                {
                    for(int idx = 0; idx < 30; idx++)
                        if((blockState[idx] & 0x8000) != 0 && blockX[idx] == digCol && blockY[idx] == (spriteY[0] & ~7))
                        {
                            blockedAhead = 1;
                            break;
                        }

                } else
                {
                    blockedAhead = 1;
                }
            }
            int cellB = (scrollRow / 2 + digRow / 8 - 2 - 8) * 16 + (altX + 4) / 8;
            if(spriteY[0] + 6 >= 16 && cellB >= 0 && cellB < 640)
            {
                if(grid[cellB] > 6 || grid[cellB] == 0 || grid[cellB] == 3)
                {
                    for(int idx = 0; idx < 30; idx++)
                        if((blockState[idx] & 0x8000) != 0 && blockX[idx] == altX && blockY[idx] == digRow)
                        {
                            groundAhead = 1;
                            break;
                        }

                } else
                {
                    groundAhead = 1;
                }
            }
            if(blockedAhead == 0 && groundAhead != 0)
            {
                int cellC = (scrollRow / 2 + digRow / 8 - 2 - 8) * 16 + (digCol + 4) / 8;
                if(cellC >= 0 && cellC < 640)
                {
                    if(grid[cellC] != 1 && grid[cellC] != 2)
                    {
                        // Cells 5 and 6 are trapdoors, which open only while the penguin
                        // stands on that exact cell. The grid cell is replaced with 21 and the old
                        // value is kept in trapdoorTile.
                        if(grid[cellC] != 5 && grid[cellC] != 6)
                        {
                            int target = 0;
                            for(; target < 30; target++)
                                if((blockState[target] & 0x8000) != 0 && (blockState[target] & 0x100) == 0 && blockX[target] == digCol && blockY[target] == digRow)
                                    break;

                            if(target != 30)
                            {
                                int other = 0;
                                for(; other < 30; other++)
                                    if((blockState[other] & 0x8000) != 0 && blockX[target] == blockX[other] && blockY[target] - 8 == blockY[other])
                                        break;

                                pushedBlockIndex = other;
                                blockState[target] &= ~0xf0f;
                                blockState[target] |= 0x100;
                                return;
                            }
                            return;
                        }
                        if(penguinX + 3 >= digCol && penguinX + 3 < digCol + 8 && penguinY + 6 == digRow)
                        {
                            trapdoorTile = 32768;
                            trapdoorCell = cellC;
                            trapdoorTile |= grid[trapdoorCell];
                            trapdoorX = digCol;
                            trapdoorY = digRow;
                            grid[cellC] = 21;
                        }
                    } else
                    {
                        // Digging a 2 leaves an 8 (collectable) and sets dig bit 0x10. Digging a
                        // 1 clears the cell. digCol and digRow are converted to cell units for
                        // drawDigEffect.
                        if(grid[cellC] == 2)
                        {
                            digState = 32784;
                            grid[cellC] = 8;
                        } else
                        {
                            digState = 32768;
                            grid[cellC] = 0;
                        }
                        digCol = (digCol + 4) / 8;
                        digRow /= 8;
                        spriteFlags[0] &= ~0xf0f;
                        spriteFlags[0] |= 0x505;
                        addScore(10);
                    }
                }
            }
        }
    }

    private void spawnFromRow()
    {
        if((scrollRow & 1) == 0)
        {
            int row = (scrollRow - 16 + 22) / 2;
            if(row >= 0 && row < 40)
            {
                for(int col = 0; col < 16; col++)
                    if(grid[row * 16 + col] == 9 || grid[row * 16 + col] == 10)
                    {
                        for(int slot = 0; slot < 10; slot++)
                        {
                            if((enemyState[slot] & 0x8000) == 0)
                            {
                                if(grid[row * 16 + col] == 9)
                                    enemyState[slot] = 32768;
                                else
                                    enemyState[slot] = 32832;
                                enemyX[slot] = col * 8 - 4;
                                enemyY[slot] = 106;
                                break;
                            }
                        }

                    }

            }
            int row2 = (scrollRow - 16 + 24) / 2;
            if(row2 >= 0 && row2 < 40)
            {
                for(int col = 0; col < 16; col++)
                    if(grid[row2 * 16 + col] == 3)
                    {
                        for(int slot = 0; slot < 30; slot++)
                        {
                            if((blockState[slot] & 0x8000) == 0)
                            {
                                blockState[slot] = 32771;
                                blockX[slot] = col * 8 - 4;
                                blockY[slot] = 112;
                                break;
                            }
                        }

                    }

            }
        }
    }

    private void initLevel()
    {
        for(int idx = 0; idx < 10; idx++)
            enemyState[idx] = 0;

        for(int idx = 0; idx < 30; idx++)
            blockState[idx] = 0;

        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 16; col++)
            {
                if(row != 4 && (grid[row * 16 + col] == 9 || grid[row * 16 + col] == 10))
                {
                    for(int slot = 0; slot < 10; slot++)
                    {
                        if((enemyState[slot] & 0x8000) == 0)
                        {
                            if(grid[row * 16 + col] == 9)
                                enemyState[slot] = 32768;
                            else
                                enemyState[slot] = 32832;
                            enemyX[slot] = col * 8 - 4;
                            enemyY[slot] = (row + 10) * 8 + 2;
                            break;
                        }
                    }
                } else
                if(grid[row * 16 + col] == 3)
                {
                    for(int slot = 0; slot < 30; slot++)
                    {
                        if((blockState[slot] & 0x8000) == 0)
                        {
                            blockState[slot] = 32771;
                            blockX[slot] = col * 8 - 4;
                            blockY[slot] = (row + 10) * 8;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void loadLevelData()
    {
        System.gc();
        SpriteRenderer.playerLayer.active = true;
        SpriteRenderer.openPack(5);
        SpriteRenderer.skipToEntry(level);
        grid = SpriteRenderer.readBytes();
        SpriteRenderer.closePack();
        tileTheme = level / 2 % 4 * 2;

        for(int idx = 0; idx < blockSprites.length; idx++)
        {
            if(idx == 1 || idx == 2)
                blockSprites[idx] = sprites[116 + tileTheme];
            else
            if(idx == 4)
                blockSprites[idx] = sprites[83];
            else
            if(idx == 5)
                blockSprites[idx] = sprites[86];
            else
            if(idx == 6)
                blockSprites[idx] = sprites[85];
            else
            if(idx == 8)
                blockSprites[idx] = sprites[103];
            else
                blockSprites[idx] = null;
        }

        scrollRow = 0;
        spriteFlags[0] = 1;
        spriteX[0] = 4;
        spriteY[0] = 16;
        spriteFlags[1] = 1;
        spriteX[1] = 57;
        // Puts the partner far below the screen. It only enters play when updatePartner sees it
        // within y 112.
        spriteY[1] = 434;
        momentum = 0;
        fallCounter = 0;
        penguinState = 0;
        penguinX = spriteX[0] + 8 + 4;
        penguinY = spriteY[0];
        bonusState = 0;
        bonusTimer = 300;
        digState = 0;
        trapdoorTile = 0;
        if(deathFlag)
            lives--;
        SpriteRenderer.statusGraphics.drawImage(sprites[77], 15, 6, 20);
        drawDigits(level + 1, 35, 6, 2, SpriteRenderer.statusGraphics);
        drawLives();
        quitRequested = false;
        bonusActive = false;
        roundEnded = false;
        eggDropReady = false;
        deathFlag = false;
        SpriteRenderer.setSoftKeys("Pause", null);
        saveHiStage();
    }

    public void renderScreen()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(0, 0, 120, 126);
        }
        if((SpriteRenderer.frameCount & 1) == 0)
        {
            switch(screenState)
            {
            case 0:
                drawTitleScreen();
                break;

            case 1:
                drawHighScores();
                break;

            case 2:
                drawControls();
                break;

            case 3:
                drawReleaseScreen();
                break;

            case 4:
                drawLicenseScreen();
                break;

            case 5:
                drawLevelSelect();
                break;

            case 9:
                drawGameField();
                break;

            case 10:
                drawGameOver();
                drawGameField();
                break;

            default:
                break;
            }
            SpriteRenderer.fullRedraw = false;
            SpriteRenderer.flushScreen();
            SpriteRenderer.delay(30);
        } else
        {
            SpriteRenderer.delay(90);
        }
    }

    private void handlePause()
    {
        if((SpriteRenderer.softKeys & 0x20000) == 0 && !SpriteRenderer.pauseRequested)
            return;
        renderScreen();
        SpriteRenderer.pauseRequested = false;
        SpriteRenderer.setSoftKeys("Resume", "Quit");
        SpriteRenderer.fullRedraw = true;
        do
        {
            if(inputLocked)
                SpriteRenderer.softKeys = 0;
            renderScreen();
            if((SpriteRenderer.softKeys & 0x40000) != 0 && !inputLocked)
            {
                quitRequested = true;
                return;
            }
        } while((SpriteRenderer.softKeys & 0x20000) == 0 || inputLocked);
        SpriteRenderer.pauseRequested = false;
        SpriteRenderer.setSoftKeys("Pause", null);
        SpriteRenderer.fullRedraw = true;
    }

    private void animateStart()
    {
        if((SpriteRenderer.frameCount & 1) == 0)
        {
            if(spriteX[0] == 68)
                pushTimer--;
            if((SpriteRenderer.frameCount & 1) == 0)
            {
                spriteFlags[0] ^= 0x20;
                enemyState[0] ^= 0x20;
            }
            if(pushTimer < -16)
            {
                enemyState[0] &= ~0xf0f;
                enemyState[0] |= 0;
                pushTimer = 2;
            } else
            if(pushTimer < 0)
            {
                enemyState[0] &= ~0xf;
                enemyState[0] |= 3;
            } else
            {
                spriteX[0]++;
                if(spriteX[0] > 120)
                    spriteX[0] = -11;
                int dir = (penguinState & 0xe0) >>> 5;
                dir++;
                int wrapped = dir % 8;
                penguinState &= ~0xe0;
                penguinState |= wrapped << 5;
                penguinX++;
                if(penguinX > 120)
                    penguinX = -11;
                enemyX[0]++;
                if(enemyX[0] > 120)
                    enemyX[0] = -11;
            }
        }
    }

    private void drawLicenseScreen()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(6728430);
            SpriteRenderer.screen.fillRect(0, 0, 120, 120);
            SpriteRenderer.screen.setColor(16777215);
            SpriteRenderer.screen.drawRect(0, 0, 119, 119);
            SpriteRenderer.drawCenteredString(16777215, "Use of Penguin", 2);
            SpriteRenderer.drawCenteredString(16777215, "Luv is subject", 15);
            SpriteRenderer.drawCenteredString(16777215, "to the software", 28);
            SpriteRenderer.drawCenteredString(16777215, "license terms", 41);
            SpriteRenderer.drawCenteredString(16777215, "set in its", 54);
            SpriteRenderer.drawCenteredString(16777215, "entirety at:", 67);
            SpriteRenderer.drawCenteredString(16183930, "www.acme.example/", 79);
            SpriteRenderer.drawCenteredString(16183930, "mobile/help/", 91);
            SpriteRenderer.drawCenteredString(16183930, "eula.jhtml", 103);
        }
    }

    private void drawReleaseScreen()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(6728430);
            SpriteRenderer.screen.fillRect(0, 0, 120, 120);
            SpriteRenderer.screen.setColor(16777215);
            SpriteRenderer.screen.drawRect(0, 0, 119, 119);
            SpriteRenderer.drawCenteredString(16777215, "Release Jan. 15,", 2);
            SpriteRenderer.drawCenteredString(16777215, "Version 1.0.", 15);
            SpriteRenderer.drawCenteredString(16777215, "Acme Games, Inc", 28);
            SpriteRenderer.drawCenteredString(16777215, "(C) 1985, 2003.", 41);
            SpriteRenderer.drawCenteredString(16777215, "All rights", 54);
            SpriteRenderer.drawCenteredString(16777215, "reserved", 67);
            SpriteRenderer.drawCenteredString(16777215, "Support Info:", 80);
            SpriteRenderer.drawCenteredString(16183930, "mobile@", 92);
            SpriteRenderer.drawCenteredString(16183930, "acme.example", 104);
        }
    }

    private void drawTitleScreen()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(0, 0, 120, 120);
            SpriteRenderer.screen.drawImage(titleImage, 60, 5, 17);
            SpriteRenderer.drawString(16777215, "(C)ACME 1985,2003", 60, 120 - (super.fontHeight + 1), 17);
        }
        drawBorder();
        drawPenguinSprite();
        drawPenguinExtras();
        drawEnemies();
    }

    private void drawHighScores()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(6728430);
            SpriteRenderer.screen.fillRect(5, 8, 110, 104);
            SpriteRenderer.screen.setColor(16777215);
            SpriteRenderer.screen.drawRect(5, 8, 109, 103);
            String names[] = {
                "1ST", "2ND", "3RD", "4TH", "5TH"
            };
            SpriteRenderer.drawCenteredString(16183930, "HIGH SCORES", 16);
            drawText("RANK", 40, 36);
            drawText("STG", 59, 36);
            drawText("SCORE", 100, 36);
            for(int idx = 4; idx >= 0; idx--)
            {
                drawText(names[idx], 35, 48 + idx * 12);
                drawNumber(rankStages[idx], 55, 48 + idx * 12);
                drawNumber(hiScores[idx], 100, 48 + idx * 12);
            }

        }
        drawBorder();
    }

    // right-aligned at x
    private static void drawNumber(int value, int x, int y)
    {
        do
        {
            x -= 5;
            SpriteRenderer.screen.drawImage(digitGlyphs[value % 10], x, y, 20);
            value /= 10;
        } while(value > 0);
    }

    // right-aligned at x; only digits and upper-case letters are drawn
    private static void drawText(String str, int x, int y)
    {
        for(int i = str.length() - 1; i >= 0; i--)
        {
            x -= 5;
            char c = str.charAt(i);
            int glyph;
            if(c >= '0' && c <= '9')
                glyph = c - 48;
            else
            if(c < 'A' || c > 'Z')
                continue;
            else
                glyph = 10 + c - 65;
            SpriteRenderer.screen.drawImage(digitGlyphs[glyph], x, y, 20);
        }
    }

    private void drawControls()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(6728430);
            SpriteRenderer.screen.fillRect(0, 0, 120, 120);
            SpriteRenderer.screen.setColor(16777215);
            SpriteRenderer.screen.drawRect(0, 0, 119, 119);
            String lines[] = {
                "Dig: Action Key", "Jump: Up Key", "Move: Lft&Rgt Keys", "Help get the egg", "to safety"
            };
            SpriteRenderer.drawCenteredString(16183930, "How To Play", 15);
            for(int idx = 4; idx >= 0; idx--)
                SpriteRenderer.drawCenteredString(16777215, lines[idx], 15 + idx * 15 + 2 + 15);

        }
        drawBorder();
    }

    private void drawLevelSelect()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(6728430);
            SpriteRenderer.screen.fillRect(5, 8, 110, 104);
            SpriteRenderer.screen.setColor(16777215);
            SpriteRenderer.screen.drawRect(5, 8, 109, 103);
            SpriteRenderer.drawString(16777215, "Level", 25, 35, 20);
            SpriteRenderer.drawString(16777215, "Back", 25, 65, 20);
        }

        SpriteRenderer.screen.setColor(6728430);
        SpriteRenderer.screen.fillRect(82, 24, 20, 20);
        SpriteRenderer.drawString(16777215, "" + (level + 1), 100, 35, 24);

        // blinking arrows around the level number
        if((SpriteRenderer.frameCount & 7) == 0)
        {
            if((SpriteRenderer.frameCount & 8) == 0)
            {
                SpriteRenderer.screen.setColor(16777215);
                for(int idx = 0; idx < 4; idx++)
                {
                    SpriteRenderer.screen.drawLine(78 + idx, 42 - idx, 78 + idx, 42 + idx);
                    SpriteRenderer.screen.drawLine(110 - idx, 42 - idx, 110 - idx, 42 + idx);
                }

            } else
            {
                SpriteRenderer.screen.setColor(6728430);
                SpriteRenderer.screen.fillRect(78, 30, 4, 7);
                SpriteRenderer.screen.fillRect(107, 30, 4, 7);
            }
        }
        drawPenguinSprite();
    }

    private void drawGameField()
    {
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(4, 0, 120, 126);
        }
        drawScrollingField();
        if(scrollRow < 5)
            SpriteRenderer.drawSprite(sprites[78], 80, (8 - scrollRow) * 4);
        drawBonus();
        drawPenguinExtras();
        drawEnemies();
        drawBlocks();
        if(bonusActive)
            drawStageBonus();
        drawPenguinSprite();
        drawScore();
    }

    private void drawStageBonus()
    {
        SpriteRenderer.drawSprite(sprites[bonusSpriteIds[bonusIndex]], 60, 85);
        drawDigitsOnCanvas(itemBonus, 40, 75, 5);
        SpriteRenderer.drawSprite(sprites[74], 84, 64);
        if(bonusCountdown < 100)
            drawDigitsOnCanvas(0, 76, 72, 5);
        else
            drawDigitsOnCanvas(bonusCountdown, 76, 72, 5);
    }

    // the field is a ring buffer of 13 rows of 8 pixels; only the new bottom row is drawn while scrolling
    private void drawScrollingField()
    {
        int drawNewRow = 1;
        if(scrollRow >= 84 || scrollRow == lastScrollRow)
            drawNewRow = 0;
        lastScrollRow = scrollRow;
        if(scrollRow > 84)
            lastScrollRow = 84;
        SpriteRenderer.playerLayer.scrollOffset = lastScrollRow * 4 % 104;
        int row = lastScrollRow / 2;
        if(SpriteRenderer.fullRedraw)
        {
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(0, 0, 120, 126);
            int rowCount = 0;
            int yOfs = lastScrollRow / 2 * 8 % 104;
            while(rowCount < 13)
            {
                if(row < 8)
                    SpriteRenderer.screen.drawImage(scrollImages[row], 0, yOfs, 20);
                else
                if(row < 48)
                {
                    int col = 0;
                    int xOfs = -4;
                    while(col < 16)
                    {
                        if(blockSprites[grid[(row - 8) * 16 + col] & 0xf] != null)
                            SpriteRenderer.screen.drawImage(blockSprites[grid[(row - 8) * 16 + col] & 0xf], xOfs, yOfs, 20);
                        col++;
                        xOfs += 8;
                    }

                } else
                if(row - 48 >= 5)
                {
                    int col = 0;
                    int xOfs = -4;
                    while(col < 16)
                    {
                        SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], xOfs, yOfs, 20);
                        col++;
                        xOfs += 8;
                    }
                } else
                {
                    SpriteRenderer.screen.drawImage(scrollPanels[row - 48], 4, yOfs, 20);
                    SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], -4, yOfs, 20);
                    SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], 116, yOfs, 20);
                }
                row++;
                rowCount++;
                yOfs = (yOfs + 8) % 104;
            }
            return;
        }
        if(drawNewRow != 0)
        {
            row += 12;
            int yOfs = (lastScrollRow / 2 * 8 + 96) % 104;
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(0, yOfs, 120, 8);
            if(row < 8)
            {
                SpriteRenderer.screen.drawImage(scrollImages[row], 0, yOfs, 20);
            } else
            if(row < 48)
            {
                int col = 0;
                int xOfs = -4;
                while(col < 16)
                {
                    if(blockSprites[grid[(row - 8) * 16 + col]] != null)
                        SpriteRenderer.screen.drawImage(blockSprites[grid[(row - 8) * 16 + col]], xOfs, yOfs, 20);
                    col++;
                    xOfs += 8;
                }
            } else
            if(row - 48 >= 5)
            {
                int col = 0;
                int xOfs = -4;
                while(col < 16)
                {
                    SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], xOfs, yOfs, 20);
                    col++;
                    xOfs += 8;
                }
            } else
            {
                SpriteRenderer.screen.drawImage(scrollPanels[row - 48], 4, yOfs, 20);
                SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], -4, yOfs, 20);
                SpriteRenderer.screen.drawImage(sprites[116 + tileTheme], 116, yOfs, 20);
            }
        }
    }

    private void addScore(int amount)
    {
        score += amount;
        scoreDirty = true;
    }

    private void drawScore()
    {
        if(scoreDirty)
        {
            if(score > 0x98967f)
                score = 0x98967f;
            drawDigits(score, 60, 2, 7, SpriteRenderer.scoreGraphics);
            scoreDirty = false;
        }
    }

    private void drawLives()
    {
        SpriteRenderer.statusGraphics.drawImage(sprites[75], 68, 6, 20);
        drawDigits(lives, 110, 6, 1, SpriteRenderer.statusGraphics);
    }

    private void drawDigits(int value, int x, int y, int count, Graphics g)
    {
        g.setColor(0);
        g.fillRect(x, y, 8 * count, 8);
        int limit = 1;
        for(int idx = 0; idx < count; idx++)
            limit *= 10;

        if(value > --limit)
            value = limit;
        int drawX = x + 8 * (count - 1);
        do
        {
            g.drawImage(sprites[63 + value % 10], drawX, y, 20);
            value /= 10;
            drawX -= 8;
        } while(value != 0);
    }

    private void drawDigitsOnCanvas(int value, int x, int y, int count)
    {
        int limit = 1;
        for(int idx = 0; idx < count; idx++)
            limit *= 10;

        if(value > --limit)
            value = limit;
        int drawX = x + 8 * (count - 1);
        do
        {
            SpriteRenderer.drawSprite(sprites[63 + value % 10], drawX, y);
            value /= 10;
            drawX -= 8;
        } while(value != 0);
    }

    private void drawPenguinSprite()
    {
        for(int idx = 0; idx < 2; idx++)
        {
            int frame = spriteFlags[idx] & 0xf;
            if(frame == 1)
                frame += (spriteFlags[idx] & 0x20) >>> 5;
            int spriteCode = frame << 1;
            if((spriteFlags[idx] & 0x10) != 0)
                spriteCode++;
            if(idx == 0)
            {
                if(screenState == 10)
                {
                    SpriteRenderer.drawSprite(sprites[spriteCode], spriteX[0] + 4, spriteY[0] - 4);
                } else
                {
                    SpriteRenderer.playerLayer.image = sprites[spriteCode];
                    SpriteRenderer.playerLayer.x = spriteX[0] + 4;
                    SpriteRenderer.playerLayer.y = spriteY[0] - 4;
                }
            } else
            {
                // The partner has no frame 0, so its codes are shifted down by 2 from sprite 35.
                spriteCode -= 2;
                SpriteRenderer.drawSprite(sprites[35 + spriteCode], spriteX[1] + 4, spriteY[1] - 4);
            }
        }
    }

    private void drawPenguinExtras()
    {
        int frame = penguinState & 0xf;
        if(scrolling && penguinY + 5 - 7 + 24 + 1 < 86)
        {
            SpriteRenderer.drawSprite(sprites[79], penguinX - 5 + 4 + 4, penguinY + 5 - 7 + 24 + 1);
        }
        if(trapdoorTile != 0)
        {
            SpriteRenderer.drawSprite(sprites[87], trapdoorX + 4, trapdoorY);
            if(grid[trapdoorCell - 1] == 4)
                SpriteRenderer.drawSprite(sprites[83], trapdoorX - 4, trapdoorY);
            if(grid[trapdoorCell + 1] == 4)
                SpriteRenderer.drawSprite(sprites[83], trapdoorX + 12, trapdoorY);
        }
        if(frame == 0)
        {
            int rollFrame = frame + ((penguinState & 0xe0) >>> 5);
            SpriteRenderer.drawSprite(sprites[16 + rollFrame], penguinX + 4, penguinY - 4);
        } else
        {
            SpriteRenderer.drawSprite(sprites[16 + frame], penguinX + 4, penguinY - 4);
        }
    }

    private void drawEnemies()
    {
        for(int idx = 0; idx < 10; idx++)
            if((enemyState[idx] & 0x8000) != 0)
            {
                int frame = enemyState[idx] & 0xf;
                if(frame == 0 || frame == 3)
                    frame += (enemyState[idx] & 0x20) >>> 5;
                if(frame < 3)
                {
                    frame <<= 1;
                    if((enemyState[idx] & 0x10) != 0)
                        frame++;
                } else
                {
                    frame += 3;
                }
                if((enemyState[idx] & 0x40) == 0)
                    SpriteRenderer.drawSprite(sprites[25 + frame], enemyX[idx] + 4, enemyY[idx] - 4);
                else
                    SpriteRenderer.drawSprite(sprites[39 + frame], enemyX[idx] + 4, enemyY[idx] - 4);
            }

    }

    private void drawBonus()
    {
        if((bonusState & 0x8000) != 0 && bonusY < 112)
        {
            int kind = bonusState & 3;
            if(kind == 1)
            {
                if((bonusState & 8) != 0)
                    kind++;
                if((bonusState & 4) == 0)
                    kind += 2;
            } else
            if(kind == 2)
                kind = ((bonusState & 0xf0) >>> 4) + 4;
            SpriteRenderer.drawSprite(sprites[49 + kind], bonusX + 4, bonusY - 4);
        }
    }

    private void drawBlocks()
    {
        for(int idx = 0; idx < 30; idx++)
            if((blockState[idx] & 0x8000) != 0)
                if(blockY[idx] + 8 > 16 && blockY[idx] <= 104)
                {
                    int frame = (blockState[idx] & 0xf) % 5 % 4;
                    SpriteRenderer.drawSprite(sprites[105 + frame], blockX[idx] + 4, blockY[idx]);
                } else
                if(blockY[idx] <= 104)
                    blockState[idx] = 0;
    }

    private void drawGameOver()
    {
        if(gameOverPhase == 2)
            SpriteRenderer.drawSprite(sprites[76], 60, 36);
        for(int idx = 0; idx < 8; idx++)
            SpriteRenderer.drawSprite(sprites[88 + gameOverPhase + idx % 5 * 3], figureXs[idx] + 4, figureYs[idx]);
    }

    private void updateGameOver()
    {
        int targetX[] = {
            44, 52, 60, 68, 44, 52, 60, 68
        };
        int targetY[] = {
            32, 32, 32, 32, 40, 40, 40, 40
        };
        if(gameOverTimer <= 40)
        {
            for(int idx = 0; idx < 8; idx++)
            {
                figureXs[idx] = (targetX[idx] - penguinX) * gameOverTimer / 40 + penguinX;
                figureYs[idx] = (targetY[idx] - penguinY) * gameOverTimer / 40 + penguinY;
            }

            gameOverTimer++;
            return;
        }
        if(gameOverTimer <= 48)
        {
            gameOverPhase = 1;
            gameOverTimer++;
        } else
        {
            gameOverPhase = 2;
        }
    }

    private void drawBorder()
    {
        if((SpriteRenderer.frameCount & 0xf) == 0)
        {
            if((SpriteRenderer.frameCount & 0x10) == 0)
            {
                SpriteRenderer.screen.setColor(16777215);
                for(int idx = 0; idx < 4; idx++)
                {
                    SpriteRenderer.screen.drawLine(idx, 60 - idx, idx, 60 + idx);
                    SpriteRenderer.screen.drawLine(119 - idx, 60 - idx, 119 - idx, 60 + idx);
                }
                return;
            }
            SpriteRenderer.screen.setColor(0);
            SpriteRenderer.screen.fillRect(0, 57, 4, 7);
            SpriteRenderer.screen.fillRect(116, 57, 4, 7);
        }
    }

    private void loadHiScores()
    {
        byte data[];
        if(null == (data = SpriteRenderer.loadRecord("HiScore_file")))
        {
            for(byte i = 0; i < 5; i++)
                hiScores[i] = 0;

            hiScoreFileMissing = true;
            rkFileMissing = true;
            return;
        }
        hiScoreFileMissing = false;
        rkFileMissing = false;
        byte pos = 0;
        for(byte idx = 0; idx < 5; idx++)
        {
            int value = 0;
            for(byte idx1 = 0; idx1 < 4; idx1++)
            {
                value |= (data[pos] & 0xff) << 24 - (idx1 << 3);
                pos++;
            }

            hiScores[idx] = value;
        }
    }

    private void saveHiScores()
    {
        byte buf[] = new byte[20];
        for(byte i = 0; i < 5; i++)
            if(hiScores[i] < score)
            {
                for(byte j = 3; j >= i; j--)
                {
                    hiScores[j + 1] = hiScores[j];
                    rankStages[j + 1] = rankStages[j];
                }

                if(score > 0x98967f)
                    score = 0x98967f;
                hiScores[i] = score;
                rankStages[i] = (byte)(level + 1);
                break;
            }

        byte pos = 0;
        for(byte i = 0; i < 5; i++)
        {
            int value = hiScores[i];
            for(byte idx = 0; idx < 4; idx++)
            {
                buf[pos] = (byte)((value & 0xff000000 >>> (idx << 3)) >>> 24 - (idx << 3));
                pos++;
            }

        }

        SpriteRenderer.saveRecord("HiScore_file", buf, hiScoreFileMissing);
        hiScoreFileMissing = false;
    }

    private void loadHiStage()
    {
        byte data[];
        if(null == (data = SpriteRenderer.loadRecord("HiStage_file")))
        {
            hiStage = 1;
            hiStageFileMissing = true;
        } else
        {
            hiStage = data[0];
            hiStageFileMissing = false;
        }
    }

    private void saveHiStage()
    {
        byte buf[] = new byte[1];
        if(hiStage < level + 1)
        {
            hiStage = (byte)(level + 1);
            buf[0] = hiStage;
            SpriteRenderer.saveRecord("HiStage_file", buf, hiStageFileMissing);
            hiStageFileMissing = false;
        }
        SpriteRenderer.delay(300);
    }

    private void loadRankStages()
    {
        if(null == (rankStages = SpriteRenderer.loadRecord("RkStage_file")))
        {
            rankStages = new byte[5];
            for(int i = 0; i < 5; i++)
                rankStages[i] = 0;

            rkFileMissing = true;
            return;
        }
        rkFileMissing = false;
    }

    private void saveRankStages()
    {
        SpriteRenderer.saveRecord("RkStage_file", rankStages, rkFileMissing);
        rkFileMissing = false;
    }
}
