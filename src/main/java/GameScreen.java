/*
 * Drives a full-screen intro animation drawn in a 176 by 220 area. Mode 0 shows a splash picture,
 * then random noise while sprite sheets are sliced into static pixel arrays; mode 1 plays phases 0
 * to 6 of walking sprites, falling tile pairs, projectiles and rising particles, then switches the
 * display to MenuScreen. run and paint alternate: run is queued with Display.callSerially,
 * advances state at most once per 30 ms and requests a repaint, and paint draws that state and
 * queues run again, with the ready flag keeping them in step. The particle, projectile and pixel
 * tables are static, filled partly by paint and released at the end of phase 6. A MIDI player
 * loops music at a volume read from the record store, and a key press can skip to the final phase.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Selects which half of run and paint is active: 0 for the splash and loading screen, 1 for
     * the phased animation; any other value makes run return without repainting.
     */
    private static int mode;

    /**
     * Set to the most recently constructed screen at the end of the constructor; getInstance
     * returns it.
     */
    public static GameScreen instance;

    /**
     * Off-screen image used only when the canvas is not double buffered by the platform; paint
     * draws into it and copies it to the screen at the end.
     */
    private Image buffer;
    /**
     * True when paint draws straight onto the Graphics it is given; the constructor clears it when
     * it creates the back buffer.
     */
    private boolean directPaint;
    private Display display;
    /**
     * Last image decoded by loadImage; callers read this field rather than the method's return
     * value.
     */
    private Image image;
    /**
     * Handshake between run and paint: paint clears it on entry and sets it on exit, and run only
     * advances state while it is set, so at most one state step happens per drawn frame.
     */
    private boolean ready;
    /**
     * Gates the skip key and the skip label; cleared once a skip or the menu switch starts so the
     * key cannot act twice.
     */
    private boolean inputEnabled;
    /**
     * Makes the first paint of either mode slice the shared particle bitmaps out of one image;
     * cleared straight after.
     */
    private boolean needsInit;
    // Each row: x, y, kind, rising speed; x == -1 marks a free slot.
    private static int[][] particles;
    /**
     * Parallel projectile tables with ten slots indexed together; an x of -1 marks a free slot,
     * and every column of a freed slot is set back to -1.
     */
    private static int[] projX;
    private static int[] projY;
    /**
     * Projectile age, used as its distance from the origin along the current heading; it grows by
     * one every seventh run step.
     */
    private static int[] projTimer;
    /**
     * Heading in degrees, kept within 0 to 359 by run after each spin step.
     */
    private static short[] projAngle;
    private static int[] projAngleDelta;
    /**
     * Cosine values scaled by 1000 at 4 degree steps from 0 to 88 degrees, read by cos.
     */
    private int[] cosineTable;
    /**
     * Entries 0 to 6 are x positions of the sprites that rise in phase 2 and entries 7 to 13 are
     * their y offsets, so offsets[i + 7] pairs with offsets[i]; a negative x is drawn clipped at
     * the left edge.
     */
    public static final int[] offsets =
    {
        -2, 20, 35, 49, 115, 137, 156, 48, 52, 44,
        47, 47, 31, 57
    };
    /**
     * Holds the visible rows of a vertical tile when it is partly above the top edge; 576 ints is
     * one 24 by 24 tile.
     */
    private int[] scratch;
    /**
     * Until phase 6 these three arrays hold three 64 by 64 frames back to back, 4096 ints apart;
     * phase 6 replaces them with wider single pictures.
     */
    private static int[] portraitPixels;
    private static int[] facePixels;
    private static int[] lipidPixels;
    /**
     * Each holds a 24 by 96 column of four stacked 24 by 24 tiles, so offsets 0, 576, 1152 and
     * 1728 select tile rows 0 to 3; A, B and C are used for tile values 5, 3 and 1.
     */
    private static int[] tabPixelsA;
    private static int[] tabPixelsB;
    private static int[] tabPixelsC;
    /**
     * Single 24 by 24 tiles drawn for the non-matching sides of landed pairs while a phase
     * resolves.
     */
    private static int[] tabFramesA;
    private static int[] tabFramesB;
    private static int[] tabFramesC;
    /**
     * 32 by 8 label drawn in the bottom right corner while skipping is possible.
     */
    private int[] skipLabel;
    /**
     * Animation step of mode 1, from 0 to 6; the tile phases are 1, 3 and 5, and each of those
     * values is also the tile value a pair must contain to match.
     */
    private int phase;
    /**
     * Per-phase coordinate or counter: the x or y of the moving sprite, the y of a falling pair,
     * or the progress of a resolve, depending on phase and waiting.
     */
    private int position;
    /**
     * True while a pair of tiles is falling in phases 1, 3 and 5; in phase 2 it marks that the
     * rising sprites have finished their hold and are leaving.
     */
    private boolean waiting;
    /**
     * Number of tile rows already stacked in the current phase; a vertical pair adds two.
     */
    private int count;
    /**
     * Values 1, 3 or 5 of the falling pair's left and right tiles, or -1 just after a pair lands;
     * after each draw at least one of them equals phase.
     */
    private int leftChoice;
    private int rightChoice;
    /**
     * True when both tiles of the falling pair equal phase; such a pair falls as a vertical stack
     * and fills two rows.
     */
    private boolean bothMatch;
    /**
     * True while landed rows slide down and away after enough rows were stacked; the next phase
     * starts once position passes 104.
     */
    private boolean resolving;
    /**
     * x of the falling pair: 80 when the left tile matches phase, else 56, the same rule paint
     * uses for landed pairs.
     */
    private int targetX;
    /**
     * Landed pairs by row slot, -1 for empty; chosenA holds left values and chosenB right values.
     */
    private int[] chosenA;
    private int[] chosenB;
    /**
     * Counts run steps from 0 to 6; projectiles age only on step 0.
     */
    private int tick;
    /**
     * Splash countdown from 88 that schedules the pause, the noise and the switch to mode 1.
     */
    private int timer;
    /**
     * Three 24 by 24 animation frames each, stored 576 ints apart.
     */
    private static int[] sheetG;
    private static int[] sheetR;
    private static int[] sheetB;
    /**
     * Requests a one-time load or full redraw in paint: the splash picture in mode 0 and the phase
     * 6 pictures in mode 1.
     */
    private boolean dirty;
    /**
     * Usually a 0 to 2 index of 576- or 4096-int frames; phase 2 uses it as a step counter up to
     * 14 and phase 6 counts it up to 200.
     */
    private int frame;
    /**
     * With idleLimit, makes phases 3 and 5 advance frame only on every third paint.
     */
    private int idleTick;
    private int idleLimit;
    private static Random random;
    /**
     * Last speed handed to a normal particle or effect, so consecutive ones never share a speed.
     */
    private int lastSpeed;
    /**
     * x of the last particle spawned; spawnParticle ignores a new one within 3 pixels of it.
     */
    private int lastX;
    /**
     * Added to every particle x when drawing; the shown code only ever sets it to 0.
     */
    private byte scrollOffset;
    /**
     * Time of the last accepted run step, for the 30 ms frame limit.
     */
    private long lastFrameTime;
    /**
     * Once set, none of run, paint or enterState queues another run, which ends the frame loop.
     */
    private boolean stopped;
    Player player;
    VolumeControl volume;
    /**
     * Music volume from 0 to 100, read from the record store or defaulted to 100; 0 makes
     * playMusic do nothing.
     */
    int volumeLevel;
    /**
     * True unless the settings record store opened; it hides the skip label and disables the skip
     * key.
     */
    private boolean noSaveData;
    /**
     * Particle bitmaps cut from one image: 6 by 6 for projectiles, 9 by 9 and 12 by 12 for
     * particles, and 24 by 24 for effect slots.
     */
    private int[] smallPixels;
    private int[] mediumPixels;
    private int[] iconPixels;
    private int[] bigPixels;

    /**
     * Resets state for the requested mode and queues the first run; from is not read. Case 1
     * allocates the row arrays and empties every projectile and particle slot but leaves phase
     * alone, so a phase set by an early skip survives.
     */
    private void enterState(int from, int to)
    {
        switch (to)
        {
            case 0:
                this.dirty = true;
                // Run counts this down once per step; the pause, the noise and the switch happen
                // at 85, below 85 and at 49.
                this.timer = 88;
                this.ready = true;
                mode = 0;

                // A stop request suppresses the scheduling at the end, so the frame loop never
                // starts.
                if (this.stopped)
                {
                    return;
                }

                break;

            case 1:
                // Five slots cover the most rows a phase can stack: a vertical pair landing on two
                // rows raises count to 4, stored at index 3.
                this.chosenA = new int[5];
                this.chosenB = new int[5];
                this.scratch = new int[576];

                for (int i = 0; i < 5; i++)
                {
                    this.chosenA[i] = -1;
                    this.chosenB[i] = -1;
                }

                // Mode 1 starts with every projectile and particle slot free.
                for (int i = 0; i < 10; i++)
                {
                    projX[i] = -1;
                    projY[i] = -1;
                    projTimer[i] = -1;
                    projAngle[i] = -1;
                    projAngleDelta[i] = -1;
                }

                clearParticles();
                this.dirty = true;
                this.frame = 0;
                this.waiting = false;
                this.ready = true;
                mode = 1;

                if (this.stopped)
                {
                    return;
                }

                break;

            default:
                return;
        }

        // Only one run is queued here; after that paint and run keep each other going.
        this.display.callSerially(this);
    }

    public final void requestStop()
    {
        this.stopped = true;
    }

    /**
     * One frame of logic. It returns without repainting when the previous paint has not finished,
     * when mode is unknown or when the animation has just ended; otherwise it ends with a repaint
     * whose paint queues the next run.
     */
    public final void run()
    {
        long now;

        // Called again too soon: re-queue without doing anything, so state advances at most once
        // per 30 ms.
        if ((now = System.currentTimeMillis()) - this.lastFrameTime < 30L)
        {
            if (!this.stopped)
            {
                this.display.callSerially(this);
            }

            return;
        }
        else
        {
            this.lastFrameTime = now;

            if (this.ready)
            {
                if (mode == 0)
                {
                    // A skip during the splash sets phase 6, so mode 1 starts directly in its
                    // final phase.
                    if (this.phase == 6)
                    {
                        this.dirty = true;
                        this.enterState(0, 1);
                        return;
                    }

                    --this.timer;

                    // Sleeping inside run holds the splash for 2.5 seconds before the noise starts
                    // on the next frame.
                    if (this.timer == 85)
                        sleep(2500);

                    // Paint sliced all mode 1 graphics when it saw 50, so they exist when mode 1
                    // starts here. From 88 this takes 39 steps plus the pause.
                    if (this.timer == 49)
                    {
                        this.enterState(0, 1);
                        return;
                    }
                }
                else if (mode == 1)
                {
                    boolean finished = false;
                    ++this.tick;

                    if (this.tick == 7)
                        this.tick = 0;

                    // Except in phase 2, one step in four on average adds a particle at a random x
                    // on the bottom edge, from where it rises.
                    if (this.phase != 2 && randomBelow(4) == 0)
                        this.spawnParticle(randomBelow(176), 220, false);

                    // Phase 0: a sprite group walks right by 4 per step while throwing
                    // projectiles; once position reaches 294 phase 1 begins with position -16.
                    if (this.phase == 0)
                    {
                        ++this.frame;

                        if (this.frame == 3)
                            this.frame = 0;

                        // The parity of one roll picks the spin direction and the same roll modulo
                        // 360 picks the starting heading.
                        int roll = Math.abs(random.nextInt());
                        int spin;

                        if (roll % 2 == 0)
                            spin = 4;
                        else
                            spin = -4;

                        int angle = roll % 360;

                        // spawnProjectile itself drops half of these calls at random.
                        this.spawnProjectile(this.position + 32, 88, 16, angle, spin);
                        this.position += 4;

                        if (this.position >= 294)
                        {
                            this.position = -16;
                            this.phase = 1;
                            this.count = 0;
                            this.waiting = false;
                        }
                    }
                    else if (this.phase == 1 || this.phase == 3 || this.phase == 5)
                    {
                        int newPosition;

                        // Movement is 4 per step below 32, in phase 3 and while a pair falls;
                        // otherwise 2 per step up to 76 and 1 after. Example in phase 1 from -16:
                        // twelve steps reach 32, twenty-two reach 76, four more reach exactly 80,
                        // which the equality test below relies on.
                        if (this.position >= 32 && this.phase != 3 && !this.waiting)
                        {
                            newPosition = this.position + 1;

                            if (this.position < 76)
                                newPosition = this.position + 2;
                        }
                        else
                        {
                            newPosition = this.position + 4;
                        }

                        this.position = newPosition;

                        if (!this.resolving)
                        {
                            // The walker stops at 80, or at 28 in phase 3; the first pair then
                            // starts falling from y -36.
                            if ((this.position == 80 && this.phase != 3 || this.position == 28 && this.phase == 3)
                                    && !this.waiting)
                            {
                                this.waiting = true;
                                this.position = -36;

                                // Draw new pairs until one side matches the current phase
                                while (this.rightChoice != this.phase && this.leftChoice != this.phase)
                                {
                                    this.leftChoice = 2 * randomBelow(3) + 1;
                                    this.rightChoice = 2 * randomBelow(3) + 1;
                                }

                                // A pair whose both tiles match falls as a vertical stack and
                                // starts at -32 instead of -36.
                                if (this.rightChoice == this.phase && this.leftChoice == this.phase)
                                {
                                    this.bothMatch = true;
                                    this.position = -32;
                                }

                                // Example: phase 3 with pair (1, 3): the left value does not
                                // match, so the pair sits at x 56 and its matching 3 lands at x
                                // 80.
                                this.targetX = this.leftChoice == this.phase ? 80 : 56;
                            }

                            if (this.waiting)
                            {
                                // Landing y is 76 (120 in phase 3) minus 24 per stacked row; a
                                // vertical pair stops 24 higher because its lower tile is drawn at
                                // position + 24. Example: count 1 and a single pair lands at 52.
                                int stopY = 76;

                                if (this.phase == 3)
                                    stopY += 44;

                                if (this.position == stopY - 24 * this.count && !this.bothMatch
                                        || this.position == stopY - 24 - 24 * this.count && this.bothMatch)
                                {
                                    // The pair is stored at index count - 1, so after a vertical
                                    // pair the slot before it stays -1; paint skips empty slots
                                    // and spaces rows by the stored values.
                                    ++this.count;

                                    if (this.bothMatch)
                                        ++this.count;

                                    this.position = -36;
                                    this.bothMatch = false;
                                    this.chosenA[this.count - 1] = this.leftChoice;
                                    this.chosenB[this.count - 1] = this.rightChoice;
                                    this.leftChoice = -1;
                                    this.rightChoice = -1;

                                    // The next pair is drawn at once; setting both choices to -1
                                    // first forces the loop to run.
                                    while (this.rightChoice != this.phase && this.leftChoice != this.phase)
                                    {
                                        this.leftChoice = 2 * randomBelow(3) + 1;
                                        this.rightChoice = 2 * randomBelow(3) + 1;
                                    }

                                    if (this.rightChoice == this.phase && this.leftChoice == this.phase)
                                    {
                                        this.bothMatch = true;
                                        this.position = -32;
                                    }

                                    this.targetX = this.leftChoice == this.phase ? 80 : 56;

                                    // Phase 3 ends after its first pair lands: four effects appear
                                    // around the pair, stacked rows are cleared and phase 4 starts
                                    // at position -128; facePixels is not drawn again until phase
                                    // 6 reloads it.
                                    if (this.phase == 3)
                                    {
                                        this.phase = 4;
                                        this.addEffect(96, 170);
                                        this.addEffect(72, 170);
                                        this.addEffect(96, 194);
                                        this.addEffect(72, 194);
                                        this.position = -128;
                                        facePixels = null;

                                        for (int i = 0; i < 5; i++)
                                        {
                                            this.chosenA[i] = -1;
                                            this.chosenB[i] = -1;
                                        }

                                        this.count = 0;
                                        this.waiting = false;
                                        this.resolving = false;
                                        this.bothMatch = false;
                                    }
                                }
                            }

                            // Three or more stacked rows start the resolve: position restarts at 0
                            // and four effects appear up the stack at y 102, 78, 54 and 30.
                            if (this.count >= 3)
                            {
                                this.position = 0;
                                this.resolving = true;
                                int effectY = 102;

                                if (this.phase == 3)
                                    effectY = 208;

                                for (int i = 0; i < 4; i++)
                                    this.addEffect(84, effectY - 24 * i);
                            }
                        }

                        // Position grows by 4 while resolving because waiting is still set, so it
                        // reaches 108 after 27 steps and the next phase starts with all rows
                        // cleared.
                        if (this.resolving && this.position > 104)
                        {
                            ++this.phase;
                            this.position = 0;

                            for (int i = 0; i < 5; i++)
                            {
                                this.chosenA[i] = -1;
                                this.chosenB[i] = -1;
                            }

                            if (this.phase == 2)
                            {
                                lipidPixels = null;
                            }
                            else if (this.phase == 6)
                            {
                                // Entering phase 6 marks the screen dirty so paint loads the
                                // closing pictures once.
                                this.dirty = true;
                                this.position = 0;
                                this.frame = 0;
                            }

                            this.count = 0;
                            this.waiting = false;
                            this.resolving = false;
                            this.bothMatch = false;
                        }
                    }
                    else if (this.phase == 2)
                    {
                        // Phase 2 rises by 2 per step until 176; paint pins position at 64 while
                        // it plays its frame sequence, so this branch effectively waits for that.
                        this.position += 2;

                        if (this.position >= 176)
                        {
                            this.phase = 3;
                            this.position = 0;
                            this.waiting = false;
                        }
                    }
                    else if (this.phase == 4)
                    {
                        // Phase 4 scrolls the portrait by 4 per step; from -128 it takes 193 steps
                        // to pass 640.
                        this.position += 4;

                        if (this.position > 640)
                        {
                            this.position = 0;
                            this.phase = 5;
                        }
                    }
                    else if (this.phase == 6)
                    {
                        ++this.frame;
                        ++this.position;

                        // After 200 frames of phase 6 the shared arrays are released and the menu
                        // takes over; finished makes run return before repainting, so the loop
                        // stops here.
                        if (this.frame == 200)
                        {
                            finished = true;
                            this.chosenA = null;
                            this.chosenB = null;
                            tabPixelsA = null;
                            tabPixelsB = null;
                            tabPixelsC = null;
                            tabFramesA = null;
                            tabFramesB = null;
                            tabFramesC = null;
                            sheetG = null;
                            sheetR = null;
                            sheetB = null;
                            this.skipLabel = null;
                            facePixels = null;
                            lipidPixels = null;
                            portraitPixels = null;
                            this.display.setCurrent(new MenuScreen());
                        }
                    }

                    // In phase 6 particles may rise to -90 before their slot is freed; in other
                    // phases they are freed once above the top edge.
                    int limit = this.phase == 6 ? -90 : 0;
                    fadeParticles(limit);

                    for (int i = 0; i < 10; i++)
                    {
                        if (projX[i] != -1)
                        {
                            // Spin turns each projectile 4 degrees per step and the heading wraps
                            // into 0 to 359. Example: 358 with spin 4 gives 362, stored as 2.
                            projAngle[i] = (short) (projAngle[i] + projAngleDelta[i]);

                            if (projAngle[i] < 0)
                                projAngle[i] = (short) (360 + projAngle[i]);
                            else if (projAngle[i] >= 360)
                                projAngle[i] = (short) (projAngle[i] - 360);

                            // Every seventh step the projectile moves one unit further from its
                            // origin and the origin itself rises by 4.
                            if (this.tick == 0)
                            {
                                ++projTimer[i];
                                projY[i] -= 4;
                            }

                            // Position is the origin plus age times the cosine and sine of the
                            // heading, with cos(90 - a) serving as sine. Example: age 16 at
                            // heading 0 gives x + 16, y + 0.
                            int px = projX[i] + projTimer[i] * this.cos(projAngle[i]) / 1000;
                            int py = projY[i] + projTimer[i] * this.cos(90 - projAngle[i]) / 1000;

                            // Old projectiles turn into particles; others live while on the field
                            if (projTimer[i] > 50)
                                this.spawnParticle(px, py, false);
                            else if (px >= 0 && px <= 128 && py >= 0 && py <= 128)
                                continue;

                            // Freeing resets every column, matching the empty state enterState
                            // sets up.
                            projX[i] = -1;
                            projY[i] = -1;
                            projTimer[i] = -1;
                            projAngle[i] = -1;
                            projAngleDelta[i] = -1;
                        }
                    }

                    if (finished)
                        return;
                }
                else
                {
                    return;
                }

                // The repaint always covers the whole 176 by 220 area.
                this.repaint(0, 0, 176, 220);
            }
        }
    }

    /**
     * Replaces any running player with a new MIDI player on the given resource, loops it up to
     * 1000 times and applies volumeLevel; any failure leaves the music off without notice.
     */
    private void playMusic(String path)
    {
        // Volume 0 skips creating a player at all, so stopMusic and setVolume then find none.
        if (volumeLevel == 0)
        {
            return;
        }

        try
        {
            if (player != null)
            {
                player.stop();
                player.close();
            }

            player = null;
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.setLoopCount(1000);
            volume = (VolumeControl)player.getControl("VolumeControl");
            volume.setLevel(volumeLevel);
            player.start();
        }
        catch (Exception ex) {}
    }

    public GameScreen()
    {
        this.cosineTable = new int[] {1000, 997, 990, 978, 961, 939, 913, 882, 848, 809, 766, 719, 669, 615, 559, 500, 438, 374, 309, 242, 173, 104, 34};
        this.directPaint = true;
        this.idleLimit = 3;
        this.resolving = false;
        this.scrollOffset = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.stopped = false;

        this.setFullScreenMode(true);
        // Display comes from the application's MIDlet instance; callSerially and setCurrent go
        // through it.
        this.display = Display.getDisplay(Lifelimit.getInstance());
        this.needsInit = true;
        this.ready = false;
        this.inputEnabled = false;
        noSaveData = true;
        RecordStore store = null;

        // The saved settings record holds the music volume
        try
        {
            // Opening without creation throws when no store exists, so the catch sets volume 100
            // and noSaveData stays true. Otherwise the first four bytes of the first record are
            // read as a big-endian int.
            if ((store = RecordStore.openRecordStore("GEN4", false)) != null)
            {
                noSaveData = false;
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] data = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                // If the store has no readable first record this throws after noSaveData was
                // cleared, so the skip stays enabled with volume 100.
                volumeLevel = in.readInt();
                in.close();
            }
            else
            {
                volumeLevel = 100;
            }

            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex)
        {
            volumeLevel = 100;
        }

        // A second close in its own try covers paths where reading failed before the first close;
        // its errors are ignored.
        try
        {
            store.closeRecordStore();
        }
        catch (Exception ex) {}

        random = new Random();
        this.inputEnabled = true;

        // Without platform double buffering, paint draws into an off-screen image of the canvas
        // size and copies it at the end.
        if (!this.isDoubleBuffered())
        {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.directPaint = false;
        }

        // Rows 0 to 19 hold ordinary particles and rows 20 to 23 hold the larger effects from
        // addEffect.
        particles = new int[24][4];
        projX = new int[10];
        projY = new int[10];
        projTimer = new int[10];
        projAngle = new short[10];
        projAngleDelta = new int[10];
        this.smallPixels = new int[36];
        this.mediumPixels = new int[81];
        this.iconPixels = new int[144];
        this.bigPixels = new int[576];
        // instance is published before the music and the first run start.
        instance = this;
        playMusic("/1.mid");
        this.enterState(-1, 0);
    }

    /**
     * Adds a rising particle at (x, y) with a speed of 2 to 4 pixels per step. A normal spawn
     * takes the first free slot of 0 to 19 and does nothing if none is free; a burst overwrites a
     * random slot 1 to 19.
     */
    private void spawnParticle(int x, int y, boolean burst)
    {
        // A spawn within 3 pixels of the previous particle's x is dropped, for both kinds.
        if (Math.abs(x - this.lastX) > 3)
        {
            if (!burst)
            {
                for (int i = 0; i < 20; i++)
                {
                    if (particles[i][0] == -1)
                    {
                        particles[i][0] = x;
                        this.lastX = x;
                        particles[i][1] = y;
                        int speed;
                        int roll;

                        // Pick a speed that differs from the previous one
                        for (speed = this.lastSpeed; speed == this.lastSpeed; speed = roll + 2)
                            roll = randomBelow(3);

                        particles[i][3] = speed;
                        // Kind is speed + 1 or speed + 2 and 4 becomes 3, so normal particles
                        // never get the 12 by 12 bitmap. Example: speed 2 with roll 0 gives kind
                        // 4, stored as 3.
                        particles[i][2] = speed - randomBelow(2) + 2;

                        if (!burst && particles[i][2] == 4)
                            particles[i][2] = 3;

                        this.lastSpeed = speed;
                        break;
                    }
                }
            }
            else
            {
                // Slot 0 is never chosen, and the slot's old content is replaced whether or not it
                // was free.
                int slot = randomBelow(19) + 1;
                particles[slot][0] = x;
                particles[slot][1] = y;
                // Burst speed may repeat the last one and does not update lastSpeed; the kind is
                // then forced to 4, the 12 by 12 bitmap.
                int speed = randomBelow(3) + 2;

                particles[slot][3] = speed;
                particles[slot][2] = speed - randomBelow(2) + 2;

                if (burst)
                    particles[slot][2] = 4;
            }
        }
    }

    /**
     * Places a 24 by 24 effect in the first free slot of rows 20 to 23; with all four busy the
     * call does nothing. Its speed differs from the previous one and its kind is always 4.
     */
    private void addEffect(int x, int y)
    {
        int slot = 20;

        while (true)
        {
            if (slot < 24)
            {
                if (particles[slot][0] != -1)
                {
                    slot = slot + 1;
                    continue;
                }

                particles[slot][0] = x;
                particles[slot][1] = y;
                int speed;
                int roll;

                for (speed = this.lastSpeed; speed == this.lastSpeed; speed = roll + 2)
                    roll = randomBelow(3);

                this.lastSpeed = speed;
                particles[slot][3] = speed;
                particles[slot][2] = 4;
            }

            return;
        }
    }

    /**
     * Half of the calls, chosen at random, place a projectile in the first free of the ten slots;
     * with no free slot nothing happens.
     */
    private void spawnProjectile(int x, int y, int timer, int angle, int spin)
    {
        if (randomBelow(2) == 0)
        {
            for (int i = 0; i < 10; i++)
            {
                if (projX[i] == -1)
                {
                    projX[i] = x;
                    projY[i] = y;
                    projTimer[i] = timer;
                    projAngle[i] = (short) angle;
                    projAngleDelta[i] = spin;
                    break;
                }
            }
        }
    }

    // Makes every pixel of the key colour fully transparent.
    private static void stripAlpha(int keyColor, int[] pixels, int length)
    {
        for (int i = 0; i < length; i++)
        {
            // Only the first length entries are scanned, and callers pass the sheet's top-left
            // pixel as key; clearing the top byte makes drawRGB with alpha processing skip the
            // pixel.
            if (pixels[i] == keyColor)
                pixels[i] &= 0xFFFFFF;
        }
    }

    public final void paint(Graphics g)
    {
        // Clearing ready here keeps run from advancing state until this frame is drawn.
        this.ready = false;

        Graphics screen = null;

        if (!this.directPaint)
        {
            screen = g;
            g = this.buffer.getGraphics();
        }

        if (this.needsInit)
        {
            // Cuts four bitmaps from one image: 12 by 12 at (0, 0), 9 by 9 at (12, 0), 6 by 6 at
            // (21, 0) and 24 by 24 at (0, 24).
            this.loadImage("bu");
            this.image.getRGB(this.iconPixels, 0, 12, 0, 0, 12, 12);
            this.image.getRGB(this.mediumPixels, 0, 9, 12, 0, 9, 9);
            this.image.getRGB(this.smallPixels, 0, 6, 21, 0, 6, 6);
            this.image.getRGB(this.bigPixels, 0, 24, 0, 24, 24, 24);
            // The top-left pixel of the 12 by 12 bitmap is the key colour for all four.
            int keyColor = this.iconPixels[0];
            stripAlpha(keyColor, this.iconPixels, 144);
            stripAlpha(keyColor, this.mediumPixels, 81);
            stripAlpha(keyColor, this.smallPixels, 36);
            stripAlpha(keyColor, this.bigPixels, 576);
            this.needsInit = false;
        }

        if (mode == 0)
        {
            // The splash picture is drawn only while dirty, once at the start of mode 0.
            if (this.dirty)
            {
                this.loadImage("n");
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(this.image, 18, 47, 0);
                this.dirty = false;
            }

            // From timer 84 down, each frame adds 400 random 4 by 4 squares in the background
            // colour over whatever was drawn before.
            if (this.timer < 85)
            {
                g.setColor(16742152);

                for (int i = 0; i < 400; i++)
                {
                    int x = randomBelow(172);
                    int y = randomBelow(216);
                    g.fillRect(x, y, 4, 4);
                }
            }

            // At timer 50 all mode 1 graphics are sliced in one frame; run switches modes at 49.
            if (this.timer <= 50)
            {
                this.loadSprites();
                this.loadImage("tab");
                tabPixelsA = new int[2328];
                tabFramesA = new int[600];
                tabPixelsB = new int[2328];
                tabFramesB = new int[600];
                tabPixelsC = new int[2328];
                tabFramesC = new int[600];
                this.skipLabel = new int[320];
                // The tab image gives the 32 by 8 skip label at (0, 120), three single tiles along
                // y 96 and three 24 by 96 tile columns at x 0, 24 and 48.
                this.image.getRGB(this.skipLabel, 0, 32, 0, 120, 32, 8);
                stripAlpha(this.skipLabel[0], this.skipLabel, 256);
                this.image.getRGB(tabFramesA, 0, 24, 0, 96, 24, 24);
                stripAlpha(tabFramesA[0], tabFramesA, 576);
                this.image.getRGB(tabFramesB, 0, 24, 24, 96, 24, 24);
                stripAlpha(tabFramesB[0], tabFramesB, 576);
                this.image.getRGB(tabFramesC, 0, 24, 48, 96, 24, 24);
                stripAlpha(tabFramesC[0], tabFramesC, 576);
                this.image.getRGB(tabPixelsA, 0, 24, 0, 0, 24, 96);
                stripAlpha(tabPixelsA[0], tabPixelsA, 2304);
                this.image.getRGB(tabPixelsB, 0, 24, 24, 0, 24, 96);
                stripAlpha(tabPixelsB[0], tabPixelsB, 2304);
                this.image.getRGB(tabPixelsC, 0, 24, 48, 0, 24, 96);
                stripAlpha(tabPixelsC[0], tabPixelsC, 2304);

                // The mi image holds three rows of three 64 by 64 frames: row 0 goes to
                // portraitPixels, row 1 to facePixels and row 2 to lipidPixels, frame i at offset
                // 4096 * i.
                int[] tile = new int[9216];
                this.loadImage("mi");
                facePixels = new int[12416];
                lipidPixels = new int[12416];
                portraitPixels = new int[12416];

                for (int i = 0; i < 3; i++)
                {
                    this.image.getRGB(tile, 0, 64, 64 * i, 0, 64, 64);
                    System.arraycopy(tile, 0, portraitPixels, i * 64 * 64, 4096);
                    this.image.getRGB(tile, 0, 64, 64 * i, 64, 64, 64);
                    System.arraycopy(tile, 0, facePixels, i * 64 * 64, 4096);
                    this.image.getRGB(tile, 0, 64, 64 * i, 128, 64, 64);
                    System.arraycopy(tile, 0, lipidPixels, i * 64 * 64, 4096);
                }

                stripAlpha(portraitPixels[0], portraitPixels, 12352);
                stripAlpha(facePixels[0], facePixels, 12352);
                stripAlpha(lipidPixels[0], lipidPixels, 12352);
            }
        }
        else if (mode == 1)
        {
            // Phase 6 loads its pictures once: a 138 by 106 face, a 176 by 45 name strip and the
            // lipid picture, whose lower 72 rows are drawn straight onto the band from y 148.
            if (this.phase == 6 && this.dirty)
            {
                facePixels = null;
                facePixels = new int[138 * 108];
                this.loadImage("face");
                this.image.getRGB(facePixels, 0, 138, 0, 0, 138, 106);
                int keyColor = facePixels[0];
                stripAlpha(facePixels[0], facePixels, 138 * 106);
                portraitPixels = new int[8272];
                this.loadImage("name");
                this.image.getRGB(portraitPixels, 0, 176, 0, 0, 176, 45);
                stripAlpha(portraitPixels[0], portraitPixels, 7920);
                lipidPixels = null;
                lipidPixels = new int[176 * 74];
                this.loadImage("lipid");
                this.image.getRGB(lipidPixels, 0, 176, 0, 51, 176, 72);
                // The lipid rows are keyed on the face picture's top-left colour rather than their
                // own.
                stripAlpha(keyColor, lipidPixels, 12672);
                g.setColor(16742152);
                g.fillRect(0, 148, 176, 72);
                g.drawRGB(lipidPixels, 0, 176, 0, 148, 176, 72, true);
                // The same array is then refilled with the top 51 rows, which are drawn every
                // frame.
                this.image.getRGB(lipidPixels, 0, 176, 0, 0, 176, 51);
                stripAlpha(keyColor, lipidPixels, 8976);
                this.dirty = false;
            }

            g.setColor(16742152);

            // In phase 6 the per-frame fill stops at y 148, so it does not cover the band drawn
            // during the load.
            if (this.phase != 6)
                g.fillRect(0, 0, 176, 220);
            else
                g.fillRect(0, 0, 176, 148);

            int i;

            // Ordinary particles show only below the top edge and outside phase 6; kind 4 uses the
            // 12 by 12 bitmap, other kinds the 9 by 9.
            for (i = 0; i < 20; i++)
            {
                if (particles[i][0] != -1 && particles[i][1] > 0 && this.phase != 6)
                {
                    if (particles[i][2] == 4)
                        g.drawRGB(this.iconPixels, 0, 12, particles[i][0] + this.scrollOffset, particles[i][1], 12, 12, true);
                    else
                        g.drawRGB(this.mediumPixels, 0, 9, particles[i][0] + this.scrollOffset, particles[i][1], 9, 9, true);
                }
            }

            if (this.phase == 0)
            {
                for (i = 0; i < 10; i++)
                {
                    int px = projX[i];

                    // Projectiles are drawn only in phase 0, at the position formula run uses to
                    // free them.
                    if (px != -1)
                        g.drawRGB(this.smallPixels, 0, 6, px + projTimer[i] * this.cos(projAngle[i]) / 1000, projY[i] + projTimer[i] * this.cos(90 - projAngle[i]) / 1000, 6, 6, true);
                }
            }

            if (this.phase == 0)
            {
                if (this.frame == 3)
                    this.frame = 0;

                // The leading sprite bobs with a cosine of position; dividing by 70 swings it up
                // to 14 pixels either side of y 66.
                int bobY = 66 + this.cos(this.position * 4) / 70;

                if (this.position >= 0)
                {
                    g.drawRGB(lipidPixels, this.frame * 4096, 64, this.position, bobY, 64, 64, true);
                }
                else
                {
                    // Left-edge clipping: the source offset skips -position columns and the width
                    // shrinks by the same amount. Example: position -16 draws the rightmost 48
                    // columns at x 0.
                    g.drawRGB(lipidPixels, 4096 * this.frame - this.position, 64, 0, bobY, 64 + this.position, 64, true);
                }

                // Two rows of three followers trail at fixed gaps, each on its own cosine curve;
                // each is skipped until its x passes -24 and clipped until it reaches 0.
                for (int k = 0; k < 2; k++)
                {
                    int x = this.position - 35 - 50 * k;

                    if (x >= 0)
                    {
                        int y = this.cos((this.position - 20) / 2) / 90 + 36;
                        g.drawRGB(sheetB, 576 * this.frame, 24, x, y + 75, 24, 24, true);
                    }
                    else if (x > -24)
                    {
                        g.drawRGB(sheetB, 576 * this.frame - x, 24, 0, this.cos((this.position - 20) / 2) / 90 + 36 + 75, 24 + x, 24, true);
                    }

                    x = this.position - 50 - 70 * k;

                    if (x >= 0)
                    {
                        g.drawRGB(sheetB, 576 * this.frame, 24, x, 51 - 10 * k + this.cos((this.position - 60) * 2 - 45 * k) / (110 - 30 * k) + 36, 24, 24, true);
                    }
                    else if (x > -24)
                    {
                        g.drawRGB(sheetB, 576 * this.frame - x, 24, 0, 51 - 10 * k + this.cos((this.position - 60) * 2 - 45 * k) / (110 - 30 * k) + 36, 24 + x, 24, true);
                    }

                    x = this.position - 20 - 55 * k;

                    if (x >= 0)
                    {
                        int y = this.cos(this.position - 45 - 30 * k) / 120 + 36;
                        g.drawRGB(sheetB, 576 * this.frame, 24, x, y + 23, 24, 24, true);
                    }
                    else if (x > -24)
                    {
                        g.drawRGB(sheetB, 576 * this.frame - x, 24, 0, this.cos(this.position - 45 - 30 * k) / 120 + 36 + 23, 24 + x, 24, true);
                    }
                }
            }
            else if (this.phase == 1 || this.phase == 3 || this.phase == 5)
            {
                // In phases 3 and 5 frame advances only when idleTick is 0, once per idleLimit
                // paints; phase 1 advances every paint. In phase 5 a frame of 0 is held until a 1
                // in 5 roll lets it move.
                if (this.phase != 1 && this.idleTick != 0)
                {
                    ++this.idleTick;

                    if (this.idleTick >= this.idleLimit)
                        this.idleTick = 0;
                }
                else
                {
                    if (this.phase != 5 || this.frame != 0 || randomBelow(5) == 1)
                        ++this.frame;

                    if (this.frame == 3)
                        this.frame = 0;

                    ++this.idleTick;
                }

                // The walker is drawn only before resolving; while a pair falls it stands at its
                // stop point.
                if (!this.resolving)
                {
                    if (this.phase == 1)
                    {
                        if (!this.waiting)
                            g.drawRGB(sheetB, 576 * this.frame, 24, 160 - this.position, 106, 24, 24, true);
                        else
                            g.drawRGB(sheetB, 576 * this.frame, 24, 80, 106, 24, 24, true);
                    }

                    if (this.phase == 3)
                    {
                        if (!this.waiting)
                        {
                            g.drawRGB(sheetG, 576 * this.frame, 24, 96, 220 - this.position, 24, 24, true);
                        }
                        else
                        {
                            g.drawRGB(sheetG, 576 * this.frame, 24, 96, 194, 24, 24, true);
                            // The second phase 3 sprite uses the frame two ahead modulo 3, so the
                            // two move out of step.
                            g.drawRGB(sheetG, 576 * ((this.frame + 2) % 3), 24, 72, 194, 24, 24, true);
                        }
                    }

                    if (this.phase == 5)
                    {
                        if (!this.waiting)
                        {
                            // Phase 5 enters from the left, clipped while position is negative.
                            if (this.position < 0)
                                g.drawRGB(sheetR, 576 * this.frame - this.position, 24, 0, 106, 16 + this.position, 24, true);
                            else
                                g.drawRGB(sheetR, 576 * this.frame, 24, this.position, 106, 24, 24, true);
                        }
                        else
                        {
                            g.drawRGB(sheetR, 576 * this.frame, 24, 80, 106, 24, 24, true);
                        }
                    }
                }

                int row = 0;
                int clip;

                if (this.phase == 3 && this.waiting)
                {
                    clip = 0;
                    // In phase 3 the tiles are drawn at position + 60, held at 166 once beyond
                    // 196, and clipped at the top when negative.
                    int tileY = this.position - 26 + 92 - 6;

                    if (tileY > 196)
                        tileY = 166;

                    if (tileY < 0)
                        clip = tileY;

                    if (tileY > -24)
                    {
                        // Example: tileY -10 gives clip -10, so drawing starts 240 ints into the
                        // tile at y 0 with 14 rows.
                        g.drawRGB(tabPixelsB, 1728 - 24 * clip, 24, 72, tileY - clip, 24, 24 + clip, true);
                        g.drawRGB(tabPixelsB, 576 - 24 * clip, 24, 96, tileY - clip, 24, 24 + clip, true);
                    }
                }
                else if (!this.bothMatch && this.waiting && !this.resolving)
                {
                    // A falling side-by-side pair: left tile from row 3 of its column, right tile
                    // from row 1, both clipped at the top edge the same way.
                    clip = 0;

                    if (this.position > -24)
                    {
                        if (this.position <= 0)
                            clip = this.position;

                        // Tile value 5 selects column A, 3 selects B and 1 selects C.
                        if (this.leftChoice == 5)
                            g.drawRGB(tabPixelsA, 1728 - clip * 2 * 12, 24, this.targetX, this.position - clip, 24, 24 + clip, true);
                        else if (this.leftChoice == 3)
                            g.drawRGB(tabPixelsB, 1728 - clip * 2 * 12, 24, this.targetX, this.position - clip, 24, 24 + clip, true);
                        else if (this.leftChoice == 1)
                            g.drawRGB(tabPixelsC, 1728 - clip * 2 * 12, 24, this.targetX, this.position - clip, 24, 24 + clip, true);

                        if (this.rightChoice == 5)
                            g.drawRGB(tabPixelsA, 576 - clip * 2 * 12, 24, this.targetX + 24, this.position - clip, 24, 24 + clip, true);
                        else if (this.rightChoice == 3)
                            g.drawRGB(tabPixelsB, 576 - clip * 2 * 12, 24, this.targetX + 24, this.position - clip, 24, 24 + clip, true);
                        else if (this.rightChoice == 1)
                            g.drawRGB(tabPixelsC, 576 - clip * 2 * 12, 24, this.targetX + 24, this.position - clip, 24, 24 + clip, true);
                    }
                }
                else if (this.bothMatch && this.waiting && !this.resolving)
                {
                    // A vertical pair falls at targetX with the row 0 tile on top at position and
                    // the row 2 tile below at position + 24.
                    if (this.position > -24)
                    {
                        if (this.position < 0)
                        {
                            // Copy the visible rows so the tile can be drawn clipped at the top edge
                            if (this.leftChoice == 5)
                                System.arraycopy(tabPixelsA, -this.position * 2 * 12, this.scratch, 0, 24 * (24 + this.position));

                            if (this.leftChoice == 1)
                                System.arraycopy(tabPixelsC, -this.position * 2 * 12, this.scratch, 0, 24 * (24 + this.position));

                            // The scratch copy already starts at the first visible row, so it is
                            // drawn from offset 0 at y 0.
                            g.drawRGB(this.scratch, 0, 24, this.targetX, 0, 24, 24 + this.position, true);
                        }
                        else
                        {
                            if (this.leftChoice == 5)
                                g.drawRGB(tabPixelsA, 0, 24, this.targetX, this.position, 24, 24, true);
                            else if (this.leftChoice == 1)
                                g.drawRGB(tabPixelsC, 0, 24, this.targetX, this.position, 24, 24, true);
                        }
                    }

                    // The lower tile gets its own clip, computed from position + 24.
                    clip = 0;

                    if (this.position + 24 > -24)
                    {
                        if (this.position + 24 <= 0)
                            clip = this.position + 24;

                        if (this.rightChoice == 5)
                            g.drawRGB(tabPixelsA, 1152 - 24 * clip, 24, this.targetX, this.position + 24 - clip, 24, 24 + clip, true);
                        else if (this.rightChoice == 1)
                            g.drawRGB(tabPixelsC, 1152 - 24 * clip, 24, this.targetX, this.position + 24 - clip, 24, 24 + clip, true);
                    }
                }

                // Landed pairs stack upward from y 82 (126 in phase 3), row counting rows used so
                // far; equal values only occur for vertical pairs, which take two rows.
                for (int k = 0; k < 5; k++)
                {
                    if (this.chosenA[k] != -1)
                    {
                        int x = 80;

                        if (this.chosenA[k] != this.phase)
                            x = 56;

                        int baseY = 82;

                        if (this.phase == 3)
                            baseY += 44;

                        // Example in phase 1: (1, 3) then (1, 1) draws the first pair at y 82,
                        // then the vertical pair's tiles at 34 and 58, leaving row at 3.
                        if (this.chosenA[k] != this.chosenB[k] && this.waiting && !this.resolving)
                        {
                            if (this.chosenA[k] == 5)
                                g.drawRGB(tabPixelsA, 1728, 24, x, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenA[k] == 3)
                                g.drawRGB(tabPixelsB, 1728, 24, x, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenA[k] == 1)
                                g.drawRGB(tabPixelsC, 1728, 24, x, baseY - 24 * row, 24, 24, true);

                            if (this.chosenB[k] == 5)
                                g.drawRGB(tabPixelsA, 576, 24, x + 24, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenB[k] == 3)
                                g.drawRGB(tabPixelsB, 576, 24, x + 24, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenB[k] == 1)
                                g.drawRGB(tabPixelsC, 576, 24, x + 24, baseY - 24 * row, 24, 24, true);

                            ++row;
                        }
                        else if (this.chosenA[k] == this.chosenB[k] && this.waiting && !this.resolving)
                        {
                            if (this.chosenA[k] == 5)
                                g.drawRGB(tabPixelsA, 0, 24, x, baseY - 24 - 24 * row, 24, 24, true);
                            else if (this.chosenA[k] == 3)
                                g.drawRGB(tabPixelsB, 0, 24, x, baseY - 24 - 24 * row, 24, 24, true);
                            else if (this.chosenA[k] == 1)
                                g.drawRGB(tabPixelsC, 0, 24, x, baseY - 24 - 24 * row, 24, 24, true);

                            if (this.chosenB[k] == 5)
                                g.drawRGB(tabPixelsA, 1152, 24, x, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenB[k] == 3)
                                g.drawRGB(tabPixelsB, 1152, 24, x, baseY - 24 * row, 24, 24, true);
                            else if (this.chosenB[k] == 1)
                                g.drawRGB(tabPixelsC, 1152, 24, x, baseY - 24 * row, 24, 24, true);

                            row += 2;
                        }
                    }
                }

                // While resolving, only tiles whose value differs from phase are drawn, as single
                // tiles sliding down 2 pixels per unit of position. Example: phase 1 pair (1, 3):
                // the 1 vanishes and the 3 falls as tabFramesB.
                if (this.resolving)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        if (this.chosenA[k] != -1)
                        {
                            int x = 80;

                            if (this.chosenA[k] != this.phase)
                                x = 56;

                            int baseY = 84;

                            if (this.phase == 3)
                                baseY += 44;

                            if (this.chosenA[k] != this.chosenB[k] && this.waiting)
                            {
                                // Value 5 is drawn unless phase is 5; values 3 and 1 are drawn
                                // unless phase equals them.
                                if (this.chosenA[k] != 5 || this.phase == 5)
                                {
                                    if (this.chosenA[k] == 3 && this.phase != 3)
                                        g.drawRGB(tabFramesB, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                    else if (this.chosenA[k] == 1 && this.phase != 1)
                                        g.drawRGB(tabFramesC, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }
                                else
                                {
                                    g.drawRGB(tabFramesA, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }

                                if (this.chosenB[k] != 5 || this.phase == 5)
                                {
                                    if (this.chosenB[k] == 3 && this.phase != 3)
                                        g.drawRGB(tabFramesB, 0, 24, x + 24, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                    else if (this.chosenB[k] == 1 && this.phase != 1)
                                        g.drawRGB(tabFramesC, 0, 24, x + 24, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }
                                else
                                {
                                    g.drawRGB(tabFramesA, 0, 24, x + 24, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }

                                ++row;
                            }
                            else if (this.chosenA[k] == this.chosenB[k] && this.waiting)
                            {
                                // For a vertical pair the upper tile is drawn 32 above the lower
                                // one instead of 24.
                                if (this.chosenA[k] != 5 || this.phase == 5)
                                {
                                    if (this.chosenA[k] == 3 && this.phase != 3)
                                        g.drawRGB(tabFramesB, 0, 24, x, baseY - 32 - 24 * row + 2 * this.position, 24, 24, true);
                                    else if (this.chosenA[k] == 1 && this.phase != 1)
                                        g.drawRGB(tabFramesC, 0, 24, x, baseY - 32 - 24 * row + 2 * this.position, 24, 24, true);
                                }
                                else
                                {
                                    g.drawRGB(tabFramesA, 0, 24, x, baseY - 32 - 24 * row + 2 * this.position, 24, 24, true);
                                }

                                if (this.chosenB[k] != 5 || this.phase == 5)
                                {
                                    if (this.chosenB[k] == 3 && this.phase != 3)
                                        g.drawRGB(tabFramesB, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                    else if (this.chosenB[k] == 1 && this.phase != 1)
                                        g.drawRGB(tabFramesC, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }
                                else
                                {
                                    g.drawRGB(tabFramesA, 0, 24, x, baseY - 24 * row + 2 * this.position, 24, 24, true);
                                }

                                row += 2;
                            }
                        }
                    }
                }

                // Effect slots 20 to 23 are drawn with the 24 by 24 bitmap whenever their y is
                // below the top edge.
                for (int k = 20; k < 24; k++)
                    if (particles[k][1] > 0)
                        g.drawRGB(this.bigPixels, 0, 24, particles[k][0] + this.scrollOffset, particles[k][1], 24, 24, true);
            }

            // Phase 2 runs in three stages: below 64 the face and sprites rise from the bottom, at
            // 64 to 66 before waiting paint holds them and steps frame, and once waiting they move
            // back down.
            if (this.phase == 2)
            {
                if (this.position < 64)
                {
                    for (i = 1; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                        {
                            // Odd entries rise at position's rate; even entries rise twice as fast
                            // with doubled y offsets.
                            g.drawRGB(sheetG, 0, 24, offsets[i], 220 - this.position + offsets[7 + i] - 4, 24, 24, true);
                        }
                        else
                        {
                            // Example: offsets[0] is -2, so two columns are skipped and 22 are
                            // drawn at x 0.
                            g.drawRGB(sheetG, -offsets[i], 24, 0, 220 - this.position + offsets[7 + i] - 4, 24 + offsets[i], 24, true);
                        }
                    }

                    for (i = 0; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                        {
                            g.drawRGB(sheetG, 0, 24, offsets[i], 220 - 2 * this.position + 2 * offsets[7 + i] - 4, 24, 24, true);
                        }
                        else
                        {
                            g.drawRGB(sheetG, -offsets[i], 24, 0, 220 - 2 * this.position + 2 * offsets[7 + i] - 4, 24 + offsets[i], 24, true);
                        }
                    }

                    g.drawRGB(facePixels, 64 * 64 * 2, 64, 55, 220 - this.position, 64, 64, true);
                }
                else if (this.position <= 66 && !this.waiting)
                {
                    // Paint pins position to 64 each frame, undoing run's +2, until frame passes
                    // 13.
                    this.position = 64;
                    ++this.frame;
                    int pick;

                    // Each held frame also bursts one kind 4 particle from one of four fixed
                    // points near the bottom left.
                    if ((pick = randomBelow(4)) == 0)
                        this.spawnParticle(10, 204, true);
                    else if (pick == 1)
                        this.spawnParticle(23, 206, true);
                    else if (pick == 2)
                        this.spawnParticle(38, 208, true);
                    else
                        this.spawnParticle(45, 205, true);

                    int sprite;

                    // frame picks the face and sprite frame and, on some steps, fills particle row
                    // frame directly with a rising kind 4 particle. From frame 14 the hold ends:
                    // waiting is set, frame returns to 2 and run carries position on from 64.
                    if ((sprite = this.frame) == 1 || sprite == 3 || sprite == 5 || sprite == 7)
                    {
                        sprite = 1;
                        particles[this.frame][0] = 62 + randomBelow(40);
                        particles[this.frame][1] = 180 - randomBelow(25);
                        particles[this.frame][2] = 4;
                        particles[this.frame][3] = 2 + randomBelow(3);
                    }
                    else if (sprite == 2 || sprite == 6)
                    {
                        sprite = 0;
                    }
                    else if (sprite == 4)
                    {
                        sprite = 2;
                        particles[this.frame][0] = 62 + randomBelow(40);
                        particles[this.frame][1] = 180 - randomBelow(25);
                        particles[this.frame][2] = 4;
                        particles[this.frame][3] = 2 + randomBelow(3);
                    }
                    else if (sprite >= 8 && sprite <= 13)
                    {
                        sprite = 2;

                        if (randomBelow(2) == 0)
                        {
                            particles[this.frame][0] = 62 + randomBelow(40);
                            particles[this.frame][1] = 180 - randomBelow(20);
                            particles[this.frame][2] = 4;
                            particles[this.frame][3] = 2 + randomBelow(3);
                        }
                    }
                    else if (sprite >= 13)
                    {
                        sprite = 2;
                        this.frame = 2;
                        this.waiting = true;
                        this.position = 64;
                    }

                    g.drawRGB(facePixels, sprite * 64 * 64, 64, 55, 220 - this.position, 64, 64, true);

                    for (i = 1; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                            g.drawRGB(sheetG, sprite * 24 * 24, 24, offsets[i], this.position + offsets[i + 7] + 92 - 4, 24, 24, true);
                        else
                            g.drawRGB(sheetG, sprite * 24 * 24 - offsets[i], 24, 0, this.position + offsets[i + 7] + 92 - 4, 16 + offsets[i], 24, true);
                    }

                    for (i = 0; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                            g.drawRGB(sheetG, sprite * 24 * 24, 24, offsets[i], -16 + this.position + offsets[i + 7] + 92 - 4, 24, 24, true);
                        else
                            g.drawRGB(sheetG, sprite * 24 * 24 - offsets[i], 24, 0, -16 + this.position + offsets[i + 7] + 92 - 4, 16 + offsets[i], 24, true);
                    }
                }
                else
                {
                    // position + 92 equals 220 - position at 64, so the face continues from where
                    // it was held and now moves down.
                    g.drawRGB(facePixels, 64 * 64 * 2, 64, 55, this.position + 92, 64, 64, true);

                    for (i = 1; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                            g.drawRGB(sheetG, 0, 24, offsets[i], this.position + offsets[i + 7] + 92 - 4, 24, 24, true);
                        else
                            g.drawRGB(sheetG, -offsets[i], 24, 0, this.position + offsets[i + 7] + 92 - 4, 24 + offsets[i], 24, true);
                    }

                    for (i = 0; i < 7; i += 2)
                    {
                        if (offsets[i] >= 0)
                            g.drawRGB(sheetG, 0, 24, offsets[i], -16 + this.position + offsets[i + 7] + 92 - 4, 24, 24, true);
                        else
                            g.drawRGB(sheetG, -offsets[i], 24, 0, -16 + this.position + offsets[i + 7] + 92 - 4, 24 + offsets[i], 24, true);
                    }
                }

                for (i = 20; i < 24; i++)
                {
                    if (particles[i][1] > 0)
                        g.drawRGB(this.bigPixels, 0, 24, particles[i][0] + this.scrollOffset, particles[i][1], 24, 24, true);
                }
            }
            else if (this.phase == 4)
            {
                // Phase 4 shows only kind 4 particles among rows 0 to 19.
                for (i = 0; i < 20; i++)
                {
                    if (particles[i][0] != -1 && particles[i][2] == 4)
                        g.drawRGB(this.iconPixels, 0, 12, particles[i][0] + this.scrollOffset, particles[i][1], 12, 12, true);
                }

                // Up to 316 the portrait moves right with x = position; after that it enters from
                // the right with x = 496 - position, reaching -144 at 640.
                if (this.position <= 316)
                {
                    // Positions 68, 72, 80 and 84 show the third portrait frame and 56 the second;
                    // all others show the first.
                    if (this.position != 68 && this.position != 72 && this.position != 80 && this.position != 84)
                    {
                        if (this.position == 56)
                            g.drawRGB(portraitPixels, 4096, 64, this.position, 55, 64, 64, true);
                        else
                            g.drawRGB(portraitPixels, 0, 64, this.position, 55, 64, 64, true);
                    }
                    else
                    {
                        g.drawRGB(portraitPixels, 8192, 64, this.position, 55, 64, 64, true);
                    }

                    // Three tile pairs move at fractions of position, so they spread apart as it
                    // grows; each right tile sits 24 to the right of its left tile.
                    g.drawRGB(tabPixelsB, 1728, 24, this.position * 4 / 5 - 50, 48, 24, 24, true);
                    g.drawRGB(tabPixelsC, 1728, 24, this.position * 3 / 4 - 70, 80, 24, 24, true);
                    g.drawRGB(tabPixelsB, 1728, 24, this.position * 5 / 6 - 60, 106, 24, 24, true);
                    g.drawRGB(tabPixelsC, 576, 24, this.position * 4 / 5 - 50 + 24, 48, 24, 24, true);
                    g.drawRGB(tabPixelsB, 576, 24, this.position * 3 / 4 - 70 + 24, 80, 24, 24, true);
                    g.drawRGB(tabPixelsB, 576, 24, this.position * 5 / 6 - 60 + 24, 106, 24, 24, true);
                }
                else
                {
                    if (this.position != 432 && this.position != 440 && this.position != 436 && this.position != 444)
                    {
                        if (this.position == 276)
                            g.drawRGB(portraitPixels, 4096, 64, 176 - this.position + 320, 55, 64, 64, true);
                        else
                            g.drawRGB(portraitPixels, 0, 64, 176 - this.position + 320, 55, 64, 64, true);
                    }
                    else
                    {
                        g.drawRGB(portraitPixels, 8192, 64, 176 - this.position + 320, 55, 64, 64, true);
                    }

                    g.drawRGB(tabPixelsB, 1728, 24, (176 - this.position + 320) * 5 / 4 + 110, 48, 24, 24, true);
                    g.drawRGB(tabPixelsC, 1728, 24, (176 - this.position + 320) * 4 / 3 + 130, 80, 24, 24, true);
                    g.drawRGB(tabPixelsB, 1728, 24, (176 - this.position + 320) * 6 / 5 + 120, 106, 24, 24, true);
                    g.drawRGB(tabPixelsC, 576, 24, (176 - this.position + 320) * 5 / 4 + 110 + 24, 48, 24, 24, true);
                    g.drawRGB(tabPixelsB, 576, 24, (176 - this.position + 320) * 4 / 3 + 130 + 24, 80, 24, 24, true);
                    g.drawRGB(tabPixelsB, 576, 24, (176 - this.position + 320) * 6 / 5 + 120 + 24, 106, 24, 24, true);
                }

                for (i = 20; i < 24; i++)
                {
                    if (particles[i][1] > 0)
                        g.drawRGB(this.bigPixels, 0, 24, particles[i][0] + this.scrollOffset, particles[i][1], 24, 24, true);
                }
            }
            else if (this.phase == 6)
            {
                // lipidPixels is null only before the phase 6 load, when the whole screen is just
                // filled.
                if (lipidPixels != null)
                {
                    g.drawRGB(lipidPixels, 0, 176, 0, 0, 176, 51, true);

                    for (i = 0; i < 20; i++)
                    {
                        int y = particles[i][1];

                        // Phase 6 particles use the 9 by 9 bitmap between the top edge and y 139.
                        if (y < 139 && y > 0)
                            g.drawRGB(this.mediumPixels, 0, 9, particles[i][0] + this.scrollOffset, y, 9, 9, true);
                    }

                    g.drawRGB(facePixels, 0, 138, 18, 28, 138, 106, true);
                    g.drawRGB(portraitPixels, 0, 176, 0, 128, 176, 45, true);
                }
                else
                {
                    g.setColor(16742152);
                    g.fillRect(0, 0, 176, 220);
                }
            }

            if (this.phase == 2)
            {
                for (i = 0; i < 20; i++)
                {
                    if (particles[i][0] != -1 && particles[i][2] == 4)
                        g.drawRGB(this.iconPixels, 0, 12, particles[i][0] + this.scrollOffset, particles[i][1], 12, 12, true);
                }
            }

            // The label shows under the same conditions keyPressed needs to skip.
            if (this.phase != 6 && this.inputEnabled && !this.noSaveData)
                g.drawRGB(this.skipLabel, 0, 32, 143, 211, 32, 8, true);
        }

        // The back buffer is copied to the real screen only when paint drew into it.
        if (!this.directPaint)
            screen.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Setting ready and queuing run here gives one run per finished paint.
        this.ready = true;

        if (!this.stopped)
            this.display.callSerially(this);
    }

    /**
     * Moves every used slot up by its speed and frees it once y falls below limit; only x and y
     * are reset, the other columns are overwritten on reuse.
     */
    private static void fadeParticles(int limit)
    {
        for (int i = 0; i < 24; i++)
        {
            if (particles[i][0] != -1)
            {
                particles[i][1] = particles[i][1] - particles[i][3];

                if (particles[i][1] < limit)
                {
                    particles[i][0] = -1;
                    particles[i][1] = -1;
                }
            }
        }
    }

    /**
     * Fills sheetG, sheetB and sheetR with three 24 by 24 frames each, taken from x 12, 36 and 60
     * of their images and stored 576 ints apart, then keys each sheet on its first pixel.
     */
    private void loadSprites()
    {
        this.loadImage("g");
        sheetG = new int[1752];
        sheetB = new int[1752];
        sheetR = new int[1752];
        int[] tile = new int[24 * 24];

        int i;

        for (i = 0; i < 3; i++)
        {
            this.image.getRGB(tile, 0, 24, 12 + 2 * i * 12, 0, 24, 24);
            System.arraycopy(tile, 0, sheetG, i * 4 * 12 * 12, 24 * 24);
        }

        this.loadImage("b");

        for (i = 0; i < 3; i++)
        {
            this.image.getRGB(tile, 0, 24, 12 + i * 2 * 12, 0, 24, 24);
            System.arraycopy(tile, 0, sheetB, i * 4 * 12 * 12, 24 * 24);
        }

        this.loadImage("r");

        for (i = 0; i < 3; i++)
        {
            this.image.getRGB(tile, 0, 24, 12 + 24 * i, 0, 24, 24);
            System.arraycopy(tile, 0, sheetR, i * 4 * 12 * 12, 24 * 24);
        }

        stripAlpha(sheetR[0], sheetR, 1752);
        stripAlpha(sheetG[0], sheetG, 1752);
        stripAlpha(sheetB[0], sheetB, 1752);
    }

    // Table lookup of cos(angle) * 1000 for an angle in degrees.
    private int cos(int angle)
    {
        // Angles round down to the 4 degree step below: 45 reads entry 11, 719.
        if (angle > 0 && angle < 90)
            return this.cosineTable[angle / 4];

        // Larger angles fold through cos(a) = -cos(180 - a) and cos(-a) = cos(a) until they fall
        // in 0 to 90. Example: 200 gives -cos(-20) = -cos(20) = -939.
        if (angle > 90 && angle < 180 || angle >= 180)
            return -this.cos(180 - angle);

        if (angle < 0)
            return this.cos(-angle);

        if (angle == 0)
           return 1000;

        // Only an angle of exactly 90 reaches here.
        return 0;
    }

    /**
     * Key code -11 stops music at any time; key code -7 acts only while input is enabled and a
     * settings store exists.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == -11)
            this.stopMusic();
        else if (this.inputEnabled && !this.noSaveData && keyCode == -7)
        {
            // In mode 1 phase 6 the key leaves for the menu once 50 frames have passed, releasing
            // the same arrays run releases at frame 200; earlier presses do nothing.
            if (mode != 0 && this.phase == 6)
            {
                if (this.frame > 50)
                {
                    this.inputEnabled = false;
                    this.chosenA = null;
                    this.chosenB = null;
                    tabPixelsA = null;
                    tabPixelsB = null;
                    tabPixelsC = null;
                    tabFramesA = null;
                    tabFramesB = null;
                    tabFramesC = null;
                    sheetG = null;
                    sheetR = null;
                    sheetB = null;
                    this.skipLabel = null;
                    facePixels = null;
                    lipidPixels = null;
                    portraitPixels = null;
                    this.display.setCurrent(new MenuScreen());
                }
            }
            else
            {
                // Elsewhere the key jumps to phase 6 and disables input, so from then on only the
                // frame 200 timeout reaches the menu; in mode 0 run sees phase 6 and enters mode 1
                // at once.
                this.position = 0;
                this.frame = 0;
                this.phase = 6;
                this.inputEnabled = false;
            }
        }
    }

    /**
     * Returns the screen stored by the constructor, or null before one exists.
     */
    public static GameScreen getInstance()
    {
        return instance;
    }

    /**
     * Marks all 24 rows, effect slots included, as free.
     */
    private static void clearParticles()
    {
        for (int i = 0; i < 24; i++)
        {
            particles[i][0] = -1;
            particles[i][1] = -1;
            particles[i][2] = -1;
            particles[i][3] = -1;
        }
    }

    private static void sleep(int millis)
    {
        try
        {
            // An interruption just ends the pause early.
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }

    private static int randomBelow(int bound)
    {
        // Takes the absolute value of a random int and reduces it modulo bound, giving 0 to bound
        // - 1.
        int roll = Math.abs(random.nextInt());
        return roll % bound;
    }

    // Image resources are PNG files stored without their 4-byte signature start.
    private Image loadImage(String name)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name + ".ime");
            // The array is sized from available() plus four, and the resource is read after those
            // four bytes in one read call.
            byte[] data = new byte[in.available() + 4];

            in.read(data, 4, data.length - 4);
            in.close();
            // The first four bytes are set to a fixed header before decoding.
            data[0] = -119;
            data[1] = 80;
            data[2] = 78;
            data[3] = 71;

            // Decoding stores the result in the image field, which is how callers get it.
            return this.image = Image.createImage(data, 0, data.length);
        }
        catch (Exception ex)
        {
            // On failure image keeps the previous picture, so a following getRGB reads that one.
            return null;
        }
    }

    /**
     * Stops and releases the player, ignoring any exception; only playMusic starts music again.
     */
    public final void stopMusic()
    {
        try
        {
            player.stop();
            player.close();
            player = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Changes the running player's volume without storing it in volumeLevel, so a later playMusic
     * uses the old value; failures are ignored.
     */
    public final void setVolume(int level)
    {
        try
        {
            volume = (VolumeControl)player.getControl("VolumeControl");
            volume.setLevel(level);
        }
        catch (Exception ex) {}
    }
}
