package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Script-driven story controller. It owns the command queue, the party lists, save and load, and
 * the text box, and it forwards update, input and paint to one sub-screen chosen by state index.
 */
public final class StoryGame extends BaseScreen {
    private Image[] sceneImages;
    private TextPanel messageBox;
    private TipBanner overlay;
    private String overlayText;
    private int transitionFrame;
    private int transitionLength;
    private int animFrame;
    int selectedIndex;
    boolean flagZero;
    boolean flagOne;
    boolean flagTwo;
    int[] flagValues;
    private int introPhase;
    private Image overlayImage;
    public int[] levelLimits;
    public int levelIndex;
    TextPanel popup;
    public int[] counters;
    private int memIndex;
    public static Vector globalQueue;
    public static boolean started;
    private boolean changingState;
    private boolean inScene;
    private Object[] monsters;
    public boolean busy;
    private boolean waiting;
    private boolean waitingForSprite;
    private int waitedSpriteId;
    public boolean hasOffset;
    public int[] offsets;
    public int busyCount;
    public int delay;
    public int blockCount;
    private boolean paused;
    public Vector activeUnits;
    private Vector reserveUnits;
    private String spriteName;
    public byte playerSpeedMode;
    private String playerPicture;
    public int money;
    public int lastValue;
    public boolean eventPending;
    public Object[] variables;
    public ScriptQueue commandQueue;
    private ScriptQueue secondaryQueue;
    private IntList sayHeads;
    public int[] memory;
    private boolean ranCommands;
    private Object[] argBuffer;
    int nextState;
    public int currentState;
    public String[] dateLines;
    public TextBox textBox;
    private Image boxImage;
    public EffectLayer effects;
    private SceneEffects sceneEffects;
    private Evaluator evaluator;
    private Vector screens;
    private BaseScreen activeScreen;
    private int shakeX;
    private int shakeY;
    private boolean shakeEnabled;
    private boolean canFight;
    private boolean skipLoad;
    public String[] loadingTips;
    public static Image tokenImage;
    public int loadingTipIndex;

    /**
     * Defaults are set here before initialize() runs; initialize() may be skipped on a resume, so
     * nothing below may depend on it.
     */
    public StoryGame() {
        this.activeScreen = null;
        this.shakeX = 0;
        this.shakeY = 0;
        this.shakeEnabled = false;
        this.canFight = true;
        this.skipLoad = false;
        this.loadingTips = new String[100];
        this.loadingTipIndex = 0;
        // Speed mode 3 is the player's starting speed until a cspeed command or a loaded save
        // replaces it.
        this.playerSpeedMode = (byte) 3;
        this.playerPicture = "0";
        this.activeUnits = new Vector<>();
        this.reserveUnits = new Vector<>();
        this.transitionFrame = 0;
        this.transitionLength = 4;
        this.animFrame = 0;
        this.selectedIndex = -1;
        this.flagZero = false;
        this.flagOne = false;
        this.flagTwo = false;
        // Each entry is saved with writeByte, so stored values must fit in one signed byte.
        this.flagValues = new int[]{2, 2, 2};
        this.introPhase = 0;
        this.overlayImage = null;
        this.levelLimits = null;
        this.levelIndex = 0;
        this.popup = null;
        // Six script counters; -1 marks an unset slot. They are saved with writeShort, so values
        // must fit in 16 bits.
        this.counters = new int[]{-1, -1, -1, -1, -1, -1};
        this.memIndex = 99;
        this.changingState = false;
        this.inScene = true;
        this.waiting = false;
        this.waitingForSprite = false;
        this.waitedSpriteId = 0;
        this.hasOffset = false;
        this.offsets = new int[3];
        // Script variable slots, 0 to 31. Commands 5 and 15 store an Object[] or a ScriptQueue
        // here, and each reader casts to the type it expects.
        this.variables = new Object[32];
        this.commandQueue = new ScriptQueue(5);
        this.secondaryQueue = new ScriptQueue(5);
        this.sayHeads = new IntList(50);
        // Default script memory of 100 ints; command 79 resizes it and the save format stores its
        // length.
        this.memory = new int[100];
        this.argBuffer = new Object[1];
        this.nextState = -1;
        this.currentState = -1;
        // One placeholder label per save slot. saveRecord writes dateLines[slot - 1], so only
        // slots 1 to 3 get a date.
        this.dateLines = new String[]{"无", "无", "无"};
        this.skipLoad = false;
    }

    /**
     * Drops every sub-screen and helper so they can be collected. While a movie is playing
     * (skipLoad), everything is kept so the story resumes without a rebuild.
     */
    public final void clearRefs() {
        if (this.skipLoad) {
            return;
        }
        this.evaluator = null;
        this.effects = null;
        this.sceneEffects = null;
        this.textBox = null;
        this.screens = null;
        this.monsters = null;
        this.core.inventoryScreen = null;
        this.core.battleScreen = null;
        this.core.shopScreen = null;
        this.core.mapScreen = null;
        this.core.menuScreen = null;
    }

    /**
     * Builds the helpers and the five sub-screens and queues the "init" command. The first queued
     * run of that command loads shared data and enters state 0.
     */
    public final void initialize() {
        try {
            // Returning from a movie: undo the busy and block counts taken by the movie command
            // and keep the existing state.
            if (skipLoad) {
                skipLoad = false;
                busyCount--;
                blockCount--;
                return;
            }

            // Collect what clearRefs released before the new screens are allocated.
            System.gc();
            Thread.yield();

            core.setLoading(true);
            this.evaluator = new Evaluator(this.core);
            this.effects = new EffectLayer(this.core);
            this.sceneEffects = new SceneEffects(this.core);
            this.textBox = new TextBox(this);
            this.screens = new Vector<>();
            this.monsters = new Object[40];

            // Every screen gets core before it is added to the list below; changeState calls
            // initialize() on it right away.
            this.core.inventoryScreen = new InventoryScreen();
            this.core.battleScreen = new BattleScreen();
            this.core.shopScreen = new ShopScreen();
            this.core.mapScreen = new MapScreen();
            this.core.menuScreen = new MenuScreen();

            this.core.inventoryScreen.core = this.core;
            this.core.battleScreen.core = this.core;
            this.core.shopScreen.core = this.core;
            this.core.mapScreen.core = this.core;
            this.core.menuScreen.core = this.core;

            // State index order: 0 menu, 1 status, 2 shop, 3 battle, 4 map.
            this.screens.addElement(this.core.menuScreen);
            this.screens.addElement(this.core.inventoryScreen);
            this.screens.addElement(this.core.shopScreen);
            this.screens.addElement(this.core.battleScreen);
            this.screens.addElement(this.core.mapScreen);

            this.activeScreen = null;
            GfxUtil.storeConfig(false);
            // Both queues are emptied so stale commands from a previous session cannot run before
            // "init".
            this.commandQueue.clear();
            this.secondaryQueue.clear();
            this.commandQueue.push(new String[]{"init"});
            GfxUtil.applySound(false, this.core, -1);
            // Volume is the stored level times ten, so level 5 gives 50.
            this.core.sound.setVolume(GfxUtil.soundLevel * 10);

            // Missing images only end this inner try. If the load fails, tokenImage keeps its
            // previous value.
            try {
                tokenImage = Image.createImage("/tok.png");
                if (tokenImage != null) {
                    tokenImage.getHeight();
                }
                Image.createImage("/tce.png");
            } catch (Exception ignored) {
            }

            // The outer catch swallows any failure above, so this line only runs when setup
            // succeeded.
            this.core.setLoading(false);
        } catch (Exception ignored) {
        }
    }

    public final void exit() {
        this.core.sound.stop();
        Midlet.quit();
    }

    /**
     * Sets the static started flag first, then hands startup to its own thread.
     */
    public static void startGame() {
        started = true;
        new StartupThread().start();
    }

