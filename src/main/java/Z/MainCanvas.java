/*
 * Runs a complete MIDP game on one GameCanvas. run repeats renderFrame, pacing frames to
 * framePeriod, and renderFrame does one of three things: it loads the scene sounds one per frame,
 * it drives a menu state machine keyed by menuState, or, when menuState is 0, it plays a level
 * stepped by phase. Key events from the system thread become direction and action bits and pass
 * through synchronized 16-slot queues, which the frame thread reads once per frame. A level is
 * built from a module grid, a wrapping TiledLayer and up to 100 objects kept in parallel arrays,
 * each driven by a byte-coded animation script. Progress lives in a 1781-byte array written to the
 * record store "SW", and the sound and language choices go to a separate 7-byte record. init must
 * run before the first frame, because it builds the queues, players and tables that the other
 * methods index.
 */
package Z;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.midlet.MainMidlet;

public class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Duration of the current frame in milliseconds. It is measured once after drawing and again
     * after the wait, so the second value includes the sleep.
     */
    public long elapsedTime;
    /**
     * Target frame length in milliseconds that run waits out. renderFrame sets it to 0 while the
     * intro loads sounds, so those frames follow each other without waiting, and to 40 in menus
     * and in play.
     */
    public long framePeriod;
    /**
     * System time at the start of the current frame, the base from which elapsedTime is measured.
     */
    public long frameStartTime;
    /**
     * Label drawn at the bottom right of the screen. keyPressed and keyReleased map code -7 to
     * bits 640 only while this is non-null, so a null label also turns that key off.
     */
    public StringBuffer rightSoftText = null;
    /**
     * Label drawn at the bottom left of the screen. Code -6 maps to bits 272 only while this is
     * non-null, so a null label also turns that key off.
     */
    public StringBuffer leftSoftText = null;
    /**
     * Set to 1 whenever the labels change or the canvas is hidden or shown. During play the label
     * bar is repainted only while this is nonzero, and the repaint clears it.
     */
    public int softKeysDirty = 0;
    /**
     * Frames since the current menu state began. renderFrame increments it first and resets it to
     * 0 on a state change, so code that sets it to -1 sees 0 on the next frame. resetInput uses it
     * as its loop index and leaves it at 16.
     */
    public int frameTick = 0;
    /**
     * Graphics of the frame being drawn. It is set at the start of renderFrame and cleared at its
     * end. Most drawing helpers use it instead of taking a parameter, and drawMenuItem swaps it
     * briefly to draw into an image.
     */
    public Graphics backBuffer;
    public Graphics screenGraphics;
    /**
     * Intro progress. Bit 1 is set once every scene sound is loaded and bit 2 one frame later; 255
     * means menus or play may start.
     */
    public int introState = 0;
    /**
     * Frames counted during the intro. It is set to the planned total when the intro ends, and to
     * 0 when the canvas is hidden or shown.
     */
    public int introFrames = 0;
    /**
     * Passed to playSound as its volume, so 0 silences every sound. The sound menu stores the
     * chosen entry index here, and saveSettings writes it to byte 5 of the settings record.
     */
    public int soundSetting = 1;
    /**
     * Scene whose sounds are loaded, or -1 for none. loadScene, unloadScene and loadNextSound all
     * read this scene's record in sceneData.
     */
    public byte sceneIndex;
    public byte spareByte = 0;
    public byte sceneCount;
    /**
     * Scene table read from "SB". It starts with a little-endian 16-bit offset per scene; at each
     * offset sits a sound count followed by that many sound indices.
     */
    public byte[] sceneData;
    public byte soundCount;
    /**
     * One type byte per sound, read from "SB" by init.
     */
    public byte[] soundTypes;
    /**
     * The zero-terminated strings that close the "SB" resource, one StringBuffer each.
     */
    public StringBuffer[] stringTable;
    /**
     * Two shorts per sound: at index 2n the byte offset of sound n inside "S0", and at 2n + 1 its
     * size.
     */
    public short[] soundInfo;
    /**
     * Sounds of the current scene that loadNextSound has loaded so far. It is reset to 0 when the
     * scene must be loaded again.
     */
    public int loadedSoundCount = 0;
    /**
     * One Player slot per sound index. A slot is null until createPlayer fills it, and becomes
     * null again after closePlayer.
     */
    public Player[] players;
    /**
     * Index of the player started last, or -1. setVolume and stopMusic act only on this player,
     * whatever channel they are given.
     */
    public int currentPlayer;
    /**
     * Length of players, set by allocatePlayers.
     */
    public int playerCount = 0;
    public int spareInt = 0;
    /**
     * Font chosen last by drawWrappedText or by a menu. drawOptionList builds a medium system font
     * when releaseTextData has set this to null.
     */
    public static Font font;
    /**
     * Pixel width of the widest line in the last drawWrappedText pass without flag 2, whether or
     * not a Graphics was given. drawMenuItem sizes its entry boxes from it.
     */
    public static int maxLineWidth;
    /**
     * Texts that drawWrappedText puts in place of "&n" markers, where n counts from 1. Menus fill
     * these before building entries whose text uses them.
     */
    public static StringBuffer[] strings = new StringBuffer[20];
    /**
     * Size of the image loaded last through loadImage. A failed load leaves the previous values in
     * place.
     */
    public static int lastImageWidth;
    public static int lastImageHeight;
    /**
     * Next slot of the 16-slot key queues that advanceKeyQueue applies.
     */
    public int queueHead;
    /**
     * Next slot that queueKeyPress and queueKeyRelease write. Each event takes its own slot, and
     * the index wraps at 16.
     */
    public int queueTail;
    /**
     * Key bits held right now. Every queued press and release updates it at once, and play reads
     * it through updateKeyState.
     */
    public int pendingKeys;
    /**
     * Key bits rebuilt by advanceKeyQueue from one queue slot per frame. Menus read these, so a
     * tap shorter than a frame still shows for one frame.
     */
    public int queuedKeys;
    /**
     * Press bits per queue slot. queueKeyPress ORs bits in, and a slot is cleared once applied.
     */
    public int[] pressQueue;
    public int[] releaseQueue;
    /**
     * Key bits of the current frame as keyPressed maps them: 1 left, 2 right, 4 up, 8 down and 16
     * confirm, with 256 and 512 coming from the left and right soft labels.
     */
    public int keyState;
    public int prevKeyState;
    /**
     * Bits that turned on this frame, computed as (keyState ^ prevKeyState) & keyState. With 4
     * held before and 6 now, the result is 2.
     */
    public int keysPressed;
    /**
     * Last mapped key code pressed. It is compared with the MIDP digit codes 48 to 57 and with
     * other raw codes, and several handlers set it to 0 after acting so that one key is not
     * handled twice.
     */
    public int lastKey;
    /**
     * frameTick at the moment of the last key press.
     */
    public int prevFrameTick;
    /**
     * Number of repeated presses of the same key code, reset to 0 when a different key is pressed.
     * handleTextInput uses it to step through the letters of a digit key.
     */
    public int keyRepeat;
    public int spareCounter = 0;
    /**
     * Names of the five languages, read from the block that follows the five language blocks of
     * "Data.dat".
     */
    public StringBuffer[] languageNames;
    /**
     * The 91 strings of the active language. uiStrings shares the first 41 StringBuffer objects,
     * so both arrays see the same text.
     */
    public StringBuffer[] dataStrings;
    public StringBuffer[] uiStrings;
    /**
     * Number of frames read by loadSpriteSheet. Each of the six frame arrays below holds one value
     * per frame.
     */
    public int frameCount;
    public int[] frameWidth;
    public int[] frameHeight;
    /**
     * Signed anchor offsets of each frame. drawFrame places a frame so that this point lands on
     * the x and y it is given.
     */
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    /**
     * Source x of each frame. When bit 0x8000 is set, the frame is a region of the shared sheet at
     * the x given by the low 15 bits; otherwise the frame has its own numbered image.
     */
    public int[] frameSrcX;
    public int[] frameSrcY;
    /**
     * Frame whose separate image is currently cached in frameImage.
     */
    public int lastFrameIndex;
    /**
     * Shared sheet image, loaded on first use under the name "MMM" with the sheet prefix.
     */
    public Image sharedSheet;
    public Image frameImage;
    public Image spareImage = null;
    /**
     * File name prefix for sprite images. loadSpriteSheet sets it and loadNumberedImage uses it.
     */
    public String resourcePrefix;
    /**
     * Picks the side each new menu screen slides in from.
     */
    public Random random;
    public Random random2;
    /**
     * Game step while menuState is 0. Phases 1 to 4 load assets over several frames, 5 completes
     * the bar, 9 places the camera, 10 plays and 90 ends the level. Phases 0 and 6 to 8 are simply
     * advanced by one per frame.
     */
    public int phase;
    /**
     * Counts play frames. Its low bits time blinking, idle animations and steps that run every
     * second or fourth frame.
     */
    public int gameTick;
    public int levelIndex = 0;
    /**
     * Pause menu step: 1 shows the first two options, 2 the second pair, and 0 means the menu is
     * closed.
     */
    public int confirmStage;
    /**
     * Message queued for after the results screen, a value from 1 to 4 as menu state 13 reads it,
     * or -1 for none.
     */
    public int pendingMenu = -1;
    /**
     * Loading bar value, out of 50.
     */
    public int loadProgress = 0;
    /**
     * Save image of 1781 bytes, used as follows. Bytes 0 to 3 hold the name and 28 + 4 * level the
     * scores. 124 + level holds unlock counters, 139 + level played flags and 154 + level level
     * results. 169 is the last level, 170 and 174 hold restart data, and 172 and 173 one-time
     * messages. 175 is the collected count, 176 to 180 held items, 181 + event shown messages, and
     * 281 + 100 * level per-level lists.
     */
    public byte[] saveData;
    /**
     * Number of changes since the last write. flushSaveData writes only while it is nonzero.
     */
    public int saveDirty;
    /**
     * Top-left corner of the view in level pixels, kept within 0..levelWidth - 176 and
     * 0..levelHeight - 196 by clampCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Size in 16-pixel tiles of the wrapping TiledLayer, set to 12 by 14 by loadLevelAssets.
     */
    public int tileColumns;
    public int tileRows;
    /**
     * Pixel size of that layer, 192 by 224. Camera positions are taken modulo these values when
     * the layer is drawn.
     */
    public int layerWidth;
    public int layerHeight;
    /**
     * Level size in 64-pixel cells; each cell shows one 4x4 module of tiles.
     */
    public int levelCols;
    public int levelRows;
    /**
     * Level size in pixels, which is the cell count times 64.
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * levelCols * levelRows, the length of levelTiles.
     */
    public int levelCellCount;
    /**
     * The view rectangle widened by 32 pixels on each side. collectActive treats objects inside it
     * as near.
     */
    public int activeLeft;
    public int activeRight;
    public int activeTop;
    public int activeBottom;
    /**
     * Module table holding 16 tile numbers per module in rows of four. Module m, column c and row
     * r is found at m * 16 + c + r * 4.
     */
    public byte[] tileMapData;
    /**
     * Module number of each level cell, stored row by row.
     */
    public byte[] levelTiles;
    /**
     * Collision class of each tile after loadLevelAssets remaps its type nibble to 16, -1, 12, 99
     * or 98, the values probeGround tests.
     */
    public byte[] tileTypes;
    /**
     * Class of the first tile probeGround met, or 99 or 98 when one of those ended the search. It
     * is -1 before any tile is read.
     */
    public int hazardFlag;
    /**
     * Extra downward camera shift, 0 to 104 in steps of 8, raised while the player holds down.
     */
    public int verticalScroll;
    public int tileSetIndex;
    /**
     * Screen origin of the play area, which loadLevelAssets sets to 0, 0.
     */
    public int viewX;
    public int viewY;
    public Image spareTileset;
    /**
     * Wrapping window over the level, refilled row by row and column by column as the camera
     * moves.
     */
    public TiledLayer tileLayer;
    public Image tilesetA;
    public Image tilesetB;
    public Image tilesetC;
    /**
     * Size of the current world's background image.
     */
    public int bgWidth;
    public int bgHeight;
    /**
     * Background offset that setBackgroundScroll derives from the camera.
     */
    public int bgScrollX;
    public int bgScrollY;
    /**
     * Colours that fill the areas above and below the background image.
     */
    public int skyColor;
    public int groundColor;
    /**
     * Level y that maps to background offset 0; loadBackground sets it to 800.
     */
    public int horizonY;
    /**
     * World whose background is shown, level / 5.
     */
    public int bgIndex;
    public Image bgImageA;
    public Image bgImageB;
    public Image bgImageC;
    /**
     * Contents of "anim". It holds 7-byte frame records from objectTableOffset, a 16-bit script
     * offset per action from objectAnimOffset, and scripts made of 4-byte steps.
     */
    public byte[] objectData;
    public int objectTableOffset;
    public int objectAnimOffset;
    public int objectExtra;
    /**
     * Object sprite images with their sizes. normalImage serves unmirrored frames, facingImage is
     * read with reflected x for mirrored frames, and hitImage serves frames whose image byte is 1.
     */
    public Image normalImage;
    public int normalW;
    public int normalH;
    public Image facingImage;
    public int facingW;
    public int facingH;
    public Image hitImage;
    public int hitW;
    public int hitH;
    /**
     * Parallel per-object arrays of 100 slots. A slot whose type is -1 and whose flags are 1 is
     * free.
     */
    public byte[] objType;
    /**
     * Object flag bits as used here: 1 removed, 2 hidden this frame, 4 touched, 8 facing left or
     * mirrored, 0x10 kept active anywhere, 0x20 moves sideways, 0x40 near the camera.
     */
    public byte[] objFlags;
    public int[] objX;
    public int[] objY;
    /**
     * Position in objectData of the object's next script step.
     */
    public int[] objScriptPos;
    public byte[] objAction;
    public byte[] objFrame;
    /**
     * Per-type counter or speed, such as a vertical speed, a countdown or a chosen item.
     */
    public byte[] objState;
    /**
     * Per-type timer. Some types keep a slot number here instead, such as the parent of a linked
     * object.
     */
    public byte[] objTimer;
    /**
     * Slots that collectActive gathered for this frame; activeCount entries are valid.
     */
    public byte[] activeIndices;
    public byte activeCount;
    /**
     * Number of slots the object loops walk: the loaded object count plus 10 spare slots.
     */
    public int objectCount;
    /**
     * Slot of the level's first type 0 object.
     */
    public int playerIndex;
    public int walkerIndex;
    /**
     * During loading, the slot of the type 14 object. During play, the slot carried above the
     * player once it has been taken, or -1.
     */
    public int attachedIndex;
    /**
     * Type 21 object the player stands on, as found by findHitTarget, or -1.
     */
    public int targetIndex;
    /**
     * Placed type 23 object that follows 18 pixels above the player, or -1.
     */
    public int floatingIndex;
    /**
     * Slot of the type 6 object touched on this visit, also kept in save byte 174, or -1.
     */
    public int selectedObj;
    /**
     * Slot of the type 27 item placer while the item menu is open, or -1.
     */
    public int menuObjIndex = -1;
    /**
     * First uiStrings index of the item name drawn while the player chooses, or -1 before a choice
     * is made.
     */
    public int menuIconId;
    /**
     * Slot of the preview object whose type, 20 to 23, is the chosen item. Placing the item turns
     * this preview into the real object.
     */
    public int cursorIndex;
    /**
     * Item type the next item menu opens on.
     */
    public int menuCursorType;
    /**
     * Count of the item shown, drawn as frame 70 + count.
     */
    public int menuItemCount;
    /**
     * Offset of the preview object from the placer.
     */
    public int cursorOffsetX;
    public int cursorOffsetY;
    /**
     * Nonzero while a type 5 pickup protects the player. requestAttack then starts a stun instead
     * of a death.
     */
    public int magicCharges;
    /**
     * Items held. They are loaded from save bytes 177 to 180 and raised by pickups.
     */
    public int blockCount;
    public int springCount;
    public int bombCount;
    public int shieldCount;
    /**
     * Type 8 objects touched in this level, worth 100 points each.
     */
    public int killCount;
    /**
     * Time bonus. It starts at twice the level width, loses one per play frame, and is clamped at
     * 0 on the results screen.
     */
    public int bonusCounter;
    /**
     * killCount as three decimal digits, lowest first, with -1 for leading digits not reached yet.
     */
    public byte[] comboSlots;
    /**
     * Slot of the level's type 6 object, or -1 when the level has none.
     */
    public int messageIndex;
    /**
     * Fourth byte of the player's latest script step.
     */
    public byte playerPose;
    /**
     * 0 while alive. 1 means the player is waiting for a standing action before switching to
     * action 31; after that the value counts frames and ends the level past 40.
     */
    public int deathState;
    /**
     * Protection frames left after a hit taken with a charge. The player blinks meanwhile, and the
     * charge is lost when the count reaches 0.
     */
    public int stunTimer;
    /**
     * Number of consecutive frames spent in action 30.
     */
    public int runFrames;
    /**
     * Frames since the player fell out of the level. A nonzero value also means the level was not
     * completed.
     */
    public int exitStage;
    /**
     * Set when the type 14 object is taken. It shows the kill counter and marks the level as
     * completed at the end.
     */
    public int specialActive;
    /**
     * Frames left until message 99 is triggered after an item pickup.
     */
    public int eventTimer;
    public int titleOffset = 0;
    /**
     * y of the title sprite while menus slide in and out, ranging from -frameHeight[17] up to 0.
     */
    public int scrollStep = 0;
    /**
     * Pixels per frame that the title sprite moves in and out.
     */
    public int scrollSpeed;
    public int scrollOutSpeed;
    public int showMenu;
    /**
     * On splash screens, the time in milliseconds at which the current screen ends.
     */
    public long menuTimer;
    /**
     * Splash screen index, 0 to 3; the value 4 moves on to the title screen.
     */
    public byte introPhase = 0;
    /**
     * Sprite frame shown by each splash screen.
     */
    public int[] introIcons = {0, 17, 1, 2};
    /**
     * While this is 0, the title screen starts its music on its fifth frame; hideNotify sets it to
     * 1.
     */
    public int musicStarted = 0;
    /**
     * Current screen. 0 means play, and any other value selects a menu branch in renderFrame.
     */
    public byte menuState = 1;
    /**
     * menuState as it was on the previous frame; a difference starts a new screen.
     */
    public byte lastMenuState = 0;
    /**
     * Screen requested by the current one. The switch waits until the slide-out has finished.
     */
    public byte nextMenuState = 1;
    /**
     * Screen left most recently.
     */
    public byte prevMenuState;
    /**
     * Menu animation step: 0 sliding in, 1 idle, 2 sliding out.
     */
    public byte transitionState = 0;
    /**
     * 0 while the entries of the current screen are still being built.
     */
    public byte layoutReady = 0;
    public byte languageIndex = 0;
    /**
     * Frames within the current animation step, advanced once per menu frame.
     */
    public int transitionFrame = 0;
    /**
     * Highlighted entry, or -1 on text pages, which scroll instead.
     */
    public int selectedItem = 1;
    public int lastSelectedItem = 1;
    public int menuHeaderHeight = 0;
    public int itemsDrawn = 0;
    /**
     * Resting x and y of each entry, two ints per slot for 15 slots.
     */
    public int[] itemTargetPos;
    /**
     * Position at which each entry was last drawn.
     */
    public int[] itemPosCur;
    /**
     * Pre-rendered entry boxes, one per slot.
     */
    public Image[] itemImages;
    /**
     * Width and height of each entry box.
     */
    public int[] itemSize;
    /**
     * Selection remembered per screen, indexed by menuState.
     */
    public int[] savedSelection;
    /**
     * Side new entries slide in from: 0 top, 1 bottom, 2 left, 3 right.
     */
    public int slideDirection = 2;
    /**
     * Start x and y of each entry's slide-in, which is also the end point of its slide-out.
     */
    public int[] itemStartPos;
    /**
     * Current vertical scroll of the entries, eased toward scrollTarget.
     */
    public int scrollOffsetY;
    public int scrollTarget;
    public int pageIndex = 0;
    /**
     * Character position being edited in the name.
     */
    public int editCursor;
    /**
     * Name being edited, copied from the save when editing starts.
     */
    public StringBuffer nameBuffer;
    /**
     * frameTick at which the current digit key started; after 15 quiet frames the cursor moves on.
     */
    public int editStartTick;
    /**
     * Digit key whose letters are being cycled, or 0 when none is.
     */
    public int lastEditKey;
    /**
     * Event shown by the message screen, set by triggerEvent.
     */
    public int levelCode;
    /**
     * dataStrings index of the text the message box shows, or -1.
     */
    public int menuOptionId;
    /**
     * Frame shown with a message, or -1.
     */
    public int itemIconId;
    /**
     * Pixels added below the icon in message boxes.
     */
    public int bottomPad;
    /**
     * Level selection view: 0 is the world map, 1 the stages of a world.
     */
    public int submenuLevel;
    public Image menuImage;
    public Image titleImage;
    /**
     * Set to 1 once loadSettings has read the record, so later calls return at once.
     */
    public int settingsLoaded = -1;
    private MainMidlet midlet;
    /**
     * Set by hideNotify. On the next frame after the intro, the screen is cleared and, during
     * play, the pause menu opens; then the flag is cleared.
     */
    public boolean resumePending = false;

    /**
     * Frame loop. It draws a frame, shows it with flushGraphics, then sleeps whatever remains of
     * framePeriod. The loop ends when the midlet's state becomes 0, which the quit menu sets.
     */
    public void run() {
        setFullScreenMode(true);
        Graphics graphics = getGraphics();
        while (midlet.state != 0) {
            frameStartTime = System.currentTimeMillis();
            renderFrame(graphics);
            flushGraphics();
            elapsedTime = System.currentTimeMillis() - frameStartTime;
            // wait needs this object's monitor, hence the synchronized block. An interrupt or a
            // notify ends the wait early, and the exception is ignored.
            if (elapsedTime < framePeriod) {
                try {
                    synchronized (this) {
                        wait(framePeriod - elapsedTime);
                    }
                    elapsedTime = System.currentTimeMillis() - frameStartTime;
                } catch (Exception e) {
                }
            }
            // Gives the key event thread a chance to run between frames.
            Thread.yield();
        }
        // Sound is stopped before the midlet is destroyed and reports itself destroyed.
        stopAllMusic();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Stores both labels and marks the label bar for repainting. A null label also disables its
     * key in keyPressed and keyReleased.
     */
    public void setSoftKeyLabels(StringBuffer textA, StringBuffer textB) {
        softKeysDirty = 1;
        leftSoftText = textA;
        rightSoftText = textB;
    }

    /**
     * Returns the number of sounds in the current scene, or 0 when no scene is loaded. Example:
     * sceneIndex 1 reads its offset from sceneData[2] and sceneData[3]; values 20 and 0 give
     * record 20, whose first byte is the count.
     */
    public int sceneLoadCount() {
        if (sceneIndex == -1) {
            return 0;
        }
        // Scene i's record offset is a little-endian 16-bit value at sceneData[2i]. The record is
        // a sound count followed by that many sound indices.
        int record = sceneData[sceneIndex << 1] + (sceneData[(sceneIndex << 1) + 1] << 8);
        return sceneData[record];
    }

    public boolean loadNextSound() {
        // With no scene loaded, the intro has nothing to load and finishes.
        if (sceneIndex == -1) {
            return true;
        }
        int record = sceneData[sceneIndex << 1] + (sceneData[(sceneIndex << 1) + 1] << 8);
        // The next sound to load is the one that follows those already loaded in the scene record.
        byte sound = sceneData[record + 1 + loadedSoundCount];
        try {
            // A new stream is opened for every sound, so the skip always starts from the beginning
            // of "S0".
            InputStream stream = getClass().getResourceAsStream("S0");
            stream.skip(soundInfo[sound << 1]);
            createPlayer(sound, stream, soundInfo[1 + (sound << 1)]);
            loadedSoundCount++;
        } catch (Exception e) {
        }
        // True once every sound of the scene has been loaded. A failed load does not advance the
        // count, so it is tried again on the next call.
        return loadedSoundCount == sceneLoadCount();
    }

    /**
     * Loads every sound of a scene in one call, unlike loadNextSound. An unknown scene or the
     * scene already loaded is ignored, and any other loaded scene is unloaded first.
     */
    public void loadScene(int scene) {
        if (sceneIndex == scene) {
            return;
        }
        if (scene >= sceneCount) {
            return;
        }
        if (sceneIndex != -1) {
            unloadScene(false);
        }
        int pos = sceneData[scene << 1] + (sceneData[(scene << 1) + 1] << 8);
        try {
            // Each sound opens "S0" again and skips to its offset, because the stream cannot seek
            // backwards.
            for (int remaining = sceneData[pos++]; remaining > 0; remaining--) {
                byte sound = sceneData[pos++];
                InputStream stream = getClass().getResourceAsStream("S0");
                stream.skip(soundInfo[sound << 1]);
                createPlayer(sound, stream, soundInfo[1 + (sound << 1)]);
            }
        } catch (Exception e) {
        }
        // Recorded even when a load failed part way, so a repeated call does not load the scene
        // again.
        sceneIndex = (byte) scene;
    }

    /**
     * Stops playback and closes every player listed in the scene record. With keepScene true,
     * sceneIndex is kept and loadedSoundCount is cleared, so the intro in renderFrame reloads the
     * same sounds one per frame.
     */
    public void unloadScene(boolean keepScene) {
        if (sceneIndex == -1) {
            return;
        }
        // Both calls mute currentPlayer. The first stopMusic then sets currentPlayer to -1, so the
        // second stopMusic returns at once.
        setVolume(0, 0);
        setVolume(1, 0);
        stopMusic(0);
        stopMusic(1);
        int pos = sceneData[sceneIndex << 1] + (sceneData[(sceneIndex << 1) + 1] << 8);
        int remaining = sceneData[pos++];
        // Closes as many players as the record's count byte says, in record order.
        do {
            if (remaining == 0) {
                break;
            }
            closePlayer(sceneData[pos++]);
            remaining--;
        } while (true);
        if (!keepScene) {
            sceneIndex = -1;
        } else {
            loadedSoundCount = 0;
        }
    }

    /**
     * Creates count empty player slots and marks no player as current. A count of 0 or less leaves
     * players as it was.
     */
    public void allocatePlayers(int channels, int count) {
        if (count <= 0) {
            return;
        }
        players = new Player[count];
        playerCount = count;
        currentPlayer = -1;
        for (int n = 0; n < playerCount; n++) {
            players[n] = null;
        }
    }

    /**
     * Creates a MIDI player from the stream only when the slot is empty, then spins until the
     * player reports PREFETCHED. Exceptions reach the caller, which then does not count the sound
     * as loaded.
     */
    public void createPlayer(int index, InputStream stream, int size) throws Exception {
        if (players[index] == null) {
            players[index] = Manager.createPlayer(stream, "audio/midi");
            players[index].prefetch();
            do {
                // The call waits until the player reaches that state.
                if (players[index].getState() == Player.PREFETCHED) {
                    break;
                }
                Thread.yield();
            } while (true);
        }
    }

    /**
     * Starts a sound from the beginning with the given loop count and volume. It returns without
     * playing when no players exist, when the volume is 0, or when the slot is empty. Only index 0
     * passes the last check, so only sound 0 starts.
     */
    public void playSound(int sound, int channel, int volume, int loopCount) {
        if (players == null) {
            return;
        }
        if (volume == 0) {
            return;
        }
        if (sound > playerCount) {
            return;
        }
        if (players[sound] == null) {
            return;
        }
        if (sound != 0) {
            return;
        }
        try {
            // Only one player runs at a time, so the previous one is stopped first.
            stopMusic(currentPlayer);
            players[sound].setMediaTime(0L);
            players[sound].setLoopCount(loopCount);
            players[sound].start();
            do {
                if (players[sound].getState() == Player.STARTED) {
                    break;
                }
                Thread.yield();
            } while (true);
            currentPlayer = sound;
            // volume comes from soundSetting, so setting 1 gives level 99 on the 0 to 100
            // VolumeControl scale.
            setVolume(channel, volume * 99);
        } catch (Exception e) {
            // A failed start leaves no player current.
            currentPlayer = -1;
        }
    }

    /**
     * Sets the level of currentPlayer, and level 0 also mutes it. It does nothing when no player
     * is current, and errors from the control are caught and ignored.
     */
    public void setVolume(int channel, int level) {
        if (currentPlayer == -1) {
            return;
        }
        if (players == null) {
            return;
        }
        if (players[currentPlayer] != null) {
            try {
                VolumeControl volumeControl = (VolumeControl) players[currentPlayer].getControl("VolumeControl");
                if (level == 0) {
                    volumeControl.setMute(true);
                } else {
                    volumeControl.setMute(false);
                }
                volumeControl.setLevel(level);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes a player down through STARTED, PREFETCHED and REALIZED to CLOSED, waiting for each
     * state before the next step. It then frees the slot so createPlayer can fill it again.
     */
    public void closePlayer(int index) {
        if (players == null) {
            return;
        }
        try {
            if (players[index] != null) {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                    do {
                        if (players[index].getState() == Player.PREFETCHED) {
                            break;
                        }
                        Thread.yield();
                    } while (true);
                }
                if (players[index].getState() == Player.PREFETCHED) {
                    players[index].deallocate();
                    do {
                        if (players[index].getState() == Player.REALIZED) {
                            break;
                        }
                        Thread.yield();
                    } while (true);
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].close();
                    do {
                        if (players[index].getState() == Player.CLOSED) {
                            break;
                        }
                        Thread.yield();
                    } while (true);
                }
                players[index] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops currentPlayer if it is playing and waits until it is back in PREFETCHED. currentPlayer
     * becomes -1 in every case.
     */
    public void stopMusic(int channel) {
        if (currentPlayer == -1) {
            return;
        }
        if (players == null) {
            return;
        }
        try {
            if (players[currentPlayer] != null && players[currentPlayer].getState() == Player.STARTED) {
                players[currentPlayer].stop();
                do {
                    if (players[currentPlayer].getState() == Player.PREFETCHED) {
                        break;
                    }
                    Thread.yield();
                } while (true);
            }
        } catch (Exception e) {
        }
        currentPlayer = -1;
    }

    /**
     * Mutes and stops whatever player is current; run calls this when its loop ends.
     */
    public void stopAllMusic() {
        setVolume(0, 0);
        setVolume(1, 0);
        stopMusic(0);
        stopMusic(1);
    }

    public static int unsignedByte(byte value) {
        // Evaluated as (value + 256) & 0xff, which gives 0 to 255; -1 becomes 255.
        return value + 256 & 0xff;
    }

    /**
     * Reads a little-endian 32-bit value. The three low bytes are made unsigned, while the top
     * byte stays signed so it carries the sign. Bytes 7, 0, 0, 0 give 7, the marker that
     * saveSettings writes.
     */
    public static int readInt(byte data[], int offset) {
        int value = data[offset++];
        if (value < 0)
            value = 256 + value;
        int part = data[offset++];
        if (part < 0)
            part = 256 + part;
        value |= part << 8;
        part = data[offset++];
        if (part < 0)
            part = 256 + part;
        value |= part << 16;
        value |= data[offset] << 24;
        return value;
    }

    /**
     * Returns the offset just after the four written bytes, offset + 4.
     */
    public static int writeInt(int value, byte data[], int offset) {
        // Writes the low byte first, the order readInt reads back.
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        data[offset++] = (byte) (value >> 16 & 0xff);
        data[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

    public static short readShort(InputStream stream) {
        // Little-endian two-byte value.
        short value = 0;
        try {
            value = (short) stream.read();
            value |= stream.read() << 8;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * RMS record ids start at 1, so index n is stored as record n + 1. Missing records are first
     * added empty so that setRecord has a record to replace. Returns the number of bytes written,
     * or -1 when there is not enough space or the store fails.
     */
    public static int saveRecord(String storeName, int index, int length, byte data[]) {
        index++;
        int written;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int n = store.getNumRecords(); n < index; n++)
                store.addRecord(null, 0, 0);

            // setRecord replaces the old data, so the record's current size counts as free space
            // in this check.
            if (store.getSizeAvailable() + store.getRecordSize(index) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(index, data, 0, length);
            written = length;
            if (store != null)
                store.closeRecordStore();
            return written;
        } catch (RecordStoreException e) {
            written = -1;
        }
        return written;
    }

    /**
     * Returns record index + 1 of the store, or null when the store cannot be opened or holds
     * fewer records than that.
     */
    public static byte[] loadRecord(String storeName, int index) {
        index++;
        byte data[];
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() < index) {
                return null;
            }
            data = store.getRecord(index);
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException e) {
            data = null;
        }
        return data;
    }

    // Draws the string at every one-pixel offset around the position to form an outline.
    public static void drawOutlinedString(String text, Graphics graphics, int x, int y, int anchor) {
        // Nine draws cover the 3x3 block, the centre included. Callers then draw the text once
        // more in its own colour on top.
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    /**
     * Returns the pixel width of text in the given font; the added term is always 0.
     */
    public static int getStringWidth(Font textFont, String text) {
        return textFont.stringWidth(text) + text.length() * 0;
    }

    // Word-wraps the text into lines of at most maxWidth pixels and returns the y below the
    // last line. A '\u00a7' forces a line break, "&n" inserts strings[n - 1]. With flag 2 the
    // text is measured first and then drawn vertically centred on y.
    public static int drawWrappedText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor, int face,
            int style, int size, int lineHeight, int maxWidth, int color, int flags, int outlineColor) {
        String text = buffer.toString();
        // The font is kept in a static field, so later text code reuses it.
        font = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(font);
        }
        // pos indexes the next word in text. consumed counts characters already placed or dropped,
        // so the loop ends when consumed reaches length.
        int pos = 0;
        int consumed = 0;
        int length = text.length();
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        // A measuring pass starts at y 0, so the final y equals the total height.
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (consumed < length) {
            // A word runs up to and including the next space; without a space it runs to the end
            // of the text.
            int spaceIndex = text.indexOf(" ", pos);
            if (spaceIndex == -1) {
                spaceIndex = text.length() - 1;
            }
            // Every '<' is shown as '/'.
            String word = text.substring(pos, spaceIndex + 1).replace('<', '/');
            // A break marker ends the word before it, and the marker itself counts as consumed.
            int breakIndex = word.indexOf("\u00a7");
            if (breakIndex != -1) {
                word = word.substring(0, breakIndex);
                consumed++;
            } else if (word.indexOf("&") != -1) {
                int insertIndex = 0;
                int k;
                for (k = 1; k < word.length(); k++) {
                    if (word.charAt(k) != ' ') {
                        insertIndex = 10 * insertIndex + (word.charAt(k) - 48);
                    }
                }
                String insert = strings[insertIndex - 1].toString();
                text = new StringBuffer().append(text.substring(0, pos)).append(insert).append(text.substring(pos + k))
                        .toString();
                consumed += k;
                length += insert.length();
                word = "";
            } else {
                pos += word.length();
            }
            // The line is emitted when adding the word would exceed maxWidth, when the placed
            // characters reach the end of the text, or at a break marker. The word then starts the
            // next line.
            if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    + line.length() * 0 > maxWidth || consumed + line.length() >= length || breakIndex != -1) {
                // At a break marker, the word before it joins the line if it still fits, and pos
                // jumps past the marker.
                if (breakIndex != -1) {
                    if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                            + line.length() * 0 < maxWidth) {
                        line.append(word);
                        pos += breakIndex + 1;
                    }
                    word = "";
                }
                // A measuring pass only advances y.
                if ((flags & 2) == 0) {
                    if (graphics != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = line.length() * 0 >> 1;
                        }
                        // Flag 1 draws an outline in outlineColor under the text.
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(line.toString(), graphics, x - shift, y + 2, anchor);
                        }
                        graphics.setColor(color);
                        // Each line is drawn 2 pixels below its y.
                        graphics.drawString(line.toString(), x - shift, y + 2, anchor);
                    }
                    int lineWidth = getStringWidth(font, line.toString()) + line.length() * 0;
                    // Tracks the widest line for callers that size a box around the text.
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
            }
            line.append(word);
        }
        // Example: three lines of height 16 measure 48, so the second pass draws the text from 24
        // pixels above the given y, centring it on that y.
        if ((flags & 2) != 0) {
            return drawWrappedText(buffer, graphics, x, startY - (y >> 1), anchor, face, style, size, lineHeight,
                    maxWidth, color, flags & ~2, outlineColor);
        }
        return y;
    }

    /**
     * Loads "/Z/" + name + ".png" and records its size in lastImageWidth and lastImageHeight. Any
     * failure returns null and leaves those sizes unchanged.
     */
    public static Image loadImage(String name) {
        String path = "/Z/" + name + ".png";
        try {
            Image image = Image.createImage(path);
            // Remember the size of the last loaded image.
            lastImageWidth = image.getWidth();
            lastImageHeight = image.getHeight();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics graphics) {
        int innerWidth = width - 4;
        // Draws a white background, then a one-pixel border, then a fill inset by 2 pixels.
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        // The fill is value/max of the inner width, width - 4. With width 156 and progress 25 of 50,
        // it is 76 pixels.
        int fillWidth = (value * innerWidth) / max;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

    /**
     * Filters raw key codes before they reach the bit mapping; a result of 0 means the key is
     * ignored. 42 is the MIDP star key.
     */
    public int mapKey(int keyCode) {
        if (keyCode == 42) {
            keyCode = 0;
        }
        if (keyCode == -10) {
            keyCode = 0;
        }
        // While the item menu is open during play, keys 1, 3 and 7 are ignored.
        if (menuState == 0 && menuObjIndex != -1 && (keyCode == 49 || keyCode == 51 || keyCode == 55)) {
            keyCode = 0;
        }
        // In menus, '#' is dropped. Digits 1, 3, 7, 9 and 0 are dropped on every screen except
        // name entry, which needs all digits for multi-tap input.
        if (menuState != 0) {
            if (keyCode == 35) {
                keyCode = 0;
            }
            if (menuState != 11 && (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57 || keyCode == 48)) {
                keyCode = 0;
            }
        }
        // These two codes become soft-key bits: the first queues 256, and the second turns into
        // '#' and also queues 512.
        if (keyCode == 142) {
            keyCode = 0;
            queueKeyPress(256);
        }
        if (keyCode == 135) {
            keyCode = 35;
            queueKeyPress(512);
        }
        return keyCode;
    }

    /**
     * Queues the release of the same bits that keyPressed queues for this code, so each press is
     * later undone.
     */
    public void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        if (keyCode == 0) {
            return;
        }
        // Digit keys act as directions, with 1, 3, 7 and 9 as diagonals. For example, key 1 gives
        // 5, which is left plus up.
        if (keyCode == 49) {
            queueKeyRelease(5);
        } else if (keyCode == 50) {
            queueKeyRelease(4);
        } else if (keyCode == 51) {
            queueKeyRelease(6);
        } else if (keyCode == 52) {
            queueKeyRelease(1);
        } else if (keyCode == 53) {
            // The centre key 5 confirms with bit 16 during play but gives bit 1024 in menus.
            if (menuState == 0) {
                queueKeyRelease(16);
            } else {
                queueKeyRelease(1024);
            }
        } else if (keyCode == 54) {
            queueKeyRelease(2);
        } else if (keyCode == 55) {
            queueKeyRelease(9);
        } else if (keyCode == 56) {
            queueKeyRelease(8);
        } else if (keyCode == 57) {
            queueKeyRelease(10);
        } else if (keyCode == 48) {
            queueKeyRelease(32);
        } else if (keyCode == -3) {
            queueKeyRelease(1);
        } else if (keyCode == -4) {
            queueKeyRelease(2);
        } else if (keyCode == -1) {
            queueKeyRelease(4);
        } else if (keyCode == -2) {
            queueKeyRelease(8);
        } else if (keyCode == -6 && leftSoftText != null) {
            // Soft keys carry two bits each: 272 is 256 plus the confirm bit 16, and 640 is 512
            // plus 128.
            queueKeyRelease(272);
        } else if (keyCode == -7 && rightSoftText != null) {
            queueKeyRelease(640);
        } else if (keyCode == -8) {
            queueKeyRelease(128);
        } else {
            // Any other code is mapped through its MIDP game action. FIRE gives 80, the confirm
            // bit plus 64.
            int action = getGameAction(keyCode);

            if (action == UP) {
                queueKeyRelease(4);
            } else if (action == DOWN) {
                queueKeyRelease(8);
            } else if (action == LEFT) {
                queueKeyRelease(1);
            } else if (action == RIGHT) {
                queueKeyRelease(2);
            } else if (action == FIRE) {
                queueKeyRelease(80);
            } else if (action == GAME_A) {
                queueKeyRelease(16);
            } else if (action == GAME_B) {
                queueKeyRelease(16);
            } else if (action == GAME_C) {
                queueKeyRelease(16);
            } else if (action == GAME_D) {
                queueKeyRelease(16);
            }
        }
    }

    /**
     * Maps the code as keyReleased does and queues it as a press. It also records lastKey and
     * counts repeats of the same key for multi-tap name entry.
     */
    public void keyPressed(int keyCode) {
        keyCode = mapKey(keyCode);
        if (keyCode == 0) {
            return;
        }
        prevFrameTick = frameTick;
        // Example: pressing 2 three times in a row leaves keyRepeat at 2.
        if (lastKey == keyCode) {
            keyRepeat++;
        } else {
            keyRepeat = 0;
        }
        lastKey = keyCode;
        if (keyCode == 49) {
            queueKeyPress(5);
        } else if (keyCode == 50) {
            queueKeyPress(4);
        } else if (keyCode == 51) {
            queueKeyPress(6);
        } else if (keyCode == 52) {
            queueKeyPress(1);
        } else if (keyCode == 53) {
            if (menuState == 0) {
                queueKeyPress(16);
            } else {
                queueKeyPress(1024);
            }
        } else if (keyCode == 54) {
            queueKeyPress(2);
        } else if (keyCode == 55) {
            queueKeyPress(9);
        } else if (keyCode == 56) {
            queueKeyPress(8);
        } else if (keyCode == 57) {
            queueKeyPress(10);
        } else if (keyCode == 48) {
            queueKeyPress(32);
        } else if (keyCode == -3) {
            queueKeyPress(1);
        } else if (keyCode == -4) {
            queueKeyPress(2);
        } else if (keyCode == -1) {
            queueKeyPress(4);
        } else if (keyCode == -2) {
            queueKeyPress(8);
        } else if (keyCode == -6 && leftSoftText != null) {
            queueKeyPress(272);
        } else if (keyCode == -7 && rightSoftText != null) {
            queueKeyPress(640);
        } else if (keyCode == -8) {
            queueKeyPress(128);
        } else {
            int action = getGameAction(keyCode);

            if (action == UP) {
                queueKeyPress(4);
            } else if (action == DOWN) {
                queueKeyPress(8);
            } else if (action == LEFT) {
                queueKeyPress(1);
            } else if (action == RIGHT) {
                queueKeyPress(2);
            } else if (action == FIRE) {
                queueKeyPress(80);
            } else if (action == GAME_A) {
                queueKeyPress(16);
            } else if (action == GAME_B) {
                queueKeyPress(16);
            } else if (action == GAME_C) {
                queueKeyPress(16);
            } else if (action == GAME_D) {
                queueKeyPress(16);
            }
        }
    }

    /**
     * Runs on the key event thread while the frame thread reads the queues, hence synchronized.
     * The bits take effect at once in pendingKeys, and one queue step later in queuedKeys.
     */
    public synchronized void queueKeyPress(int keys) {
        pendingKeys |= keys;
        pressQueue[queueTail++] |= keys;
        // Masking with 15 wraps the index within the 16 slots.
        queueTail &= 0xf;
    }

    public synchronized void queueKeyRelease(int keys) {
        // 2047 covers all 11 key bits, so subtracting keys clears its bits, assuming keys holds
        // only key bits. queueKeyRelease(2047) clears everything.
        pendingKeys &= 2047 - keys;
        releaseQueue[queueTail++] |= keys;
        queueTail &= 0xf;
    }

    /**
     * Play reads held keys straight from pendingKeys, so a press and release that both land
     * between two frames leave no trace here.
     */
    public void updateKeyState() {
        keyState = pendingKeys;
        keysPressed = (keyState ^ prevKeyState) & keyState;
        prevKeyState = keyState;
    }

    // Applies one queued press/release step per frame so short taps are not lost.
    public synchronized void advanceKeyQueue() {
        // Releases are applied before presses of the same slot. After resetInput, head is 15 and
        // tail 0, so a press queued into slot 0 shows on the second frame and a release in slot 1
        // clears it on the third.
        queuedKeys &= 2047 - releaseQueue[queueHead];
        queuedKeys |= pressQueue[queueHead];
        pressQueue[queueHead] = releaseQueue[queueHead] = 0;
        // The head stops at the tail, so it never passes slots that no event has written yet.
        if (queueHead != queueTail) {
            queueHead = (queueHead + 1) & 0xf;
        }
        keyState = queuedKeys;
        keysPressed = (keyState ^ prevKeyState) & keyState;
        prevKeyState = keyState;
    }

    /**
     * renderFrame calls this on every screen change, so keys held across the change do not act on
     * the new screen.
     */
    public synchronized void resetInput() {
        // Clears the key state and both key queues.
        frameTick = 0;
        while (frameTick < 16) {
            releaseQueue[frameTick] = 0;
            pressQueue[frameTick] = 0;
            frameTick++;
        }
        keyRepeat = 0;
        prevFrameTick = 0;
        lastKey = 0;
        keysPressed = 0;
        prevKeyState = 0;
        keyState = 0;
        queuedKeys = 0;
        pendingKeys = 0;
        queueTail = 0;
        queueHead = 15;
    }

    /**
     * Drops the current language strings and the shared font so loadLanguageStrings can replace
     * them. Menus reload the strings when dataStrings is null.
     */
    public void releaseTextData() {
        font = null;
        if (dataStrings != null) {
            for (int i = 0; i < 91; i++) {
                dataStrings[i] = null;
            }
            dataStrings = null;
        }
        System.gc();
    }

    /**
     * Reads block languageIndex of "Data.dat", where each block is 91 zero-terminated strings. A
     * negative index, as indexOf returns for an unknown language, skips nothing and loads the
     * first block.
     */
    public void loadLanguageStrings(int languageIndex) {
        releaseTextData();

        try {
            InputStream stream = getClass().getResourceAsStream("Data.dat");
            dataStrings = new StringBuffer[91];

            // skip the zero-terminated strings of the preceding languages
            for (; languageIndex > 0; languageIndex--) {
                for (int i = 0; i < 91; i++) {
                    for (int stringByte = stream.read(); stringByte != 0; stringByte = stream.read()) {
                    }
                }
            }

            for (int i = 0; i < 91; i++) {
                dataStrings[i] = new StringBuffer();
                for (int stringByte = stream.read(); stringByte != 0; stringByte = stream.read()) {
                    dataStrings[i].append((char) stringByte);
                }
            }
            stream.close();
        } catch (IOException e) {
        }

        // uiStrings then takes the first 41 entries by reference.
        uiStrings = null;
        System.gc();
        uiStrings = new StringBuffer[41];
        for (int i = 0; i < 41; i++) {
            uiStrings[i] = dataStrings[i];
        }
    }

    /**
     * Clears the previous sheet and its images before reading, so their memory can be reclaimed
     * first. Returns the number of frames.
     */
    public int loadSpriteSheet(String resourceName, String prefix, int offset) {
        frameOffsetY = null;
        frameOffsetX = null;
        frameHeight = null;
        frameWidth = null;
        frameSrcY = null;
        frameSrcX = null;
        frameImage = null;
        sharedSheet = null;
        System.gc();
        resourcePrefix = prefix;
        try {
            InputStream stream = getClass().getResourceAsStream(resourceName);
            // The sheet data starts at the given offset inside the resource. After 4 bytes comes a
            // 32-bit little-endian frame count and then 12 bytes per frame.
            stream.skip(offset);

            // header value that is not used
            stream.read();
            stream.read();
            stream.read();
            stream.read();

            // number of frames
            frameCount = stream.read();
            frameCount |= stream.read() << 8;
            frameCount |= stream.read() << 16;
            frameCount |= stream.read() << 24;

            frameSrcX = new int[frameCount];
            frameSrcY = new int[frameCount];
            frameWidth = new int[frameCount];
            frameHeight = new int[frameCount];
            frameOffsetX = new int[frameCount];
            frameOffsetY = new int[frameCount];

            for (int frame = 0; frame < frameCount; frame++) {
                frameSrcX[frame] = stream.read();
                frameSrcX[frame] |= stream.read() << 8;
                frameSrcY[frame] = stream.read();
                frameSrcY[frame] |= stream.read() << 8;
                frameWidth[frame] = stream.read();
                frameWidth[frame] |= stream.read() << 8;
                frameHeight[frame] = stream.read();
                frameHeight[frame] |= stream.read() << 8;

                // the drawing offsets are signed 16-bit values
                frameOffsetX[frame] = stream.read();
                int frameOffsetXHigh = stream.read();
                // Example: a low byte of 0xFE and a high byte of 0xFF give 254 | -256, which is
                // -2.
                if (frameOffsetXHigh > 127) {
                    frameOffsetXHigh -= 256;
                }
                frameOffsetX[frame] |= frameOffsetXHigh << 8;
                frameOffsetY[frame] = stream.read();
                int frameOffsetYHigh = stream.read();
                if (frameOffsetYHigh > 127) {
                    frameOffsetYHigh -= 256;
                }
                frameOffsetY[frame] |= frameOffsetYHigh << 8;
            }
            stream.close();
        } catch (IOException e) {
        }
        return frameCount;
    }

    /**
     * Draws a frame at its stored size; a negative frame number draws the same frame.
     */
    public void drawSprite(int x, int y, int frame, int mode, Graphics g, Graphics g2, int boxWidth, int boxHeight) {
        int index = Math.abs(frame);
        drawFrame(x, y, frame, frameWidth[index], frameHeight[index], mode, g, g, boxWidth, boxHeight);
    }

    /**
     * Draws a frame so that its anchor lands on x, y, clipped to the current clip, which is
     * restored afterwards.
     */
    public void drawFrame(int x, int y, int frame, int width, int height, int mode, Graphics g, Graphics g2, int boxWidth, int boxHeight) {
        if (frame < 0) {
            frame = -frame;
        }

        int frameLeft = x - frameOffsetX[frame];
        int frameTop = y - frameOffsetY[frame];
        int X = g.getClipX();
        int Y = g.getClipY();
        int W = g.getClipWidth();
        int H = g.getClipHeight();
        int x1 = frameLeft;
        int y1 = frameTop;
        int w1 = width;
        int h1 = height;
        // Intersects the frame rectangle with the current clip. Example: with clip 0, 0, 176, 188,
        // a 20-pixel-wide frame at x -5 is reduced to x 0 and width 15.
        if (x1 + w1 > X + W) {
            w1 = X + W - x1;
        }
        if (y1 + h1 > Y + H) {
            h1 = Y + H - y1;
        }
        if (x1 < X) {
            w1 -= X - x1;
            x1 = X;
        }
        if (y1 < Y) {
            h1 -= Y - y1;
            y1 = Y;
        }
        if (w1 <= 0 || h1 <= 0) {
            return;
        }

        // Clipping to the frame lets a whole image be drawn while only the frame's area shows.
        g.setClip(x1, y1, w1, h1);
        if ((frameSrcX[frame] & 0x8000) == 32768) {
            // frame is a region of the shared sheet
            if (sharedSheet == null) {
                sharedSheet = loadNumberedImage(sharedSheet, "MMM");
            }
            // The sheet is shifted so the frame's source area lands at frameLeft, frameTop. A srcX
            // of 0x8020 places the sheet 32 pixels left of frameLeft.
            int sheetX = frameLeft - (frameSrcX[frame] & 0x7fff);
            int sheetY = frameTop - frameSrcY[frame];
            g.drawImage(sharedSheet, sheetX, sheetY, 0);
        } else {
            // frame has its own image file
            if (frameImage == null || lastFrameIndex != frame) {
                lastFrameIndex = frame;
                frameImage = loadNumberedImage(frameImage, Integer.toString(frame));
            }
            g.drawImage(frameImage, frameLeft, frameTop, 0);
        }
        g.setClip(X, Y, W, H);
    }

    public Image createBlankImage(Image image, int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Loads "/Z/" + resourcePrefix + name + ".png", padding names shorter than three characters
     * with zeros, so "7" becomes "007". On failure the image passed in is returned.
     */
    public Image loadNumberedImage(Image image, String name) {
        try {
            if (name.length() > 2) {
                image = Image.createImage("/Z/" + resourcePrefix + name + ".png");
            } else if (name.length() == 2) {
                image = Image.createImage("/Z/" + resourcePrefix + "0" + name + ".png");
            } else {
                image = Image.createImage("/Z/" + resourcePrefix + "00" + name + ".png");
            }
        } catch (IOException e) {
        }
        return image;
    }

    public void fillBackground(int color) {
        // Covers the full 176 by 208 screen.
        backBuffer.setClip(0, 0, 176, 208);
        backBuffer.setColor(color);
        backBuffer.fillRect(0, 0, 176, 208);
    }

    public InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    public void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * A failed read and the end of the stream both give -1.
     */
    public byte readByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a little-endian 16-bit value whose high byte stays signed. Bytes 0x34, 0x12 give
     * 0x1234, and a high byte of 128 or more gives a negative result.
     */
    public int readUnsignedShort(InputStream stream) {
        return unsignedByte(readByte(stream)) + 256 * readByte(stream);
    }

    /**
     * Fills data[offset] to data[offset + length - 1], one byte at a time.
     */
    public int readBytes(InputStream stream, byte data[], int offset, int length) {
        try {
            for (int n = 0; n < length; n++) {
                data[offset + n] = readByte(stream);
            }
            return -1;
        } catch (Exception e) {
        }
        return -1;
    }

    public int skipBytes(InputStream stream, int count) {
        try {
            return (int) stream.skip(count);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return !(left1 > right2 || right1 < left2 || top1 > bottom2 || bottom1 < top2);
    }

    /**
     * The test is inclusive on all four sides.
     */
    public boolean pointInRect(int left, int top, int right, int bottom, int x, int y) {
        return !(x < left || x > right || y < top || y > bottom);
    }

    /**
     * Loads the save, or creates a blank one when none exists.
     */
    public void loadSaveData() {
        openSaveData();
        if (saveData == null) {
            // no save yet: start with an empty one named "AAAA"
            saveData = new byte[1781];
            for (int i = 0; i < 1781; i++) {
                saveData[i] = 0;
            }
            saveData[3] = saveData[2] = saveData[1] = saveData[0] = 65;
            flushSaveData();
        }
    }

    public void openSaveData() {
        // Reads record index 0 of the store "SW", which is null when it does not exist yet.
        saveData = loadRecord("SW", 0);
        saveDirty = 0;
    }

    public void flushSaveData() {
        // Writes the whole 1781-byte image, but only after changes have been made.
        if (saveDirty != 0) {
            saveRecord("SW", 0, 1781, saveData);
            saveDirty = 0;
        }
    }

    public byte getSaveByte(int offset) {
        return saveData[offset];
    }

    /**
     * Every setter counts a change, so the next flush writes.
     */
    public void setSaveByte(int offset, int value) {
        saveData[offset] = (byte) value;
        saveDirty++;
    }

    /**
     * Clears everything from byte 28 on while keeping the name. It then sets byte 124 to 1, which
     * the play menu reads as progress and the stage view as level 0 being open, and sets bytes 170
     * and 174 to -1, the values read as none.
     */
    public void resetSaveData() {
        for (int i = 28; i < 1781; i++) {
            saveData[i] = 0;
        }
        saveData[124] = 1;
        saveData[170] = -1;
        saveData[174] = -1;
        saveDirty++;
    }

    public void setSaveInt(int level, int score) {
        // Score of a level at bytes 28 + 4 * level, little-endian, so level 2 uses bytes 36 to 39.
        int offset = 28 + level * 4;
        saveData[offset++] = (byte) (score & 0xff);
        saveData[offset++] = (byte) (score >> 8 & 0xff);
        saveData[offset++] = (byte) (score >> 16 & 0xff);
        saveData[offset] = (byte) (score >> 24 & 0xff);
        saveDirty++;
    }

    /**
     * Reads back what setSaveInt stores, with each byte made unsigned.
     */
    public int getSaveInt(int level) {
        int offset = 28 + level * 4;
        return unsignedByte(saveData[offset++]) + (unsignedByte(saveData[offset++]) << 8) + (unsignedByte(saveData[offset++]) << 16)
                + (unsignedByte(saveData[offset]) << 24);
    }

    /**
     * Returns bytes 0 to 3 of the save as characters.
     */
    public char[] getSaveName() {
        char[] name = new char[4];
        for (int i = 0; i < 4; i++) {
            name[i] = (char) saveData[0 + i];
        }
        return name;
    }

    /**
     * Stores the first four characters, one byte each; name must hold at least four.
     */
    public void setSaveName(StringBuffer name) {
        for (int i = 0; i < 4; i++) {
            saveData[0 + i] = (byte) name.charAt(i);
        }
        saveDirty++;
    }

    // Appends an object index to the level's list of already collected objects.
    public void addSaveEntry(int level, int object) {
        // Byte 281 + 100 * level counts the entries that follow it. Example: level 1 keeps its
        // count at 381, so its first entry goes to 382 and the count becomes 1.
        int offset = 281 + level * 100;
        int countOffset = offset++;
        int entryOffset = offset + saveData[countOffset]++;
        saveData[entryOffset] = (byte) object;
        saveDirty++;
    }

    // Removes the objects that were already collected in this level.
    public void applyEntries(int level) {
        // Removes each listed slot, so objects collected earlier do not appear again.
        int offset = 281 + level * 100;
        byte count = saveData[offset++];
        for (int k = 0; k < count; k++) {
            removeObject(saveData[offset++]);
        }
    }

    // Loads the level one part per call; returns the progress in percent.
    public int loadLevelAssets(int level) {
        // Tilesets, tile types and backgrounds all depend on the world, level / 5.
        tileSetIndex = level / 5;
        verticalScroll = 0;
        int count = 0;
        // Loading an image takes a whole call. The next call continues with the image's width in
        // 16-pixel tiles.
        if (tileSetIndex == 0) {
            if (tilesetA == null) {
                tilesetA = loadImage("tileseta");
                return 0;
            }
            count = tilesetA.getWidth() / 16;
        }
        if (tileSetIndex == 1) {
            if (tilesetB == null) {
                tilesetB = loadImage("tilesetb");
                return 0;
            }
            count = tilesetB.getWidth() / 16;
        }
        if (tileSetIndex == 2) {
            if (tilesetC == null) {
                tilesetC = loadImage("tilesetc");
                return 0;
            }
            count = tilesetC.getWidth() / 16;
        }
        if (tileTypes == null) {
            // "tileset" holds, for each world, a count byte followed by that many type bytes;
            // earlier worlds are skipped.
            InputStream stream = openResource("tileset");
            for (int world = 0; world <= tileSetIndex; world++) {
                count = unsignedByte(readByte(stream));
                if (world < tileSetIndex) {
                    skipBytes(stream, count);
                } else {
                    tileTypes = new byte[count];
                    readBytes(stream, tileTypes, 0, count);
                }
            }

            closeStream(stream);
            // Only the low nibble of each type byte matters. 1 becomes -1, 2 becomes 12, 3 becomes
            // 98, 4 becomes 99, and every other value becomes 16; these are the classes
            // probeGround tests.
            for (int tile = 0; tile < count; tile++) {
                int type = tileTypes[tile] & 0xf;
                tileTypes[tile] = 16;
                if (type == 1) {
                    tileTypes[tile] = -1;
                }
                if (type == 2) {
                    tileTypes[tile] = 12;
                }
                if (type == 4) {
                    tileTypes[tile] = 99;
                }
                if (type == 3) {
                    tileTypes[tile] = 98;
                }
            }
            return 20;
        }
        if (tileMapData == null) {
            // "moduleset" is a count byte followed by 16 tile numbers per module.
            InputStream stream = openResource("moduleset");
            byte moduleCount = readByte(stream);
            tileMapData = new byte[moduleCount * 4 * 4];
            for (int module = 0; module < moduleCount; module++) {
                readBytes(stream, tileMapData, module * 4 * 4, 16);
            }

            closeStream(stream);
            return 40;
        }
        if (levelTiles == null) {
            // "levelset" holds, for each level, a column byte and a row byte followed by one
            // module number per cell; earlier levels are skipped.
            InputStream stream = openResource("levelset");
            for (int n = 0; n <= level; n++) {
                levelCols = readByte(stream);
                levelRows = readByte(stream);
                levelCellCount = levelCols * levelRows;
                if (n < level) {
                    skipBytes(stream, levelCellCount);
                } else {
                    levelTiles = new byte[levelCellCount];
                    readBytes(stream, levelTiles, 0, levelCellCount);
                }
            }

            closeStream(stream);
            // A cell is 4 tiles of 16 pixels, so 10 columns make a level 640 pixels wide.
            levelWidth = levelCols * 4 * 16;
            levelHeight = levelRows * 4 * 16;
            cameraX = 0;
            cameraY = 0;
            return 60;
        }
        if (tileLayer == null) {
            // A layer of 12 by 14 tiles is larger than the 176 by 188 view, which leaves spare
            // tiles to refill while scrolling.
            tileColumns = 12;
            layerWidth = tileColumns * 16;
            viewX = 0;
            tileRows = 13;
            tileRows++;
            layerHeight = tileRows * 16;
            viewY = 0;
            if (tileSetIndex == 0) {
                tileLayer = new TiledLayer(tileColumns, tileRows, tilesetA, 16, 16);
            }
            if (tileSetIndex == 1) {
                tileLayer = new TiledLayer(tileColumns, tileRows, tilesetB, 16, 16);
            }
            if (tileSetIndex == 2) {
                tileLayer = new TiledLayer(tileColumns, tileRows, tilesetC, 16, 16);
            }
            return 80;
        }
        return 100;
    }

    // The tile layer is a wrapping buffer, so it may be painted up to four times.
    public void drawTileLayer() {
        // Example: cameraX 300 with layerWidth 192 gives offset 108. Only 84 pixels of the layer
        // remain to the right of that, so a second copy is drawn 192 pixels further on.
        backBuffer.setClip(viewX, viewY, 176, 188);
        int offsetX = cameraX % layerWidth;
        int offsetY = cameraY % layerHeight;
        tileLayer.setPosition(viewX - offsetX, viewY - offsetY);
        tileLayer.paint(backBuffer);
        if (layerWidth - offsetX < 176) {
            tileLayer.setPosition(viewX - offsetX + layerWidth, viewY - offsetY);
            tileLayer.paint(backBuffer);
        }
        if (layerHeight - offsetY < 196) {
            tileLayer.setPosition(viewX - offsetX, viewY - offsetY + layerHeight);
            tileLayer.paint(backBuffer);
            if (layerWidth - offsetX < 176) {
                tileLayer.setPosition(viewX - offsetX + layerWidth, viewY - offsetY + layerHeight);
                tileLayer.paint(backBuffer);
            }
        }
    }

    /**
     * Keeps the tileset images, so the next level of the same world reuses them.
     */
    public void releaseLevelData() {
        tileMapData = null;
        levelTiles = null;
        spareTileset = null;
        tileTypes = null;
        tileLayer = null;
        System.gc();
    }

    /**
     * Places the camera so that x, y appears 88 pixels from the left and 137 from the top, and
     * clamps it at 0. followCamera then bounds it, and every layer row is filled.
     */
    public void centerCameraAt(int x, int y) {
        cameraX = x - 88 - 0;
        cameraY = y - 98 - 39;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        followCamera(x, y);
        drawTileRows();
    }

    public void followCamera(int x, int y) {
        // The view target is lowered by verticalScroll while the player looks down.
        clampCamera(x - 88 - 0, y - 98 - 39 + verticalScroll);
    }

    // Moves the camera towards the target by at most 16 pixels per axis and refills the
    // tile row and column that scrolled into view.
    public void clampCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Keeps the view inside the level.
        if (x > levelWidth - 176) {
            x = levelWidth - 176;
        }
        if (y > levelHeight - 196) {
            y = levelHeight - 196;
        }
        boolean canScrollRight = true;
        // Example: cameraX 100 and a target of 140 give 116 on this frame.
        if (cameraX <= x) {
            canScrollRight = true;
            if (cameraX + 16 < x) {
                x = cameraX + 16;
            }
        } else {
            canScrollRight = false;
            if (cameraX - 16 > x) {
                x = cameraX - 16;
            }
        }
        cameraX = x;
        boolean canScrollDown = true;
        if (cameraY <= y) {
            canScrollDown = true;
            if (cameraY + 16 < y) {
                y = cameraY + 16;
            }
        } else {
            canScrollDown = false;
            if (cameraY - 16 > y) {
                y = cameraY - 16;
            }
        }
        cameraY = y;
        // A move of at most 16 pixels crosses at most one tile edge, so refilling the leading
        // column and row keeps the layer current.
        if (!canScrollRight) {
            fillTileColumn(cameraX, cameraY);
        } else {
            fillTileColumn(cameraX + 176, cameraY);
        }
        if (!canScrollDown) {
            fillTileRow(cameraX, cameraY);
        } else {
            fillTileRow(cameraX, cameraY + 196);
        }
        // Objects more than 32 pixels outside the view are no longer near.
        activeLeft = cameraX - 32;
        activeTop = cameraY - 32;
        activeRight = cameraX + 176 + 32;
        activeBottom = cameraY + 196 + 32;
    }

    /**
     * Refills every row of the layer from the camera position, which is needed after the camera
     * jumps.
     */
    public void drawTileRows() {
        for (int i = 0; i < tileRows; i++) {
            fillTileRow(cameraX, cameraY + (i << 4));
        }
    }

    /**
     * Copies one column of tiles into the wrapping layer, from y down to the level bottom or at
     * most tileRows tiles.
     */
    public void fillTileColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= levelWidth) {
            x = levelWidth - 1;
        }
        // Pixel to tile: column is the tile column in the level and layerColumn the matching column
        // in the wrapping layer. moduleColumn and moduleRow are the position inside the 4x4 module,
        // and tile indexes tileMapData as module * 16 + moduleColumn + moduleRow * 4.
        int column = x >> 4;
        int layerColumn = column % tileColumns;
        int row = y >> 4;
        int layerRow = row % tileRows;
        int moduleColumn = column & 3;
        int moduleRow = row & 3;
        int cell = (column >> 2) + ((row >> 2) * levelCols);
        int tile = (levelTiles[cell] << 4) + moduleColumn + (moduleRow << 2);
        // Example: levelHeight 640 and y 600 give (39 >> 4), which is 2 tiles.
        int count = (levelHeight - 1 - y) >> 4;
        if (count >= tileRows) {
            count = tileRows;
        }
        for (int n = 0; n < count; n++) {
            setTileCell(layerColumn, layerRow, tileMapData[tile]);
            layerRow++;
            if (layerRow == tileRows) {
                layerRow = 0;
            }
            // On passing the bottom of a module, the copy moves to the cell below and restarts at
            // its top row.
            if (++moduleRow == 4) {
                cell += levelCols;
                moduleRow = 0;
                tile = (levelTiles[cell] << 4) + moduleColumn + (moduleRow << 2);
            } else {
                tile += 4;
            }
        }
    }

    /**
     * Copies one row of tiles into the wrapping layer, from x to the level's right edge or at most
     * tileColumns tiles.
     */
    public void fillTileRow(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= levelHeight) {
            y = levelHeight - 1;
        }
        int column = x >> 4;
        int layerColumn = column % tileColumns;
        int row = y >> 4;
        int layerRow = row % tileRows;
        int moduleColumn = column & 3;
        int moduleRow = row & 3;
        int cell = (column >> 2) + ((row >> 2) * levelCols);
        int tile = (levelTiles[cell] << 4) + moduleColumn + (moduleRow << 2);
        int count = (levelWidth - 1 - x) >> 4;
        if (count >= tileColumns) {
            count = tileColumns;
        }
        for (int n = 0; n < count; n++) {
            setTileCell(layerColumn, layerRow, tileMapData[tile]);
            layerColumn++;
            if (layerColumn == tileColumns) {
                layerColumn = 0;
            }
            // On passing a module's right edge, the copy moves to the next cell and restarts at
            // its left column.
            if (++moduleColumn == 4) {
                cell++;
                moduleColumn = 0;
                tile = (levelTiles[cell] << 4) + moduleColumn + (moduleRow << 2);
            } else {
                tile++;
            }
        }
    }

    public void setTileCell(int column, int row, int tile) {
        // Bytes from tileMapData are signed, so tile 200 arrives as -56 and is turned back into
        // 200.
        if (tile < 0) {
            tile += 256;
        }
        // Tile 44 is left empty. TiledLayer numbers its tiles from 1 and uses cell value 0 for
        // empty, so every other tile is stored as tile + 1.
        if (tile != 44) {
            tileLayer.setCell(column, row, tile + 1);
        } else {
            tileLayer.setCell(column, row, 0);
        }
    }

    // Searches up to maxTiles tiles vertically from (x, y) for a ground tile and returns its y.
    // hazardFlag receives the tile type found (99: fell out of the level, 98: level exit).
    public int probeGround(int x, int y, int maxTiles) {
        // -1 marks that no tile has been read. Positions within 8 pixels of either side, or above
        // the top, return y - 100, which callers read as ground far above, so the move is refused.
        hazardFlag = -1;
        if (x < 8) {
            return y - 100;
        }
        if (y < 0) {
            return y - 100;
        }
        // Below the bottom edge counts as falling out of the level, reported as 99 with a y far
        // below y.
        if (y > levelHeight) {
            hazardFlag = 99;
            return y + 100;
        }
        if (x >= levelWidth - 8) {
            return y - 100;
        }
        int column = x >> 4;
        int row = y >> 4;
        int moduleColumn = column & 3;
        int moduleRow = row & 3;
        int cellColumn = column >> 2;
        int cellRow = row >> 2;
        // Index of the 64-pixel level cell. moduleColumn and moduleRow pick the tile inside that
        // cell's 4x4 module.
        int cell = cellColumn + (cellRow * levelCols);
        int tileType = 0;
        // Class 16 moves the search one tile down and class -1 one tile up; any class from 0 to 15
        // stops it.
        for (int n = 0; n < maxTiles; n++) {
            if (cell < 0 || cell >= levelCellCount) {
                return y - 100;
            }
            int tileIndex = (levelTiles[cell] << 4) + moduleColumn + (moduleRow << 2);
            int tile = tileMapData[tileIndex];
            if (tile < 0) {
                tile += 256;
            }
            tileType = tileTypes[tile];
            if (hazardFlag == -1) {
                hazardFlag = tileType;
            }
            if (tileType == 99) {
                hazardFlag = tileType;
                return y;
            }
            if (tileType == 98) {
                hazardFlag = tileType;
                return y;
            }
            if (tileType < 16 && tileType >= 0) {
                break;
            }
            if (tileType > 0) {
                moduleRow++;
                if (moduleRow == 4) {
                    cellRow++;
                    cell += levelCols;
                    moduleRow = 0;
                }
            } else {
                moduleRow--;
                if (moduleRow == -1) {
                    cellRow--;
                    cell -= levelCols;
                    moduleRow = 3;
                }
            }
        }

        // Returns the top of the tile where the search stopped, in pixels, plus its class.
        // Example: from y 150, row 9 has class 16 and row 10 class 12, giving 160 + 12 = 172.
        return ((cellRow << 2) + moduleRow << 4) + tileType;
    }

    /**
     * Loads the background of world level / 5 if needed and sets its colours and size. It finishes
     * in one call, so it always returns 100.
     */
    public int loadBackground(int level, int j) {
        bgIndex = level / 5;
        horizonY = 800;
        if (bgIndex == 0) {
            if (bgImageA == null) {
                bgImageA = loadImage("bga");
            }
            skyColor = 8710143;
            groundColor = 2183795;
            bgWidth = bgImageA.getWidth();
            bgHeight = bgImageA.getHeight();
        }
        if (bgIndex == 1) {
            if (bgImageB == null) {
                bgImageB = loadImage("bgb");
            }
            skyColor = 13024743;
            groundColor = 16777215;
            bgWidth = bgImageB.getWidth();
            bgHeight = bgImageB.getHeight();
        }
        if (bgIndex == 2) {
            if (bgImageC == null) {
                bgImageC = loadImage("bgc");
            }
            skyColor = 14606022;
            groundColor = 11380067;
            bgWidth = bgImageC.getWidth();
            bgHeight = bgImageC.getHeight();
        }
        return 100;
    }

    public void drawBackground() {
        backBuffer.setClip(0, 0, 176, 188);
        // Wraps the horizontal offset into the range 0 to bgWidth - 1.
        if (bgScrollX < 0) {
            bgScrollX += bgWidth;
        }
        bgScrollX = bgScrollX % bgWidth;
        // When the image's right edge would fall inside the view, a second copy is drawn after it.
        if (bgScrollX > bgWidth - 176) {
            if (bgIndex == 0) {
                backBuffer.drawImage(bgImageA, viewX - bgScrollX + bgWidth, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (bgIndex == 1) {
                backBuffer.drawImage(bgImageB, viewX - bgScrollX + bgWidth, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (bgIndex == 2) {
                backBuffer.drawImage(bgImageC, viewX - bgScrollX + bgWidth, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (bgIndex == 0) {
            backBuffer.drawImage(bgImageA, viewX - bgScrollX, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
        }
        if (bgIndex == 1) {
            backBuffer.drawImage(bgImageB, viewX - bgScrollX, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
        }
        if (bgIndex == 2) {
            backBuffer.drawImage(bgImageC, viewX - bgScrollX, viewY - bgScrollY, Graphics.TOP | Graphics.LEFT);
        }
        // A negative offset leaves a band above the image, which is filled with the sky colour.
        if (bgScrollY < 0) {
            backBuffer.setColor(skyColor);
            backBuffer.fillRect(viewX, viewY, 176, -bgScrollY);
        }
        // Below the image's bottom edge, the ground colour fills the rest of the view.
        if (bgHeight - bgScrollY < 188) {
            int groundTop = bgHeight - bgScrollY;
            if (groundTop < 0) {
                groundTop = 0;
            }
            backBuffer.setColor(groundColor);
            backBuffer.fillRect(viewX, groundTop + viewY, 176, 188);
        }
    }

    /**
     * Parallax: the background moves a quarter as fast as the camera horizontally, and an eighth
     * as fast vertically around horizonY. Example: cameraY 480 gives (480 - 800) >> 3 = -40, a
     * 40-pixel band of sky.
     */
    public void setBackgroundScroll(int x, int y) {
        bgScrollX = x >> 2;
        bgScrollY = (y - horizonY) >> 3;
    }

    /**
     * Called once at the end of each level, after its data is released; the body is empty.
     */
    public void onLevelEnd() {
    }

    /**
     * Does one step per call, like loadLevelAssets: first the "anim" data with its four-short
     * header, then three images. Returns 0, 20, 40, 60 and finally 100.
     */
    public int loadObjectAssets(String resourceName, String prefix) {
        if (objectData == null) {
            InputStream stream = openResource(resourceName);
            int size = readUnsignedShort(stream);
            objectTableOffset = readUnsignedShort(stream);
            objectAnimOffset = readUnsignedShort(stream);
            objectExtra = readUnsignedShort(stream);
            objectData = new byte[size];
            readBytes(stream, objectData, 0, size);
            closeStream(stream);
            return 0;
        }
        if (normalImage == null) {
            normalImage = loadImage(prefix + "1n");
            normalW = lastImageWidth;
            normalH = lastImageHeight;
            return 20;
        }
        if (facingImage == null) {
            facingImage = loadImage(prefix + "1f");
            facingW = lastImageWidth;
            facingH = lastImageHeight;
            return 40;
        }
        if (hitImage == null) {
            hitImage = loadImage(prefix + "2n");
            hitW = lastImageWidth;
            hitH = lastImageHeight;
            return 60;
        }
        return 100;
    }

    // Draws the animation frame at (x, y); flag 8 in flags mirrors the frame horizontally.
    public void drawObjectAt(int frame, int x, int y, int flags) {
        // A frame record has 7 bytes: source x, source y, width, height, anchor x, anchor y and an
        // image byte. Image byte 0 or 128 selects the normal sheet and 1 selects hitImage.
        int record = objectTableOffset + (frame * 7);
        int mirrored = 0;
        int imageX = -unsignedByte(objectData[record++]);
        int imageY = -unsignedByte(objectData[record++]);
        int width = objectData[record++];
        int height = objectData[record++];
        byte anchorX = objectData[record++];
        byte anchorY = objectData[record++];
        int image = unsignedByte(objectData[record]);
        // Only records with an image byte above 1 honour the mirror flag.
        if (image > 1) {
            mirrored = flags & 8;
        }
        int left;
        if (mirrored == 0) {
            left = x - anchorX;
        } else {
            // When mirrored, the anchor moves to the other side and the source x is reflected in
            // facingImage. Example: facingW 256, source x 10 and width 20 use x 226.
            left = x + (anchorX - width);
            if (image == 0 || image == 128) {
                imageX = (-facingW - imageX) + width;
            }
            if (image == 1) {
                imageX = (-hitW - imageX) + width;
            }
        }
        int top = y - anchorY;
        int drawX = imageX + left;
        int drawY = imageY + top;
        // Clips the frame to the 176 by 188 play view.
        if (left < viewX) {
            width += left - viewX;
            left = viewX;
        }
        if (top < viewY) {
            height += top - viewY;
            top = viewY;
        }
        if (left + width - 1 >= viewX + 176) {
            width = viewX + 176 - left;
        }
        if (top + height - 1 >= viewY + 188) {
            height = viewY + 188 - top;
        }
        if (width > 0 && height > 0) {
            backBuffer.setClip(left, top, width, height);
            if (image == 0 || image == 128) {
                if (mirrored == 0) {
                    backBuffer.drawImage(normalImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    backBuffer.drawImage(facingImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (image == 1) {
                backBuffer.drawImage(hitImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    // Runs one step of the object's animation script. Opcodes: 251 changes flags,
    // 255 jumps, 254 switches action, 253 removes the object, 252 waits; any other
    // value is a frame followed by x and y movement.
    public void stepObjectScript(int index) {
        int pos = objScriptPos[index];
        // Opcode 251 updates the flags to ((flags & a) | b) ^ c, using the three bytes that
        // follow.
        if (unsignedByte(objectData[pos + 0]) == 251) {
            objFlags[index] &= unsignedByte(objectData[pos + 1]);
            objFlags[index] |= unsignedByte(objectData[pos + 2]);
            objFlags[index] ^= unsignedByte(objectData[pos + 3]);
            objScriptPos[index] = pos + 4;
            return;
        }
        // Opcode 255 jumps to a 16-bit position and runs the step found there in the same call.
        if (unsignedByte(objectData[pos + 0]) == 255) {
            pos = unsignedByte(objectData[pos + 1]) + unsignedByte(objectData[pos + 2]) * 256;
        }
        // Opcode 254 starts another action, then skips that many 4-byte steps into its script.
        if (unsignedByte(objectData[pos + 0]) == 254) {
            setObjectAction(index, objectData[pos + 1]);
            objScriptPos[index] += unsignedByte(objectData[pos + 2]) * 4;
            pos = objScriptPos[index];
        }
        if (unsignedByte(objectData[pos + 0]) == 253) {
            removeObject(index);
            return;
        }
        if (unsignedByte(objectData[pos + 0]) == 252) {
            objScriptPos[index] = pos + 4;
            return;
        }
        // A plain step sets the frame and moves the object by x and y; x is negated while the
        // object faces left (flag 8).
        objFrame[index] = objectData[pos + 0];
        if ((objFlags[index] & 8) == 0) {
            objX[index] += objectData[pos + 1];
        } else {
            objX[index] -= objectData[pos + 1];
        }
        objY[index] += objectData[pos + 2];
        if (index == playerIndex) {
            playerPose = objectData[pos + 3];
        }
        objScriptPos[index] = pos + 4;
    }

    public void releaseObjectData() {
        objectData = null;
        System.gc();
    }

    /**
     * Clears all 100 slots and resets the per-level counters from the save. It then spawns the
     * level's objects from "objectset", which holds for each level a count byte and 8 bytes per
     * object: type, flags, x, y, state and timer.
     */
    public int loadObjects(int level) {
        objType = new byte[100];
        objFlags = new byte[100];
        objX = new int[100];
        objY = new int[100];
        objScriptPos = new int[100];
        objAction = new byte[100];
        objFrame = new byte[100];
        objState = new byte[100];
        objTimer = new byte[100];
        activeIndices = new byte[100];
        for (int n = 0; n < 100; n++) {
            removeObject(n);
        }

        messageIndex = -1;
        floatingIndex = -1;
        targetIndex = -1;
        menuObjIndex = -1;
        walkerIndex = -1;
        playerIndex = -1;
        specialActive = 0;
        exitStage = 0;
        runFrames = 0;
        stunTimer = 0;
        deathState = 0;
        magicCharges = getSaveByte(176);
        blockCount = getSaveByte(177);
        springCount = getSaveByte(178);
        bombCount = getSaveByte(179);
        shieldCount = getSaveByte(180);
        killCount = 0;
        comboSlots = new byte[3];
        comboSlots[2] = comboSlots[1] = comboSlots[0] = -1;
        menuCursorType = 20;
        InputStream stream = openResource("objectset");
        for (int n = 0; n <= level; n++) {
            objectCount = readByte(stream);
            if (n >= level) {
                for (int slot = 0; slot < objectCount; slot++) {
                    byte type = readByte(stream);
                    // Each object starts with the action numbered like its type.
                    byte action = type;
                    byte flags = readByte(stream);
                    int x = readUnsignedShort(stream);
                    int y = readUnsignedShort(stream);
                    byte state = readByte(stream);
                    byte timer = readByte(stream);
                    switch (type) {
                        case 0:
                            // Only the first type 0 object becomes the player, kept active
                            // anywhere by flag 0x10; later ones are not spawned.
                            if (playerIndex == -1) {
                                playerIndex = slot;
                                flags |= 0x10;
                                break;
                            }
                            type = -1;
                            flags = 1;
                            break;
                        case 1:
                            // A type 1 object starts facing left.
                            walkerIndex = slot;
                            flags |= 8;
                            break;
                        case 6:
                            // In level 13 the type 6 object is not spawned.
                            if (level == 13) {
                                type = -1;
                                objectCount--;
                                break;
                            }
                            messageIndex = slot;
                            break;
                        case 7:
                            // A nonzero state makes the object also move sideways. Every such
                            // object starts at speed -11 with limit 11, the values updateSlider
                            // works from.
                            if (state != 0) {
                                flags |= 0x20;
                            }
                            state = -11;
                            timer = 11;
                            break;
                        case 14:
                            attachedIndex = slot;
                            break;
                        default:
                            break;
                    }
                    if (type >= 0) {
                        spawnObject(slot, type, flags, x, y, action, state, timer);
                    }
                }
            } else {
                skipBytes(stream, objectCount * 8);
            }
        }

        closeStream(stream);
        // Save byte 170 holds the level whose type 14 object was taken. Restarting that level puts
        // the player at that object, facing left, and removes the object recorded in byte 174.
        if (getSaveByte(170) == level) {
            objX[playerIndex] = objX[attachedIndex];
            objY[playerIndex] = objY[attachedIndex];
            objFlags[playerIndex] |= 8;
            byte selected = getSaveByte(174);
            if (selected != -1) {
                removeObject(selected);
            }
        } else {
            setSaveByte(170, -1);
            setSaveByte(174, -1);
        }
        selectedObj = getSaveByte(174);
        attachedIndex = -1;
        // Loops also cover 10 slots past the loaded objects, where objects spawned during play can
        // land.
        objectCount += 10;
        applyEntries(level);
        return 100;
    }

    /**
     * Starts the script of a new action and returns the previous action. Asking for the current
     * action returns -1 and lets the running animation continue.
     */
    public int setObjectAction(int index, int action) {
        if (objAction[index] == (byte) action) {
            return -1;
        }
        byte previous = objAction[index];
        objAction[index] = (byte) action;
        // The action table holds a little-endian 16-bit script position for each action.
        int entry = objectAnimOffset + action * 2;
        objScriptPos[index] = unsignedByte(objectData[entry + 0]) + unsignedByte(objectData[entry + 1]) * 256;
        return previous;
    }

    /**
     * Fills a slot and returns it, or returns -1 for a negative slot. The action is reset to -1
     * first so setObjectAction always starts the script, and types below 30 run their first step
     * at once so they have a frame before being drawn.
     */
    public int spawnObject(int index, byte type, byte flags, int x, int y, int action, byte state, byte timer) {
        if (index < 0) {
            return -1;
        }
        objType[index] = type;
        objFlags[index] = flags;
        objX[index] = x;
        objY[index] = y;
        objState[index] = state;
        objTimer[index] = timer;
        objAction[index] = -1;
        setObjectAction(index, action);
        if (type < 30) {
            stepObjectScript(index);
        }
        return index;
    }

    public void releaseObjectArrays() {
        objType = null;
        objFlags = null;
        objX = null;
        objY = null;
        objScriptPos = null;
        objAction = null;
        objFrame = null;
        objState = null;
        objTimer = null;
        activeIndices = null;
        System.gc();
    }

    /**
     * A free slot has type -1 and flag 1. findFreeSlot looks for exactly that, and flag 1 keeps
     * the slot out of collectActive.
     */
    public void removeObject(int index) {
        objType[index] = -1;
        objFlags[index] = 1;
    }

    /**
     * Hits every object of the listed types whose box, taken from its frame record, overlaps the
     * rectangle. The player is attacked, and other objects are knocked 10 pixels up.
     */
    public void damageObjectsInRect(int x1, int y1, int x2, int y2) {
        for (int n = 0; n < objectCount; n++) {
            byte type = objType[n];
            if (type == 2 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11 || type == 12
                    || type == 13 || type == 0) {
                int frame = unsignedByte(objFrame[n]) * 7;
                int left = objX[n] - objectData[frame + 4];
                int right = left + objectData[frame + 2];
                int top = objY[n] - objectData[frame + 5];
                if (rectsOverlap(x1, y1, x2, y2, left, top, right, top + objectData[frame + 3])) {
                    if (type == 0) {
                        requestAttack();
                    } else {
                        knockBack(n, -10);
                    }
                }
            }
        }
    }

    /**
     * Returns the first free slot from start on, or -1 when all 100 slots are in use.
     */
    public int findFreeSlot(int start) {
        for (; start < 100; start++) {
            if (objType[start] == -1 && objFlags[start] == 1) {
                return start;
            }
        }

        return -1;
    }

    // Returns the object's y if its bounding box touches the other object's, else -999.
    public int collidesWith(int index, int other) {
        // Boxes come from the frame records: width and height at +2 and +3, and the anchor at +4
        // and +5.
        int frame1 = unsignedByte(objFrame[index]) * 7;
        int left1 = objX[index] - objectData[frame1 + 4];
        int right1 = left1 + objectData[frame1 + 2];
        int top1 = objY[index] - objectData[frame1 + 5];
        int bottom1 = top1 + objectData[frame1 + 3];
        int frame2 = unsignedByte(objFrame[other]) * 7;
        int left2 = objX[other] - objectData[frame2 + 4];
        int right2 = left2 + objectData[frame2 + 2];
        int top2 = objY[other] - objectData[frame2 + 5];
        if (!rectsOverlap(left1, top1, right1, bottom1, left2, top2, right2, top2 + objectData[frame2 + 3])) {
            return -999;
        }
        objFlags[index] |= 4;
        return objY[index];
    }

    /**
     * Looks for an object of a blocking kind, other than exclude, whose box overlaps x1, y1 to x2,
     * y2. Widening the rectangle by the object's width and height turns the box test into a point
     * test on the object's top-left corner. Returns the object's frame record offset, which is 0
     * or more, or -1.
     */
    public int findTouchingObject(int exclude, int x1, int y1, int x2, int y2) {
        for (int n = 0; n < objectCount; n++) {
            if ((objFlags[n] & 1) != 0 || objType[n] >= 30 || n == exclude || objType[n] == 27 || objType[n] == 0
                    || objType[n] == 5 || objType[n] == 23) {
                continue;
            }
            int frame = unsignedByte(objFrame[n]) * 7;
            if (pointInRect(x1 - objectData[frame + 2], y1 - objectData[frame + 3], x2, y2,
                    objX[n] - unsignedByte(objectData[frame + 4]), objY[n] - unsignedByte(objectData[frame + 5]))) {
                return frame;
            }
        }

        return -1;
    }

    // Collects the objects near the camera (flag 0x40) or forced active (flag 0x10).
    public void collectActive() {
        activeCount = 0;
        // -65 clears bit 0x40, so nearness is worked out again every frame.
        int mask = -65;
        for (int n = 0; n < objectCount; n++) {
            byte flags = (byte) (objFlags[n] & mask);
            if (objX[n] > activeLeft && objX[n] < activeRight && objY[n] > activeTop && objY[n] < activeBottom
                    && (flags & 1) == 0 && objType[n] < 30) {
                flags |= 0x40;
            }
            // Near objects and objects flagged 0x10 are collected; flags are written back only for
            // those.
            if ((flags & 0x50) != 0) {
                activeIndices[activeCount++] = (byte) n;
                objFlags[n] = flags;
            }
        }
    }

    /**
     * Runs the update for each collected object by its type. Types without a case here only
     * animate, through drawActiveObjects.
     */
    public void updateActiveObjects() {
        for (int i = 0; i < activeCount; i++) {
            byte index = activeIndices[i];
            byte type = objType[index];
            if (type == 0) {
                updatePlayer(index);
            }
            if (type == 1) {
                updateWalker(index);
            }
            if (type == 2) {
                hitPlayer(index);
            }
            if (type == 3) {
                updatePickup(index);
            }
            if (type == 4) {
                settleFall(index);
            }
            if (type == 5) {
                updateCollectible(index);
            }
            if (type == 6) {
                updateMessage(index);
            }
            if (type == 7) {
                updateSlider(index);
            }
            if (type == 8) {
                updateBlob(index);
            }
            if (type == 9) {
                updateShooter(index);
            }
            if (type == 10) {
                updateTrap(index);
            }
            if (type == 11) {
                updateBounce(index);
            }
            if (type == 12) {
                updateTurner(index);
            }
            if (type == 13) {
                updateSwitch(index);
            }
            if (type == 14) {
                updateLinkStart(index);
            }
            if (type == 20) {
                updateBlock(index);
            }
            if (type == 21) {
                updateSpring(index);
            }
            if (type == 22) {
                updateBomb(index);
            }
            if (type == 23) {
                updateShield(index);
            }
            if (type == 27) {
                updateMenuObject(index);
            }
            if (type == 29) {
                updateFade(index);
            }
        }

        // After every object has moved, the shield is kept 18 pixels above the player.
        if (floatingIndex != -1) {
            objX[floatingIndex] = objX[playerIndex] + 0;
            objY[floatingIndex] = objY[playerIndex] - 18;
        }
    }

    /**
     * Draws every collected object unless it is hidden (flag 2) and advances its script unless it
     * is removed (flag 1), so animation runs at one step per drawn frame. It then draws the item
     * menu, the charge icon and the counter.
     */
    public void drawActiveObjects() {
        for (int i = 0; i < activeCount; i++) {
            byte index = activeIndices[i];
            if ((objFlags[index] & 2) == 0) {
                drawObjectAt(objFrame[index], objX[index] - cameraX + viewX, objY[index] - cameraY + viewY,
                        objFlags[index]);
            }
            if ((objFlags[index] & 1) == 0) {
                stepObjectScript(index);
            }
        }

        if (menuObjIndex != -1) {
            int x = objX[menuObjIndex] - cameraX + viewX;
            int y = objY[menuObjIndex] - cameraY + viewY;
            // While the player is choosing, the item name list is shown and everything below moves
            // 20 pixels down.
            if (objState[menuObjIndex] == 0 && menuIconId != -1) {
                backBuffer.setClip(0, 0, 176, 188);
                drawOptionList(backBuffer, menuIconId, 1, 0, 0);
                y += 20;
            }
            backBuffer.setClip(0, 0, 176, 188);
            drawObjectAt(objFrame[cursorIndex], x + cursorOffsetX, y + cursorOffsetY, 0);
            stepObjectScript(cursorIndex);
            drawObjectAt(objFrame[menuObjIndex], x, y, objFlags[menuObjIndex]);
            stepObjectScript(menuObjIndex);
            if (objState[menuObjIndex] == 0) {
                drawObjectAt(70 + menuItemCount, x + 0, y + 20, 0);
                // The left and right markers blink every 8 frames when more than one kind of item
                // is held.
                if ((gameTick & 8) == 0) {
                    int kinds = 0;
                    if (blockCount != 0) {
                        kinds++;
                    }
                    if (springCount != 0) {
                        kinds++;
                    }
                    if (bombCount != 0) {
                        kinds++;
                    }
                    if (shieldCount != 0) {
                        kinds++;
                    }
                    if (kinds > 1) {
                        drawObjectAt(23, x - 30, y + 0, 0);
                        drawObjectAt(24, x + 30, y + 0, 0);
                    }
                }
            }
        }
        // The charge icon is drawn at 15, 15 and blinks while the player is stunned.
        if (magicCharges != 0 && (stunTimer <= 0 || (gameTick & 1) == 0)) {
            drawObjectAt(0, 15, 15, 0);
        }
        if (eventTimer > 0) {
            eventTimer--;
            if (eventTimer == 0) {
                triggerEvent(99);
            }
        }
        // Shows killCount * 100: the digits in comboSlots from the highest, drawn as frames 70 +
        // digit, then up to two zero frames.
        if (specialActive != 0) {
            int x = 68;
            int y = 12;
            int shown = 0;
            for (int digit = 2; digit >= 0; digit--) {
                if (comboSlots[digit] != -1) {
                    shown++;
                    drawObjectAt(70 + comboSlots[digit], x, y, 0);
                }
                x += 8;
            }

            if (shown != 0) {
                drawObjectAt(70, x, y, 0);
            }
            x += 8;
            drawObjectAt(70, x, y, 0);
            return;
        }
    }

    /**
     * objTimer holds the parent slot, and the parent's state holds its width. Returns 1 to the
     * right of that span, -1 to its left, and 0 inside it.
     */
    public int sideOfParent(int index) {
        byte parent = objTimer[index];
        if (objX[index] > objX[parent] + unsignedByte(objState[parent])) {
            return 1;
        }
        if (objX[index] < objX[parent]) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns the first object of the given type whose parent, kept in objTimer, is the given
     * slot, or -1.
     */
    public int findLinked(int type, int parent) {
        for (int n = 0; n < objectCount; n++) {
            if (objType[n] == type && objTimer[n] == parent) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Finds the height to stand on among objects under x, y. A type 13 object returns at once, 22
     * pixels above it; types 4, 20 and 21 raise y to their tops, and the last match wins. Returns
     * -999 when nothing is there.
     */
    public int findHitTarget(int index, int x, int y) {
        int standY = -999;
        if (index == playerIndex) {
            targetIndex = -1;
        }
        for (int n = activeCount - 1; n >= 0; n--) {
            byte other = activeIndices[n];
            // Skips removed (1), hidden (2) and self. Walks the list backwards, so earlier entries
            // decide the last standing height standY.
            if ((objFlags[other] & 3) != 0 || other == index) {
                continue;
            }
            byte type = objType[other];
            if (type == 13 && x >= objX[other] - 8 && x <= objX[other] + 8 && y >= objY[other] - 30
                    && y <= objY[other] + 8 + 1) {
                return objY[other] - 22;
            }
            if (type == 4 && x >= objX[other] - 16 && x <= objX[other] + 16 && y >= objY[other] - 40
                    && y <= objY[other] + 8 + 1) {
                y = standY = objY[other] - 32;
            }
            if (type == 20 && x >= objX[other] - 16 && x <= objX[other] + 16 && y >= objY[other] - 20
                    && y <= objY[other] + 8 + 1) {
                y = standY = objY[other] - 13;
            }
            if (type == 21 && x >= objX[other] - 15 && x <= objX[other] + 15 && y >= objY[other] - 40
                    && y <= objY[other] + 8 + 1) {
                y = standY = objY[other] - 8;
                if (index == playerIndex) {
                    targetIndex = other;
                }
            }
        }

        return standY;
    }

    /**
     * Used when the type 14 object is taken: placed items vanish and hostile objects turn into
     * falling type 8 objects.
     */
    public void resetEnemies() {
        for (int i = 0; i < objectCount; i++) {
            byte type = objType[i];
            if (type == 20 || type == 21 || type == 22 || type == 23) {
                removeObject(i);
            }
            if (type == 2 || type == 3 || type == 4 || type == 7 || type == 9 || type == 10 || type == 11
                    || type == 12 || type == 13) {
                dropObject(i);
            }
        }
    }

    // Shows the message for the event once per save; returns 1 if it was shown.
    public int triggerEvent(int event) {
        if (getSaveByte(181 + event) != 0) {
            return 0;
        }
        // Event ids index save bytes from 181 on, so event 99 uses byte 280, just before the level
        // lists that start at 281.
        setSaveByte(181 + event, 1);
        levelCode = event;
        // Menu state 10 shows the message from the next frame on.
        menuState = 10;
        nextMenuState = 10;
        // Clears the keys, so the key that caused the event does not also close the message.
        queueKeyRelease(2047);
        lastKey = 0;
        keyState = 0;
        keysPressed = 0;
        return 1;
    }

    /**
     * A hit taken with a charge starts a 40-frame stun, and without one it starts a death. Nothing
     * happens while a shield floats or a stun is running.
     */
    public void requestAttack() {
        if (floatingIndex == -1 && stunTimer == 0) {
            if (magicCharges != 0) {
                stunTimer = 40;
            } else if (deathState == 0) {
                deathState++;
            }
            return;
        }
    }

    /**
     * Moves the player from keys and ground probes, picks its action, and carries the attached
     * object.
     */
    public void updatePlayer(int index) {
        byte action = objAction[index];
        int dx = 0;
        int keys = keyState;
        // Key 9 (bits 10) and key 7 (bits 9) count as no key for the player.
        if (keys == 10) {
            keys = 0;
        }
        if (keys == 9) {
            keys = 0;
        }
        // 0xef strips the confirm bit, leaving the movement bits.
        int moveKeys = keys & 0xef;
        // While the item menu is open, the player stands still.
        if (menuObjIndex != -1) {
            moveKeys = 0;
        }
        if (action == 30) {
            runFrames++;
        } else {
            runFrames = 0;
        }
        // Visibility is reset each frame, and a running stun makes the player blink on even ticks.
        objFlags[index] &= 0xfd;
        if (stunTimer > 0) {
            stunTimer--;
            if (stunTimer == 0) {
                magicCharges = 0;
            } else if ((gameTick & 1) == 0) {
                objFlags[index] |= 2;
            }
        }
        // Looking down lowers the view 8 pixels per frame, up to 104 and never past the level
        // bottom; otherwise the view returns in steps of 8.
        if (deathState == 0 && exitStage == 0 && (moveKeys & 8) != 0 && menuObjIndex == -1) {
            // looking down
            if (verticalScroll < 104 && verticalScroll < levelHeight - 208 - cameraY) {
                verticalScroll += 8;
            }
        } else if (verticalScroll > 0) {
            verticalScroll -= 8;
        }
        if (deathState == 0 && exitStage == 0) {
            // Key 9 opens the item menu when the player is standing and holds any item. A type 27
            // placer and a preview of the last item type are spawned into free slots.
            if (lastKey == 57 && menuObjIndex == -1 && specialActive == 0
                    && (action == 28 || action == 0 || action == 27) && blockCount + springCount + shieldCount + bombCount > 0) {
                playSound(1, 0, soundSetting, 1);
                lastKey = 0;
                moveKeys = 0;
                queueKeyRelease(2047);
                menuObjIndex = findFreeSlot(0);
                spawnObject(menuObjIndex, (byte) 27, (byte) 18, 0, 0, 20, (byte) 0, (byte) 0);
                cursorIndex = findFreeSlot(0);
                spawnObject(cursorIndex, (byte) menuCursorType, (byte) 18, 0, 0, 22, (byte) 0, (byte) 0);
                menuIconId = -1;
            }
            // With no keys held and no airborne or landing action, the player idles with action 0,
            // or with 27 on every 64th tick.
            if (moveKeys == 0 && action != 27 && action != 29 && action != 32 && action != 30 && action != 33) {
                if ((gameTick & 0x3f) == 0) {
                    action = 27;
                } else {
                    action = 0;
                }
            }
            // Left moves 4 pixels and sets the facing-left flag; right below clears it.
            if ((moveKeys & 1) != 0) {
                if (action != 29 && action != 32 && action != 30 && action != 33) {
                    action = 28;
                }
                dx = -4;
                objFlags[index] |= 8;
            }
            if ((moveKeys & 2) != 0) {
                if (action != 29 && action != 32 && action != 30 && action != 33) {
                    action = 28;
                }
                dx = 4;
                objFlags[index] &= 0xf7;
            }
            // Up starts jump action 29 from a standing action.
            if ((moveKeys & 4) != 0 && (action == 28 || action == 0 || action == 27)) {
                action = 29;
            }
        }
        // Action 33 stops sideways motion.
        if (action == 33) {
            dx = 0;
        }
        // Tries the move with dx first. If the ground ahead is more than 8 pixels above, it tries
        // again with dx 0.
        while (true) {
            int dy;
            if (exitStage == 0) {
                int ground = probeGround(objX[index] + dx, objY[index], 2);
                int hit = findHitTarget(index, objX[index] + dx, objY[index]);
                // Falling out of the level keeps the player dropping and starts exitStage.
                if (hazardFlag == 99) {
                    ground = objY[index] + 16;
                    hit = -999;
                    exitStage++;
                }
                // Class 98 ends the level at once.
                if (hazardFlag == 98) {
                    phase = 90;
                    if (attachedIndex != -1) {
                        playSound(4, 0, soundSetting, 1);
                    }
                    return;
                }
                int floor;
                // The higher of the ground and an object top is used as the floor.
                if (hit != -999 && hit < ground) {
                    floor = hit;
                } else {
                    floor = ground;
                }
                dy = floor - objY[index];
            } else {
                // After falling out, the player drops 16 pixels per frame until no longer near the
                // camera.
                dy = 16;
                exitStage++;
                if ((objFlags[index] & 0x40) == 0) {
                    phase = 90;
                    return;
                }
            }
            // More than 8 pixels of drop means falling, action 30, unless the player is jumping.
            if (dy > 8) {
                if (action != 29 && action != 32) {
                    action = 30;
                }
                break;
            }
            // Within 8 pixels the player snaps to the floor. Landing from a fall gives action 0,
            // or 33 after more than 25 frames, and releases up so that holding it does not jump
            // again.
            if (dy >= -8) {
                if (action != 29 && action != 32) {
                    objY[index] += dy;
                    if (action == 30) {
                        action = 0;
                        if (runFrames > 25) {
                            action = 33;
                        }
                        queueKeyRelease(4);
                    }
                    // Standing on a type 21 object switches the player to action 32.
                    if (targetIndex != -1 && deathState == 0) {
                        action = 32;
                    }
                }
                break;
            }
            if (dx == 0) {
                break;
            }
            dx = 0;
        }
        // deathState 1 waits for a standing action, then starts action 31 and drops the carried
        // object. Later frames count up to 40 and then end the level.
        if (deathState != 0) {
            if (deathState == 1) {
                if (action == 28 || action == 0 || action == 27) {
                    action = 31;
                    deathState++;
                    if (attachedIndex != -1) {
                        removeObject(attachedIndex);
                    }
                }
            } else {
                deathState++;
                if (deathState > 40) {
                    phase = 90;
                    return;
                }
            }
        }
        // A changed action restarts its script and takes its first step, so the frame matches the
        // new action.
        if (objAction[index] != action) {
            setObjectAction(index, action);
            stepObjectScript(index);
        }
        objX[index] += dx;
        // The carried object stays 35 pixels above the player.
        if (attachedIndex != -1) {
            objX[attachedIndex] = objX[index];
            objY[attachedIndex] = objY[index] - 35;
        }
    }

    /**
     * Hurts the player within 24 pixels. In state 1 it waits for its timer; in state 2 it walks 4
     * pixels per frame and turns toward the player every 30 frames.
     */
    public void updateWalker(int index) {
        if (pointInRect(objX[index] - 24, objY[index] - 24, objX[index] + 24, objY[index] + 24, objX[playerIndex],
                objY[playerIndex])) {
            requestAttack();
        }
        byte action = objAction[index];
        objTimer[index]--;
        if (objState[index] == 1 && objTimer[index] <= 0) {
            objState[index] = 2;
            action = 34;
        }
        if (objState[index] == 2) {
            if (objTimer[index] <= 0 && action == 34) {
                objTimer[index] = 30;
                if (objX[index] > objX[playerIndex]) {
                    objFlags[index] |= 8;
                } else {
                    objFlags[index] &= 0xf7;
                }
            }
            int dx;
            if ((objFlags[index] & 8) != 0) {
                dx = -4;
            } else {
                dx = 4;
            }
            // Probes the ground as the player does. Falling picks action 37, or 38 when more than
            // 32 pixels above the player; a wall stops sideways motion and turns action 34 into
            // 37.
            do {
                int ground = probeGround(objX[index] + dx, objY[index], 2);
                // Over a fall-out area the walker keeps falling in state 5, and it is removed once
                // below the level.
                if (hazardFlag == 99) {
                    ground += 32;
                    objState[index] = 5;
                }
                int dy = ground - objY[index];
                if (dy > 8) {
                    if (action != 38 && action != 37) {
                        if (objY[index] - objY[playerIndex] > -32) {
                            action = 37;
                        } else {
                            action = 38;
                        }
                    }
                    break;
                }
                if (dy >= -8) {
                    if (action != 37) {
                        objY[index] += dy;
                        if (action == 38) {
                            action = 34;
                        }
                    }
                    break;
                }
                if (dx == 0) {
                    break;
                }
                dx = 0;
                if (action == 37) {
                    break;
                }
                if (action == 34) {
                    action = 37;
                    break;
                }
            } while (true);
            setObjectAction(index, action);
            objX[index] += dx;
        }
        if (objState[index] == 5 && objY[index] > levelHeight) {
            removeObject(index);
            return;
        }
    }

    /**
     * Touching the player attacks it and knocks this object 8 pixels up.
     */
    public void hitPlayer(int index) {
        if (collidesWith(index, playerIndex) != -999) {
            requestAttack();
            knockBack(index, -8);
        }
    }

    /**
     * With timer 0 the object waits for the player. On touch, its state picks which count rises: 0
     * blocks, 1 springs, 2 bombs, 3 shields.
     */
    public void updatePickup(int index) {
        if (objTimer[index] == 0) {
            if (collidesWith(index, playerIndex) != -999) {
                playSound(2, 0, soundSetting, 1);
                // The first touch in a save only shows message 3. The object stays where it is, so
                // the next frame collects it.
                if (triggerEvent(3) != 0) {
                    return;
                }
                if (objState[index] == 0) {
                    setObjectAction(index, 22);
                    blockCount++;
                    setSaveByte(177, getSaveByte(177) + 1);
                    triggerEvent(20);
                    eventTimer = 25;
                }
                if (objState[index] == 1) {
                    setObjectAction(index, 23);
                    springCount++;
                    setSaveByte(178, getSaveByte(178) + 1);
                    triggerEvent(21);
                    eventTimer = 25;
                }
                if (objState[index] == 2) {
                    setObjectAction(index, 25);
                    bombCount++;
                    setSaveByte(179, getSaveByte(179) + 1);
                    triggerEvent(22);
                    eventTimer = 25;
                }
                if (objState[index] == 3) {
                    setObjectAction(index, 24);
                    shieldCount++;
                    setSaveByte(180, getSaveByte(180) + 1);
                    triggerEvent(23);
                    eventTimer = 25;
                }
                // The timer then drives a rise that speeds up by a pixel each frame until the
                // object is no longer near, when it is removed. Flag 0x10 keeps it updating, and
                // the save list stops it from coming back.
                objTimer[index]++;
                objFlags[index] |= 0x10;
                addSaveEntry(levelIndex, index);
            }
        } else {
            if ((objFlags[index] & 0x40) == 0) {
                removeObject(index);
            }
            objY[index] -= objTimer[index]++;
        }
    }

    /**
     * State holds the pixels still to drop, at most 6 per frame, so 14 becomes steps of 6, 6 and
     * 2.
     */
    public void settleFall(int index) {
        int fall = objState[index];
        if (fall != 0) {
            if (fall > 6) {
                objY[index] += 6;
                fall -= 6;
            } else {
                objY[index] += fall;
                fall = 0;
            }
            objState[index] = (byte) fall;
        }
    }

    /**
     * Gives a charge only when none is held.
     */
    public void updateCollectible(int index) {
        if (magicCharges == 0 && collidesWith(index, playerIndex) != -999) {
            playSound(2, 0, soundSetting, 1);
            startFade(index);
            magicCharges++;
            triggerEvent(5);
        }
    }

    /**
     * Records the touched object and shows message 6, with strings[0] holding the count left after
     * this one. It then resets byte 187, the shown flag of event 6, so the message appears again
     * on the next touch.
     */
    public void updateMessage(int index) {
        if (collidesWith(index, playerIndex) != -999) {
            playSound(2, 0, soundSetting, 1);
            selectedObj = index;
            setSaveByte(174, selectedObj);
            strings[0] = new StringBuffer(new StringBuffer().append(Integer.toString(6 - getSaveByte(175) - 1))
                    .append(" ").toString());
            startFade(index);
            triggerEvent(6);
            setSaveByte(187, 0);
        }
    }

    /**
     * State is a vertical speed that rises by one toward the timer value and is then reset to
     * minus that value. Loaded with -11 and 11, the object climbs, stops, falls, and on reaching
     * 12 restarts at -11, turning around if flag 0x20 makes it move sideways.
     */
    public void updateSlider(int index) {
        if (collidesWith(index, playerIndex) != -999) {
            requestAttack();
            knockBack(index, -30);
            return;
        }
        if (objState[index] > objTimer[index]) {
            if ((objFlags[index] & 0x20) != 0) {
                objFlags[index] ^= 8;
            }
            objState[index] = (byte) -objTimer[index];
        }
        objY[index] += objState[index];
        if ((objFlags[index] & 0x20) != 0) {
            if ((objFlags[index] & 8) == 0) {
                objX[index] += 2;
            } else {
                objX[index] -= 2;
            }
        }
        // Speeds of 6 or less change only on even frames, which slows the turn.
        if (Math.abs(objState[index]) > 6 || (gameTick & 1) == 0) {
            objState[index]++;
        }
    }

    /**
     * Always active. Touching it counts a kill in both killCount and comboSlots; otherwise it
     * falls, speeding up to 8 per frame, and bounces on the ground by negating its speed.
     */
    public void updateBlob(int index) {
        objFlags[index] |= 0x10;
        if (collidesWith(index, playerIndex) != -999) {
            killCount++;
            playSound(2, 0, soundSetting, 1);
            removeObject(index);
            // decimal counter, lowest digit first
            for (int digit = 0; digit < 3; digit++) {
                // Example: digits 9, 9, -1 become 0, 0, 1, which reads as 100.
                if (comboSlots[digit] == -1) {
                    comboSlots[digit] = 1;
                    break;
                }
                comboSlots[digit]++;
                if (comboSlots[digit] != 10) {
                    break;
                }
                comboSlots[digit] = 0;
            }

            return;
        }
        if ((objFlags[index] & 0x40) == 0) {
            removeObject(index);
            return;
        }
        if (objState[index] < 8) {
            objState[index]++;
        }
        objY[index] += objState[index];
        if (objState[index] > 0) {
            int ground = probeGround(objX[index], objY[index], 2);
            if (ground < objY[index]) {
                objState[index] = (byte) -objState[index];
                objY[index] = ground;
            }
        }
    }

    /**
     * In state 0 it waits for the player below it inside a narrow cone, or for a block or bomb
     * below within 64 pixels; then it drops 6 pixels per frame.
     */
    public void updateShooter(int index) {
        if (objState[index] == 0) {
            for (int n = 0; n < activeCount; n++) {
                byte other = activeIndices[n];
                byte type = objType[other];
                if (type == 0) {
                    // Half the vertical gap must exceed the horizontal gap; a player 100 below and
                    // 40 aside gives 50 > 40.
                    int below = objY[index] - objY[other];
                    if (below < 0) {
                        below = -below >> 1;
                        int apart = objX[index] - objX[other];
                        if (apart < 0) {
                            apart = -apart;
                        }
                        if (below > apart) {
                            objState[index] = 1;
                            setObjectAction(index, 15);
                            objFlags[index] |= 0x10;
                        }
                    }
                }
                if ((type == 20 || type == 22) && objY[index] - objY[other] < 0) {
                    int apart = objX[index] - objX[other];
                    if (apart < 0) {
                        apart = -apart;
                    }
                    if (apart < 64) {
                        objState[index] = 1;
                        setObjectAction(index, 15);
                        objFlags[index] |= 0x10;
                    }
                }
            }

            return;
        }
        objY[index] += 6;
        for (int n = 0; n < activeCount; n++) {
            byte other = activeIndices[n];
            byte type = objType[other];
            if (type == 0 && collidesWith(index, other) != -999) {
                requestAttack();
                knockBack(index, 4);
                return;
            }
            if (type == 20 && collidesWith(index, other) != -999) {
                knockBack(index, 20);
                return;
            }
            // A bomb it hits goes to state 2 and explodes on its next update.
            if (type == 22 && collidesWith(index, other) != -999) {
                objState[other] = 2;
                knockBack(index, 20);
                return;
            }
        }

        // Its bottom is checked 32 pixels below its position, and reaching ground stops it with a
        // knock back.
        int footY = objY[index] + 32;
        int ground = probeGround(objX[index], footY, 2);
        if (hazardFlag == 99) {
            removeObject(index);
            return;
        }
        if (ground < footY) {
            knockBack(index, 16);
            return;
        }
        if ((objFlags[index] & 0x40) == 0) {
            removeObject(index);
        }
    }

    /**
     * Hurts the player inside a 32-pixel square around it.
     */
    public void updateTrap(int index) {
        if (pointInRect(objX[index] - 16, objY[index] - 16, objX[index] + 16, objY[index] + 16, objX[playerIndex],
                objY[playerIndex])) {
            requestAttack();
            knockBack(index, -10);
        }
    }

    /**
     * Touching the player attacks it and makes this object inert where it stands.
     */
    public void updateBounce(int index) {
        if (collidesWith(index, playerIndex) != -999) {
            requestAttack();
            knockBack(index, 0);
        }
    }

    /**
     * Hurts on touch. Otherwise it turns back toward its parent's span whenever it leaves that
     * span.
     */
    public void updateTurner(int index) {
        if (collidesWith(index, playerIndex) != -999) {
            requestAttack();
            knockBack(index, -16);
            return;
        }
        int side = sideOfParent(index);
        if (side > 0) {
            objFlags[index] |= 8;
        }
        if (side < 0) {
            objFlags[index] &= 0xf7;
        }
    }

    /**
     * Action 13 switches to 16 while bit 0x40 of gameTick is clear; only action 17 hurts.
     */
    public void updateSwitch(int index) {
        if ((gameTick & 0x40) == 0 && objAction[index] == 13) {
            setObjectAction(index, 16);
        }
        if (objAction[index] == 17 && collidesWith(index, playerIndex) != -999) {
            requestAttack();
        }
    }

    /**
     * The first touch picks this object up and starts the chase. The walker wakes with action 36
     * and waits 40 frames, hostile objects are reset, the counter shows, and save byte 170 records
     * the level so a restart begins here.
     */
    public void updateLinkStart(int linkIndex) {
        if (attachedIndex == -1 && collidesWith(linkIndex, playerIndex) != -999) {
            playSound(3, 0, soundSetting, 1);
            attachedIndex = linkIndex;
            setObjectAction(walkerIndex, 36);
            objState[walkerIndex] = 1;
            objTimer[walkerIndex] = 40;
            objFlags[walkerIndex] |= 0x10;
            resetEnemies();
            specialActive = 1;
            triggerEvent(14);
            setSaveByte(170, levelIndex);
            if (floatingIndex != -1) {
                removeObject(floatingIndex);
            }
            floatingIndex = -1;
        }
    }

    /**
     * State 0 is inert and a placed block has state 1. The player touching it switches it to
     * action 18 and state 2 until the player leaves.
     */
    public void updateBlock(int index) {
        if (objState[index] != 0) {
            if (collidesWith(index, playerIndex) != -999) {
                if (objState[index] == 1) {
                    setObjectAction(index, 18);
                    objState[index] = 2;
                }
            } else {
                objState[index] = 1;
            }
        }
    }

    /**
     * A placed spring in state 1 falls 8 pixels per frame until it reaches ground, then rests in
     * state 2. Over a fall-out area it is removed.
     */
    public void updateSpring(int index) {
        if (objState[index] != 0 && objState[index] == 1) {
            objFlags[index] = 16;
            int nextY = objY[index] + 8;
            int ground = probeGround(objX[index], nextY, 2);
            if (hazardFlag == 99) {
                removeObject(index);
                return;
            }
            if (ground < nextY) {
                nextY = ground;
                objState[index] = 2;
                objFlags[index] = 0;
            }
            objY[index] = nextY;
        }
    }

    /**
     * Falls like a spring, then counts down from 49 and explodes, hurting everything within 32
     * pixels.
     */
    public void updateBomb(int index) {
        if (objState[index] != 0) {
            int x = objX[index];
            int y = objY[index];
            // Touching another object sets state 2, which the countdown below drops to 1, so the
            // bomb explodes in the same call.
            if (findTouchingObject(cursorIndex, x - 8, y - 22, x + 8, y + 3) >= 0) {
                objState[index] = 2;
            }
            if (objState[index] == 1) {
                objFlags[index] = 16;
                int nextY = objY[index] + 8;
                int ground = probeGround(objX[index], nextY, 2);
                if (hazardFlag == 99) {
                    removeObject(index);
                    return;
                }
                if (ground < nextY) {
                    nextY = ground;
                    // Landing starts the countdown, and timer -1 asks for a digit object on the
                    // next frame.
                    objState[index] = 49;
                    objTimer[index] = -1;
                    objFlags[index] = 0;
                }
                objY[index] = nextY;
            }
            if (objState[index] > 1) {
                objState[index]--;
                if (objState[index] < 2) {
                    knockBack(index, -10);
                    damageObjectsInRect(objX[index] - 32, objY[index] - 32, objX[index] + 32, objY[index] + 32);
                } else if (objTimer[index] == -1) {
                    // Spawns a type 99 digit object 10 pixels below the bomb into slot 0 and keeps
                    // that slot in the timer.
                    objTimer[index] = (byte) spawnObject(0, (byte) 99, (byte) 0, objX[index] + 0, objY[index] + 10, 26, (byte) 0,
                            (byte) 0);
                } else {
                    // countdown digit shown above the object
                    objFrame[objTimer[index]] = (byte) (71 + (objState[index] - 2 >> 4));
                    // Type 99 objects are not collected, so the bomb adds the digit to this
                    // frame's list itself. Example: state 48 gives frame 71 + 2 = 73, and state 17
                    // gives frame 71.
                    activeIndices[activeCount++] = objTimer[index];
                }
            }
        }
    }

    /**
     * A placed shield follows the player. Every 4 frames its timer rises; it blinks after 45 and
     * disappears after 60, about 240 frames in all.
     */
    public void updateShield(int index) {
        if (objState[index] != 0) {
            floatingIndex = index;
            if ((gameTick & 3) == 0) {
                objTimer[index]++;
                if (objTimer[index] > 45) {
                    objFlags[index] ^= 2;
                }
                if (objTimer[index] > 60) {
                    removeObject(index);
                    floatingIndex = -1;
                }
            }
        }
    }

    // In state 0 the player picks an item; afterwards the item is moved and placed.
    public void updateMenuObject(int index) {
        if (objState[index] == 0) {
            objX[index] = cameraX + 88;
            objY[index] = cameraY + 20;
            // Left and right step through item types 20 to 23 with wrapping, and the loop skips
            // types whose count is 0. With no step and an empty current type, it steps right. It
            // relies on at least one count being above 0, which is the only case in which the menu
            // opens.
            int step = 0;
            if (keyState == 2) {
                playSound(1, 0, soundSetting, 1);
                queueKeyRelease(2047);
                step = 1;
            }
            if (keyState == 1) {
                playSound(1, 0, soundSetting, 1);
                queueKeyRelease(2047);
                step = -1;
            }
            int itemType = objType[cursorIndex] + step;
            int cursorAction = 20;
            menuItemCount = 0;
            cursorOffsetY = 0;
            cursorOffsetX = 0;
            do {
                if (itemType > 23) {
                    itemType = 20;
                }
                if (itemType < 20) {
                    itemType = 23;
                }
                if (itemType == 20) {
                    menuIconId = 5;
                    menuItemCount = blockCount;
                    cursorOffsetY = 6;
                    cursorAction = 22;
                    if (blockCount == 0) {
                        itemType += step;
                    }
                }
                if (itemType == 21) {
                    menuIconId = 6;
                    menuItemCount = springCount;
                    cursorOffsetY = 5;
                    cursorAction = 23;
                    if (springCount == 0) {
                        itemType += step;
                    }
                }
                if (itemType == 22) {
                    menuIconId = 7;
                    menuItemCount = bombCount;
                    cursorOffsetY = 10;
                    cursorAction = 25;
                    if (bombCount == 0) {
                        itemType += step;
                    }
                }
                if (itemType == 23) {
                    menuIconId = 8;
                    menuItemCount = shieldCount;
                    cursorOffsetY = 0;
                    cursorAction = 24;
                    if (shieldCount == 0) {
                        itemType += step;
                    }
                }
                if (menuItemCount == 0 && step == 0) {
                    step = 1;
                }
            } while (menuItemCount <= 0);
            // Confirm fixes the choice and moves the placer to the centre of the view.
            if (((keyState & 0x10) != 0 || lastKey == 53) && menuItemCount > 0) {
                playSound(1, 0, soundSetting, 1);
                objState[index] = 1;
                objX[index] = cameraX + 88;
                objY[index] = cameraY + 104;
                queueKeyRelease(2047);
                lastKey = 0;
                keyState = 0;
            }
            objType[cursorIndex] = (byte) itemType;
            // The choice is remembered for next time unless key 9 is closing the menu.
            if (lastKey != 57) {
                menuCursorType = itemType;
            }
            if (setObjectAction(cursorIndex, cursorAction) >= 0) {
                stepObjectScript(cursorIndex);
            }
        } else {
            // The placer moves 4 pixels per frame and stays 20 pixels inside the view.
            int oldX;
            int x = oldX = objX[index];
            int oldY;
            int y = oldY = objY[index];
            if ((keyState & 1) != 0 && x > cameraX + 20) {
                x -= 4;
            }
            if ((keyState & 2) != 0 && x < cameraX + 176 - 20) {
                x += 4;
            }
            if ((keyState & 4) != 0 && y > cameraY + 20) {
                y -= 4;
            }
            if ((keyState & 8) != 0 && y < cameraY + 188 - 20) {
                y += 4;
            }
            objX[index] = x;
            objY[index] = y;
            byte itemType = objType[cursorIndex];
            int ground = y - 1;
            // A block needs open space above, ground at this spot and no other object in the way.
            // While it sits over a fall-out area, down moves it back up.
            if (itemType == 20) {
                if (probeGround(x, y - 16, 2) < y) {
                    ground = y - 1;
                } else {
                    ground = probeGround(x, y, 2);
                    if (ground >= y && findTouchingObject(cursorIndex, x - 17, y - 14, x + 15, y + 6) >= 0) {
                        ground = y - 1;
                    }
                }
                if ((keyState & 8) != 0 && hazardFlag == 99) {
                    objY[index] -= 4;
                }
            } else if (itemType == 21) {
                // Springs and bombs search 10 tiles down, and a shield is allowed only on the
                // player.
                ground = probeGround(x, y, 10);
                if (ground >= y && findTouchingObject(cursorIndex, x - 16, y - 17, x + 15, ground + 6) >= 0) {
                    ground = y - 1;
                }
            } else if (itemType == 22) {
                ground = probeGround(x, y, 10);
            } else if (itemType == 23 && collidesWith(index, playerIndex) != -999) {
                ground = y + 1;
            }
            // A ground value at or below y means the spot is valid. Confirming spends one item,
            // turns the preview into the real object with state 1, and closes the menu.
            if (ground >= y) {
                setObjectAction(index, 20);
                if ((keyState & 0x10) != 0 || lastKey == 53) {
                    playSound(1, 0, soundSetting, 1);
                    queueKeyRelease(2047);
                    lastKey = 0;
                    keyState = 0;
                    if (itemType == 20) {
                        blockCount--;
                    }
                    if (itemType == 21) {
                        springCount--;
                    }
                    if (itemType == 22) {
                        bombCount--;
                    }
                    if (itemType == 23) {
                        shieldCount--;
                    }
                    objX[cursorIndex] = x + cursorOffsetX;
                    objY[cursorIndex] = y + cursorOffsetY;
                    objFlags[cursorIndex] = 0;
                    objState[cursorIndex] = 1;
                    removeObject(menuObjIndex);
                    menuObjIndex = -1;
                }
            } else if (itemType == 20) {
                // An invalid block position is refused by moving back; other items show action 21
                // instead.
                objX[index] = oldX;
                objY[index] = oldY;
            } else {
                setObjectAction(index, 21);
                stepObjectScript(index);
            }
        }
        // Key 9 closes the menu and drops the preview.
        if (lastKey == 57) {
            playSound(1, 0, soundSetting, 1);
            removeObject(menuObjIndex);
            removeObject(cursorIndex);
            menuObjIndex = -1;
            queueKeyRelease(2047);
            lastKey = 0;
            keyState = 0;
        }
    }

    /**
     * Turns the object into type 29, which blinks for 20 frames and then vanishes.
     */
    public void startFade(int index) {
        objTimer[index] = 20;
        objType[index] = 29;
    }

    public void updateFade(int index) {
        objFlags[index] &= 0xfd;
        if ((gameTick & 1) == 0) {
            objFlags[index] |= 2;
        }
        objTimer[index]--;
        if (objTimer[index] <= 0) {
            removeObject(index);
        }
    }

    /**
     * Turns the object into an inert type 28 showing action 19, moved by dy and kept active
     * anywhere. A type 4 object linked to it takes over its parent, and its pending drop grows by
     * the height gap between them, so settleFall moves it into this one's place.
     */
    public void knockBack(int index, int dy) {
        if (objType[index] == 4) {
            int linked = findLinked(4, index);
            if (linked != -1) {
                objTimer[linked] = objTimer[index];
                objState[linked] += (byte) ((objY[index] - objY[linked]) + objState[index]);
            }
        }
        objY[index] += dy;
        objType[index] = 28;
        objFlags[index] = 16;
        setObjectAction(index, 19);
        stepObjectScript(index);
    }

    /**
     * Turns a hostile object into a type 8 blob, 8 pixels higher and with an upward speed of 8.
     */
    public void dropObject(int index) {
        objY[index] -= 8;
        objState[index] = -8;
        objType[index] = 8;
        objFlags[index] = 0;
        setObjectAction(index, 8);
        stepObjectScript(index);
    }

    /**
     * Writes record 0 of "S0": the int 7 as a format marker, then the sound setting and the
     * language at bytes 5 and 6. If that record cannot be written, a 4-byte record with marker 0
     * is tried, which loadSettings reads as no settings.
     */
    public void saveSettings() {
        byte data[] = new byte[7];
        data[5] = (byte) soundSetting;
        data[6] = languageIndex;
        writeInt(7, data, 0);
        if (saveRecord("S0", 0, 7, data) != 7) {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    /**
     * Reads the settings once per run; a missing record or a wrong marker turns sound back on.
     */
    public void loadSettings() {
        if (settingsLoaded == 1) {
            return;
        }
        settingsLoaded = 1;
        byte data[] = loadRecord("S0", 0);
        if (data != null && readInt(data, 0) == 7) {
            soundSetting = data[5];
            languageIndex = data[6];
        } else {
            soundSetting = 1;
        }
    }

    /**
     * Drops the menu entry images and the name buffer before play.
     */
    public void releaseMenuImages() {
        for (int i = 0; i < 15; i++) {
            itemImages[i] = null;
        }
        nameBuffer = null;
        System.gc();
    }

    // Renders menu entry "index" into the image of the given slot and sets up its
    // slide-in animation. Returns the height of the entry.
    public int drawMenuItem(Graphics graphics, int index, int slot, int y, int align, int width, int withArrows) {
        int totalScore = 0;
        int iconHeight = 0;
        int arrowWidth = 0;
        if (withArrows != 0) {
            // With arrows, the box spans the width minus room for an arrow and 5 pixels on each
            // side, so an arrow width of 8 gives 176 - 30 = 146.
            arrowWidth = frameWidth[19] + 2;
            width = 176 - (arrowWidth + 5 << 1);
        }
        if (menuState == 10 && itemIconId != -1) {
            iconHeight = 32;
        }
        if (menuState == 12) {
            iconHeight = 2 + frameHeight[24] + 2 + 2;
            if (itemIconId != -1) {
                iconHeight += frameHeight[itemIconId] + 2;
            }
        }
        // The text is measured first, without drawing, to learn its height and widest line.
        int textHeight = drawWrappedText(dataStrings[index], null, width >> 1, 0, 17, 0, 0, 0, 16, width, 16777215, 0,
                0) + 2;
        int paddedTextHeight = textHeight + 2;
        int timeRowY = 0;
        int bonusRowY = 0;
        int coinRowY = 0;
        // Heights are rounded to multiples of 8, so 34 becomes 40.
        int roundedHeight = textHeight + 7 >> 3 << 3;
        int textY = (roundedHeight - paddedTextHeight >> 1) + iconHeight;
        int boxHeight = roundedHeight + iconHeight;
        // Widths are rounded up to multiples of 8 after adding 6 pixels of margin, so a 100-pixel
        // line gives 112.
        int boxWidth = maxLineWidth + 6 + 7 >> 3 << 3;
        if (withArrows != 0) {
            boxWidth = width;
        }
        // For the results box, the score is the remaining bonus, plus 500 with a charge, plus 100
        // per kill. A new best adds a row.
        if (menuState == 9) {
            if (bonusCounter < 0) {
                bonusCounter = 0;
            }
            int bonus = bonusCounter;
            if (magicCharges != 0) {
                bonus += 500;
            }
            totalScore = bonus + killCount * 100;
            boxWidth = 140;
            if (boxWidth < 128) {
                boxWidth = 176;
            }
            int rows = 5;
            if (totalScore > getSaveInt(levelIndex)) {
                rows++;
            }
            boxHeight = rows * 16 + frameHeight[20] + frameHeight[21] + frameHeight[22];
            boxHeight += 2;
        }
        // align 0 places the box at the left, 2 at the right, and any other value centres it.
        if (align == 0) {
            itemTargetPos[slot << 1] = 15 + arrowWidth;
        } else if (align == 2) {
            itemTargetPos[slot << 1] = 166 - boxWidth - 5 + arrowWidth;
        } else {
            itemTargetPos[slot << 1] = 5 + (width - boxWidth >> 1) + arrowWidth;
        }
        itemTargetPos[(slot << 1) + 1] = y;
        itemImages[slot] = createBlankImage(itemImages[slot], boxWidth, boxHeight);
        Graphics g = itemImages[slot].getGraphics();
        int centerX = boxWidth >> 1;
        if (menuState == 10) {
            g.setColor(0);
        } else if (menuState == 12) {
            g.setColor(0);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, boxWidth, boxHeight);
        g.setColor(0);
        if (menuState == 12) {
            g.setColor(0);
        }
        g.drawRect(0, 0, boxWidth - 1, boxHeight - 1);
        int textColor = 16777215;
        int outlineColor = 0;
        int outlineFlags = 1;
        if (menuState == 12) {
            textColor = 16777215;
            outlineColor = 0;
        }
        if (menuState == 9) {
            // level result table
            g.setColor(0);
            textY++;
            drawWrappedText(dataStrings[31 + levelIndex / 5], g, centerX, textY, 17, 0, 0, 0, 16, width, textColor,
                    outlineFlags, outlineColor);
            textY += 16;
            String stageText = new StringBuffer().append((Object) dataStrings[40]).append(" ").append(levelIndex % 5 + 1)
                    .toString();
            drawWrappedText(new StringBuffer(stageText), g, centerX, textY, 17, 0, 0, 0, 16, width, textColor, outlineFlags,
                    outlineColor);
            textY += 16;
            drawWrappedText(dataStrings[52], g, 20, textY, 20, 0, 0, 0, 16, width, textColor, outlineFlags,
                    outlineColor);
            drawWrappedText(new StringBuffer(Integer.toString(getSaveInt(levelIndex))), g, boxWidth - 10, textY, 24, 0,
                    0, 0, 16, width, textColor, outlineFlags, outlineColor);
            textY += 16;
            timeRowY = textY;
            drawWrappedText(new StringBuffer(Integer.toString(bonusCounter)), g, boxWidth - 10, textY, 24, 0, 0, 0, 16,
                    width, textColor, outlineFlags, outlineColor);
            if (frameHeight[20] > 16) {
                textY += frameHeight[20];
            } else {
                textY += 16;
            }
            textY += 2;
            bonusRowY = textY;
            if (magicCharges != 0) {
                drawWrappedText(new StringBuffer(Integer.toString(500)), g, boxWidth - 10, textY, 24, 0, 0, 0, 16,
                        width, textColor, outlineFlags, outlineColor);
            } else {
                drawWrappedText(new StringBuffer(Integer.toString(0)), g, boxWidth - 10, textY, 24, 0, 0, 0, 16,
                        width, textColor, outlineFlags, outlineColor);
            }
            if (frameHeight[21] > 16) {
                textY += frameHeight[21];
            } else {
                textY += 16;
            }
            textY += 2;
            coinRowY = textY;
            drawWrappedText(new StringBuffer(Integer.toString(killCount * 100)), g, boxWidth - 10, textY, 24, 0, 0, 0,
                    16, width, textColor, outlineFlags, outlineColor);
            if (frameHeight[22] > 16) {
                textY += frameHeight[22];
            } else {
                textY += 16;
            }
            textY += 2;
            drawWrappedText(dataStrings[55], g, 20, textY, 20, 0, 0, 0, 16, width, textColor, outlineFlags,
                    outlineColor);
            drawWrappedText(new StringBuffer(Integer.toString(totalScore)), g, boxWidth - 10, textY, 24, 0, 0, 0, 16,
                    width, textColor, outlineFlags, outlineColor);
            textY += 16;
            // A new best is saved at once.
            if (totalScore > getSaveInt(levelIndex)) {
                drawWrappedText(dataStrings[54], g, centerX, textY, 17, 0, 0, 0, 16, width, textColor, outlineFlags,
                        outlineColor);
                setSaveInt(levelIndex, totalScore);
                flushSaveData();
            }
        } else {
            drawWrappedText(dataStrings[index], g, boxWidth >> 1, textY + 1, 17, 0, 0, 0, 16, width, textColor,
                    outlineFlags, outlineColor);
        }
        if (menuState == 9) {
            drawSprite(20, timeRowY, 20, 0, g, g, boxWidth, boxHeight);
            drawSprite(20, bonusRowY, 21, 0, g, g, boxWidth, boxHeight);
            drawSprite(20, coinRowY, 22, 0, g, g, boxWidth, boxHeight);
        }
        if (menuState == 12) {
            if (itemIconId != -1) {
                drawSprite(boxWidth - frameWidth[itemIconId] >> 1, 2, itemIconId, 0, g, g, boxWidth, boxHeight);
                drawSprite(2 + (frameWidth[24] >> 1), 4 + frameHeight[itemIconId], 24, 0, g, g, boxWidth, boxHeight);
            } else {
                drawSprite(2 + (frameWidth[24] >> 1), 2, 24, 0, g, g, boxWidth, boxHeight);
            }
        }
        // drawObjectAt draws into backBuffer, so backBuffer points at the entry image while the
        // icon is drawn.
        if (menuState == 10) {
            Graphics savedBuffer = backBuffer;
            backBuffer = g;
            if (itemIconId != -1) {
                drawObjectAt(itemIconId, viewX + (boxWidth >> 1), viewY + (iconHeight >> 1) + bottomPad, 0);
            }
            backBuffer = savedBuffer;
        }
        // The slide starts off screen on the side given by slideDirection and ends at the resting
        // position.
        itemStartPos[slot << 1] = itemTargetPos[slot << 1];
        itemStartPos[(slot << 1) + 1] = itemTargetPos[(slot << 1) + 1];
        if (slideDirection == 3) {
            itemStartPos[slot << 1] = 10 + width;
        } else if (slideDirection == 2) {
            itemStartPos[slot << 1] = -boxWidth;
        } else if (slideDirection == 0) {
            itemStartPos[(slot << 1) + 1] = -boxHeight;
        } else if (slideDirection == 1) {
            itemStartPos[(slot << 1) + 1] = 188;
        }
        itemSize[slot << 1] = boxWidth;
        itemSize[(slot << 1) + 1] = boxHeight;
        return boxHeight;
    }

    // Draws the entry at its position in the slide-in (state 0) or slide-out (state 2) animation.
    public void drawMenuItemAt(int item, boolean showCursor, int withArrows) {
        // The slide-in is linear over 10 frames, and the slide-out covers the way back in 5.
        // Example: start -100, target 20 and frame 5 of the slide-in give -40.
        int x = itemTargetPos[item << 1];
        int y = itemTargetPos[(item << 1) + 1];
        if (transitionState == 0) {
            x = itemStartPos[item << 1] + transitionFrame * (x - itemStartPos[item << 1]) / 10;
            y = itemStartPos[(item << 1) + 1] + transitionFrame * (y - itemStartPos[(item << 1) + 1]) / 10;
        } else if (transitionState == 2) {
            x += transitionFrame * (itemStartPos[item << 1] - x) / 5;
            y += transitionFrame * (itemStartPos[(item << 1) + 1] - y) / 5;
        }
        // Arrows flank every entry, and the selected entry also gets the cursor sprites.
        if (withArrows != 0) {
            int width = itemImages[item].getWidth();
            int height = itemImages[item].getHeight();
            int arrowY = y + scrollOffsetY + (height - frameHeight[15] >> 1);
            int cursorY = y + scrollOffsetY + (height - frameHeight[18] >> 1);
            drawSprite(x - 1, arrowY, 15, 0, backBuffer, backBuffer, width, height);
            drawSprite(x + width, arrowY, 16, 0, backBuffer, backBuffer, width, height);
            if (showCursor && item == selectedItem) {
                drawSprite(x - 2, cursorY, 19, 0, backBuffer, backBuffer, width, height);
                drawSprite(x + width + 1, cursorY, 18, 0, backBuffer, backBuffer, width, height);
            }
        }
        backBuffer.drawImage(itemImages[item], x, y + scrollOffsetY, 0);
        itemPosCur[item << 1] = x;
        itemPosCur[(item << 1) + 1] = y;
    }

    // Builds the entries one per frame, then handles navigation. Returns 128 while
    // building, the chosen index, -1 on back, or the current index | 0x80.
    public int runMenu(Graphics graphics, int first, int count, int align, int withArrows) {
        // Building one entry per frame spreads image allocation over several frames; 128 tells
        // callers that nothing is chosen yet.
        if (layoutReady == 0) {
            if (transitionFrame == 0) {
                for (int k = 0; k < 15; k++) {
                    itemImages[k] = null;
                }
                itemsDrawn = 0;
            }
            System.gc();
            menuHeaderHeight = frameHeight[17] + 5;
            int top = menuHeaderHeight;
            if (menuState == 8 || menuState == 9 || menuState == 12) {
                top = 5;
                menuHeaderHeight = 5;
            }
            if (itemsDrawn != 0) {
                // Entries stack with 2 pixels between them.
                top = itemTargetPos[1 + (itemsDrawn - 1 << 1)] + itemSize[1 + (itemsDrawn - 1 << 1)] + 2;
            }
            drawMenuItem(graphics, first + itemsDrawn, itemsDrawn, top, align, 166, withArrows);
            itemsDrawn++;
            if (itemsDrawn != count) {
                return 128;
            }
            layoutReady = 1;
            int bottomLimit = 183;
            // If all entries fit above 183, the block is centred in the free space, and sideways
            // slides shift their start to match.
            if (itemTargetPos[1 + (itemsDrawn - 1 << 1)] + itemSize[1 + (itemsDrawn - 1 << 1)] < bottomLimit) {
                // centre the entries vertically
                int free = bottomLimit - menuHeaderHeight
                        - (itemTargetPos[1 + (itemsDrawn - 1 << 1)] + itemSize[1 + (itemsDrawn - 1 << 1)]
                                - itemTargetPos[1]);
                for (int k = 0; k < itemsDrawn; k++) {
                    itemTargetPos[1 + (k << 1)] += free >> 1;
                    if (slideDirection == 2 || slideDirection == 3) {
                        itemStartPos[1 + (k << 1)] += free >> 1;
                    }
                }
            }
            transitionFrame = 0;
            // Restores the selection remembered for this screen.
            selectedItem = savedSelection[menuState];
            scrollOffsetY = 0;
            scrollTarget = 0;
        }
        // While idle, the view scrolls so the selected entry ends above 183, easing halfway toward
        // that position each frame.
        if (transitionState == 1) {
            if (selectedItem != -1) {
                scrollTarget = 0;
                if (itemTargetPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1] > 183) {
                    scrollTarget = 183 - (itemTargetPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1]);
                }
            }
            int delta = scrollOffsetY - scrollTarget;
            if (delta != 0) {
                scrollOffsetY -= delta >> 1;
            }
        }
        for (int k = 0; k < itemsDrawn; k++) {
            drawMenuItemAt(k, true, withArrows);
        }
        // Up and down move the selection with wrapping. The right soft bit returns -1, and confirm
        // or the left soft bit return the index; other frames return index | 0x80.
        if (selectedItem != -1) {
            if ((keysPressed & 8) != 0) {
                selectedItem++;
            } else if ((keysPressed & 4) != 0) {
                selectedItem--;
            } else {
                if ((keysPressed & 0x200) != 0) {
                    return -1;
                }
                if ((keysPressed & 0x10) != 0) {
                    return selectedItem;
                }
                if ((keysPressed & 0x100) != 0) {
                    return selectedItem;
                }
            }
            if (selectedItem < 0) {
                selectedItem = count - 1;
            } else if (selectedItem == count) {
                selectedItem = 0;
            }
            return selectedItem | 0x80;
        }
        // Text pages without a selection scroll 8 pixels per press or held frame; confirm returns
        // 1 and back returns -1.
        if ((keysPressed & 4) != 0) {
            scrollTarget += 8;
        } else if ((keysPressed & 8) != 0) {
            scrollTarget -= 8;
        } else if ((keyState & 4) != 0) {
            scrollTarget += 8;
        } else if ((keyState & 8) != 0) {
            scrollTarget -= 8;
        } else {
            if ((keysPressed & 0x200) != 0) {
                return -1;
            }
            if ((keysPressed & 0x10) != 0) {
                return 1;
            }
            if ((keysPressed & 0x100) != 0) {
                return 1;
            }
        }
        // Scrolling is limited to the part of a tall first entry that lies below the screen, and
        // short pages do not scroll.
        if (itemSize[1] > 188 - menuHeaderHeight) {
            if (scrollTarget + itemTargetPos[1] + itemSize[1] + 5 < 188) {
                scrollTarget = 183 - itemTargetPos[1] - itemSize[1];
            }
            if (scrollTarget > 0) {
                scrollTarget = 0;
            }
        } else {
            scrollTarget = 0;
        }
        return 0;
    }

    // Draws a simple list box of uiStrings[first .. first + count - 1].
    public int drawOptionList(Graphics graphics, int first, int count, int top, int showCursor) {
        // Draws a full-width box of rows 18 pixels apart, centred on y 104 unless top is given,
        // with the cursor before the selected row when showCursor is set. Navigation works as in
        // runMenu; returns the chosen row, -1 on back, or 128.
        int centerX = 88;
        int boxTop = 104 - (count * 18 + 2) / 2;
        int[] rowY = new int[count];
        int maxWidth = 0;
        if (top != -1) {
            boxTop = top;
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (graphics != null) {
                graphics.setFont(font);
            }
        }
        for (int k = 0; k < count; k++) {
            rowY[k] = boxTop + 2 + k * 18;
            if (getStringWidth(font, uiStrings[first + k].toString()) > maxWidth) {
                maxWidth = getStringWidth(font, uiStrings[first + k].toString()) + 0 * uiStrings[first + k].length();
            }
        }
        int cursorWidth = maxWidth + 36;
        int boxWidth = 176;
        int boxHeight = count * 18 + 2;
        graphics.setColor(0);
        graphics.drawRect(centerX - (boxWidth >> 1) - 1, boxTop - 1, boxWidth + 1, boxHeight + 1);
        graphics.setColor(0);
        graphics.fillRect(centerX - (boxWidth >> 1), boxTop, boxWidth, boxHeight);
        for (int k = 0; k < count; k++) {
            graphics.setClip(centerX - (boxWidth >> 1) - 1, boxTop - 1, boxWidth + 1, boxHeight + 1);
            drawWrappedText(uiStrings[first + k], graphics, centerX, rowY[k], 17, 0, 0, 0, 16, 176, 16777215, 0, 0);
            if (k == selectedItem && showCursor != 0) {
                drawObjectAt(24, centerX - (cursorWidth >> 1) + 7, rowY[k] + 8 + 12 - 8 - 4, 0);
            }
        }
        if (selectedItem != -1) {
            // Any new press while the last key was the right soft code also backs out.
            if (keysPressed != 0 && lastKey == -7) {
                return -1;
            }
            if ((keysPressed & 0x200) != 0) {
                return -1;
            }
            if ((keysPressed & 8) != 0) {
                selectedItem++;
            } else if ((keysPressed & 4) != 0) {
                selectedItem--;
            } else {
                if ((keysPressed & 0x10) != 0) {
                    return selectedItem;
                }
                if ((keysPressed & 0x100) != 0) {
                    return selectedItem;
                }
            }
            if (selectedItem < 0) {
                selectedItem = count - 1;
            } else if (selectedItem == count) {
                selectedItem = 0;
            }
        }
        return 128;
    }

    // Name entry with multi-tap digit keys and up/down cycling. Returns 1 on confirm,
    // -1 on cancel, 0 after a change and 128 otherwise.
    public int handleTextInput(char name[], int length) {
        if (frameTick == 0) {
            editCursor = 0;
            nameBuffer = new StringBuffer().append(name);
            return 0;
        }
        if (keysPressed != 0) {
            // Digits 0 to 9 take their letters from dataStrings[80 + digit]. Repeated presses
            // cycle through them, and a different digit first moves the cursor on; pressing 2
            // three times picks its third letter.
            if (lastKey >= 48 && lastKey <= 57) {
                StringBuffer keyChars = dataStrings[lastKey - 48 + 80];
                if (lastEditKey != lastKey) {
                    if (lastEditKey != 0 && editCursor < length - 1) {
                        editCursor++;
                    }
                    keyRepeat = 0;
                    lastEditKey = lastKey;
                    editStartTick = frameTick;
                }
                nameBuffer.setCharAt(editCursor, keyChars.charAt(keyRepeat % keyChars.length()));
                return 0;
            }
            lastEditKey = 0;
            if (lastKey == -6) {
                return 1;
            }
            if (lastKey == -7) {
                return -1;
            }
            // For other keys, left soft or fire confirm and right soft cancels. Left and right
            // move the cursor, while up and down step through the letters of dataStrings[79] with
            // wrapping.
            int action = getGameAction(lastKey);
            if (action == FIRE) {
                return 1;
            }
            String alphabet = dataStrings[79].toString();
            if (editCursor > 0 && action == LEFT) {
                editCursor--;
            }
            if (editCursor < length - 1 && action == RIGHT) {
                editCursor++;
            }
            if (action == UP || action == DOWN) {
                // A character missing from that list counts as index -1, so up gives the first
                // letter and down the last.
                int letter = alphabet.indexOf(nameBuffer.charAt(editCursor));
                letter++;
                if (action == DOWN) {
                    letter -= 2;
                }
                if (letter >= alphabet.length()) {
                    letter = 0;
                }
                if (letter < 0) {
                    letter = alphabet.length() - 1;
                }
                nameBuffer.setCharAt(editCursor, alphabet.charAt(letter));
                return 0;
            }
        } else if (frameTick - editStartTick > 15 && editCursor < length - 1 && lastEditKey != 0) {
            // After 15 frames without a key, a pending multi-tap letter is accepted and the cursor
            // moves on.
            lastEditKey = 0;
            keyRepeat = 0;
            editCursor++;
        }
        return 128;
    }

    /**
     * GameCanvas(false) keeps keyPressed and keyReleased being called.
     */
    public MainCanvas(MainMidlet midlet) {
        super(false);
        this.midlet = midlet;
    }

    // Called when the canvas is hidden
    public void hideNotify() {
        // Keeps the scene index, so the sounds are loaded again one per frame after the canvas
        // returns.
        unloadScene(true);
        introState &= ~1;
        introFrames = 0;
        // resumePending makes the next frame open the pause menu if a level is running.
        // musicStarted 1 keeps the title screen from starting its music again.
        resumePending = true;
        resetInput();
        frameTick = -1;
        musicStarted = 1;
        if (menuState != 2) {
            softKeysDirty = 1;
        }
    }

    // Called when the canvas is shown again
    public void showNotify() {
        // Makes the intro load the scene's sounds again from the first one.
        introFrames = 0;
        introState &= ~1;
        loadedSoundCount = 0;
        if (menuState != 2) {
            softKeysDirty = 1;
        }
    }

    /**
     * Sets up the tables, players, input, strings, sprite sheet and save before the first frame.
     */
    public void init() {
        // -1 so that loadScene and unloadScene see nothing loaded.
        sceneIndex = -1;
        try {
            // "SB" holds the scene count, a 16-bit table size and the scene table, then the sound
            // count with one type byte and two 16-bit values each (offset in "S0" and a size),
            // then a count of zero-terminated strings.
            InputStream stream = getClass().getResourceAsStream("SB");
            sceneCount = (byte) stream.read();
            short size = readShort(stream);
            sceneData = new byte[size];
            for (int i = 0; i < size; i++) {
                sceneData[i] = (byte) stream.read();
            }
            soundCount = (byte) stream.read();
            soundTypes = new byte[soundCount];
            for (int i = 0; i < soundCount; i++) {
                soundTypes[i] = (byte) stream.read();
            }
            soundInfo = new short[soundCount << 1];
            for (int i = 0; i < soundCount << 1; i++) {
                soundInfo[i] = readShort(stream);
            }
            int count = stream.read();
            stringTable = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                stringTable[i] = new StringBuffer();
                for (int b = stream.read(); b != 0; b = stream.read()) {
                    stringTable[i].append((char) b);
                }
            }
            stream.close();
        } catch (IOException e) {
        }
        // One player slot per sound. The first argument is not used.
        allocatePlayers(2, soundCount);
        // Creates the 16-slot key queues, which resetInput then clears.
        pressQueue = new int[16];
        releaseQueue = new int[16];
        resetInput();
        try {
            // the language names follow the strings of the five languages
            InputStream stream = getClass().getResourceAsStream("Data.dat");
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 91; j++) {
                    for (int b = stream.read(); b != 0; b = stream.read()) {
                    }
                }
            }
            languageNames = new StringBuffer[5];
            for (int i = 0; i < 5; i++) {
                languageNames[i] = new StringBuffer();
                for (int b = stream.read(); b != 0; b = stream.read()) {
                    languageNames[i].append((char) b);
                }
            }
            stream.close();
        } catch (IOException e) {
        }
        // loadSettings does its work here; the second call below returns at once.
        loadSettings();
        // The language application property is a string of digits, and the block loaded is the
        // position of languageIndex's digit in it. Example: with "31024" and languageIndex 0,
        // block 2 is loaded.
        loadLanguageStrings(midlet.getAppProperty("Kaolink-Language").indexOf(languageIndex + 48));
        loadSpriteSheet("Data.dat", "", 13711);
        savedSelection = new int[25];
        itemTargetPos = new int[30];
        itemStartPos = new int[30];
        itemPosCur = new int[30];
        itemSize = new int[30];
        itemImages = new Image[15];
        loadSettings();
        random = new Random();
        random2 = new Random();
        phase = 0;
        levelIndex = 0;
        loadSaveData();
        midlet.busy = 0;
    }

    public void renderFrame(Graphics graphics) {
        frameTick++;
        backBuffer = graphics;
        screenGraphics = graphics;
        backBuffer.setClip(0, 0, 176, 208);
        if (lastMenuState != menuState) {
            resetInput();
            prevMenuState = lastMenuState;
            lastMenuState = menuState;
            frameTick = 0;
        }
        if (menuState == 0) {
            updateKeyState();
        } else {
            advanceKeyQueue();
        }
        if (introState != 255) {
            framePeriod = 0L;
            // The intro loads one sound per frame and then spends two more frames before play or
            // menus begin (state 255).
            int totalFrames = 1 + sceneLoadCount() + 1;
            if ((introState & 1) == 0) {
                if (loadNextSound()) {
                    introState |= 1;
                }
            } else if ((introState & 2) == 0) {
                introState |= 2;
            } else {
                introState = 255;
            }
            if (introState == 255) {
                introFrames = totalFrames;
            } else {
                introFrames++;
            }
        } else {
            if (resumePending) {
                backBuffer.setColor(-1);
                backBuffer.fillRect(0, 0, 176, 208);
                resetInput();
                if (menuState == 0) {
                    confirmStage = 1;
                    menuState = 6;
                    nextMenuState = 6;
                }
                frameTick = 0;
            }
            if (menuState != 0) { // menus
                int choice = 0;
                framePeriod = 40L;
                if (frameTick == 0) {
                    if (dataStrings == null) {
                        choice = (savedSelection[24] & 0x7f) + 48;
                        loadLanguageStrings(midlet.getAppProperty("Kaolink-Language").indexOf(choice));
                    }
                    transitionFrame = 0;
                    if (prevMenuState == 2 || prevMenuState == 0 || prevMenuState == -1) {
                        scrollStep = -frameHeight[17];
                        menuHeaderHeight = frameHeight[17] + 5;
                        scrollSpeed = frameHeight[17] / 10;
                        scrollOutSpeed = frameHeight[17] / 5;
                    }
                }
                if (menuState != 1 && menuState != 2 && menuState != 6 && menuState != 7) {
                    showMenu = 1;
                    if (transitionState == 0) {
                        if (layoutReady == 1) {
                            scrollStep += scrollSpeed;
                            if (scrollStep >= 0) {
                                scrollStep = 0;
                            }
                            if (transitionFrame == 10 || keysPressed != 0) {
                                scrollStep = 0;
                                transitionState = 1;
                                keysPressed = 0;
                            }
                            if (menuState == 10) {
                                transitionState = 1;
                            }
                        }
                    } else if (transitionState == 2) {
                        scrollStep -= scrollOutSpeed;
                        if (scrollStep <= -frameHeight[17]) {
                            scrollStep = -frameHeight[17];
                        }
                        if (transitionFrame == 5 || keysPressed != 0) {
                            transitionFrame = 5;
                            keysPressed = 0;
                        }
                        if (menuState == 10) {
                            transitionFrame = 5;
                            keysPressed = 0;
                            queueKeyRelease(2047);
                            lastKey = 0;
                        }
                    } else if (transitionFrame != 0) {
                        showMenu = 0;
                    } else {
                        scrollStep = 0;
                    }
                    if (showMenu == 1) {
                        backBuffer.setClip(0, 0, 176, 188);
                    }
                    backBuffer.setClip(0, 0, 176, 188);
                    if (menuState != 10) {
                        if (menuImage == null) {
                            menuImage = loadImage("menu");
                        }
                        backBuffer.drawImage(menuImage, 176 - menuImage.getWidth() >> 1, 0, 0);
                    }
                    if (menuState != 10 && menuState != 8 && menuState != 9 && menuState != 12) {
                        drawSprite(88 - titleOffset, scrollStep + 1, 17, 0, backBuffer, screenGraphics, 176, 188);
                        backBuffer.setClip(0, frameHeight[17] + 5, 176, 188 - (frameHeight[17] + 5));
                    }
                }
                if (menuState == 1) {
                    // splash screens
                    if (frameTick == 0 && introPhase == 0) {
                        musicStarted = 0;
                    }
                    if (introPhase == 4) {
                        introPhase = 0;
                        nextMenuState = 2;
                        menuState = 2;
                    } else if (transitionFrame == 0) {
                        setSoftKeyLabels(null, null);
                        backBuffer.setClip(0, 0, 176, 208);
                        backBuffer.setColor(16777215);
                        backBuffer.fillRect(0, 0, 176, 208);
                        int x = 176 - frameWidth[introIcons[introPhase]] >> 1;
                        int y = 208 - frameHeight[introIcons[introPhase]] >> 1;
                        menuTimer = 36L;
                        if (introPhase == 1) {
                            x += frameWidth[introIcons[introPhase]] >> 1;
                        }
                        drawSprite(x, y, introIcons[introPhase], 0, backBuffer, screenGraphics, 176, 188);
                        int icon = -1;
                        if (introPhase == 1) {
                            icon = 11;
                            x += (frameWidth[introIcons[introPhase]] >> 1) - frameWidth[icon];
                            y += frameHeight[introIcons[introPhase]] + 4;
                        }
                        if (introPhase == 2) {
                            icon = 10;
                            x = 5;
                            y = x;
                        }
                        if (introPhase == 3) {
                            icon = 11;
                            x = 5;
                            y = x;
                            menuTimer = 12L;
                        }
                        if (icon != -1) {
                            drawSprite(x, y, icon, 0, backBuffer, screenGraphics, 176, 188);
                            if (introPhase == 2 || introPhase == 3) {
                                drawSprite(x, y + frameHeight[icon] + 4, 12, 0, backBuffer, screenGraphics, 176, 188);
                            }
                        }
                        menuTimer = menuTimer * 100L + System.currentTimeMillis();
                    } else if (System.currentTimeMillis() >= menuTimer) {
                        introPhase++;
                        transitionFrame = -1;
                    }
                } else if (menuState == 2) {
                    // title screen with parallax layers
                    if (transitionFrame == 0) {
                        setSoftKeyLabels(uiStrings[36], null);
                        titleImage = loadImage("titre");
                        loadScene(0);
                    }
                    int y = 16;
                    int layerX = transitionFrame * 4 % 176;
                    int logoY = 228 - (transitionFrame << 1);
                    int logoTop = 149;
                    int logoHeight = titleImage.getHeight() - logoTop;
                    if (logoY < 26) {
                        logoY = 26;
                    }
                    backBuffer.setColor(6729215);
                    backBuffer.setClip(0, 0, 176, y);
                    backBuffer.fillRect(0, 0, 176, y);
                    backBuffer.setClip(0, y, 176, 42);
                    backBuffer.drawImage(titleImage, layerX, y, 0);
                    backBuffer.drawImage(titleImage, layerX - 176, y, 0);
                    y += 42;
                    int layerX2 = transitionFrame * 3 % 176;
                    backBuffer.setClip(0, y, 176, 72);
                    backBuffer.drawImage(titleImage, layerX2, y - 42, 0);
                    backBuffer.drawImage(titleImage, layerX2 - 176, y - 42, 0);
                    y += 72;
                    int layerX3 = transitionFrame * 2 % 176;
                    backBuffer.setClip(0, y, 176, 16);
                    backBuffer.drawImage(titleImage, layerX3, y - 42 - 72, 0);
                    backBuffer.drawImage(titleImage, layerX3 - 176, y - 42 - 72, 0);
                    y += 16;
                    int layerX4 = transitionFrame % 176;
                    backBuffer.setClip(0, y, 176, 19);
                    backBuffer.drawImage(titleImage, layerX4, y - 42 - 72 - 16, 0);
                    backBuffer.drawImage(titleImage, layerX4 - 176, y - 42 - 72 - 16, 0);
                    y += 19;
                    backBuffer.setColor(9221631);
                    backBuffer.setClip(0, y, 176, 188 - y);
                    backBuffer.fillRect(0, y, 176, 188 - y);
                    if (logoY < 188) {
                        if (logoY + logoHeight > 188) {
                            logoHeight = 188 - logoY;
                        }
                        backBuffer.setClip(0, logoY, 176, logoHeight);
                        backBuffer.drawImage(titleImage, 0, logoY - logoTop, 0);
                    }
                    if (transitionFrame == 5 && musicStarted == 0) {
                        playSound(0, 0, soundSetting, 1);
                    }
                    if ((keyState & 0x310) != 0) {
                        keyState = 0;
                        stopMusic(0);
                        if (prevMenuState == 3) {
                            nextMenuState = 3;
                        } else {
                            nextMenuState = 24;
                        }
                        musicStarted = 0;
                    }
                } else if (menuState == 24) {
                    // language selection
                    if (transitionFrame == 0) {
                        savedSelection[menuState] = languageIndex;
                        StringBuffer languageOrder = new StringBuffer()
                                .append(midlet.getAppProperty("Kaolink-Language"));
                        for (int n = 0; n < 5; n++) {
                            strings[n] = null;
                            strings[n] = new StringBuffer().append((Object) languageNames[languageOrder.charAt(n) - 48]);
                        }
                        loadLanguageStrings(midlet.getAppProperty("Kaolink-Language").indexOf(languageIndex + 48));
                        if (prevMenuState == 21) {
                            setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                        } else {
                            setSoftKeyLabels(uiStrings[38], null);
                        }
                    }
                    int languageChoice = runMenu(backBuffer, 20, 5, 1, 1);
                    if (languageChoice == -1 && prevMenuState == 21) {
                        nextMenuState = 21;
                    } else if ((languageChoice & 0x80) == 0) {
                        languageIndex = (byte) (languageChoice & 0x7f);
                        loadLanguageStrings(midlet.getAppProperty("Kaolink-Language").indexOf(languageIndex + 48));
                        if (prevMenuState == 21) {
                            nextMenuState = 21;
                        } else {
                            nextMenuState = 3;
                        }
                        saveSettings();
                    }
                } else if (menuState == 3) {
                    // main menu
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                        loadSettings();
                    }
                    int mainChoice = runMenu(backBuffer, 44, 5, 1, 1);
                    if (mainChoice == -1) {
                        nextMenuState = 2;
                    } else if (mainChoice == 0) {
                        nextMenuState = 4;
                    } else if (mainChoice == 1) {
                        nextMenuState = 21;
                    } else if (mainChoice == 2) {
                        nextMenuState = 19;
                    } else if (mainChoice == 3) {
                        nextMenuState = 15;
                    } else if (mainChoice == 4) {
                        nextMenuState = 14;
                    }
                } else if (menuState == 8) {
                    // level selection: world map (submenuLevel 0) or stage within a world
                    int unlockedMask = 0;
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                        levelIndex = getSaveByte(169);
                    }
                    if (layoutReady == 0) {
                        layoutReady = 1;
                        slideDirection = 1;
                        strings[0] = null;
                        int top;
                        if (submenuLevel == 0) {
                            top = 164;
                        } else {
                            top = 11;
                        }
                        drawMenuItem(backBuffer, 31 + levelIndex / 5, 0, top, 1, 166, 0);
                        pageIndex = 0;
                        selectedItem = levelIndex;
                    }
                    drawMenuItemAt(0, false, 0);
                    int centerY = itemPosCur[1] + itemImages[0].getHeight() + 36 + 4 + (frameHeight[6] >> 1);
                    int world = levelIndex / 5;
                    int stage = levelIndex % 5;
                    int nextMask = 2;
                    int prevMask = 1;
                    int flags;
                    int iconFrame;
                    if (submenuLevel == 0) {
                        flags = 15;
                        if (world == 0) {
                            nextMask = 4;
                            prevMask = 1;
                        }
                        if (world == 1) {
                            nextMask = 1;
                            prevMask = 8;
                        }
                        if (world == 2) {
                            nextMask = 2;
                            prevMask = 4;
                        }
                        if (world < 2) {
                            int nextWorld = world + 1;
                            if (nextWorld > 2) {
                                nextWorld = 0;
                            }
                            int found = -1;
                            for (int worldStage = 0; worldStage < 5; worldStage++) {
                                if (getSaveByte(124 + nextWorld * 5 + worldStage) != 0) {
                                    found = worldStage;
                                }
                            }
                            if (found == -1) {
                                nextMask = 0;
                                flags &= 0xfe;
                            }
                        }
                        if (world == 0) {
                            int lastWorld = 2;
                            int found = -1;
                            for (int worldStage = 0; worldStage < 5; worldStage++) {
                                if (getSaveByte(124 + lastWorld * 5 + worldStage) != 0) {
                                    found = worldStage;
                                }
                            }
                            if (found == -1) {
                                prevMask = 0;
                                flags &= 0xfd;
                            }
                        }
                        if ((flags & 1) != 0 && (frameTick & 2) == 0) {
                            int ax = 102;
                            int ay = 71;
                            int arrowFrame = 28;
                            if (world == 1) {
                                ax = 56;
                                ay = 62;
                                arrowFrame = 26;
                            }
                            if (world == 2) {
                                ax = 95;
                                ay = 133;
                                arrowFrame = 27;
                            }
                            drawSprite(ax + (176 - menuImage.getWidth() >> 1), ay, arrowFrame, 0, backBuffer,
                                    screenGraphics, 176, 188);
                        }
                        if ((flags & 2) != 0 && (frameTick & 2) == 0) {
                            int ax = 45;
                            int ay = 111;
                            int arrowFrame = 26;
                            if (world == 1) {
                                ax = 122;
                                ay = 88;
                                arrowFrame = 29;
                            }
                            if (world == 2) {
                                ax = 43;
                                ay = 90;
                                arrowFrame = 28;
                            }
                            drawSprite(ax + (176 - menuImage.getWidth() >> 1), ay, arrowFrame, 0, backBuffer,
                                    screenGraphics, 176, 188);
                        }
                        int markerX = 59;
                        int markerY = 85;
                        if (world == 1) {
                            markerX = 73;
                            markerY = 11;
                        }
                        if (world == 2) {
                            markerX = 1;
                            markerY = 103;
                        }
                        drawSprite(markerX + (176 - menuImage.getWidth() >> 1), markerY, 3 + world, 0, backBuffer,
                                screenGraphics, 176, 188);
                        iconFrame = -1;
                        drawMenuItemAt(0, false, 0);
                    } else {
                        if (getSaveByte(124 + levelIndex - 1) != 0) {
                            unlockedMask |= 1;
                        } else {
                            prevMask = 0;
                        }
                        if (getSaveByte(124 + levelIndex + 1) != 0) {
                            unlockedMask |= 2;
                        } else {
                            nextMask = 0;
                        }
                        flags = unlockedMask | 4;
                        if (stage == 0) {
                            prevMask = 0;
                            flags &= 0xfe;
                        }
                        if (stage == 4) {
                            nextMask = 0;
                            flags &= 0xfd;
                        }
                        iconFrame = 6;
                    }
                    int boxW = frameWidth[6] - 1;
                    int boxH = frameHeight[6] - 1;
                    int boxX = 176 - frameWidth[6] >> 1;
                    int boxY = centerY - (frameHeight[6] >> 1);
                    if (iconFrame != -1) {
                        if ((flags & 1) != 0 && (frameTick & 2) == 0) {
                            drawSprite((176 - frameWidth[iconFrame] >> 2) - (frameWidth[13] >> 1),
                                    boxY + (frameHeight[iconFrame] - frameHeight[13] >> 1), 13, 0, backBuffer,
                                    screenGraphics, 176, 188);
                        }
                        if ((flags & 2) != 0 && (frameTick & 2) == 0) {
                            drawSprite(176 - (176 - frameWidth[iconFrame] >> 2) - (frameWidth[13] >> 1),
                                    boxY + (frameHeight[iconFrame] - frameHeight[14] >> 1), 14, 0, backBuffer,
                                    screenGraphics, 176, 188);
                        }
                        drawSprite(176 - frameWidth[iconFrame] >> 1, boxY, iconFrame, 0, backBuffer, screenGraphics,
                                176, 188);
                        if ((flags & 4) == 0) {
                            // locked: hatch the stage picture and draw a lock
                            backBuffer.setColor(0);
                            int right = boxW + boxX;
                            int bottom = boxH + boxY;
                            for (int lx = boxX; lx < right; lx += 2) {
                                for (int ly = boxY; ly < bottom; ly += 2) {
                                    backBuffer.drawLine(lx, ly, lx + 1, ly + 1);
                                }
                            }
                            drawSprite(88, centerY, 25, 0, backBuffer, screenGraphics, 176, 188);
                        }
                    }
                    if (submenuLevel != 0) {
                        backBuffer.setColor(0);
                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                        backBuffer.setFont(font);
                        int textY = centerY - (frameHeight[6] >> 1) - 36 + 2;
                        String scoreText = new StringBuffer().append(dataStrings[52].toString()).append(" ")
                                .append(Integer.toString(getSaveInt(levelIndex))).toString();
                        backBuffer.drawString(scoreText, 176 - getStringWidth(font, scoreText) >> 1, textY, 0);
                        textY += 18;
                        String stageText = new StringBuffer().append((Object) dataStrings[40]).append(" ").append(stage + 1)
                                .toString();
                        backBuffer.drawString(stageText, 176 - getStringWidth(font, stageText) >> 1, textY, 0);
                        byte medal = getSaveByte(154 + levelIndex);
                        if (medal != 0) {
                            if (medal == 2) {
                                String medalText = new StringBuffer().append((Object) dataStrings[9]).append(" 0/1").toString();
                                backBuffer.drawString(medalText, 176 - getStringWidth(font, medalText) >> 1,
                                        centerY + (frameHeight[6] >> 1) + 2 + 1, 0);
                            }
                            if (medal == 3) {
                                String medalText = new StringBuffer().append((Object) dataStrings[9]).append(" 1/1").toString();
                                backBuffer.drawString(medalText, 176 - getStringWidth(font, medalText) >> 1,
                                        centerY + (frameHeight[6] >> 1) + 2 + 1, 0);
                            }
                        }
                    }
                    if (transitionState == 1) {
                        if ((keysPressed & prevMask) != 0) {
                            if (submenuLevel == 0) {
                                stage = 0;
                                if (--world < 0) {
                                    world = 2;
                                }
                            } else if (levelIndex > 0) {
                                stage--;
                            }
                        } else if ((keysPressed & nextMask) != 0) {
                            if (submenuLevel == 0) {
                                stage = 0;
                                if (++world > 2) {
                                    world = 0;
                                }
                            } else if (levelIndex < 14) {
                                stage++;
                            }
                        }
                        if ((keysPressed & 0x110) != 0) {
                            if ((flags & 4) != 0) {
                                if (submenuLevel == 0) {
                                    submenuLevel++;
                                    layoutReady = 0;
                                } else {
                                    nextMenuState = 0;
                                }
                            }
                            keysPressed = 0;
                            queueKeyRelease(2047);
                        }
                        if ((keysPressed & 0x280) != 0) {
                            if (submenuLevel == 0) {
                                nextMenuState = 4;
                            } else {
                                submenuLevel--;
                                layoutReady = 0;
                            }
                            keysPressed = 0;
                            queueKeyRelease(2047);
                        }
                        if (selectedItem != levelIndex) {
                            layoutReady = 0;
                        }
                    }
                    levelIndex = world * 5 + stage;
                } else if (menuState == 9) {
                    // level results
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], null);
                        savedSelection[menuState] = -1;
                    }
                    selectedItem = -1;
                    if (runMenu(backBuffer, 75, 1, 1, 0) == 1) {
                        if (getSaveByte(172) != 0) {
                            nextMenuState = 8;
                        } else {
                            menuOptionId = -1;
                            pendingMenu = 4;
                            nextMenuState = 13;
                            setSaveByte(172, 1);
                        }
                    }
                } else if (menuState == 4) {
                    int hasProgress = 0;
                    if (getSaveByte(124) != 0) {
                        hasProgress = 1;
                    }
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                        savedSelection[menuState] = hasProgress;
                    }
                    int playChoice = runMenu(backBuffer, 49, 1 + hasProgress, 1, 1);
                    if (playChoice == -1) {
                        nextMenuState = 3;
                    } else if (playChoice == 0) {
                        nextMenuState = 5;
                        if (hasProgress == 0) {
                            nextMenuState = 11;
                        }
                    } else if (playChoice == 1) {
                        nextMenuState = 8;
                        submenuLevel = 0;
                        levelIndex = getSaveByte(169);
                    }
                } else if (menuState == 5) {
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    int newGameChoice = runMenu(backBuffer, 51, 1, 1, 0);
                    if (newGameChoice == -1) {
                        nextMenuState = 4;
                    } else if (newGameChoice == 0) {
                        nextMenuState = 11;
                    }
                } else if (menuState == 14) {
                    // quit confirmation
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    int quitChoice = runMenu(backBuffer, 3, 2, 1, 1);
                    if (quitChoice == -1) {
                        nextMenuState = 3;
                    } else if (quitChoice == 0) {
                        nextMenuState = 3;
                    } else if (quitChoice == 1) {
                        midlet.state = 0;
                    }
                } else if (menuState == 11) {
                    // player name entry
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    if (layoutReady == 0) {
                        layoutReady = 1;
                        slideDirection = 1;
                        strings[0] = null;
                        drawMenuItem(backBuffer, 62, 0, frameHeight[17] + 16, 1, 166, 0);
                        pageIndex = 0;
                        selectedItem = levelIndex;
                    }
                    drawMenuItemAt(0, false, 0);
                    int nameY = itemPosCur[1] + itemImages[0].getHeight() + 18 + 2;
                    int result = handleTextInput(getSaveName(), 4);
                    if ((result & 0x80) == 0) {
                        setSaveName(nameBuffer);
                        flushSaveData();
                    }
                    backBuffer.setColor(0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    backBuffer.setFont(font);
                    int nameX = 68;
                    for (int n = 0; n < 4; n++) {
                        if (n != editCursor || (frameTick & 4) == 0) {
                            backBuffer.drawSubstring(nameBuffer.toString(), n, 1, nameX + n * 10, nameY, 0);
                        }
                    }

                    if (result == -1) {
                        nextMenuState = 4;
                    } else if (result == 1) {
                        nextMenuState = 12;
                        menuOptionId = 57;
                        itemIconId = 9;
                        submenuLevel = 0;
                        resetSaveData();
                        flushSaveData();
                    }
                } else if (menuState == 12) {
                    // message box
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], null);
                        savedSelection[menuState] = -1;
                    }
                    if (runMenu(backBuffer, menuOptionId, 1, 1, 0) == 1) {
                        if (menuOptionId == 57 || menuOptionId == 60) {
                            nextMenuState = 8;
                        } else {
                            nextMenuState = 13;
                        }
                        menuOptionId = -1;
                    }
                } else if (menuState == 13) {
                    // picks the next pending message
                    if (menuOptionId == -1) {
                        nextMenuState = 9;
                        if (pendingMenu == 1) {
                            menuOptionId = 56;
                            itemIconId = -1;
                            nextMenuState = 12;
                        }
                        if (pendingMenu == 2) {
                            menuOptionId = 19;
                            itemIconId = -1;
                            if (getSaveByte(169) / 5 == 1) {
                                strings[0] = new StringBuffer(dataStrings[31] + " ");
                                strings[1] = new StringBuffer(dataStrings[32] + " ");
                            } else {
                                strings[0] = new StringBuffer(dataStrings[32] + " ");
                                strings[1] = new StringBuffer(dataStrings[33] + " ");
                            }
                            nextMenuState = 12;
                            submenuLevel = 0;
                        }
                        if (pendingMenu == 3) {
                            menuOptionId = 59;
                            itemIconId = -1;
                            nextMenuState = 12;
                        }
                        if (pendingMenu == 4) {
                            menuOptionId = 60;
                            itemIconId = -1;
                            nextMenuState = 12;
                        }
                        pendingMenu = -1;
                    } else {
                        nextMenuState = 12;
                    }
                } else if (menuState == 10) {
                    // in-game event message
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], null);
                        savedSelection[menuState] = -1;
                    }
                    menuOptionId = -1;
                    bottomPad = 8;
                    if (levelCode == 3) {
                        menuOptionId = 14;
                        itemIconId = 6;
                    } else if (levelCode == 20) {
                        menuOptionId = 10;
                        itemIconId = 50;
                    } else if (levelCode == 21) {
                        menuOptionId = 11;
                        itemIconId = 51;
                    } else if (levelCode == 22) {
                        menuOptionId = 12;
                        itemIconId = 52;
                    } else if (levelCode == 23) {
                        menuOptionId = 13;
                        itemIconId = 47;
                        bottomPad = 0;
                    } else if (levelCode == 6) {
                        if (6 - getSaveByte(175) - 1 > 0) {
                            menuOptionId = 15;
                            itemIconId = 2;
                        } else {
                            menuOptionId = 16;
                            itemIconId = 2;
                        }
                    } else if (levelCode == 14) {
                        menuOptionId = 17;
                        itemIconId = 7;
                    } else if (levelCode == 5) {
                        menuOptionId = 18;
                        itemIconId = 8;
                    } else if (levelCode == 99) {
                        menuOptionId = 35;
                        itemIconId = -1;
                    }
                    if (menuOptionId != -1 && runMenu(backBuffer, menuOptionId, 1, 1, 0) == 1) {
                        nextMenuState = 0;
                    }
                } else if (menuState == 6) {
                    // pause: resume or quit the level
                    if (transitionFrame == 0) {
                        setSoftKeyLabels(uiStrings[38], null);
                        selectedItem = 0;
                    }
                    if (confirmStage == 1) {
                        choice = drawOptionList(backBuffer, 1, 2, -1, 1);
                    }
                    if (confirmStage == 2) {
                        choice = drawOptionList(backBuffer, 3, 2, -1, 1);
                    }

                    if (choice == 0) {
                        setSoftKeyLabels(uiStrings[0], null);
                        nextMenuState = 0;
                        menuState = 0;
                        confirmStage = 0;
                        resetInput();
                    } else if (choice == 1 && confirmStage == 2) {
                        exitStage = 1;
                        phase = 90;
                        nextMenuState = 0;
                        menuState = 0;
                        confirmStage = 0;
                        resetInput();
                    } else if (choice == 1 && confirmStage == 1) {
                        selectedItem = 0;
                        confirmStage = 2;
                        resetInput();
                    }
                } else if (menuState == 7) {
                    nextMenuState = 0;
                    menuState = 0;
                } else if (menuState == 21) {
                    // options
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    int count = 0;
                    count++;
                    int soundItem = count;
                    count++;
                    int optionsChoice = runMenu(backBuffer, 71, count, 1, 1);
                    if (optionsChoice == -1) {
                        nextMenuState = 3;
                    } else if (optionsChoice == 0) {
                        nextMenuState = 24;
                    } else if (optionsChoice == soundItem) {
                        nextMenuState = 23;
                    }
                } else if (menuState == 19) {
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    int helpChoice = runMenu(backBuffer, 63, 2, 1, 1);
                    if (helpChoice == -1) {
                        nextMenuState = 3;
                    } else if ((helpChoice & 0x80) == 0) {
                        selectedItem = helpChoice & 0x7f;
                        nextMenuState = 20;
                    }
                } else if (menuState == 23) {
                    // sound on/off
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                        savedSelection[23] = soundSetting;
                    }
                    int soundChoice = runMenu(backBuffer, 73, 2, 1, 1);
                    if (soundChoice == -1) {
                        nextMenuState = 21;
                    } else if ((soundChoice & 0x80) == 0) {
                        soundSetting = selectedItem;
                        nextMenuState = 21;
                        saveSettings();
                    }
                } else if (menuState == 20) {
                    if (frameTick == 0) {
                        setSoftKeyLabels(null, uiStrings[39]);
                    }
                    savedSelection[menuState] = -1;
                    if (runMenu(backBuffer, 65 + selectedItem, 1, 1, 0) == -1) {
                        nextMenuState = 19;
                    }
                } else if (menuState == 15) {
                    if (frameTick == 0) {
                        setSoftKeyLabels(uiStrings[38], uiStrings[39]);
                    }
                    int aboutChoice = runMenu(backBuffer, 67, 2, 1, 1);
                    if (aboutChoice == -1) {
                        nextMenuState = 3;
                    }
                    if (aboutChoice == 0) {
                        nextMenuState = 16;
                    }
                    if (aboutChoice == 1) {
                        nextMenuState = 17;
                    }
                } else if (menuState == 16 || menuState == 17) {
                    if (frameTick == 0) {
                        setSoftKeyLabels(null, uiStrings[39]);
                    }
                    savedSelection[menuState] = -1;
                    if (menuState == 16) {
                        choice = runMenu(backBuffer, 69, 1, 1, 0);
                    }
                    if (menuState == 17) {
                        choice = runMenu(backBuffer, 70, 1, 1, 0);
                    }
                    if (choice == -1) {
                        nextMenuState = 15;
                    }
                }
                if (menuState != 1 && menuState != 2 && transitionState == 2) {
                    scrollOffsetY >>= 1;
                    if (transitionFrame == 5) {
                        scrollOffsetY = 0;
                        layoutReady = 0;
                        prevMenuState = menuState;
                        menuState = nextMenuState;
                        transitionFrame = 0;
                        transitionState = 0;
                        itemsDrawn = 0;
                        slideDirection = random.nextInt() % 4;
                        if (slideDirection < 0) {
                            slideDirection = -slideDirection;
                        }
                    }
                }
                if ((rightSoftText != null || leftSoftText != null) && transitionFrame == 0) {
                    backBuffer.setColor(-1);
                    backBuffer.setClip(0, 188, 176, 208);
                    backBuffer.fillRect(0, 188, 176, 20);
                    backBuffer.setColor(0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    backBuffer.setFont(font);
                    if (rightSoftText != null) {
                        backBuffer.drawString(rightSoftText.toString(), 174, 190, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (leftSoftText != null) {
                        backBuffer.drawString(leftSoftText.toString(), 2, 190, Graphics.TOP | Graphics.LEFT);
                    }
                }
                transitionFrame++;
                if (menuState == 0) {
                    stopMusic(0);
                    if (phase < 10) {
                        setSoftKeyLabels(null, null);
                    } else {
                        setSoftKeyLabels(uiStrings[0], null);
                    }
                    if (prevMenuState == 8 || prevMenuState == 4) {
                        backBuffer.setClip(0, 0, 176, 208);
                        backBuffer.drawImage(menuImage, 176 - menuImage.getWidth() >> 1, 0, 0);
                    }
                    releaseMenuImages();
                    if (prevMenuState != 18) {
                        lastMenuState = 0;
                        frameTick = -1;
                    }
                } else if (nextMenuState != menuState) {
                    if (menuState != 2) {
                        savedSelection[menuState] = selectedItem;
                        if (transitionState != 2) {
                            transitionState = 2;
                            transitionFrame = 0;
                        }
                    } else {
                        layoutReady = 0;
                        menuState = nextMenuState;
                        transitionFrame = 0;
                        transitionState = 0;
                        itemsDrawn = 0;
                        slideDirection = random.nextInt() % 4;
                        if (slideDirection < 0) {
                            slideDirection = -slideDirection;
                        }
                    }
                } else if (selectedItem != lastSelectedItem) {
                    lastSelectedItem = selectedItem;
                }
            } else { // in the game
                if (backBuffer == null) {
                    return;
                }
                framePeriod = 40L;
                flushSaveData();

                if (phase >= 10 && (keysPressed & 0x100) != 0) {
                    confirmStage = 1;
                    resetInput();
                    menuState = 6;
                    nextMenuState = 6;
                }
                if (phase >= 10 && lastKey == 35) {
                    confirmStage = 1;
                    resetInput();
                    menuState = 6;
                    nextMenuState = 6;
                }
                gameTick++;
                if (phase < 9) {
                    // loading screen
                    int y = 47;
                    fillBackground(16777215);
                    backBuffer.setClip(0, 0, 176, 208);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(10, y, 156, 58);
                    backBuffer.setColor(0);
                    backBuffer.drawRect(10, y, 156, 58);
                    y += 2;
                    drawWrappedText(uiStrings[34], backBuffer, 88, y, 17, 0, 0, 0, 16, 156, 16777215, 1, 0);
                    y += 18;
                    drawWrappedText(uiStrings[31 + levelIndex / 5], backBuffer, 88, y, 17, 0, 0, 0, 16, 156,
                            16777215, 1, 0);
                    y += 18;
                    drawWrappedText(new StringBuffer(new StringBuffer().append((Object) uiStrings[40]).append(" ")
                            .append(levelIndex % 5 + 1).toString()), backBuffer, 88, y, 17, 0, 0, 0, 16, 156,
                            16777215, 1, 0);
                    y += 18;
                    drawProgressBar(10, 148, 156, 20, loadProgress, 50, 0, 30719, backBuffer);
                    System.gc();
                }
                switch (phase) {
                    case 1: {
                        int progress = loadObjectAssets("anim", "spr");
                        if (progress == 100) {
                            phase++;
                        }
                        loadProgress = progress / 10;
                        break;
                    }
                    case 2: {
                        int progress = loadLevelAssets(levelIndex);
                        if (progress == 100) {
                            phase++;
                        }
                        loadProgress = 10 + progress / 10;
                        break;
                    }
                    case 3: {
                        int progress = loadBackground(levelIndex, 0);
                        if (progress == 100) {
                            phase++;
                        }
                        loadProgress = 20 + progress / 10;
                        break;
                    }
                    case 4: {
                        int progress = loadObjects(levelIndex);
                        if (progress == 100) {
                            phase++;
                        }
                        loadProgress = 30 + progress / 10;
                        break;
                    }
                    case 5:
                        loadProgress = 50;
                        phase++;
                        break;
                    case 9:
                        setSaveByte(139 + levelIndex, 1);
                        setSaveByte(169, levelIndex);
                        centerCameraAt(objX[playerIndex], objY[playerIndex]);
                        bonusCounter = levelWidth * 2;
                        loadProgress = 0;
                        setSoftKeyLabels(uiStrings[0], null);
                        phase++;
                        break;
                    case 10:
                        if (softKeysDirty != 0) {
                            softKeysDirty = 0;
                            backBuffer.setColor(-1);
                            backBuffer.setClip(0, 188, 176, 208);
                            backBuffer.fillRect(0, 188, 176, 20);
                            backBuffer.setColor(0);
                            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            backBuffer.setFont(font);
                            if (rightSoftText != null) {
                                backBuffer.drawString(rightSoftText.toString(), 174, 190, Graphics.TOP | Graphics.RIGHT);
                            }
                            if (leftSoftText != null) {
                                backBuffer.drawString(leftSoftText.toString(), 2, 190, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        bonusCounter--;
                        collectActive();
                        updateActiveObjects();
                        followCamera(objX[playerIndex], objY[playerIndex]);
                        setBackgroundScroll(cameraX, cameraY);
                        drawBackground();
                        drawTileLayer();
                        drawActiveObjects();
                        break;
                    case 90:
                        // level finished or aborted
                        submenuLevel = 1;
                        itemIconId = -1;
                        menuOptionId = -1;
                        pendingMenu = -1;
                        menuState = 8;
                        nextMenuState = 8;
                        if (exitStage + deathState <= 0) {
                            if (specialActive != 0) {
                                if (messageIndex == -1) {
                                    setSaveByte(154 + levelIndex, 1);
                                } else if (getSaveByte(154 + levelIndex) != 3) {
                                    setSaveByte(154 + levelIndex, 2);
                                }
                                setSaveByte(170, -1);
                                if (levelIndex < 14) {
                                    setSaveByte(169, levelIndex + 1);
                                    if (getSaveByte(124 + levelIndex + 1) == 0) {
                                        pendingMenu = 1;
                                        if ((levelIndex + 1) % 5 == 0) {
                                            pendingMenu = 2;
                                        }
                                    }
                                    setSaveByte(124 + levelIndex + 1, getSaveByte(124 + levelIndex + 1) + 1);
                                }
                                menuState = 13;
                                nextMenuState = 13;
                            }
                            if (getSaveByte(154 + levelIndex) == 2) {
                                if (selectedObj != -1) {
                                    setSaveByte(175, getSaveByte(175) + 1);
                                    addSaveEntry(levelIndex, selectedObj);
                                    setSaveByte(154 + levelIndex, 3);
                                    setSaveByte(174, -1);
                                } else if (messageIndex != -1 && getSaveByte(154 + levelIndex) != 3) {
                                    menuOptionId = 58;
                                    itemIconId = -1;
                                    strings[0] = new StringBuffer(new StringBuffer()
                                            .append(Integer.toString(6 - getSaveByte(175))).append(" ").toString());
                                    if (getSaveByte(173) == 0) {
                                        setSaveByte(173, 1);
                                        pendingMenu = 3;
                                    }
                                    if (pendingMenu == 1) {
                                        pendingMenu = -1;
                                    }
                                }
                                if (getSaveByte(175) == 6) {
                                    menuOptionId = 61;
                                    itemIconId = 7;
                                    menuState = 12;
                                    nextMenuState = 12;
                                }
                            }
                        }
                        releaseObjectArrays();
                        releaseObjectData();
                        releaseLevelData();
                        onLevelEnd();
                        System.gc();
                        phase = 0;
                        queueKeyRelease(2047);
                        flushSaveData();
                        break;
                    default:
                        phase++;
                        break;
                }
            }
            resumePending = false;
        }
        backBuffer = null;
        screenGraphics = null;
        midlet.busy = 0;
    }
}
