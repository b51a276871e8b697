package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Scene 1 (14 x 16 tiles): walls round the edge with gaps at row 8, a wall at (2-5, 6); the player starts at (6, 8).
public class MapTest extends GameHarness {
    private static MapScreen map() {
        return core.mapScreen;
    }

    // Holds a direction until the condition holds, pressing it again now and then (a press during a scene's
    // transition is dropped), then waits for the step under way to end.
    private static void hold(int action, String what, BooleanSupplier until) {
        int key = core.getKeyCode(action);
        long end = System.currentTimeMillis() + 15000L;
        try {
            for (int i = 0; !until.getAsBoolean(); ++i) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                // At 5 ms per poll, the key is pressed again about every 100 ms, so a press
                // dropped during a transition is soon repeated.
                if (i % 20 == 0) {
                    core.keyPressed(key);
                }
                pause(5L);
            }
        } finally {
            // The release runs even when the wait fails, so a stuck key does not carry into the
            // next test on the shared core.
            core.keyReleased(key);
        }
        // After release, the step in progress finishes, so the player's position is a whole tile
        // again.
        waitFor("the step to end", () -> player() != null && !player().isWalking());
    }

    private static void holdFor(int action, long millis) {
        long end = System.currentTimeMillis() + millis;
        // This still has hold's 15-second limit, so millis must stay well below it.
        hold(action, "", () -> System.currentTimeMillis() > end);
    }

    private static int block(int x, int y) {
        // Row-major: (6, 8) on 14 columns is index 8 * 14 + 6 = 118.
        return map().blockLayer[y * map().columns + x];
    }

    @Test
    public void sceneOneIsBuiltFromItsDataAndItsEastDoorLeadsToSceneTwoAndBack() {
        startNewGame();
        MapScreen map = map();
        assertEquals(1, map.sceneId);
        assertEquals("mappic_1", map.mapName);
        assertEquals(14, map.columns);
        assertEquals(16, map.rows);
        assertEquals(2, map.groundLayer[0]);
        assertEquals(1, map.groundLayer[8 * 14 + 3]);
        assertEquals(3, map.upperLayer[5 * 14 + 2]);
        assertEquals(1, block(2, 6));
        assertEquals(0, block(0, 8));
        // A sprite adds 7 to its tile's block value: the player's (6, 8) reads 0 + 7, the chief's
        // (4, 3) reads 1 + 7.
        assertEquals(1 + 7, block(4, 3));
        assertEquals(7, block(6, 8));
        assertEquals(5, map.sprites.size());
        MapSprite chief = map.getSprite(1);
        assertEquals("村长", chief.name);
        assertEquals(4, chief.tileX);
        assertEquals(3, chief.tileY);
        assertTrue(map.getSprite(3).behavior instanceof SerialBehavior);
        assertEquals(8, map.getSprite(2).wanderDelay);
        assertSame(player(), map.focus);
        assertEquals(0, player().direction);
        assertEquals(2, map.triggers.size());

        // Directions as these tests show: 1 left, 2 right, 3 up. The player is put at (12, 8),
        // beside the east gap in row 8.
        run("msprite,0,12,8,2");
        hold(Canvas.RIGHT, "scene 2", () -> map.sceneId == 2);
        waitIdle();
        assertEquals(2, map.sprites.size());
        assertEquals("山贼", map.getSprite(1).name);
        assertFalse(map.saveAllowed);
        assertEquals(1, player().tileX);
        assertEquals(8, player().tileY);
        assertEquals(2, player().direction);

        // Going back west puts the player at (12, 8) again, facing left.
        hold(Canvas.LEFT, "scene 1", () -> map.sceneId == 1);
        waitIdle();
        assertEquals(5, map.sprites.size());
        assertEquals(12, player().tileX);
        assertEquals(8, player().tileY);
        assertEquals(1, player().direction);
    }

    @Test
    public void arrowKeysWalkTileByTileUntilAWallOrASpriteBlocks() {
        startNewGame();
        MapSprite p = player();
        int steps = map().stepCount;
        // From (6, 8) to (6, 1) is 7 steps; the extra hold into the top wall must add none.
        hold(Canvas.UP, "(6, 1)", () -> p.tileY == 1);
        holdFor(Canvas.UP, 300L);
        assertEquals(6, p.tileX);
        assertEquals(1, p.tileY);
        assertEquals(3, p.direction);
        assertEquals(7, map().stepCount - steps);
        // The sprite's mark leaves the old tile and moves to the new one.
        assertEquals(0, block(6, 8));
        assertEquals(7, block(6, 1));

        // The chief at (4, 3) stands in the way.
        run("msprite,0,4,4,3");
        // A step that is refused, and the msprite move itself, leave stepCount unchanged.
        holdFor(Canvas.UP, 300L);
        assertEquals(4, p.tileY);
        assertEquals(7, map().stepCount - steps);
    }

    @Test
    public void arrivingOnATriggerTileRunsItsScriptAndAplaceAddsTriggers() {
        startNewGame();
        // Sprite 2 is frozen and moved out of the column, so only the triggers stop the walk down
        // from (7, 8).
        run("control,2,still/msprite,2,10,13,0/msprite,0,7,8,0");
        // Passed as an array, not through splitScript, because the trigger's script holds '/' and
        // ',' that would be split.
        story.queueScript(new String[]{"aplace", "1", "7", "9", "money,5/say,-1,到了"}, false);
        waitIdle();
        int money = story.money;
        hold(Canvas.DOWN, "the added trigger", () -> story.textBox.visible);
        assertEquals(9, player().tileY);
        answerAll();
        assertEquals(money + 5, story.money);

        hold(Canvas.DOWN, "the wolf", () -> story.textBox.visible);
        assertEquals(10, player().tileY);
        assertEquals("前方有野狼！", story.textBox.text);
        // Fire closes the box, attacks until the wolf falls and answers what follows.
        boolean fought = false;
        long end = System.currentTimeMillis() + 20000L;
        // This loops until a battle (state 3) has been seen and the map (state 4) is back and
        // idle; fire serves every screen in between.
        while (!fought || story.currentState != 4 || story.commandQueue.list.count > 0 || story.busyCount > 0 || story.textBox.visible) {
            assertTrue("the fight did not end", System.currentTimeMillis() < end);
            fought |= story.currentState == 3;
            press(Canvas.FIRE);
        }
        assertEquals(1, story.lastValue);
    }

    @Test
    public void fireFacingAnNpcTurnsItToThePlayerAndRunsItsEvents() {
        startNewGame();
        // The player is put at (5, 3) facing left, toward the chief at (4, 3), who starts facing
        // 0.
        run("msprite,0,5,3,1");
        MapSprite chief = map().getSprite(1);
        assertEquals(0, chief.direction);
        int potions = ItemRegistry.getItem(1).count;
        press(Canvas.FIRE);
        waitFor("the chief to speak", () -> story.textBox.visible);
        assertEquals(2, chief.direction);
        assertEquals("村长", story.textBox.speakerName);
        answerAll();
        assertEquals(potions + 1, ItemRegistry.getItem(1).count);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndRightSoftKeyReturnsToTheSameScene() {
        startNewGame();
        run("msprite,0,9,8,2/cansave,0");
        MapScreen map = map();
        // The array reference is kept to prove that coming back from the menu does not rebuild the
        // scene.
        byte[] blocks = map.blockLayer;
        press(-6);
        waitFor("the menu", () -> story.currentState == 1);
        settle();
        // The save page (sixth entry), slot 1: cansave 0 refuses.
        for (int i = 0; i < 5; ++i) {
            press(Canvas.DOWN);
        }
        // The first fire opens the save page; the second picks slot 1.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitFor("the refusal", () -> story.textBox.visible && "无法存档".equals(story.textBox.text));
        waitIdle();
        settle();
        // One right soft key leaves the save page and the second leaves the menu.
        press(-7);
        press(-7);
        waitFor("the map", () -> story.currentState == 4);
        waitIdle();
        assertEquals(1, map.sceneId);
        assertSame(blocks, map.blockLayer);
        assertEquals(5, map.sprites.size());
        assertEquals(9, player().tileX);
        assertEquals(2, player().direction);
        hold(Canvas.RIGHT, "a step on the map", () -> player().tileX == 10);
    }

    @Test
    public void cameraFollowsItsFocusPansWithPcenterAndStaysInsideTheMap() {
        startNewGame();
        MapScreen map = map();
        // Scroll is half the 240 x 320 screen minus the focus tile's centre, with 24-pixel tiles:
        // (6, 8) gives 120 - 156 = -36 and 160 - 204 = -44.
        waitFor("the view on the player", () -> map.scrollX == -36 && map.scrollY == -44);
        run("msprite,4,7,7,0/scenter,4");
        // (7, 7): 120 - 180 = -60 and 160 - 180 = -20.
        waitFor("the view on the merchant", () -> map.scrollX == -60 && map.scrollY == -20);
        run("scenter,0/msprite,0,1,1,0");
        waitFor("the top left edge", () -> map.scrollX == 0 && map.scrollY == 0);
        run("msprite,0,12,14,0");
        // The map is 336 x 384 pixels, so scroll stops at 240 - 336 = -96 and 320 - 384 = -64.
        waitFor("the bottom right edge", () -> map.scrollX == -96 && map.scrollY == -64);

        int money = story.money;
        // Queued without waiting, so the pan can be caught half done; money,1 must not run before
        // the pan ends.
        story.queueScript(GfxUtil.splitScript("pcenter,7,9,2/money,1", '/', ','), false);
        waitFor("the pan", () -> map.scrolling && map.scrollX > -96);
        assertEquals(money, story.money);
        assertTrue(map.scrollX < 120 - map.targetX);
        waitIdle();
        assertEquals(money + 1, story.money);
        assertEquals(120 - map.targetX, map.scrollX);
        assertEquals(160 - map.targetY, map.scrollY);
        int x = map.scrollX;
        // After pcenter the camera stays on the fixed point: moving the player leaves scrollX as
        // it was.
        run("msprite,0,3,3,0");
        settle();
        assertEquals(x, map.scrollX);
        // This puts the camera back on the player.
        run("scenter,0");
    }

    @Test
    public void spriteCommandsAddMoveFreeAndRemoveSpritesAndChangeTiles() {
        startNewGame();
        MapScreen map = map();
        MapSprite p = player();
        // Sprite 5 is placed at (6, 7), directly above the player.
        run("csprite,5,路人,6,7,0,0,3,0,0,0,still,-1,0,-1");
        MapSprite walker = map.getSprite(5);
        assertEquals("路人", walker.name);
        assertEquals(7, walker.tileY);
        holdFor(Canvas.UP, 300L);
        assertEquals(8, p.tileY);

        run("msprite,5,7,8,1");
        // msprite places the sprite at once, at 24 pixels per tile: (7, 8) is (168, 192).
        assertEquals(7 * 24, walker.pixelX);
        assertEquals(8 * 24, walker.pixelY);
        assertEquals(1, walker.direction);
        holdFor(Canvas.RIGHT, 300L);
        assertEquals(6, p.tileX);
        // As the next step shows, sfree with 1 lets the player walk through sprite 5.
        run("sfree,5,1");
        hold(Canvas.RIGHT, "a step through the freed sprite", () -> p.tileX == 7);
        run("dsprite,5");
        assertNull(map.getSprite(5));
        // The scene's 5 sprites plus the added one, minus the removed one.
        assertEquals(5, map.sprites.size());
        // A removed sprite's cell can be walked into.
        run("csprite,6,石头,7,7,0,0,3,0,0,0,still,-1,0,-1");
        holdFor(Canvas.UP, 300L);
        assertEquals(8, p.tileY);
        run("dsprite,6");
        hold(Canvas.UP, "a step into the removed sprite's cell", () -> p.tileY == 7);
        hold(Canvas.DOWN, "the path again", () -> p.tileY == 8);

        // Layer 2 set to 1 blocks the tile; layers 0 and 1 hold the ground and upper tiles
        // asserted below.
        run("map,2,7,7,1/map,0,7,7,2/map,1,7,7,3");
        holdFor(Canvas.UP, 300L);
        assertEquals(8, p.tileY);
        assertEquals(2, map.groundLayer[7 * 14 + 7]);
        assertEquals(3, map.upperLayer[7 * 14 + 7]);

        // still makes the player ignore arrow keys; manual hands them back.
        run("control,0,still");
        holdFor(Canvas.LEFT, 300L);
        assertEquals(7, p.tileX);
        run("control,0,manual");
        hold(Canvas.LEFT, "the player under control again", () -> p.tileX == 6);
    }

    @Test
    public void wandererWalksByItselfWithinTheRangeUfaceSets() {
        startNewGame();
        MapSprite kid = map().getSprite(2);
        // With range 0 the wanderer must stay where msprite put it.
        run("uface,2,0,1/msprite,2,8,11,0");
        pause(800L);
        assertEquals(8, kid.tileX);
        assertEquals(11, kid.tileY);

        run("uface,2,1,1");
        boolean moved = false;
        // Sampled every 10 ms for 2.5 s; every position must be within one tile of (8, 11) on each
        // axis.
        for (long end = System.currentTimeMillis() + 2500L; System.currentTimeMillis() < end; pause(10L)) {
            int x = kid.tileX;
            int y = kid.tileY;
            moved |= x != 8 || y != 11;
            assertTrue("out of range at " + x + ", " + y, Math.abs(x - 8) <= 1 && Math.abs(y - 11) <= 1);
        }
        assertTrue(moved);
    }

    @Test
    public void serialWalkerWalksItsMovesAndSwaitaniWaitsForIt() {
        startNewGame();
        MapSprite guard = map().getSprite(3);
        // A one-element array, so the lambda can record how far east the guard walked.
        int[] east = {guard.tileX};
        waitFor("the patrol", () -> {
            east[0] = Math.max(east[0], guard.tileX);
            return !guard.isMoving();
        });
        assertEquals(5, east[0]);
        assertEquals(2, guard.tileX);
        assertEquals(13, guard.tileY);
        assertEquals(0, guard.direction);

        int money = story.money;
        // Given already split, since cserial's moves "2,2/3,1" contain both separators. From (2,
        // 13): two tiles right, then one up, gives (4, 12) facing up.
        story.queueScript(new Object[]{new String[]{"cserial", "1", "2,2/3,1"}, new String[]{"sserial", "3", "1"},
                new String[]{"swaitani", "3"}, new String[]{"money", "1"}}, false);
        // money,1 runs only once swaitani lets the script go on, that is, after the walk.
        waitFor("the script after the walk", () -> story.money != money);
        assertFalse(guard.isMoving());
        assertEquals(4, guard.tileX);
        assertEquals(12, guard.tileY);
        assertEquals(3, guard.direction);
        waitIdle();
    }

    @Test
    public void setaniCspeedMaskAndSplayerChangeHowSpritesShow() {
        startNewGame();
        MapScreen map = map();
        run("setani,1,6,0");
        assertEquals(2, map.getSprite(1).direction);

        run("mask,1,160");
        assertTrue(map.maskOn);
        assertEquals(160, map.maskAlpha);
        assertNotNull(map.maskSprite);
        run("mask,0");
        assertFalse(map.maskOn);

        // Speed mode 6 walks 12 pixels a tick: a tile in two ticks.
        run("cspeed,0,6");
        MapSprite p = player();
        int key = core.getKeyCode(Canvas.RIGHT);
        core.keyPressed(key);
        waitFor("a fast step", () -> p.tileX == 7);
        core.keyReleased(key);
        for (long end = System.currentTimeMillis() + 1000L; System.currentTimeMillis() < end; pause(2L)) {
            // At 12 pixels a tick, pixelX is always a multiple of 12, and the walk stops at (7, 8)
            // once the key is released.
            assertEquals(0, p.pixelX % 12);
        }
        assertEquals(7 * 24, p.pixelX);

        // splayer keeps a picture loaded across scenes (the chief's is not used in scene 2).
        run("splayer,1/scene,2,1,8,2/control,1,still");
        assertNotNull(ItemRegistry.getSprite("sprite_1"));
        // This puts the player back on scene 1's starting tile.
        run("scene,1,6,8,0");
    }
}