    /**
     * Queues either one command (a String[]) or a list of commands. With insert true the new
     * commands run before those already queued; with false they are appended. Returns false only
     * for a null or empty script.
     */
    public final boolean queueScript(Object[] script, boolean insert) {
        if (script == null || script.length < 1) {
            return false;
        }
        // A lone String[] is itself an Object[] of Strings, so it is wrapped in the shared
        // one-element buffer. Each later call overwrites that buffer.
        if (script instanceof String[]) {
            this.argBuffer[0] = script;
            script = this.argBuffer;
        }

        // Commands already queued are held back and re-appended after the new ones.
        Object[] saved = null;
        // poll() takes from the front, so saved keeps the original order and is re-appended after
        // the new commands.
        if (insert && this.commandQueue.list.count > 0) {
            saved = new Object[this.commandQueue.list.count];
            for (int i = 0; i < saved.length; ++i) {
                saved[i] = this.commandQueue.poll();
            }
        }

        try {
            for (int i = 0; i < script.length; ++i) {
                String[] args;
                if ((args = (String[]) script[i])[0].equals("scene")) {
                    // Entering a scene from outside one gets a fade effect queued ahead of it;
                    // which fade depends on altFade.
                    if (!this.inScene) {
                        if (GfxUtil.altFade) {
                            this.commandQueue.push(new String[]{"effect", "6"});
                        } else {
                            this.commandQueue.push(new String[]{"effect", "0"});
                        }
                    }
                } else if (args[0].equals("fight")) {
                    // Every fight command is preceded by effect 10.
                    this.commandQueue.push(new String[]{"effect", "10"});
                }
                this.commandQueue.push(args);
            }
            if (saved != null) {
                for (int i = 0; i < saved.length; ++i) {
                    this.commandQueue.list.add(saved[i]);
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Returns true when the command was consumed here: a failed "if" whose block was skipped, or
     * an "end". A passing "if" returns false and goes on to normal dispatch.
     */
    private boolean handleCondition(String[] args, boolean skip) {
        if (args[0].equals("if")) {
            int depth = 1;
            // In skip mode the "if" was only peeked and is still at the head of the queue.
            // Starting at 0 lets the loop count it itself and still stop at its matching "end".
            if (skip) {
                depth = 0;
            }
            if (!this.evaluator.evaluate(args[1])) {
                String[] next;
                // Drops commands up to and including the matching "end", counting nested ifs. If
                // the queue runs out first, everything left is dropped.
                while ((next = (String[]) this.commandQueue.poll()) != null) {
                    if (next[0].equals("if")) {
                        ++depth;
                    }
                    if (next[0].equals("end")) {
                        --depth;
                    }
                    if (depth == 0) {
                        break;
                    }
                }
                return true;
            }
        }
        return args[0].equals("end");
    }

    /**
     * Runs queued commands until the queue is empty or a command has to wait for later frames. An
     * exception aborts this frame, and the commands not yet polled stay queued.
     */
    public final void executeCommands() {
        try {
            // Set by command 48. A passive text box still revealing text holds the queue. Once it
            // is done, the flag clears and the next command runs on the following update.
            if (this.waiting) {
                if (this.textBox.passive && !this.textBox.finished()) {
                    return;
                }
                this.waiting = false;
                return;
            }
            while (true) {
                if (this.commandQueue.list.count < 1) {
                    this.textBox.bottomBox = false;
                    return;
                }
                String[] cmd = (String[]) this.commandQueue.poll();
                if (this.handleCondition(cmd, false)) {
                    continue;
                }
                String[] next;
                // The bottom text box stays up only while the next command is another say or info.
                if (this.textBox.bottomBox && (next = (String[]) this.commandQueue.peek()) != null && (!next[0].equals("say") && !next[0].equals("info"))) {
                    this.textBox.bottomBox = false;
                }
                this.ranCommands = true;
                int op = -1;
                // Commands are identified by the String.hashCode of their name. A name missing
                // from opcodeTable is skipped without error.
                int hash = cmd[0].hashCode();
                for (int j = 0; j < StoryGame.opcodeTable.length; ++j) {
                    if (hash == StoryGame.opcodeTable[j][0]) {
                        op = StoryGame.opcodeTable[j][1];
                        break;
                    }
                }
                if (op == -1) {
                    continue;
                }
                StoryGame self = this;
                Unit unit = null;
                // handled == 1: keep running queued commands; 0: stop for this frame.
                int handled;
                run:
                {
                    dispatch:
                    switch (op) {
                        default:
                            handled = 1;
                            break run;
                        // Sets the behavior of a map sprite by name; an unknown sprite id is
                        // ignored.
                        case 21: {
                            MapSprite sprite;
                            if ((sprite = self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1]))) != null) {
                                sprite.setBehavior(ItemRegistry.getBehavior(cmd[2]));
                            }
                            handled = 1;
                            break run;
                        }
                        // Replaces the fight shop list with every remaining argument.
                        // Integer.parseInt throws on non-numbers, which aborts this frame.
                        case 91:
                            self.core.mapScreen.fightShop = null;
                            self.core.mapScreen.fightShop = new int[cmd.length - 1];
                            for (int k = 0; k < self.core.mapScreen.fightShop.length; ++k) {
                                self.core.mapScreen.fightShop[k] = Integer.parseInt(cmd[k + 1]);
                            }
                            break;
                        // Stores one loading tip; the index must lie in 0 to 99, the size of
                        // loadingTips.
                        case 92: {
                            int index = Integer.parseInt(cmd[1]);
                            self.loadingTips[index] = cmd[2];
                            break;
                        }
                        // The argument count selects the action: one argument removes scene effect
                        // cmd[1], up to four adds a type 1 effect, and more adds a type 2 effect.
                        case 61:
                            if (cmd.length <= 2) {
                                self.sceneEffects.remove(GfxUtil.toInt(cmd[1]));
                                break;
                            }
                            if (cmd.length <= 5) {
                                self.sceneEffects.add(1, GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]), GfxUtil.toInt(cmd[1]), cmd);
                                break;
                            }
                            self.sceneEffects.add(2, GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]), GfxUtil.toInt(cmd[1]), cmd);
                            break;
                        // cmd[1] is the number of position pairs, and the trigger script follows
                        // them. For cmd[1] = 2, count is 4, the pairs are (cmd[2], cmd[3]) and
                        // (cmd[4], cmd[5]), and the script is cmd[6].
                        case 66: {
                            int idx = 0;
                            int count;
                            Object[] pairs = new Object[(count = GfxUtil.toInt(cmd[1]) << 1) / 2];
                            for (int k = 0; k < count; k += 2) {
                                short[] pair;
                                (pair = new short[2])[0] = (short) GfxUtil.toInt(cmd[k + 2]);
                                pair[1] = (short) GfxUtil.toInt(cmd[k + 3]);
                                pairs[idx++] = pair;
                            }
                            // The script text splits into commands on '/' and into arguments on
                            // ','.
                            Object[] results = GfxUtil.splitScript(cmd[count + 2], '/', ',');
                            self.core.mapScreen.triggers.addElement(new Trigger(pairs, results));
                            handled = 1;
                            break run;
                        }
                        case 59:
                            self.effects.start(20, 0, 0, cmd);
                            break;
                        // Teleports a sprite. Tiles are 24 pixels, so tile (5, 3) becomes pixel
                        // (120, 72).
                        case 22: {
                            int id = GfxUtil.toInt(cmd[1]);
                            int tileX = GfxUtil.toInt(cmd[2]);
                            int tileY = GfxUtil.toInt(cmd[3]);
                            byte direction = (byte) GfxUtil.toInt(cmd[4]);
                            MapSprite sprite = self.core.mapScreen.getSprite(id);
                            sprite.stop();
                            sprite.pixelX = tileX * 24;
                            sprite.pixelY = tileY * 24;
                            sprite.map.updatePosition(sprite);
                            sprite.direction = direction;
                            sprite.face(direction);
                            handled = 1;
                            break run;
                        }
                        // Points the camera at a sprite; an unknown id leaves the focus null.
                        case 17:
                            self.core.mapScreen.focus = self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1]));
                            handled = 1;
                            break run;
                        // Discards every remaining queued command and ends this frame.
                        case 6:
                            self.commandQueue.clear();
                            break;
                        // The key "/s<n>.png" is the same string command 62 uses to unload it; for
                        // n = 3 it is "/s3.png".
                        case 60:
                            ItemRegistry.registerImage(GfxUtil.loadImage(new StringBuffer().append("/s").append(GfxUtil.toInt(cmd[1])).append(".png").toString()), new StringBuffer().append("/s").append(GfxUtil.toInt(cmd[1])).append(".png").toString());
                            handled = 1;
                            break run;
                        // One argument adds item cmd[1] with amount 0; two arguments remove skill
                        // cmd[2] from unit cmd[1].
                        case 64:
                            if (cmd.length == 2) {
                                ItemRegistry.addItem(GfxUtil.toInt(cmd[1]), 0);
                            } else if (cmd.length == 3) {
                                self.removeSkill(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]));
                            }
                            handled = 1;
                            break run;
                        // An optional fourth argument picks the application property
                        // "GameInfo-Text<n>", which replaces the text when present. cmd[3] is the
                        // choice string.
                        case 1:
                            if (cmd.length >= 5) {
                                String text;
                                if ((text = Midlet.getProperty(new StringBuffer().append("GameInfo-Text").append(GfxUtil.toInt(cmd[4])).toString())) != null) {
                                    cmd[2] = text;
                                }
                            }
                            self.say(GfxUtil.toInt(cmd[1]), cmd[2], cmd[3], false);
                            break;
                        // cmd[2] selects the item field: 0 type, 1 value, 2 bonuses, 3 stats. The
                        // arrays are rebuilt from all arguments after cmd[2].
                        case 76: {
                            Item item = ItemRegistry.getItem(GfxUtil.toInt(cmd[1]));
                            switch (GfxUtil.toInt(cmd[2])) {
                                case 0:
                                    item.itemType = (byte) GfxUtil.toInt(cmd[3]);
                                    break;
                                case 1:
                                    item.value = GfxUtil.toInt(cmd[3]);
                                    break;
                                case 2:
                                    item.bonuses = null;
                                    item.bonuses = new short[cmd.length - 3];
                                    for (int k = 0; k < cmd.length - 3; ++k) {
                                        item.bonuses[k] = (short) GfxUtil.toInt(cmd[k + 3]);
                                    }
                                    break;
                                case 3:
                                    item.stats = null;
                                    item.stats = new short[cmd.length - 3];
                                    for (int k = 0; k < cmd.length - 3; ++k) {
                                        item.stats[k] = (short) GfxUtil.toInt(cmd[k + 3]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Values of 0 or less fall back to the GfxUtil defaults when a custom box
                        // is laid out in say().
                        case 51:
                            self.textBox.rowsOverride = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        case 52:
                            self.textBox.spacingOverride = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        // Two forms: (tileX, tileY, speed), or (spriteId, speed), which scrolls to
                        // that sprite's origin. An explicit -1 in the first form falls back to
                        // sprite 0's origin, because spriteId stays 0.
                        case 18: {
                            int spriteId = 0;
                            int tileX;
                            int tileY;
                            int speed;
                            if (cmd.length == 4) {
                                tileX = GfxUtil.toInt(cmd[1]);
                                tileY = GfxUtil.toInt(cmd[2]);
                                speed = GfxUtil.toInt(cmd[3]);
                            } else {
                                spriteId = GfxUtil.toInt(cmd[1]);
                                tileX = -1;
                                tileY = -1;
                                speed = GfxUtil.toInt(cmd[2]);
                            }

                            if (tileX == -1) {
                                tileX = self.core.mapScreen.getSprite(spriteId).originX;
                            }

                            if (tileY == -1) {
                                tileY = self.core.mapScreen.getSprite(spriteId).originY;
                            }

                            MapScreen scene = self.core.mapScreen;
                            // The target is the tile's pixel position shifted back by half a tile
                            // in x and by half the view offset in y. Tile (10, 5) with viewOffset
                            // 40 gives (228, 100).
                            int targetY = tileY * 24 - GfxUtil.viewOffset / 2;
                            int targetX = tileX * 24 - 12;
                            // A scroll already in progress is not replaced. Otherwise the camera
                            // focus is released and the busy count is raised while scrolling.
                            if (!scene.scrolling) {
                                scene.targetX = targetX;
                                scene.targetY = targetY;
                                scene.scrollSpeed = speed;
                                scene.focus = null;
                                scene.scrolling = true;
                                scene.core.story.busyCount++;
                            }
                            break;
                        }
                        case 80: {
                            int idx;
                            // Only the upper bound is checked against the six counter slots.
                            if ((idx = GfxUtil.toInt(cmd[1])) < self.counters.length) {
                                self.counters[idx] = GfxUtil.toInt(cmd[2]);
                            }
                            break;
                        }
                        // Replaces script memory, and all old values are lost. A size of 0 or less
                        // becomes 1.
                        case 79: {
                            int size;
                            if ((size = GfxUtil.toInt(cmd[1])) <= 0) {
                                size = 1;
                            }
                            self.memory = null;
                            self.memory = new int[size];
                            break;
                        }
                        // A negative id runs the script stored in variables[|id|], which must be
                        // an Object[] set by command 5. Id 0 also empties both party lists before
                        // its script runs.
                        case 4: {
                            int id;
                            if ((id = GfxUtil.toInt(cmd[1])) < 0) {
                                self.queueScript((Object[]) self.variables[Math.abs(id)], true);
                            } else {
                                if (id == 0) {
                                    self.activeUnits.removeAllElements();
                                    self.reserveUnits.removeAllElements();
                                }
                                self.queueScript(ItemRegistry.getScript(id), true);
                            }
                            handled = 1;
                            break run;
                        }
                        // Id 0 is the player, whose picture is also remembered so it survives
                        // scene changes and saves.
                        case 10: {
                            int id = GfxUtil.toInt(cmd[1]);
                            String text = cmd[2];
                            if (id == 0) {
                                self.playerPicture = text;
                            }
                            self.core.mapScreen.getSprite(id).setPicture(text);
                            handled = 1;
                            break run;
                        }
                        // mode 0 writes the ground layer, 1 the upper layer, and anything else the
                        // block layer. The cell index is row * columns + col.
                        case 14: {
                            MapScreen scene = self.core.mapScreen;
                            int mode = GfxUtil.toInt(cmd[1]);
                            int col = GfxUtil.toInt(cmd[2]);
                            int row = GfxUtil.toInt(cmd[3]);
                            int tile = GfxUtil.toInt(cmd[4]);
                            byte[] grid;
                            switch (mode) {
                                case 0:
                                    grid = scene.groundLayer;
                                    if (tile > 0) {
                                        // A ground tile above 0 is also drawn at once into the
                                        // current back buffer, offset by one tile. With scroll 0,
                                        // col 2 and row 1 are drawn at (72, 48).
                                        int x = scene.scrollX + (col + 1) * 24;
                                        int y = scene.scrollY + (row + 1) * 24;
                                        ItemRegistry.getSprite(scene.mapName).draw(scene.buffers[scene.bufferIndex], tile, x, y);
                                    }
                                    break;
                                case 1:
                                    grid = scene.upperLayer;
                                    break;
                                default:
                                    grid = scene.blockLayer;
                                    break;
                            }
                            grid[row * scene.columns + col] = (byte) tile;
                            scene.dirty = true;
                            handled = 1;
                            break run;
                        }
                        case 7:
                            GfxUtil.viewX = GfxUtil.toInt(cmd[1]);
                            GfxUtil.viewY = GfxUtil.toInt(cmd[2]);
                            self.core.mapScreen.refresh();
                            handled = 1;
                            break run;
                        // Holds the queue until that sprite stops moving or no longer exists;
                        // update() then gives back this busy count.
                        case 63:
                            self.waitingForSprite = true;
                            self.waitedSpriteId = GfxUtil.toInt(cmd[1]);
                            self.busyCount++;
                            break;
                        case 19:
                            // addSprite returns false only when the new sprite got a script from a
                            // variable slot, and then this frame ends.
                            if (self.addSprite(cmd)) {
                                handled = 1;
                                break run;
                            }
                            break;
                        // A unit already in reserve is moved to the active party, keeping its
                        // state; otherwise a new unit is created.
                        case 23: {
                            int found = 0;
                            int id = GfxUtil.toInt(cmd[1]);
                            for (int k = 0; k < self.reserveUnits.size(); ++k) {
                                if (((Unit) self.reserveUnits.elementAt(k)).id == id) {
                                    self.activeUnits.addElement(self.reserveUnits.elementAt(k));
                                    self.reserveUnits.removeElementAt(k);
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                self.activeUnits.addElement(new Unit(id, false));
                            }
                            handled = 1;
                            break run;
                        }
                        // The mask is on only when cmd[1] is 1; the alpha defaults to 0.
                        case 72: {
                            int value = 0;
                            if (cmd.length > 2) {
                                value = GfxUtil.toInt(cmd[2]);
                            }
                            self.setMask(GfxUtil.toInt(cmd[1]) == 1, value);
                            break;
                        }
                        // The sprite's picture is disposed before the sprite is removed from the
                        // scene.
                        case 20: {
                            MapScreen scene = self.core.mapScreen;
                            MapSprite sprite;
                            if ((sprite = scene.getSprite(GfxUtil.toInt(cmd[1]))) != null) {
                                sprite.stop();
                                if (sprite.picture != null) {
                                    sprite.picture.dispose();
                                    sprite.picture = null;
                                }
                                scene.sprites.removeElementAt(scene.sprites.indexOf(sprite));
                            }
                            handled = 1;
                            break run;
                        }
                        // The new message limit is stored in the persistent config at once.
                        case 87:
                            GfxUtil.smsMax = GfxUtil.toInt(cmd[1]);
                            if (cmd.length > 2) {
                                GfxUtil.smsLimitText = cmd[2];
                            }
                            GfxUtil.storeConfig(true);
                            break;
                        // "reset" turns the settings off and sets slot 1 to 7. Otherwise cmd[1]
                        // onward fill slot 2 onward, and slot 1 is derived from slot 5 (from
                        // cmd[4]): 100 gives 5.
                        case 75:
                            if (cmd[1].equals("reset")) {
                                EffectLayer.settings[0] = 0;
                                EffectLayer.settings[1] = 7;
                                for (int k = 2; k < EffectLayer.settings.length; ++k) {
                                    EffectLayer.settings[k] = -1;
                                }
                            } else {
                                EffectLayer.settings[0] = 1;
                                for (int k = 2; k < EffectLayer.settings.length; ++k) {
                                    EffectLayer.settings[k] = GfxUtil.toInt(cmd[k - 1]);
                                }
                                EffectLayer.settings[1] = EffectLayer.settings[5] / 20;
                            }
                            break;
                        // Money may go out of range here; update() clamps it to 0..9999999 on the
                        // next frame.
                        case 12:
                            self.money += GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        // The name is added to the resource list on every scene load, so this
                        // sprite sheet is never unloaded.
                        case 28:
                            self.spriteName = new StringBuffer().append("sprite_").append(cmd[1]).toString();
                            handled = 1;
                            break run;
                        // Toggles whether the sprite occupies its grid cell by subtracting or
                        // adding cellCode + 7; for cellCode 3 that is 10. The value changes only
                        // when the flag changes, so repeating a command cannot apply it twice.
                        case 67: {
                            MapSprite sprite = self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1]));
                            boolean flag = GfxUtil.toInt(cmd[2]) != 0;
                            System.out.println(new StringBuffer().append("").append(sprite.cellCode).append("  ").append(flag).toString());
                            if (sprite.ghost != flag) {
                                sprite.ghost = flag;
                                if (flag) {
                                    sprite.grid[sprite.tileY * sprite.gridWidth + sprite.tileX] -= (byte) (sprite.cellCode + 7);
                                } else {
                                    sprite.grid[sprite.tileY * sprite.gridWidth + sprite.tileX] += (byte) (sprite.cellCode + 7);
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        // Load without a slot argument uses slot 4; lastValue becomes 1 on success
                        // and 0 otherwise.
                        case 35: {
                            int slot = 4;
                            if (cmd.length >= 2) {
                                slot = GfxUtil.toInt(cmd[1]);
                            }
                            self.lastValue = self.loadGame(slot) ? 1 : 0;
                            handled = 1;
                            break run;
                        }
                        // Overlay banner, shown only in map state. Mode 0 hides it, 1 sets new
                        // text, 2 rebuilds the stored text so expanded values refresh, and 3 reads
                        // "SMS-Intro<n>". Modes 4 and 5 use the sent-limit tip once the limit is
                        // reached and otherwise their own text.
                        case 88:
                            self.overlay = null;
                            switch (GfxUtil.toInt(cmd[1])) {
                                case 0:
                                    self.overlayText = null;
                                    break;
                                case 1: {
                                    String text = GfxUtil.expandText(cmd[2]).toString();
                                    self.overlayText = cmd[2];
                                    self.overlay = new TipBanner(text);
                                    break;
                                }
                                case 2:
                                    if (self.overlayText != null) {
                                        String text = GfxUtil.expandText(self.overlayText).toString();
                                        self.overlay = new TipBanner(text);
                                    }
                                    break;
                                case 3: {
                                    int id = GfxUtil.toInt(cmd[2]);
                                    self.overlayText = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(id).toString());
                                    String text = GfxUtil.expandText(self.overlayText).toString();
                                    self.overlay = new TipBanner(text);
                                    break;
                                }
                                case 4: {
                                    String text;
                                    if ((text = self.findSmsText()) == null) {
                                        self.overlayText = cmd[2];
                                        text = GfxUtil.expandText(self.overlayText).toString();
                                        GfxUtil.smsTipIntro = GfxUtil.toInt(cmd[3]);
                                    }
                                    self.overlay = new TipBanner(text);
                                    break;
                                }
                                case 5: {
                                    String text;
                                    if ((text = self.findSmsText()) == null) {
                                        int id = GfxUtil.toInt(cmd[2]);
                                        self.overlayText = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(id).toString());
                                        text = GfxUtil.expandText(self.overlayText).toString();
                                        GfxUtil.smsTipIntro = GfxUtil.toInt(cmd[3]);
                                    }
                                    self.overlay = new TipBanner(text);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 44: {
                            MapScreen scene = self.core.mapScreen;
                            int id = GfxUtil.toInt(cmd[1]);
                            boolean visible = GfxUtil.toInt(cmd[2]) != 0;
                            scene.getSprite(id).visible = visible;
                            handled = 1;
                            break run;
                        }
                        // update() counts this down once per frame, and the queue runs again only
                        // when it reaches 0.
                        case 57:
                            self.delay = GfxUtil.toInt(cmd[1]);
                            break;
                        case 0:
                            self.say(GfxUtil.toInt(cmd[1]), cmd[2], null, false);
                            break;
                        // Stores a ScriptQueue for sprite scripts (commands 16 and 19). Command 5
                        // stores a plain Object[] instead, and the two kinds are not
                        // interchangeable.
                        case 15:
                            self.variables[GfxUtil.toInt(cmd[1])] = new ScriptQueue(GfxUtil.splitScript(cmd[2], '/', ','));
                            handled = 1;
                            break run;
                        // No action, but the frame still ends.
                        case 74:
                        case 89:
                            break;
                        // Two slots per id: id*2 holds a four-short header read from cmd[2] to
                        // cmd[5], and id*2+1 holds the rest. Forty slots allow ids 0 to 19. With
                        // fewer arguments both slots are only cleared.
                        case 73: {
                            int id = GfxUtil.toInt(cmd[1]);
                            self.monsters[id << 1] = null;
                            self.monsters[(id << 1) + 1] = null;
                            if (cmd.length >= 4) {
                                short[] first;
                                (first = new short[4])[0] = (short) GfxUtil.toInt(cmd[2]);
                                first[1] = (short) GfxUtil.toInt(cmd[3]);
                                first[2] = (short) GfxUtil.toInt(cmd[4]);
                                first[3] = (short) GfxUtil.toInt(cmd[5]);
                                short[] rest = new short[cmd.length - 6];
                                for (int k = 0; k < cmd.length - 6; ++k) {
                                    rest[k] = (short) GfxUtil.toInt(cmd[k + 6]);
                                }
                                self.monsters[id << 1] = first;
                                self.monsters[(id << 1) + 1] = rest;
                            }
                            break;
                        }
                        case 47:
                            self.shakeEnabled = GfxUtil.toInt(cmd[1]) != 0;
                            handled = 1;
                            break run;
                        case 49:
                            self.textBox.xOverride = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        case 50:
                            self.textBox.yOverride = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        // Sound stops before returning to the title.
                        case 36:
                            self.core.sound.stop();
                            self.core.returnToTitle();
                            break;
                        case 38:
                            self.addSkill(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]));
                            handled = 1;
                            break run;
                        // The variable slot must hold a ScriptQueue from command 15.
                        case 16:
                            self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1])).setScript((ScriptQueue) self.variables[GfxUtil.toInt(cmd[2])]);
                            break;
                        case 93: {
                            self.hasOffset = Integer.parseInt(cmd[1]) == 1;
                            self.offsets[0] = Integer.parseInt(cmd[2]);
                            self.offsets[1] = Integer.parseInt(cmd[3]);
                            self.offsets[2] = Integer.parseInt(cmd[4]);
                            break;
                        }
                        case 54:
                            GfxUtil.textStyle = (byte) GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        case 71:
                            self.core.mapScreen.saveAllowed = GfxUtil.toInt(cmd[1]) != 0;
                            handled = 1;
                            break run;
                        case 40:
                            self.core.sound.play(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]));
                            handled = 1;
                            break run;
                        case 27: {
                            int id = GfxUtil.toInt(cmd[1]);
                            for (int k = 0; k < self.reserveUnits.size(); ++k) {
                                if (((Unit) self.reserveUnits.elementAt(k)).id == id) {
                                    self.reserveUnits.removeElementAt(k);
                                    break;
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        case 26: {
                            int id = GfxUtil.toInt(cmd[1]);
                            for (int k = 0; k < self.activeUnits.size(); ++k) {
                                if (((Unit) self.activeUnits.elementAt(k)).id == id) {
                                    for (int m = 0; m < ((Unit) self.activeUnits.elementAt(k)).equipped.length; ++m) {
                                        if (((Unit) self.activeUnits.elementAt(k)).equipped[m] != 0) {
                                            ((Unit) self.activeUnits.elementAt(k)).equip(ItemRegistry.getItem(((Unit) self.activeUnits.elementAt(k)).equipped[m]), false);
                                        }
                                    }

                                    int inReserve = 0;
                                    for (int p = 0; p < self.reserveUnits.size(); ++p) {
                                        if (((Unit) self.reserveUnits.elementAt(p)).id == id) {
                                            inReserve = 1;
                                            break;
                                        }
                                    }

                                    Unit member;
                                    if (inReserve == 0 && (member = (Unit) self.activeUnits.elementAt(k)).portrait != null) {
                                        member.portrait.dispose();
                                        member.portrait = null;
                                    }
                                    self.activeUnits.removeElementAt(k);
                                    break;
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        case 25: {
                            int id = GfxUtil.toInt(cmd[1]);
                            for (int k = 0; k < self.activeUnits.size(); ++k) {
                                if (((Unit) self.activeUnits.elementAt(k)).id == id) {
                                    self.reserveUnits.addElement(self.activeUnits.elementAt(k));
                                    break;
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        case 62:
                            ItemRegistry.unloadSprite(new StringBuffer().append("/s").append(GfxUtil.toInt(cmd[1])).append(".png").toString());
                            handled = 1;
                            break run;
                        // force is true, so a script save ignores the scene's saveAllowed flag.
                        // lastValue becomes 1 on success.
                        case 34: {
                            int slot = 4;
                            if (cmd.length >= 2) {
                                slot = GfxUtil.toInt(cmd[1]);
                            }
                            self.lastValue = self.saveRecord(slot, true) ? 1 : 0;
                            handled = 1;
                            break run;
                        }
                        // cmd[1] switches the custom box. The optional cmd[2] and cmd[3] set fixed
                        // and passive, and a passive box freezes the player with the "still"
                        // behavior. With no cmd[2], both are cleared.
                        case 53:
                            self.textBox.customBox = GfxUtil.toInt(cmd[1]) != 0;
                            if (cmd.length >= 3 && cmd[2] != null) {
                                GfxUtil.boxFixed = GfxUtil.toInt(cmd[2]) != 0;
                            }
                            if (cmd.length >= 4 && cmd[3] != null) {
                                self.textBox.passive = GfxUtil.toInt(cmd[3]) != 0;
                                if (self.textBox.passive) {
                                    self.core.mapScreen.getSprite(0).setBehavior(ItemRegistry.getBehavior("still"));
                                }
                            }
                            if (cmd.length < 3) {
                                GfxUtil.boxFixed = false;
                                self.textBox.passive = false;
                            }
                            break;
                        case 31: {
                            int id = GfxUtil.toInt(cmd[1]);
                            GfxUtil.toInt(cmd[2]);
                            self.changeState(id);
                            handled = 1;
                            break run;
                        }
                        // Flag indices 0 to 2; an optional value goes into flagValues at the same
                        // index.
                        case 81: {
                            int idx;
                            if ((idx = GfxUtil.toInt(cmd[1])) == 0) {
                                self.flagZero = true;
                            }
                            if (idx == 1) {
                                self.flagOne = true;
                            }
                            if (idx == 2) {
                                self.flagTwo = true;
                            }
                            if (cmd.length > 2) {
                                self.flagValues[idx] = GfxUtil.toInt(cmd[2]);
                            }
                            handled = 1;
                            break run;
                        }
                        case 42:
                            if (cmd[1] != null) {
                                self.effects.start(5, GfxUtil.toInt(cmd[1]), 0, null);
                            }
                            break;
                        // Extracts n from "mem[n]"; "mem[12]" gives 12. The closing ']' is
                        // required, because otherwise end stays 0 and substring throws.
                        case 77: {
                            int end = 0;
                            int indexOf;
                            if ((indexOf = cmd[1].indexOf("mem[")) != -1) {
                                indexOf += 4;
                                for (int k = indexOf; k < cmd[1].length(); ++k) {
                                    if (cmd[1].charAt(k) == ']') {
                                        end = k;
                                        break;
                                    }
                                }
                                self.memIndex = Integer.parseInt(cmd[1].substring(indexOf, end));
                            }
                            break;
                        }
                        case 24: {
                            int id = GfxUtil.toInt(cmd[1]);
                            self.removeSayHead(id);
                            String text;
                            if (cmd.length > 2) {
                                text = new StringBuffer().append("/system/4_").append(cmd[2]).append(".png").toString();
                            } else {
                                text = new StringBuffer().append("/system/4_").append(cmd[1]).append(".png").toString();
                            }
                            ItemRegistry.registerImage(GfxUtil.loadImage(text), new StringBuffer().append("say_head").append(id).toString());
                            self.sayHeads.add(id);
                            handled = 1;
                            break run;
                        }
                        // Packs r, g, b into 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
                        case 45:
                            GfxUtil.colors[GfxUtil.toInt(cmd[1])] = GfxUtil.toInt(cmd[2]) << 16 | GfxUtil.toInt(cmd[3]) << 8 | GfxUtil.toInt(cmd[4]);
                            handled = 1;
                            break run;
                        case 70:
                            self.canFight = GfxUtil.toInt(cmd[1]) == 1;
                            self.core.mapScreen.refresh();
                            break;
                        // Does nothing when messaging is off, or when cmd[2] is 1 and item cmd[1]
                        // is already paid. Otherwise the intro text is shown before the queued
                        // commands.
                        case 55: {
                            if (!GfxUtil.smsEnabled) {
                                handled = 1;
                                break run;
                            }
                            int id = GfxUtil.toInt(cmd[1]);
                            if (cmd.length > 2 && GfxUtil.toInt(cmd[2]) == 1 && GfxUtil.paidFlags[id] == 1) {
                                handled = 1;
                                break run;
                            }
                            String text;
                            if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(id).toString())) != null) {
                                String[] script = new String[]{"say", "-1", text};
                                self.queueScript(script, true);
                            }
                            handled = 1;
                            break run;
                        }
                        case 82:
                            self.selectedIndex = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        case 11:
                            ItemRegistry.addItem(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]));
                            handled = 1;
                            break run;
                        case 46: {
                            MapSprite sprite;
                            if ((sprite = self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1]))) != null) {
                                sprite.wanderRange = (byte) GfxUtil.toInt(cmd[2]);
                                if (cmd.length >= 4) {
                                    sprite.wanderDelay = (byte) GfxUtil.toInt(cmd[3]);
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        // -1 removes all scene effects. 1 starts rain with cmd[2] drops and a
                        // lightning interval of cmd[3] (default 70). 2 starts particles with cap
                        // cmd[2] and chance cmd[3] per 1000.
                        case 69:
                            switch (GfxUtil.toInt(cmd[1])) {
                                case -1:
                                    self.sceneEffects.remove(-1);
                                    break;
                                case 0:
                                    GfxUtil.toInt(cmd[2]);
                                    break;
                                case 1: {
                                    int time = 70;
                                    if (cmd.length >= 4) {
                                        time = GfxUtil.toInt(cmd[3]);
                                    }
                                    self.sceneEffects.add(3, 2147483646, GfxUtil.toInt(cmd[2]), time, null);
                                    break;
                                }
                                case 2:
                                    self.sceneEffects.add(4, GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]), 0, null);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Replaces the level caps, and the active cap returns to the first.
                        case 83: {
                            int count = cmd.length - 1;
                            self.levelLimits = null;
                            self.levelLimits = new int[count];
                            for (int k = 0; k < count; ++k) {
                                self.levelLimits[k] = GfxUtil.toInt(cmd[k + 1]);
                            }
                            self.levelIndex = 0;
                            handled = 1;
                            break run;
                        }
                        case 13:
                            self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1])).disabled = true;
                            self.core.mapScreen.refresh();
                            break;
                        // One-time game setup. Behaviors must be registered before any scene
                        // loads, because scene data names them.
                        case 30: {
                            self.core.setLoading(true);
                            try {
                                self.levelLimits = null;
                                self.levelLimits = new int[1];
                                self.levelLimits[0] = GfxUtil.maxLevel;
                                ItemRegistry.registerBehavior("still", new Behavior(self));
                                ItemRegistry.registerBehavior("still2", new AltStillBehavior(self));
                                ItemRegistry.registerBehavior("manual", new ManualBehavior(self));
                                ItemRegistry.registerBehavior("auto", new AutoBehavior(self));
                                ItemRegistry.registerBehavior("serial", new SerialBehavior(self));
                                ItemRegistry.registerBehavior("fight", new FightBehavior(self));

                                if (GfxUtil.loadingFrames != 0) {
                                    int frames;
                                    // A negative frame count means the same number of frames,
                                    // drawn without the loading label.
                                    if ((frames = GfxUtil.loadingFrames) < 0) {
                                        frames = -frames;
                                    }
                                    ItemRegistry.loadFrames("system_18", frames);
                                    GfxUtil.loadingSprite = ItemRegistry.getSprite("system_18");
                                }
                                if (GfxUtil.waitFrames > 0) {
                                    ItemRegistry.loadFrames("system_19", GfxUtil.waitFrames);
                                    GfxUtil.waitSprite = ItemRegistry.getSprite("system_19");
                                }
                                String text;
                                if ((text = Midlet.getProperty("SMS-MaxCount")) != null) {
                                    GfxUtil.parseSmsCount(text);
                                    GfxUtil.smsMax = GfxUtil.toInt(GfxUtil.smsText);
                                }
                                GfxUtil.openFile("/event.bin");
                                ItemRegistry.loadEvents(GfxUtil.dataStream);
                                // The event stream is released as soon as it has been parsed.
                                GfxUtil.dataStream = null;
                                System.gc();

                                ItemRegistry.loadTiles("system_10", 14, 14);
                                ItemRegistry.loadTiles("system_11", 7, 11);
                                ItemRegistry.loadSprite("system_9");
                                GfxUtil.numberSprite = ItemRegistry.getSprite("system_10");
                                ItemRegistry.loadSprite("system_25");
                                ItemRegistry.loadSprite("system_26");
                                GfxUtil.panelSprite = ItemRegistry.getSprite("system_26");
                                GfxUtil.boxHeight = ItemRegistry.getSprite("system_25").height();
                                if (self.boxImage == null) {
                                    self.boxImage = ItemRegistry.getSprite("system_25").image;
                                }
                                self.core.setLoading(false);
                                // Ends in state 0; plain break then stops this frame.
                                self.changeState(0);
                            } catch (Exception ex) {
                                GfxUtil.log(new StringBuffer().append("cmdInitialize ").append(ex).toString());
                            }
                            break;
                        }
                        case 78:
                            handled = 1;
                            break run;
                        // cmd[1] is the item and cmd[2] the unit. The item is added to the
                        // inventory before it is equipped. Nothing happens if the unit is not
                        // active.
                        case 39: {
                            int id = GfxUtil.toInt(cmd[2]);
                            for (int k = 0; k < self.activeUnits.size(); ++k) {
                                if (((Unit) self.activeUnits.elementAt(k)).id == id) {
                                    unit = (Unit) self.activeUnits.elementAt(k);
                                    break;
                                }
                            }
                            if (unit != null) {
                                ItemRegistry.addItem(GfxUtil.toInt(cmd[1]), 1);
                                unit.equip(ItemRegistry.getItem(GfxUtil.toInt(cmd[1])), true);
                            }
                            handled = 1;
                            break run;
                        }
                        case 41:
                            self.core.sound.stop();
                            handled = 1;
                            break run;
                        case 29:
                            self.setPartyHpMp(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]));
                            handled = 1;
                            break run;
                        case 33:
                            self.playEffect(GfxUtil.toInt(cmd[1]));
                            break;
                        case 37:
                            self.setShopItems(cmd);
                            break;
                        case 86:
                            GfxUtil.configureSms(GfxUtil.toInt(cmd[1]) == 1, GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]));
                            handled = 1;
                            break run;
                        // skipLoad makes clearRefs and initialize keep everything while the movie
                        // shows. initialize undoes these two counts on return.
                        case 90:
                            self.skipLoad = true;
                            self.busyCount++;
                            self.blockCount++;
                            self.core.movieScreen.open(cmd[1]);
                            self.core.show(self.core.movieScreen);
                            break;
                        // With color arguments, id 255 tints the map at full strength at once, and
                        // other ids fade through effect 7 with mode cmd[5] (default 1). With only
                        // id 0, the tint is removed.
                        case 43: {
                            int mode = 1;
                            int id = GfxUtil.toInt(cmd[1]);
                            if (cmd.length >= 3) {
                                GfxUtil.tintColor[0] = GfxUtil.toInt(cmd[2]);
                                GfxUtil.tintColor[1] = GfxUtil.toInt(cmd[3]);
                                GfxUtil.tintColor[2] = GfxUtil.toInt(cmd[4]);
                                if (cmd.length >= 6) {
                                    mode = GfxUtil.toInt(cmd[5]);
                                }
                                if (id == 255) {
                                    GfxUtil.tintAlpha = 255;
                                    self.core.mapScreen.tinted = true;
                                } else {
                                    self.effects.start(7, id, mode, null);
                                }
                            } else if (id == 0) {
                                self.core.mapScreen.tinted = false;
                            }
                            break;
                        }
                        // Centered info box. No extra argument uses speaker -1; one extra gives
                        // the duration with speaker -2; two extras pick -1 when cmd[3] is 1, else
                        // -2.
                        case 2:
                            if (cmd.length <= 2) {
                                self.say(-1, cmd[1], null, true);
                            } else if (cmd.length <= 3) {
                                self.say(-2, cmd[1], null, true, GfxUtil.toInt(cmd[2]));
                            } else if (cmd.length <= 4) {
                                self.say(GfxUtil.toInt(cmd[3]) == 1 ? -1 : -2, cmd[1], null, true, GfxUtil.toInt(cmd[2]));
                            }
                            break;
                        case 5:
                            self.variables[GfxUtil.toInt(cmd[1])] = GfxUtil.splitScript(cmd[2], '/', ',');
                            handled = 1;
                            break run;
                        // An omitted target level means one level up.
                        case 65: {
                            Unit target = self.core.mapScreen.getUnit(GfxUtil.toInt(cmd[1]));
                            if (cmd.length >= 3) {
                                self.advanceUnit(target, GfxUtil.toInt(cmd[2]));
                            } else {
                                self.advanceUnit(target, -1);
                            }
                            handled = 1;
                            break run;
                        }
                        // The arrival tile also serves as the start position.
                        case 32:
                            self.core.sound.stop();
                            self.setScene(GfxUtil.toInt(cmd[1]), GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]), GfxUtil.toInt(cmd[2]), GfxUtil.toInt(cmd[3]), GfxUtil.toInt(cmd[4]));
                            handled = 1;
                            break run;
                        case 68:
                            self.evaluator.execute(cmd[1]);
                            handled = 1;
                            break run;
                        // Busy is raised before switching to the battle screen so no queued
                        // command runs while it is set up.
                        case 3:
                            self.busyCount++;
                            self.changeState(3);
                            self.core.battleScreen.start(cmd, self.core.mapScreen.mapName);
                            break;
                        case 48:
                            self.waiting = true;
                            break;
                        // lastValue: 0 when messaging is off or sending fails, 3 when already
                        // paid, 1 after a successful send. cmd[3] = 0 sends without marking the
                        // item paid.
                        case 56: {
                            self.lastValue = 0;
                            if (!GfxUtil.smsEnabled) {
                                handled = 1;
                                break run;
                            }
                            self.lastValue = 3;
                            int confirm = 1;
                            int id = GfxUtil.toInt(cmd[1]);
                            if (GfxUtil.paidFlags[id] == 0) {
                                String text;
                                if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Billing-Code").append(id).toString())) != null) {
                                    GfxUtil.parseBillingCode(text);
                                    GfxUtil.smsText = GfxUtil.expandText(GfxUtil.smsText).toString();
                                    if (GfxUtil.sendSms(GfxUtil.smsAddress = GfxUtil.expandText(GfxUtil.smsAddress).toString(), GfxUtil.smsText)) {
                                        if (cmd.length >= 4) {
                                            if (GfxUtil.toInt(cmd[3]) == 1) {
                                                confirm = 1;
                                            } else {
                                                confirm = 0;
                                            }
                                        }
                                        if (confirm != 0) {
                                            GfxUtil.paidFlags[id] = 1;
                                            GfxUtil.syncPaidFlags(true);
                                        }
                                        self.lastValue = 1;
                                    } else {
                                        self.lastValue = 0;
                                    }
                                } else {
                                    self.lastValue = 0;
                                }
                            }
                            // On failure with cmd[2] = 0, both commands are inserted at the front.
                            // The later insert lands first, so the message shows before "reset"
                            // runs.
                            if (self.lastValue == 0 && GfxUtil.toInt(cmd[2]) == 0) {
                                self.queueScript(new String[]{"reset"}, true);
                                String text;
                                if ((text = Midlet.getProperty("SMS-Faile")) == null) {
                                    self.queueScript(new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"}, true);
                                } else {
                                    self.queueScript(new String[]{"say", "-1", text}, true);
                                }
                            }
                            handled = 1;
                            break run;
                        }
                        case 58:
                            self.removeSayHead(GfxUtil.toInt(cmd[1]));
                            handled = 1;
                            break run;
                        case 84:
                            self.levelIndex = GfxUtil.toInt(cmd[1]);
                            handled = 1;
                            break run;
                        // Opens the message popup. Once the sent limit is reached, its text is
                        // replaced by the "SMS-Full" or chosen intro property. The popup holds
                        // busy and block counts until a soft key closes it in handleKey.
                        case 85: {
                            String text;
                            if (GfxUtil.toInt(cmd[1]) == 1) {
                                int id = GfxUtil.toInt(cmd[2]);
                                if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(String.valueOf(id)).toString())) == null) {
                                    text = new StringBuffer().append("缺少对应字段 ").append("SMS-Intro").append(id).toString();
                                }
                            } else {
                                text = cmd[2];
                            }
                            if (cmd.length > 3) {
                                GfxUtil.smsFullIntro = GfxUtil.toInt(cmd[3]);
                            }
                            if (GfxUtil.smsSent >= GfxUtil.smsMax) {
                                if (GfxUtil.smsFullIntro == -1) {
                                    text = Midlet.getProperty("SMS-Full");
                                } else {
                                    text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(GfxUtil.smsFullIntro).toString());
                                }
                            }
                            if (text != null) {
                                self.popup = new TextPanel();
                                self.popup.setText(text, 6, 5, 232, 294, GfxUtil.textColor, 6);
                                self.busyCount++;
                                self.blockCount++;
                            }
                            break;
                        }
                        // A frame of -1 replays the animation just set. Otherwise frame splits
                        // into facing frame % 4 and base (frame / 4) * 4; frame 9 gives facing 1,
                        // base 8.
                        case 95: {
                            MapSprite sprite = self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1]));
                            int frame = GfxUtil.toInt(cmd[2]);
                            sprite.animation = (byte) GfxUtil.toInt(cmd[3]);
                            if (frame != -1) {
                                int facing = frame % 4;
                                int base = frame / 4 << 2;
                                sprite.face((byte) facing);
                                sprite.setAnimation((byte) base);
                                break;
                            }
                            sprite.setAnimation(sprite.animation);
                            break;
                        }
                        case 96:
                            if (GfxUtil.toInt(cmd[1]) == 0) {
                                self.core.setLoading(false);
                                break;
                            }
                            self.core.setLoading(false);
                            break;
                        // Sets a property of an active unit. 0 levels up amount times, 1 adds
                        // experience and levels while enough has built up, 2 and 4 set HP and MP
                        // maxima, and the rest set base stats.
                        case 97: {
                            int id = GfxUtil.toInt(cmd[1]);
                            int property = GfxUtil.toInt(cmd[2]);
                            int amount = GfxUtil.toInt(cmd[3]);
                            for (int k = 0; k < self.activeUnits.size(); ++k) {
                                Unit target;
                                if ((target = (Unit) self.activeUnits.elementAt(k)).id == id) {
                                    switch (property) {
                                        case 0:
                                            for (int step = 0; step < amount; ++step) {
                                                // The cap message appears only while a further cap
                                                // exists; at the last cap, levelling just stops.
                                                if (!self.levelUp(target, 0) && self.core.story.levelLimits.length - 1 > self.core.story.levelIndex) {
                                                    self.queueScript(new String[]{"info",
                                                            new StringBuffer().append(target.name).append("\\n到达等级上限，请开启！").toString(), "30", "1"}, false);
                                                    break;
                                                }
                                                // Each level gained refills HP (3) to its maximum
                                                // (2) and MP (5) to its maximum (4).
                                                target.setStat(3, 0, target.getStat(2, 3), true);
                                                target.setStat(5, 0, target.getStat(4, 3), true);
                                            }
                                            break;
                                        case 1:
                                            target.setStat(property, 0, amount, false);
                                            while (true) {
                                                int level = target.getStat(0, 0);
                                                // The experience needed for the next level is
                                                // levelExp at the current level; the surplus carries
                                                // into the new level.
                                                int needed = GameTables.levelExp[level];
                                                if (target.getStat(1, 0) < needed) {
                                                    // Leaves the whole command switch, so this frame
                                                    // ends.
                                                    break dispatch;
                                                }
                                                if (!self.core.story.levelUp(target, target.getStat(1, 0) - needed)
                                                        && self.core.story.levelLimits.length - 1 > self.core.story.levelIndex) {
                                                    self.queueScript(new String[]{"info",
                                                            new StringBuffer().append(target.name).append("\\n到达等级上限，请开启！").toString(), "30", "1"}, false);
                                                    // A refused level-up zeroes experience, so the next
                                                    // check ends the loop whenever the requirement is
                                                    // above zero.
                                                    continue;
                                                }
                                                target.setStat(3, 0, target.getStat(2, 3), true);
                                                target.setStat(5, 0, target.getStat(4, 3), true);
                                            }
                                        case 2:
                                            target.setStat(2, 3, amount, false);
                                            break;
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            target.setStat(property, 0, amount, false);
                                            break;
                                        case 4:
                                            target.setStat(4, 3, amount, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // Copies a property of an active unit into lastValue. HP and MP maxima
                        // come from column 3, the rest from column 0; an unknown unit leaves
                        // lastValue unchanged.
                        case 98: {
                            int id = GfxUtil.toInt(cmd[1]);
                            int property = GfxUtil.toInt(cmd[2]);
                            for (int k = 0; k < self.activeUnits.size(); ++k) {
                                Unit target;
                                if ((target = (Unit) self.activeUnits.elementAt(k)).id == id) {
                                    switch (property) {
                                        case 0:
                                        case 1:
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            self.lastValue = target.getStat(property, 0);
                                            break;
                                        case 2:
                                        case 4:
                                            self.lastValue = target.getStat(property, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // The speed table is indexed by mode, and the mode is also kept for scene
                        // loads and saves.
                        case 99:
                            self.core.mapScreen.getSprite(GfxUtil.toInt(cmd[1])).speed = GameTables.speeds[GfxUtil.toInt(cmd[2])];
                            self.playerSpeedMode = (byte) GfxUtil.toInt(cmd[2]);
                            break;
                    }
                    // Reached by a plain break from the switch: the command needs later frames, or
                    // it changed state, so the remaining commands wait for the next update.
                    handled = 0;
                }
                if (handled == 0) {
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts the skill into the first empty (0) slot. A unit that already has it, or has no free
     * slot, is left unchanged. The reserve copy gets the same treatment.
     */
    private void addSkill(int unitId, int skillId) {
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            Unit unit;
            if ((unit = (Unit) this.activeUnits.elementAt(k)).id == unitId) {
                for (int n = 0; n < unit.skills.length; ++n) {
                    if (unit.skills[n] == (short) skillId) {
                        break;
                    }
                    if (unit.skills[n] == 0) {
                        unit.skills[n] = (short) skillId;
                        break;
                    }
                }
                break;
            }
        }

        for (int k = 0; k < this.reserveUnits.size(); ++k) {
            Unit unit;
            if ((unit = (Unit) this.reserveUnits.elementAt(k)).id == unitId) {
                for (int n = 0; n < unit.skills.length; ++n) {
                    if (unit.skills[n] == (short) skillId) {
                        return;
                    }
                    if (unit.skills[n] == 0) {
                        unit.skills[n] = (short) skillId;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Clears the first matching slot, active party only.
     */
    private void removeSkill(int unitId, int skillId) {
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            Unit unit;
            if ((unit = (Unit) this.activeUnits.elementAt(k)).id == unitId) {
                for (int n = 0; n < unit.skills.length; ++n) {
                    if (unit.skills[n] == skillId) {
                        unit.skills[n] = 0;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * args[1] = 0 replaces the shop stock with the listed item ids; any other value returns to the
     * default stock. The shop state is entered either way.
     */
    private void setShopItems(String[] args) {
        if (GfxUtil.toInt(args[1]) == 0) {
            ShopScreen.customStock = true;
            this.core.shopScreen.items.removeAllElements();
            for (int i = 2; i < args.length; ++i) {
                Item item;
                (item = ItemRegistry.getItem(GfxUtil.toInt(args[i]))).location = 2;
                this.core.shopScreen.items.addElement(item);
            }
        } else {
            ShopScreen.customStock = false;
        }
        this.changeState(2);
    }

    /**
     * hp or mp of 0 and above sets the value, and hp 0 marks the unit dead while more revives it.
     * -1 refills to the maximum and revives. Other negatives leave the value as it is.
     */
    public final void setPartyHpMp(int hp, int mp) {
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            Unit unit = (Unit) this.activeUnits.elementAt(k);
            if (hp >= 0) {
                unit.setStat(3, 0, hp, true);
                if (hp > 0) {
                    unit.dead = false;
                } else {
                    unit.dead = true;
                }
            }
            if (hp == -1) {
                unit.setStat(3, 0, unit.getStat(2, 3), true);
                unit.dead = false;
            }
            if (mp >= 0) {
                unit.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                unit.setStat(5, 0, unit.getStat(4, 3), true);
            }
        }
    }

    /**
     * Effects 0 and 1 center on the player's tile in screen pixels; ids without a branch do
     * nothing.
     */
    private void playEffect(int id) {
        if (id == 0 || id == 1) {
            MapSprite sprite = null;
            if (this.core.mapScreen != null) {
                sprite = this.core.mapScreen.getSprite(0);
            }
            if (sprite != null) {
                this.effects.start(id, this.core.mapScreen.scrollX + sprite.tileX * 24 + 12, this.core.mapScreen.scrollY + sprite.tileY * 24 + 12, null);
            }
        }
        if (id == 2 || id == 3) {
            this.effects.start(id, 0, 0, null);
        }
        if (id == 4) {
            this.effects.start(id, 60, 0, null);
        }
        if (id == 10) {
            this.effects.start(id, 0, 0, null);
        }
        if (id == 6) {
            this.effects.start(id, 1, 0, null);
        }
        if (id == 8) {
            this.effects.start(id, 0, 0, null);
        }
    }

    /**
     * Loads scene sceneId and places the player at (tileX, tileY). Busy is held for the whole
     * load, and the scene's entry script is queued ahead of pending commands.
     */
    private void setScene(int sceneId, int tileX, int tileY, int startX, int startY, int direction) {
        try {
            this.core.setLoading(true);
            this.busyCount++;
            this.core.mapScreen.tinted = false;
            GfxUtil.tintStep = 0;
            GfxUtil.tintAlpha = 0;
            GfxUtil.openEntry("scene", sceneId);
            MapScreen scene = this.core.mapScreen;
            DataInputStream stream = GfxUtil.dataStream;
            MapSprite current;
            byte animation;
            // The player's current animation is carried into the new scene.
            if ((current = scene.core.mapScreen.getSprite(0)) == null) {
                animation = 0;
            } else {
                animation = current.animation;
            }
            try {
                scene.core.story.sceneEffects.remove(-1);
                if (scene.sprites != null) {
                    scene.sprites.removeAllElements();
                }
                if (scene.animations != null) {
                    scene.animations.clear();
                }
                if (scene.triggers != null) {
                    scene.triggers.removeAllElements();
                    scene.triggers = null;
                    scene.entryScript = null;
                }
                scene.blockLayer = null;
                scene.upperLayer = null;
                scene.groundLayer = null;
                scene.extraData = null;
                // 40 is the length of the monsters array built in initialize.
                for (int k = 0; k < 40; ++k) {
                    scene.core.story.monsters[k] = null;
                }
                // Old scene data is released and collected before the new map is read, to keep
                // both from being held at once.
                System.gc();
                scene.sceneId = sceneId;
                Vector resources = new Vector<>();
                // The fields below are read in the exact order of the scene file format.
                int mapPicture = stream.readUnsignedShort();
                scene.mapName = new StringBuffer().append("mappic_").append(mapPicture).toString();
                resources.addElement(scene.mapName);
                GfxUtil.openEntry("/mapdata", stream.readUnsignedShort());
                scene.loadMap(GfxUtil.dataStream);
                GfxUtil.dataStream = null;
                scene.extraData = GfxUtil.readBlock(stream);
                scene.saveAllowed = stream.readBoolean();
                if (scene.triggers != null) {
                    scene.triggers.removeAllElements();
                    scene.triggers = null;
                }
                scene.triggers = new Vector<>();
                GfxUtil.parseTriggers(GfxUtil.readString(stream), scene.triggers);
                scene.entryScript = GfxUtil.readScript(stream);
                int spriteCount = stream.readInt();
                scene.spriteCells = null;
                if (spriteCount > 0) {
                    // Two shorts per sprite, x then y, used by saveRecord to avoid saving on a
                    // sprite's cell.
                    scene.spriteCells = new short[spriteCount << 1];
                }
                for (int k = 0; k < spriteCount; ++k) {
                    byte spriteId = stream.readByte();
                    String name = GfxUtil.readString(stream);
                    short x = stream.readShort();
                    scene.spriteCells[k << 1] = x;
                    short y = stream.readShort();
                    scene.spriteCells[(k << 1) + 1] = y;
                    byte spriteDirection = stream.readByte();
                    byte spriteAnimation = stream.readByte();
                    byte speedMode = stream.readByte();
                    stream.readByte();
                    String label = GfxUtil.readString(stream);
                    resources.addElement(new StringBuffer().append("sprite_").append(GfxUtil.readString(stream)).toString());
                    Behavior behavior = ItemRegistry.getBehavior(GfxUtil.readString(stream));
                    ScriptQueue script = GfxUtil.readQueue(stream);
                    byte touchMode = stream.readByte();
                    Object[] events = GfxUtil.readScript(stream);
                    MapSprite sprite;
                    (sprite = new MapSprite(spriteId, name, x, y, spriteDirection, spriteAnimation, speedMode, label, behavior, script,
                            touchMode, events, 24, 0)).attachGrid(scene.columns, scene.rows, scene.blockLayer);
                    scene.sprites.addElement(sprite);
                }
                if (scene.core.story.spriteName != null) {
                    resources.addElement(scene.core.story.spriteName);
                }
                // The player sprite takes the first active unit's name, so the party must not be
                // empty here.
                MapSprite player = new MapSprite(0, ((Unit) scene.core.story.activeUnits.elementAt(0)).name, tileX, tileY, (byte) direction, animation,
                        scene.core.story.playerSpeedMode, scene.core.story.playerPicture, ItemRegistry.getBehavior("manual"), null, (byte) 0, null, 24, GfxUtil.viewOffset);
                player.attachGrid(scene.columns, scene.rows, scene.blockLayer);
                player.startX = (short) startX;
                player.startY = (short) startY;
                player.animation = animation;
                scene.sprites.addElement(player);
                scene.focus = player;
                scene.centerView();
                stream.close();
                // Release resources the new scene no longer uses.
                for (int k = 0; k < scene.loadedResources.size(); ++k) {
                    if (resources.indexOf(scene.loadedResources.elementAt(k)) == -1) {
                        ItemRegistry.unloadSprite((String) scene.loadedResources.elementAt(k));
                        // The index steps back because removeElementAt shifts the remaining
                        // entries down.
                        scene.loadedResources.removeElementAt(k--);
                    }
                }
                System.gc();
                for (int k = 0; k < resources.size(); ++k) {
                    String resource;
                    if ((resource = (String) resources.elementAt(k)).indexOf("mappic") > -1) {
                        ItemRegistry.loadTiles(resource, 24, 24);
                    }
                    if (scene.loadedResources.indexOf(resource) == -1) {
                        scene.loadedResources.addElement(resource);
                    }
                }
                resources.removeAllElements();
                scene.refresh();
                scene.dirty = true;
                scene.bufferIndex = 0;
                if (scene.buffers != null) {
                    // The back buffer clip is reset to the full 240x320 screen.
                    scene.buffers[scene.bufferIndex].setClip(0, 0, 240, 320);
                }
            } catch (Exception ex) {
                GfxUtil.log(new StringBuffer().append("loadScene:").append(ex).toString());
            }
            if (this.core.mapScreen.entryScript != null) {
                this.queueScript(this.core.mapScreen.entryScript, true);
            }
            this.inScene = false;
            this.busyCount--;
            this.paused = false;
            GfxUtil.dataStream = null;
            // A transition already running, such as the 30-frame one set by loadGame, is kept.
            if (this.transitionFrame == 0) {
                this.setTransition(-1);
            }
            Input.reset();
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
            GfxUtil.log(new StringBuffer().append("cmdSetScene:").append(ex).toString());
        }
    }

    /**
     * Switches to sub-screen state: 0 menu, 1 status, 2 shop, 3 battle, 4 map. The old screen is
     * released before the new one initializes, so both are never built at once.
     */
    public final void changeState(int state) {
        this.changingState = true;
        Input.reset();
        try {
            this.nextState = state;
            int previousState = this.currentState;
            // Moving into or out of the shop skips the loading indicator and the 30 ms pause.
            if (this.nextState != 2 && this.currentState != 2) {
                this.core.setLoading(true);
                Thread.sleep(30L);
            }
            if (this.currentState != -1 && this.activeScreen != null) {
                this.activeScreen.clearRefs();
            }
            // currentState changes before the lookup. An index outside 0 to 4 throws into the
            // catch with the state already changed.
            this.currentState = state;

            this.activeScreen = (BaseScreen) this.screens.elementAt(state);
            if (this.activeScreen != null) {
                this.activeScreen.initialize();
            }

            // Entering battle from the map plays effect 10.
            if (previousState == 4 && state == 3) {
                this.playEffect(10);
            }
        } catch (Exception ignored) {
        } finally {
            this.changingState = false;
            Input.reset();
            this.core.setLoading(false);
        }
    }

    /**
     * Args: id, name, tileX, tileY, direction, animation, speed mode, an unused value, label,
     * sprite number, behavior, script slot, touch mode, and events slot. Slot -1 means none.
     * Returns false only when the sprite got a script; a parse error returns true.
     */
    private boolean addSprite(String[] args) {
        try {
            int id = GfxUtil.toInt(args[1]);
            String name = args[2];
            int tileX = GfxUtil.toInt(args[3]);
            int tileY = GfxUtil.toInt(args[4]);
            byte direction = (byte) GfxUtil.toInt(args[5]);
            byte animation = (byte) GfxUtil.toInt(args[6]);
            byte speedMode = (byte) GfxUtil.toInt(args[7]);
            GfxUtil.toInt(args[8]);
            String label = args[9];
            new StringBuffer().append("sprite_").append(GfxUtil.toInt(args[10]));
            Behavior behavior = ItemRegistry.getBehavior(args[11]);
            ScriptQueue script;
            if (GfxUtil.toInt(args[12]) != -1 && this.variables[GfxUtil.toInt(args[12])] != null) {
                script = (ScriptQueue) this.variables[GfxUtil.toInt(args[12])];
            } else {
                script = null;
            }

            byte touchMode = (byte) GfxUtil.toInt(args[13]);
            Object[] events;
            if (GfxUtil.toInt(args[14]) != -1 && this.variables[GfxUtil.toInt(args[14])] != null) {
                events = (Object[]) this.variables[GfxUtil.toInt(args[14])];
            } else {
                events = null;
            }

            int offsetY = 24;
            int size = 24;
            // Sixteen entries add a y offset; seventeen add a size and then the y offset.
            if (args.length == 16 && args[15] != null) {
                offsetY = GfxUtil.toInt(args[15]);
            }
            if (args.length == 17 && args[16] != null) {
                size = GfxUtil.toInt(args[15]);
                offsetY = GfxUtil.toInt(args[16]);
            }

            MapSprite sprite;
            (sprite = new MapSprite(id, name, tileX, tileY, direction, animation, speedMode, label, behavior, script, touchMode, events, size, offsetY))
                    .attachGrid(this.core.mapScreen.columns, this.core.mapScreen.rows, this.core.mapScreen.blockLayer);
            MapScreen scene;
            if ((scene = this.core.mapScreen).sprites.indexOf(sprite) < 0) {
                scene.sprites.addElement(sprite);
            }
            if (script == null) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Uses the default say delay as the duration.
     */
    public final void say(int spriteId, String text, String choices, boolean centered) {
        this.say(spriteId, text, choices, centered, GfxUtil.sayDelay);
    }

    /**
     * Shows a dialog. spriteId -1 sets no portrait key, -2 hides the portrait, and 0 or more names
     * the speaker. If a box is already visible, the call changes only busy.
     */
    public final void say(int spriteId, String text, String choices, boolean centered, int duration) {
        MapSprite sprite;
        String speakerName = (sprite = this.core.mapScreen.getSprite(spriteId)) != null && spriteId >= 0 ? sprite.name : null;
        TextBox box = this.textBox;
        if (!box.visible) {
            // A passive box does not take a busy count, so the queue keeps running. Both counts
            // are given back in update() when the box closes.
            if (!box.passive) {
                ++box.owner.busyCount;
            }
            ++box.owner.blockCount;
            if (spriteId != -1) {
                box.headKey = new StringBuffer().append("say_head").append(spriteId).toString();
            }
            box.showPortrait = spriteId != -2;
            box.speakerName = speakerName;
            box.text = text;
            box.choices = choices;
            box.centered = centered;
            box.lineCount = 1;
            box.scroll = 0;
            box.colors[0] = GfxUtil.sayColors[0];
            box.colors[1] = GfxUtil.sayColors[1];

            // Replace "$$<n>" tokens with an item name (n > 0) or a scene sprite name.
            int idx = 0;
            StringBuffer buffer = GfxUtil.expandText(box.text);
            while (true) {
                box.text = buffer.toString();
                if ((idx = box.text.indexOf("$$", idx)) == -1) {
                    break;
                }
                String token;
                // An empty token after "$$" is skipped. A positive n gives the name of item n, and
                // 0 or a negative n gives the name of scene sprite -n.
                if ((token = GfxUtil.readToken(box.text, idx + 2)).length() <= 0) {
                    idx += 2;
                    continue;
                }
                buffer.delete(idx, idx + (token.length() + 2));
                int ref;
                String value;
                if ((ref = GfxUtil.toInt(token)) > 0) {
                    value = ItemRegistry.getItem(ref).name;
                } else {
                    value = box.owner.core.mapScreen.getSprite(-ref).name;
                }
                buffer.insert(idx, value);
            }
            if (box.centered) {
                int lineBreak;
                // Only the first two-character "\n" is counted, so a centered box has at most two
                // lines.
                for (lineBreak = 0; lineBreak < box.text.length(); ++lineBreak) {
                    if (box.text.charAt(lineBreak) == '\\' && box.text.charAt(lineBreak + 1) == 'n') {
                        ++box.lineCount;
                        break;
                    }
                }
                if (box.lineCount > 1) {
                    int secondWidth = GfxUtil.textWidth(box.text.substring(lineBreak + 2, box.text.length()));
                    box.lineWidth = GfxUtil.textWidth(box.text.substring(0, lineBreak));
                    // Positive when the second line is the narrower one (its width); otherwise the
                    // negated width of the first line.
                    box.lineWidth = secondWidth < box.lineWidth ? secondWidth : -box.lineWidth;
                } else {
                    box.lineWidth = GfxUtil.textWidth(box.text);
                }
            }
            box.duration = duration == 0 ? GfxUtil.sayDelay : duration;
            box.waitRelease = true;
            box.visible = true;
            box.timer = 0;
            box.shownChars = 0;
            box.textLength = box.text.length();
            if (box.centered) {
                box.bottomBox = false;
                // Centered boxes are sized to the text plus 8-pixel padding. A one-line text 100
                // wide gives 116x34 at (62, 143).
                box.width = GfxUtil.textWidth(box.text) + 16;
                box.height = 18 * box.lineCount + 16;
                box.x = (240 - box.width) / 2;
                box.y = (320 - box.height) / 2;
                box.textLength = box.text.length();
            } else if (!box.customBox) {
                box.width = 240 - GfxUtil.boxMargins[0] - GfxUtil.boxMargins[1];
                int textHeight = GfxUtil.boxHeight - GfxUtil.boxMargins[2] - GfxUtil.boxMargins[3];
                // Rows of 20 pixels, plus one more if at least 18 pixels are left. Text height 58
                // gives 2 rows with 18 left, so 3.
                box.rows = (byte) (textHeight / 20);
                if (textHeight - box.rows * 20 >= 18) {
                    ++box.rows;
                }
                box.bottomBox = true;
                box.height = GfxUtil.boxHeight;
                box.x = 0;
                box.y = 320 - box.height;
                box.revealPos = -1;
            } else {
                box.bottomBox = false;
                box.width = 236;
                box.rows = (byte) (box.rowsOverride > 0 ? box.rowsOverride : GfxUtil.boxRows);
                box.height = 18 * box.rows + 10;
                box.x = box.xOverride > 0 ? box.xOverride : GfxUtil.boxX;
                box.y = box.yOverride > 0 ? box.yOverride : GfxUtil.boxY;
            }

            // Choices are separated by '|', at most 10 of them.
            if (box.choices != null) {
                box.choiceLines = new StringBuffer[10];
                for (int i = 0; i < 10; ++i) {
                    box.choiceLines[i] = new StringBuffer();
                }
                box.choiceCount = 1;
                box.choiceIndex = 0;
                int choiceLength = 0;
                box.choiceWidth = 0;
                byte line = 0;
                for (int i = 0; i < box.choices.length(); ++i) {
                    if (box.choices.charAt(i) != '|') {
                        box.choiceLines[line].append(box.choices.charAt(i));
                    } else {
                        ++line;
                    }
                    // The last character is checked before it is counted, hence the + 1.
                    if (i >= box.choices.length() - 1 && box.choiceWidth < choiceLength + 1) {
                        box.choiceWidth = choiceLength + 1;
                    }
                    if (box.choices.charAt(i) == '|') {
                        ++box.choiceCount;
                        if (box.choiceWidth < choiceLength) {
                            box.choiceWidth = choiceLength;
                        }
                        choiceLength = 0;
                        // The tenth '|' ends parsing; text after it is ignored.
                        if (box.choiceCount > 10) {
                            break;
                        }
                    } else {
                        ++choiceLength;
                    }
                }
                // Widths are counted in 18-pixel characters. "Yes|No" gives width 3 and 2 choices,
                // a box at (93, 142) sized 84x46.
                box.choiceBoxX = 120 - box.choiceWidth * 18 / 2;
                box.choiceBoxY = 160 - box.choiceCount * 18 / 2;
                box.choiceBoxWidth = box.choiceWidth * 18 + 10 + 20;
                box.choiceBoxHeight = box.choiceCount * 18 + 10;
            }
        }
        this.busy = true;
    }

    /**
     * Writes the game to record slot 1..5 of "record". A save outside an allowed scene fails
     * unless force is set. The date of slots 1..3 goes to "RmsDateInfo".
     */
    public final boolean saveRecord(int slot, boolean force) {
        MapSprite sprite = this.core.mapScreen.getSprite(0);

        if (!(this.core.mapScreen.saveAllowed || force)) {
            return false;
        }

        int x = sprite.tileX;
        int y = sprite.tileY;

        // When the player stands on a sprite cell, save the first free neighbouring cell instead.
        if (this.core.mapScreen.spriteCells != null) {
            for (int k = 0; k < this.core.mapScreen.spriteCells.length / 2; ++k) {
                if (sprite.tileX != this.core.mapScreen.spriteCells[k << 1] || sprite.tileY != this.core.mapScreen.spriteCells[(k << 1) + 1]) {
                    continue;
                }
                // Tries the cells above, right, below and left, in that order; only the position
                // written to the save moves.
                if (sprite.tileY - 1 >= 0 && this.core.mapScreen.blockLayer[sprite.tileX + (sprite.tileY - 1) * this.core.mapScreen.columns] == 0) {
                    y--;
                    break;
                }
                if (sprite.tileX + 1 <= this.core.mapScreen.columns - 1 && this.core.mapScreen.blockLayer[sprite.tileX + 1 + sprite.tileY * this.core.mapScreen.columns] == 0) {
                    ++x;
                    break;
                }
                if (sprite.tileY + 1 <= this.core.mapScreen.rows - 1 && this.core.mapScreen.blockLayer[sprite.tileX + (sprite.tileY + 1) * this.core.mapScreen.columns] == 0) {
                    ++y;
                    break;
                }
                if (sprite.tileX - 1 >= 0 && this.core.mapScreen.blockLayer[sprite.tileX - 1 + sprite.tileY * this.core.mapScreen.columns] == 0) {
                    --x;
                    break;
                }
            }
        }

        try {
            Calendar calendar;
            int year = (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"))).get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute;
            // The label is year/month/day, two spaces, hour:minute, with the minute padded to two
            // digits and the time in GMT+8.
            String minuteText = ((minute = calendar.get(Calendar.MINUTE)) >= 10) ? new StringBuffer().append("").append(minute).toString() : new StringBuffer().append("0").append(minute).toString();
            String dateText = new StringBuffer().append("").append(year).append("/").append(month).append("/").append(day).append("  ").append(hour).append(":").append(minuteText).toString();
            // For a slot outside 1 to 3 this throws into the catch below; only the date record is
            // skipped, and the game save still runs.
            this.dateLines[slot - 1] = dateText;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytes);
            for (int i = 0; i < this.dateLines.length; ++i) {
                dataOut.writeUTF(this.dateLines[i]);
            }
            byte[] dateBytes = bytes.toByteArray();
            RecordStore store;
            // A new store receives one record first, so setRecord(1, ...) always has a target.
            if ((store = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() < 1) {
                store.addRecord(dateBytes, 0, dateBytes.length);
            }
            store.setRecord(1, dateBytes, 0, dateBytes.length);
            store.closeRecordStore();
            dataOut.close();
            bytes.close();
        } catch (Exception ignored) {
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytes);
        try {
            RecordStore store = RecordStore.openRecordStore("record", true);
            // Everything below must be written in exactly the order loadGame reads it.
            for (int i = 0; i < GfxUtil.colors.length; ++i) {
                dataOut.writeInt(GfxUtil.colors[i]);
            }

            ItemRegistry.saveItems(dataOut);
            ItemRegistry.saveState(dataOut);

            dataOut.writeInt(this.money);
            dataOut.writeInt(this.activeUnits.size());
            for (int i = 0; i < this.activeUnits.size(); ++i) {
                Unit unit = (Unit) this.activeUnits.elementAt(i);
                dataOut.writeInt(unit.id);
                unit.save(dataOut);
            }

            dataOut.writeInt(this.reserveUnits.size());
            for (int i = 0; i < this.reserveUnits.size(); ++i) {
                Unit unit = (Unit) this.reserveUnits.elementAt(i);
                dataOut.writeInt(unit.id);
                unit.save(dataOut);
            }

            dataOut.writeByte(this.playerSpeedMode);

            dataOut.writeInt(this.core.mapScreen.sceneId);
            dataOut.writeInt(x);
            dataOut.writeInt(y);
            dataOut.writeInt(sprite.startX);
            dataOut.writeInt(sprite.startY);
            dataOut.writeInt(sprite.direction);
            dataOut.writeByte(sprite.animation);

            dataOut.writeUTF(this.playerPicture);
            dataOut.writeInt(this.core.mapScreen.stepCount);
            dataOut.writeInt(GfxUtil.counter);
            // viewX and viewY are stored as single bytes, so only values that fit in a signed byte
            // come back unchanged.
            dataOut.writeByte(GfxUtil.viewX);
            dataOut.writeByte(GfxUtil.viewY);

            dataOut.writeInt(this.memory.length);
            for (int i = 0; i < this.memory.length; ++i) {
                dataOut.writeInt(this.memory[i]);
            }

            this.core.story.sceneEffects.save(dataOut);

            dataOut.writeBoolean(this.core.mapScreen.maskOn);
            dataOut.writeByte(this.core.mapScreen.maskAlpha);
            dataOut.writeInt(this.memIndex);
            dataOut.writeBoolean(this.flagZero);
            dataOut.writeBoolean(this.flagOne);
            dataOut.writeBoolean(this.flagTwo);
            dataOut.writeInt(this.levelLimits.length);
            for (int i = 0; i < this.levelLimits.length; ++i) {
                dataOut.writeInt(this.levelLimits[i]);
            }
            dataOut.writeInt(this.levelIndex);
            dataOut.writeInt(this.selectedIndex);
            dataOut.writeBoolean(this.canFight);
            for (int i = 0; i < this.flagValues.length; ++i) {
                dataOut.writeByte(this.flagValues[i]);
            }

            for (int i = 0; i < this.counters.length; ++i) {
                dataOut.writeShort(this.counters[i]);
            }

            byte[] saveBytes = bytes.toByteArray();
            // Before the store holds its slot records, all five are created. Empty slots get 4
            // zero bytes, which loadGame treats as no save.
            if (store.getNumRecords() > 2) {
                store.setRecord(slot, saveBytes, 0, saveBytes.length);
            } else {
                for (int i = 1; i < 6; ++i) {
                    if (i == slot) {
                        store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                    } else {
                        store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                    }
                }
            }
            bytes.close();
            store.closeRecordStore();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Restores a slot saved by saveRecord and re-enters the saved scene in map state. A record of
     * 4 bytes or less is an empty slot and gives false.
     */
    public final boolean loadGame(int slot) {
        GfxUtil.syncPaidFlags(false);
        try {
            this.loadDateInfo();
            RecordStore store = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream bytes;
            if ((bytes = new ByteArrayInputStream(store.getRecord(slot))).available() <= 4) {
                store.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < GfxUtil.colors.length; ++i) {
                GfxUtil.colors[i] = in.readInt();
            }

            ItemRegistry.loadItems(in);
            ItemRegistry.loadState(in);

            this.money = in.readInt();
            int unitCount;
            // A count of 0 keeps the current party list instead of emptying it; the same applies
            // to the reserve.
            if ((unitCount = in.readInt()) > 0) {
                this.activeUnits.removeAllElements();
                for (int i = 0; i < unitCount; ++i) {
                    Unit unit;
                    (unit = new Unit(in.readInt(), false)).load(in);
                    this.activeUnits.addElement(unit);
                }
            }

            int reserveCount;
            if ((reserveCount = in.readInt()) > 0) {
                this.reserveUnits.removeAllElements();
                for (int i = 0; i < reserveCount; ++i) {
                    Unit unit;
                    (unit = new Unit(in.readInt(), false)).load(in);
                    this.reserveUnits.addElement(unit);
                }
            }

            this.playerSpeedMode = in.readByte();

            int sceneId = in.readInt();
            int tileX = in.readInt();
            int tileY = in.readInt();
            int startX = in.readInt();
            int startY = in.readInt();
            int direction = in.readInt();
            byte animation = in.readByte();
            this.playerPicture = in.readUTF();
            int stepCount = in.readInt();
            GfxUtil.counter = in.readInt();
            GfxUtil.viewX = in.readByte();
            GfxUtil.viewY = in.readByte();

            int countLength = in.readInt();
            if (this.memory.length != countLength) {
                this.memory = null;
                this.memory = new int[countLength];
            }
            for (int i = 0; i < countLength; ++i) {
                this.memory[i] = in.readInt();
            }

            // Returns the saved rain parameters, or null. Rain is restarted below after the scene
            // has loaded.
            int[] rain = this.sceneEffects.load(in);
            this.setMask(in.readBoolean(), in.readByte());
            this.memIndex = in.readInt();
            this.flagZero = in.readBoolean();
            this.flagOne = in.readBoolean();
            this.flagTwo = in.readBoolean();
            int limitCount = in.readInt();
            this.levelLimits = null;
            this.levelLimits = new int[limitCount];
            for (int i = 0; i < limitCount; ++i) {
                this.levelLimits[i] = in.readInt();
            }
            this.levelIndex = in.readInt();
            this.selectedIndex = in.readInt();
            this.canFight = in.readBoolean();
            for (int i = 0; i < this.flagValues.length; ++i) {
                this.flagValues[i] = in.readByte();
            }
            for (int i = 0; i < this.counters.length; ++i) {
                this.counters[i] = in.readShort();
            }
            bytes.close();
            store.closeRecordStore();
            // inScene true keeps the scene's fade from being queued; setScene then clears it.
            this.inScene = true;
            this.setTransition(30);
            this.setScene(sceneId, tileX, tileY, startX, startY, direction);
            // setScene builds a new player sprite, so the saved animation is applied afterwards.
            this.core.mapScreen.getSprite(0).animation = animation;
            this.changeState(4);
            this.core.mapScreen.stepCount = stepCount;
            if (rain != null) {
                this.sceneEffects.add(3, 2147483646, rain[2], rain[4], null);
            }
            return true;
        } catch (Exception ex) {
            // On failure, fields read before the error keep their new values.
            this.core.mapScreen.stepCount = 0;
            GfxUtil.log(new StringBuffer().append("load game=").append(ex).toString());
            return false;
        }
    }

    /**
     * Starts a sprite's event at most once until update() next runs commands and clears
     * eventPending. A sprite without events clears it at once.
     */
    public final void talkTo(int spriteId, int direction) {
        if (!this.eventPending) {
            this.eventPending = true;
            MapSprite sprite;
            if ((sprite = this.core.mapScreen.getSprite(spriteId)) != null && sprite.events != null && sprite.events.length > 0) {
                sprite.runEvent((byte) direction);
            } else {
                this.eventPending = false;
            }
        }
    }

    public final void refreshScene() {
        this.core.mapScreen.refresh();
    }

    /**
     * Queues the script of the first trigger containing (x, y) and returns true when a command is
     * ready to run; input is reset then.
     */
    public final boolean checkEvent(int x, int y) {
        MapScreen scene = this.core.mapScreen;
        Object[] script;
        search:
        {
            if (scene.triggers != null) {
                for (int k = 0; k < scene.triggers.size(); ++k) {
                    Trigger entry = (Trigger) scene.triggers.elementAt(k);
                    int j = 0;
                    Object[] match;
                    while (true) {
                        if (j >= entry.positions.length) {
                            match = null;
                            break;
                        }
                        short[] pair;
                        if ((pair = (short[]) entry.positions[j])[0] == x && pair[1] == y) {
                            match = entry.script;
                            break;
                        }
                        ++j;
                    }
                    if (match != null) {
                        script = match;
                        break search;
                    }
                }
            }
            script = null;
        }

        if (script != null) {
            this.queueScript(script, false);
            String[] next;
            if ((next = (String[]) this.commandQueue.peek()) != null) {
                if (next[0] == "if") {
                    if (!this.handleCondition(next, true)) {
                        return false;
                    }
                }
                Input.reset();
                return true;
            }
        }
        return false;
    }

    /**
     * Per-frame logic: script queue, pause state, scene effects, and the text box. Any exception
     * ends this frame's update quietly.
     */
    public final void update() {
        try {
            // The message-limit screen replaces normal play until the right soft key closes it.
            if (GfxUtil.showSmsLimit) {
                GfxUtil.showSmsLimit = false;
                this.sceneImages = new Image[2];
                this.sceneImages[0] = null;
                this.sceneImages[1] = GfxUtil.loadImage("/nce.png");
                this.messageBox = new TextPanel();
                String boxText;
                if (GfxUtil.smsLimitText != null) {
                    boxText = GfxUtil.smsLimitText;
                } else if ((boxText = Midlet.getProperty("smsMax")) == null) {
                    boxText = "缺少提示信息";
                }
                this.messageBox.setText(boxText, 2, 4, 235, 320 - this.sceneImages[1].getHeight() - 4 - 4, GfxUtil.textColor, 20);
                return;
            }
            if (this.money > 9999999) {
                this.money = 9999999;
            }
            if (this.money < 0) {
                this.money = 0;
            }
            // Intro phases: 1 loads the overlay image, 2 moves to 3, and at 3 the whole update is
            // frozen until a key press in handleKey.
            if (this.introPhase >= 3) {
                return;
            }
            if (this.introPhase == 2) {
                this.introPhase = 3;
            }
            if (this.introPhase == 1) {
                this.overlayImage = GfxUtil.loadImage("/system/30.png");
                this.introPhase = 2;
            }
            MapSprite waited;
            // Releases the busy count taken by command 63 once the sprite has stopped or been
            // removed.
            if (this.waitingForSprite && ((waited = this.core.mapScreen.getSprite(this.waitedSpriteId)) == null || !waited.isMoving())) {
                this.waitingForSprite = false;
                this.busyCount--;
            }
            this.busy = this.busyCount > 0;
            if (this.delay > 0) {
                --this.delay;
            }

            if (!this.busy && this.delay == 0) {
                if (this.commandQueue.list.count > 0) {
                    this.eventPending = false;
                    this.executeCommands();
                }
                if (this.ranCommands && this.textBox.bottomBox && this.commandQueue.list.count <= 0 && this.textBox.finished()) {
                    this.textBox.bottomBox = false;
                }
            }

            // paused tracks the map's state, so setActive is called only on a change, not every
            // frame.
            if (this.blockCount > 0 && !this.paused) {
                this.core.mapScreen.setActive(false);
                this.paused = true;
            }

            if (this.blockCount == 0 && this.paused) {
                this.core.mapScreen.setActive(true);
                this.paused = false;
            }

            if (this.shakeEnabled) {
                this.shakeX = GfxUtil.shakeOffset();
                this.shakeY = GfxUtil.shakeOffset();
            }

            if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
                this.activeScreen.update();
            }

            SceneEffects anim;
            if (!(anim = this.sceneEffects).disabled) {
                for (int i = 0; i < anim.effects.size(); ++i) {
                    anim.current = (EffectEntry) anim.effects.elementAt(i);
                    switch (anim.current.type) {
                        case 2:
                            // params[6] frames pass between steps. Directions 0 and 2 grow
                            // params[5] by params[8] up to params[7] minus the extent, 1 and 3
                            // shrink it to 0, and 255 marks it done.
                            if (anim.current.tick++ >= anim.current.params[6]) {
                                anim.current.tick = 0;
                                if (anim.current.params[2] != 255) {
                                    switch (anim.current.params[2]) {
                                        case 0:
                                        case 2: {
                                            int extent;
                                            if (anim.current.params[2] == 0) {
                                                extent = anim.current.params[4];
                                            } else {
                                                extent = anim.current.params[3];
                                            }
                                            // With params[5] 90, step 8, extent 20 and limit 120,
                                            // 90 + 8 + 20 = 118 fits, giving 98. The next step
                                            // would reach 126, so it stops at 100.
                                            if (anim.current.params[5] + anim.current.params[8] + extent <= anim.current.params[7]) {
                                                anim.current.params[5] += anim.current.params[8];
                                                break;
                                            }
                                            anim.current.params[5] = anim.current.params[7] - extent;
                                            anim.current.params[2] = 255;
                                            break;
                                        }
                                        case 1:
                                        case 3:
                                            if (anim.current.params[5] - anim.current.params[8] > 0) {
                                                anim.current.params[5] -= anim.current.params[8];
                                                break;
                                            }
                                            anim.current.params[5] = 0;
                                            anim.current.params[2] = 255;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Runs only in the step that finishes, so each slide gives
                                    // back its busy and block counts exactly once.
                                    if (anim.current.params[2] == 255) {
                                        anim.core.story.busyCount--;
                                        anim.core.story.blockCount--;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // A new particle appears with chance params[1] in 1000 per frame, up
                            // to params[0] + 1 particles.
                            if (GfxUtil.random(1000) < anim.current.params[1] && anim.particles.size() <= anim.current.params[0]) {
                                anim.particles.addElement(new Particle(GfxUtil.random(240), GfxUtil.randomRange(1, 4), GfxUtil.random(3)));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            this.effects.update();

            TextBox box;
            if ((box = this.textBox).visible) {
                // While waitRelease is set, the box ignores input and its timer is held at 0.
                if (!box.waitRelease) {
                    int closing = 0;
                    if (box.centered) {
                        // Centered boxes close by themselves after duration frames.
                        if (++box.timer > box.duration) {
                            closing = 1;
                        }
                    } else {
                        if (Input.isDown(4, false) || Input.isDown(5, false)) {
                            box.waitRelease = true;
                            // The first press reveals the whole text; the next press closes the
                            // box once all of it is shown.
                            if (box.revealPos < box.textLength) {
                                box.revealPos = box.textLength;
                            } else {
                                box.shownChars = box.textLength;
                                box.revealPos = 0;
                                if (box.textLength >= box.text.length()) {
                                    closing = 1;
                                }
                            }
                        }
                        if (box.choices != null) {
                            // Up and down cycle the choices and wrap at both ends.
                            if (Input.isDown(0, true)) {
                                --box.choiceIndex;
                                if (box.choiceIndex < 0) {
                                    box.choiceIndex = box.choiceCount - 1;
                                }
                            }
                            if (Input.isDown(2, true)) {
                                ++box.choiceIndex;
                                if (box.choiceIndex >= box.choiceCount) {
                                    box.choiceIndex = 0;
                                }
                            }
                        }
                        Input.reset();
                    }
                    if (closing != 0) {
                        if (box.choices != null) {
                            // The chosen index becomes lastValue for the script.
                            box.owner.lastValue = box.choiceIndex;
                            box.choiceLines = null;
                        }
                        box.visible = false;
                        box.headKey = null;
                        // These decrements mirror the increments made when say() opened the box.
                        if (!box.passive) {
                            --box.owner.busyCount;
                        }
                        --box.owner.blockCount;
                    }
                    return;
                }
                box.timer = 0;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Input goes to the first layer present, in this order: a running transition (drops it), the
     * message-limit screen, a type 1 scene effect, the message popup, the intro overlay, and then
     * the active screen.
     */
    public final void handleKey(int key) {
        if (this.transitionFrame >= 1) {
            return;
        }
        if (this.messageBox != null) {
            int action;
            if ((action = this.gameAction(key)) == Canvas.UP) {
                this.messageBox.scroll(true);
            } else if (action == Canvas.DOWN) {
                this.messageBox.scroll(false);
            } else if (key == -7) {
                this.messageBox = null;
                this.sceneImages = null;
            }
            Input.reset();
            return;
        }

        int action;
        if (this.sceneEffects.current != null && this.sceneEffects.current.type == 1 && ((action = this.gameAction(key)) == -6 || action == Canvas.FIRE)) {
            this.sceneEffects.remove(-1);
        }

        if (this.popup != null) {
            int popupAction;
            switch (popupAction = this.gameAction(key)) {
                case Canvas.DOWN:
                    this.popup.handleKey(popupAction);
                    break;
                case Canvas.UP:
                    this.popup.handleKey(popupAction);
                    break;
                // -6 confirms (lastValue 1) and -7 cancels (lastValue 0). Both give back the
                // counts taken when the popup opened.
                case -6:
                    this.popup = null;
                    this.lastValue = 1;
                    this.core.mapScreen.dirty = true;
                    --this.busyCount;
                    --this.blockCount;
                    break;
                case -7:
                    this.popup = null;
                    this.lastValue = 0;
                    this.core.mapScreen.dirty = true;
                    --this.busyCount;
                    --this.blockCount;
                    break;
                default:
                    break;
            }
            Input.reset();
            return;
        }

        // Any key ends the frozen intro phase and releases its busy count.
        if (this.introPhase >= 3) {
            this.introPhase = 0;
            this.overlayImage = null;
            --this.busyCount;
            return;
        }
        if (this.introPhase >= 2) {
            return;
        }

        if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
            Input.reset();
            Input.update(true, this.gameAction(key), key);
            this.activeScreen.handleKey(key);
        }
    }

    public final void onKeyReleased(int key) {
        if (this.transitionFrame >= 1) {
            return;
        }
        if (this.messageBox != null) {
            return;
        }
        if (this.introPhase >= 2) {
            return;
        }

        if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
            Input.reset();
            Input.update(false, this.gameAction(key), key);
            this.activeScreen.onKeyReleased(key);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (this.transitionFrame >= 1) {
            return;
        }
        // Soft key areas act as the key presses -7 and -6.
        if (GfxUtil.hitRightSoft(x, y)) {
            Input.update(true, -7, -7);
            this.handleKey(-7);
            return;
        }

        if (GfxUtil.hitLeftSoft(x, y)) {
            Input.update(true, -6, -6);
            this.handleKey(-6);
            return;
        }

        // Touch pad areas map to the number keys 4, 6, 2, 8 and 0.
        int pad;
        if ((pad = GfxUtil.hitPad(x, y)) != -1) {
            if (pad == 0) {
                this.handleKey(Canvas.KEY_NUM4);
                return;
            }
            if (pad == 1) {
                this.handleKey(Canvas.KEY_NUM6);
                return;
            }
            if (pad == 2) {
                this.handleKey(Canvas.KEY_NUM2);
                return;
            }
            if (pad == 3) {
                this.handleKey(Canvas.KEY_NUM8);
                return;
            }
            if (pad == 4) {
                this.handleKey(Canvas.KEY_NUM0);
                return;
            }
        }

        if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
            this.activeScreen.onPointerPressed(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if (this.transitionFrame >= 1) {
            return;
        }
        Input.reset();

        if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
            this.activeScreen.onPointerDragged(x, y);
        }
    }

    public final void onHide() {
        Input.reset();
    }

    public final void onResume() {
        if (this.core.mapScreen != null) {
            this.core.mapScreen.dirty = true;
        }
        Input.reset();
    }

    /**
     * While a transition runs, paint draws nothing, so the last frame stays on screen. A length of
     * 4 skips three paints.
     */
    public final void paint(Graphics graphics) {
        if (this.transitionFrame >= 1) {
            ++this.transitionFrame;
            if (this.transitionFrame >= this.transitionLength) {
                this.transitionFrame = 0;
            }
            return;
        }

        if (this.messageBox != null) {
            graphics.setClip(0, 0, 240, 320);
            GfxUtil.fillBox(graphics, 0, 0, 238, 318, GfxUtil.colors[1] | 0xff000000);
            this.messageBox.paint(graphics);
            GfxUtil.drawPanel(graphics, 200, 298, 40, 22, GfxUtil.colors);
            graphics.setColor(GfxUtil.textColor);
            BaseScreen.drawText(graphics, "返回", 202, 300, 20);
            graphics.drawImage(this.sceneImages[1], 240 - this.sceneImages[1].getWidth() - 1, 320 - this.sceneImages[1].getHeight() - 1, 20);
        } else if (this.popup != null) {
            graphics.setClip(0, 0, 240, 320);
            GfxUtil.drawPanel(graphics, 2, 2, 236, 320, GfxUtil.colors);
            this.popup.paint(graphics);
            graphics.drawLine(2, 299, 236, 299);
            graphics.setClip(0, 0, 240, 320);
            GfxUtil.drawLabel(graphics, "发送", 4, 300);
            GfxUtil.drawLabel(graphics, "取消", 200, 300);
        } else {
            graphics.setClip(0, 0, 240, 320);
            // Shake is not applied in the status and battle states. Translation is reset
            // afterwards so the overlays below are drawn unshifted.
            if (this.shakeEnabled && this.currentState != 1 && this.currentState != 3) {
                graphics.translate(this.shakeX, this.shakeY);
            }
            if (this.currentState != -1 && !this.changingState && this.activeScreen != null) {
                this.activeScreen.paint(graphics);
            }
            if (this.shakeEnabled) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            }
            if (this.activeScreen == this.core.mapScreen) {
                graphics.setClip(0, 0, 240, 320);
                SceneEffects anim = this.sceneEffects;
                if (!anim.disabled) {
                    try {
                        for (int k = 0; k < anim.effects.size(); ++k) {
                            anim.current = (EffectEntry) anim.effects.elementAt(k);
                            switch (anim.current.type) {
                                case 1:
                                    if (anim.current.picture != null) {
                                        anim.current.picture.drawAt(graphics, anim.current.params[0], anim.current.params[1]);
                                        if (anim.current.params[2] != -1) {
                                            // Draws the source region row by row with a sine offset (water ripple).
                                            WaveTable wave = anim.wave;
                                            Image image = anim.current.picture.image;
                                            int srcX = anim.current.params[2];
                                            int srcY = anim.current.params[3];
                                            int width = anim.current.params[4];
                                            int height = anim.current.params[5];
                                            int dstX = anim.current.params[6];
                                            int dstY = anim.current.params[7];
                                            // A source region outside the image throws below; the
                                            // catch logs it and ends effect drawing for this
                                            // frame.
                                            if (srcX >= 0 && srcY >= 0 && width >= 0 && height >= 0
                                                    && srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
                                                // Amplitude is height / 8, so a 16-row region gives
                                                // 2.
                                                int amplitude = height >> 3;
                                                wave.tick += 1L;
                                                for (int row = 0; row < height; row++) {
                                                    int scale = amplitude * (row + 20);
                                                    long phase = amplitude * (height - row) / (row + 1) + wave.tick << 6;
                                                    int index;
                                                    // The phase maps onto a 40-step cycle. The 10-entry
                                                    // table covers a quarter, and the other quarters
                                                    // mirror and negate it.
                                                    if ((index = (int) (phase % 360L / 9L)) < 0) {
                                                        index += 39;
                                                    }
                                                    int shift = scale * (index < 10 ? wave.sine[index]
                                                            : index < 20 ? wave.sine[19 - index]
                                                            : index < 30 ? -wave.sine[index - 20] : -wave.sine[39 - index]) / height * 3
                                                            >> 13;
                                                    // The shift is clamped so every drawn row stays
                                                    // inside the source region.
                                                    if (row + shift < 0) {
                                                        shift = -row;
                                                    } else if (row + shift >= height) {
                                                        shift = height - row - 1;
                                                    }
                                                    graphics.setClip(dstX, dstY + row, width, 1);
                                                    graphics.drawImage(image, dstX - srcX, dstY - srcY - shift, 20);
                                                }
                                                break;
                                            }
                                            throw new IllegalArgumentException();
                                        }
                                    }
                                    break;

                                case 2:
                                    if (anim.current.picture != null) {
                                        int dx = 0;
                                        int dy = 0;
                                        if (anim.current.params[2] != 0 && anim.current.params[2] != 1) {
                                            dx = anim.current.params[5];
                                        } else {
                                            dy = anim.current.params[5];
                                        }
                                        DrawUtil.drawClip(graphics, anim.current.picture.image, anim.current.params[0], anim.current.params[1], dx, dy, anim.current.params[3], anim.current.params[4], 0);
                                    }
                                    break;

                                case 3:
                                    // With params[4] set, lightning waits params[0] ticks, then
                                    // steps params[1] from 0 to 4, flashing at steps 0, 3 and 4.
                                    // The next wait is random(params[4]) + 20.
                                    if (anim.current.params[4] != 0) {
                                        if (anim.current.tick >= anim.current.params[0] && anim.current.params[1] < 5) {
                                            graphics.setColor(255, 255, 255);
                                            if ((anim.current.params[1] >= 0 && anim.current.params[1] < 1) || (anim.current.params[1] >= 3 && anim.current.params[1] <= 4)) {
                                                graphics.setClip(0, 0, 240, 320);
                                                DrawUtil.flash(graphics, 0, 12);
                                            }
                                            ++anim.current.params[1];
                                        }
                                        ++anim.current.tick;
                                        if (anim.current.params[1] >= 5) {
                                            anim.current.tick = 0;
                                            anim.current.params[1] = 0;
                                            anim.current.params[0] = GfxUtil.random(anim.current.params[4]) + 20;
                                        }
                                    }
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(255, 255, 255);
                                    // Each frame draws params[2] streaks at random spots, each 5
                                    // pixels left and 15 down.
                                    for (int drop = 0; drop < anim.current.params[2]; ++drop) {
                                        int dropX = GfxUtil.random(240);
                                        int dropY = GfxUtil.random(320);
                                        graphics.drawLine(dropX, dropY, dropX - 5, dropY + 15);
                                    }
                                    break;

                                case 4: {
                                    graphics.setColor(16777215);
                                    MapSprite sprite = anim.core.mapScreen.getSprite(0);
                                    for (int p = 0; p < anim.particles.size(); ++p) {
                                        // Particles move against the player only while the map is
                                        // scrolling between its edges, so they stay fixed to the
                                        // world.
                                        if (anim.core.mapScreen.scrollX > 0 && anim.core.mapScreen.scrollX < anim.core.mapScreen.columns * 24 - 240) {
                                            ((Particle) anim.particles.elementAt(p)).x -= sprite.deltaX;
                                        }
                                        if (anim.core.mapScreen.scrollY > 0 && anim.core.mapScreen.scrollY < anim.core.mapScreen.rows * 24 - 320) {
                                            ((Particle) anim.particles.elementAt(p)).y -= sprite.deltaY;
                                        }
                                        ((Particle) anim.particles.elementAt(p)).y += ((Particle) anim.particles.elementAt(p)).speed;
                                        if (GfxUtil.random(100) < 10) {
                                            ((Particle) anim.particles.elementAt(p)).x += GfxUtil.random(3);
                                        }
                                        graphics.setClip(((Particle) anim.particles.elementAt(p)).x, ((Particle) anim.particles.elementAt(p)).y, 8, 8);
                                        graphics.drawImage(anim.particleImage, ((Particle) anim.particles.elementAt(p)).x - (((Particle) anim.particles.elementAt(p)).frame << 3), ((Particle) anim.particles.elementAt(p)).y, 20);
                                        // Particles below the screen are removed; p steps back to
                                        // visit the shifted entry.
                                        if (((Particle) anim.particles.elementAt(p)).y > 320) {
                                            anim.particles.removeElementAt(p);
                                            --p;
                                        }
                                    }
                                    graphics.setClip(0, 0, 240, 320);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        GfxUtil.log(new StringBuffer().append("Extends:").append(ex).toString());
                    }
                }
            }
            this.effects.paint(graphics);
            if (this.textBox.bottomBox) {
                graphics.drawImage(this.boxImage, this.textBox.x, this.textBox.y, 20);
            }
            this.textBox.paint(graphics);
            if (this.introPhase >= 2) {
                graphics.drawImage(this.overlayImage, (240 - this.overlayImage.getWidth()) / 2, (320 - this.overlayImage.getHeight()) / 2, 20);
            }
        }
        // The banner shows only in map state and only when neither full-screen panel is up.
        if (this.overlay != null && this.currentState == 4 && this.messageBox == null && this.popup == null) {
            graphics.setClip(0, 0, 240, 320);
            this.overlay.paint(graphics);
        }
    }

    /**
     * Draws the loading animation and returns false when no loading sprite is set up.
     */
    public final boolean paintLoadScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (GfxUtil.loadingFrames != 0 && GfxUtil.loadingSprite != null) {
            int count = GfxUtil.loadingFrames;
            int labelX = (240 - GfxUtil.textWidth("读取中")) / 2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            // A negative frame count hides the label and uses the absolute count.
            if (count > 0) {
                graphics.drawString("读取中", labelX + 4, 155, 20);
            } else {
                GfxUtil.loadingSprite.width();
                count = -count;
            }
            if (this.loadingTips[this.loadingTipIndex] != null) {
                graphics.setColor(16777215);
                int x = 0;
                int y = 160;
                for (int i = 0; i < this.loadingTips[this.loadingTipIndex].length(); ++i) {
                    graphics.drawChar(this.loadingTips[this.loadingTipIndex].charAt(i), x + 2, y + 2, 0);
                    // Characters sit on an 18-pixel grid and wrap after 13 per row.
                    x += 18;
                    if (x > 222) {
                        x = 0;
                        y += 18;
                    }
                }
            }
            GfxUtil.loadingSprite.draw(graphics, this.animFrame % count, 240 - GfxUtil.loadingSprite.width(), 320 - GfxUtil.loadingSprite.height());
            ++this.animFrame;
            // The frame counter runs from 0 to 127 and then restarts.
            if (this.animFrame > 127) {
                this.animFrame = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Raises a unit to the given level (-1 means one more) and revives it. A lower target is
     * ignored. Equal levels still refill HP and MP.
     */
    private void advanceUnit(Unit unit, int level) {
        if (level == -1) {
            level = unit.getStat(0, 0) + 1;
        }
        if (level < unit.getStat(0, 0)) {
            return;
        }
        // levelExp must have an entry at level + 1; the difference is usually negative, and
        // levelUp uses its absolute value.
        int delta = GameTables.levelExp[level] - GameTables.levelExp[level + 1];
        int steps = level - unit.getStat(0, 0);
        if (unit.dead) {
            unit.dead = false;
        }
        for (int i = 0; i < steps; ++i) {
            this.levelUp(unit, delta);
        }
        unit.setStat(3, 0, unit.getStat(2, 3), true);
        unit.setStat(5, 0, unit.getStat(4, 3), true);
    }

    /**
     * Adds one level with class gains and level rewards. At the maximum level or the active cap,
     * experience is zeroed and false is returned.
     */
    public final boolean levelUp(Unit unit, int amount) {
        if (unit.getStat(0, 0) >= GfxUtil.maxLevel) {
            unit.setStat(1, 0, 0, true);
            return false;
        }
        if (unit.getStat(0, 0) >= this.levelLimits[this.levelIndex]) {
            unit.setStat(1, 0, 0, true);
            return false;
        }
        unit.setStat(0, 0, 1, false);
        unit.setStat(1, 0, Math.abs(amount), true);
        // classId is 1-based. The growth table holds four values per class, so classId 2 uses
        // entries 4 to 7.
        unit.setStat(2, 3, GfxUtil.classStats[unit.classId - 1][0], false);
        unit.setStat(4, 3, GfxUtil.classStats[unit.classId - 1][1], false);
        unit.setStat(6, 0, GfxUtil.classGrowth[unit.classId - 1 << 2], false);
        unit.setStat(7, 0, GfxUtil.classGrowth[(unit.classId - 1 << 2) + 1], false);
        unit.setStat(8, 0, GfxUtil.classGrowth[(unit.classId - 1 << 2) + 2], false);
        unit.setStat(9, 0, GfxUtil.classGrowth[(unit.classId - 1 << 2) + 3], false);
        // Rewards: {item, kind (0 skill, 1 item), level, unit id}.
        for (int i = 0; i < GfxUtil.levelRewards.size(); ++i) {
            int[] entry;
            if ((entry = (int[]) GfxUtil.levelRewards.elementAt(i)) != null && unit.getStat(0, 0) == entry[2] && unit.id == entry[3]) {
                String itemName = ItemRegistry.getItem(entry[0]).name;
                switch (entry[1]) {
                    case 0: {
                        String[] script = new String[]{
                                "info",
                                new StringBuffer().append(unit.name).append(GfxUtil.messages[4]).append("\\n").append(itemName).toString()
                        };
                        // Reward messages are inserted ahead of pending commands.
                        this.queueScript(script, true);
                        this.addSkill(unit.id, entry[0]);
                        break;
                    }
                    case 1: {
                        String[] script2 = new String[]{
                                "info",
                                new StringBuffer().append(unit.name).append(GfxUtil.messages[5]).append("\\n").append(itemName).toString()
                        };
                        this.queueScript(script2, true);
                        ItemRegistry.addItem(entry[0], 1);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * -1 selects the default length of 4.
     */
    public final void setTransition(int frames) {
        if (frames == -1) {
            this.transitionLength = 4;
        } else {
            this.transitionLength = frames;
        }
        this.transitionFrame = 1;
    }

    private void setMask(boolean on, int alpha) {
        this.core.mapScreen.maskOn = on;
        if (on) {
            this.core.mapScreen.maskAlpha = alpha;
            ItemRegistry.loadSprite("system_28");
            this.core.mapScreen.maskSprite = ItemRegistry.getSprite("system_28");
        } else {
            ItemRegistry.unloadSprite("system_28");
        }
    }

    /**
     * Returns the limit tip only once the sent count has reached the maximum; otherwise null, so
     * the caller uses its own text.
     */
    private String findSmsText() {
        if (GfxUtil.smsSent >= GfxUtil.smsMax) {
            if (GfxUtil.smsTipIntro != -1) {
                this.overlayText = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(GfxUtil.smsTipIntro).toString());
            } else {
                this.overlayText = Midlet.getProperty("SMS-Tips");
            }
            if (this.overlayText == null) {
                return null;
            }
            return GfxUtil.expandText(this.overlayText).toString();
        }
        return null;
    }

    /**
     * -1 unloads every portrait loaded with command 24.
     */
    private void removeSayHead(int id) {
        if (id != -1) {
            ItemRegistry.unloadSprite(new StringBuffer().append("say_head").append(id).toString());
            for (int i = 0; i < this.sayHeads.count; ++i) {
                if (this.sayHeads.values[i] == id) {
                    this.sayHeads.removeAt(i);
                    return;
                }
            }
        } else {
            for (int i = 0; i < this.sayHeads.count; ++i) {
                ItemRegistry.unloadSprite(new StringBuffer().append("say_head").append(this.sayHeads.values[i]).toString());
            }
            this.sayHeads.clear();
        }
    }

    /**
     * Same popup as command 85, without the sent-limit replacement.
     */
    public final void showSmsMessage(String[] args) {
        String text;
        if (GfxUtil.toInt(args[1]) == 1) {
            int id = GfxUtil.toInt(args[2]);
            if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(id).toString())) == null) {
                text = new StringBuffer().append("缺少对应字段 ").append("SMS-Intro").append(id).toString();
            }
        } else {
            text = args[2];
        }
        if (text != null) {
            this.popup = new TextPanel();
            this.popup.setText(text, 6, 5, 232, 294, GfxUtil.textColor, 6);
            ++this.busyCount;
            ++this.blockCount;
        }
    }

    /**
     * Same billing steps and lastValue results as command 56.
     */
    public final void checkBilling(String[] args) {
        this.lastValue = 0;
        if (!GfxUtil.smsEnabled) {
            return;
        }
        this.lastValue = 3;
        boolean b = true;
        int id = GfxUtil.toInt(args[1]);
        String text;
        if (GfxUtil.paidFlags[id] == 0) {
            if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Billing-Code").append(id).toString())) != null) {
                GfxUtil.parseBillingCode(text);
                GfxUtil.smsText = GfxUtil.expandText(GfxUtil.smsText).toString();
                GfxUtil.smsAddress = GfxUtil.expandText(GfxUtil.smsAddress).toString();
                if (GfxUtil.sendSms(GfxUtil.smsAddress, GfxUtil.smsText)) {
                    if (args.length >= 4) {
                        b = (GfxUtil.toInt(args[3]) == 1);
                    }
                    if (b) {
                        GfxUtil.paidFlags[id] = 1;
                        GfxUtil.syncPaidFlags(true);
                    }
                    this.lastValue = 1;
                } else {
                    this.lastValue = 0;
                }
            } else {
                this.lastValue = 0;
            }
        }
        if (this.lastValue == 0 && GfxUtil.toInt(args[2]) == 0) {
            String[] script = new String[]{"reset"};
            this.queueScript(script, true);
            if ((text = Midlet.getProperty("SMS-Faile")) == null) {
                String[] script2 = new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"};
                this.queueScript(script2, true);
                return;
            }
            String[] script3 = new String[]{"say", "-1", text};
            this.queueScript(script3, true);
        }
    }

    /**
     * Fills the three slot labels from record 1, and leaves the placeholders when the store is
     * empty.
     */
    public final void loadDateInfo() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RmsDateInfo", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < this.dateLines.length; ++i) {
                this.dateLines[i] = in.readUTF();
            }
            in.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // Command name hash codes mapped to handler numbers.
    private static final int[][] opcodeTable = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
            {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {-5706639, 10}, {3242771, 11}, {104079552, 12},
            {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18},
            {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24},
            {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30},
            {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36},
            {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42},
            {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48},
            {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {1428457786, 54},
            {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-840570887, 58}, {3322014, 59}, {336650525, 60},
            {2067300262, 61}, {-603792937, 62}, {-323968908, 63}, {-934610812, 64}, {-899749135, 65}, {-1411191482, 66},
            {109356383, 67}, {116519, 68}, {1972590532, 69}, {-120288704, 70}, {550689101, 71}, {3344108, 72},
            {1236617178, 73}, {1910066442, 74}, {1985702912, 75}, {1985623669, 76}, {1431111278, 77}, {949392214, 79},
            {-905777475, 80}, {1952717316, 81}, {1318976733, 82}, {-1279159789, 83}, {-1357815551, 84}, {106991005, 85},
            {1872836746, 86}, {-1081119371, 87}, {3560248, 88}, {3139271, 89}, {104087344, 90},
            {"setfightshop".hashCode(), 91}, {"sloadtips".hashCode(), 92}, {"hidemap".hashCode(), 93},
            {"setani".hashCode(), 95}, {"openload".hashCode(), 96}, {"setproperty".hashCode(), 97},
            {"getproperty".hashCode(), 98}, {"cspeed".hashCode(), 99}};
}
