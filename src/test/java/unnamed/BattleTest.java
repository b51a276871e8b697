package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest extends GameHarness {
    // Queues a script and waits for the first command pick of its fight (after the transition).
    private static BattleScreen startFight(String script) {
        // This waits for phase 0 because the command pick opens only after the fight's transition.
        BattleScreen battle = core.battleScreen;
        story.queueScript(GfxUtil.splitScript(script, '/', ','), false);
        waitFor("the battle", () -> story.currentState == 3 && battle.phase == 0);
        return battle;
    }

    // Every living member attacks until the battle ends; then the script after it runs.
    private static void fightOut() {
        // Each press acts for a living member, and the whole fight is given 15 seconds.
        long end = System.currentTimeMillis() + 15000L;
        while (story.currentState == 3) {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            // Phase 2 is left to run on its own, with no keys pressed.
            if (core.battleScreen.phase == 2) {
                pause(20L);
            } else {
                press(Canvas.FIRE);
            }
        }
        answerAll();
    }

    private static int damage(Unit attacker, Unit target, int bonus) {
        // Damage is attack plus its equipment bonus plus the skill bonus, minus defence and its
        // bonus, and is at least 1. For example, 12 + 3 + 0 - 8 - 2 = 5.
        return Math.max(1, attacker.getStat(6, 0) + attacker.getStat(6, 3) + bonus - target.getStat(7, 0) - target.getStat(7, 3));
    }

    private static int hp(Unit unit) {
        return unit.getStat(3, 0);
    }

    @Test
    public void scriptedFightIsWonByTheDamageRuleAndItsExpLevelsTheMembers() {
        startNewGame();
        // This puts both members 20 exp short of level 2.
        int exp = GameTables.levelExp[1] - 20;
        // Equipment bonuses on both sides of the rule; the wolf's exp will cross level 2.
        run("equip,4,1/equip,16,1/equip,16,2/setproperty,1,1," + exp + "/setproperty,2,1," + exp);
        int money = story.money;
        Unit li = member(0);
        Unit zhao = member(1);
        int hpLi = hp(li);
        int hpZhao = hp(zhao);
        BattleScreen battle = startFight("fight,101/if,result=1/money,1/end/if,result=0/money,2/end");
        Unit wolf = (Unit) battle.enemies.elementAt(0);
        int hpWolf = hp(wolf);
        // Two presses make Li's attack on the wolf.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(hpWolf - damage(li, wolf, 0), hp(wolf));
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(hpWolf - damage(li, wolf, 0) - damage(zhao, wolf, 0), hp(wolf));
        int lostLi = hpLi - hp(li);
        int lostZhao = hpZhao - hp(zhao);
        // The wolf hits exactly one member, and either one passes the test.
        assertTrue("the wolf's blow " + lostLi + "/" + lostZhao, lostLi == damage(wolf, li, 0) && lostZhao == 0
                || lostZhao == damage(wolf, zhao, 0) && lostLi == 0);
        fightOut();
        assertTrue(battle.enemies.isEmpty());
        assertEquals(1, story.lastValue);
        assertEquals(money + 1, story.money);
        for (int i = 0; i < 2; ++i) {
            assertEquals(2, member(i).getStat(0, 0));
            // The exp left over is the old exp plus the wolf's exp, minus the cost of level 2.
            assertEquals(exp + wolf.getStat(1, 0) - GameTables.levelExp[1], member(i).getStat(1, 0));
        }
    }

    @Test
    public void lostFightSetsResultZeroAndLeavesTheMembersDead() {
        startNewGame();
        int money = story.money;
        int exp = member(0).getStat(1, 0);
        // This is set so that a result of 0 from the fight can be seen as new.
        story.lastValue = -1; // the new game's choice left result 0
        BattleScreen battle = startFight("fight,103/if,result=0/money,2/end/if,result=1/money,1/end");
        Unit boss = (Unit) battle.enemies.elementAt(0);
        int hpBoss = hp(boss);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        // An attack far below the defence still does 1.
        assertEquals(hpBoss - 1, hp(boss));
        fightOut();
        assertEquals(0, story.lastValue);
        assertEquals(money + 2, story.money);
        for (int i = 0; i < 2; ++i) {
            assertTrue(member(i).dead);
            assertEquals(0, hp(member(i)));
        }
        assertEquals(exp, member(0).getStat(1, 0));
    }

    @Test
    public void skillDoesItsDamageAndCostsItsMpAndAnUnpayableSkillIsRefused() {
        startNewGame();
        Unit li = member(0);
        Unit zhao = member(1);
        Item slash = ItemRegistry.getItem(li.skills[0]);
        Item fireball = ItemRegistry.getItem(zhao.skills[0]);
        // This leaves Zhao one MP short of the fireball's cost in stats[2].
        run("setproperty,2,5,-" + (zhao.getStat(5, 0) - fireball.stats[2] + 1));
        BattleScreen battle = startFight("fight,101");
        Unit wolf = (Unit) battle.enemies.elementAt(0);
        int hpWolf = hp(wolf);
        int mp = li.getStat(5, 0);
        // DOWN then FIRE picks the first skill, and the next FIRE picks the target.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(hpWolf - damage(li, wolf, slash.value), hp(wolf));
        assertEquals(mp - slash.stats[2], li.getStat(5, 0));
        hpWolf = hp(wolf);
        mp = zhao.getStat(5, 0);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // The refused skill keeps the command pick on member 1, with nothing spent.
        assertEquals(0, battle.phase);
        assertEquals(1, battle.memberIndex);
        assertEquals(mp, zhao.getStat(5, 0));
        assertEquals(hpWolf, hp(wolf));
        // UP goes back to attack so that fightOut's presses make attacks.
        press(Canvas.UP);
        fightOut();
        assertEquals(1, story.lastValue);
    }

    @Test
    public void fightSpriteWalksToThePlayerAndStartsItsFightOnTouch() {
        startNewGame();
        story.queueScript(new String[]{"scene", "2", "1", "8", "2"}, false);
        waitFor("the fighter to speak", () -> story.currentState == 4 && story.textBox.visible);
        MapSprite fighter = core.mapScreen.getSprite(1);
        MapSprite player = player();
        // The fighter ends one step ahead of itself in its facing direction, on the player.
        assertEquals(player.tileX, fighter.tileX + MapSprite.stepX[fighter.direction]);
        assertEquals(player.tileY, fighter.tileY + MapSprite.stepY[fighter.direction]);
        // Up to five presses are made to get through the fighter's text.
        for (int i = 0; i < 5 && story.textBox.visible; ++i) {
            press(Canvas.FIRE);
        }
        BattleScreen battle = core.battleScreen;
        waitFor("its fight", () -> story.currentState == 3 && battle.phase == 0);
        assertEquals(102, ((Unit) battle.enemies.elementAt(0)).id);
        fightOut();
        assertEquals(1, story.lastValue);
    }
}
