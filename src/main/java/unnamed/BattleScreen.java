package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The battle (state 3): the party against the enemies of a `fight` command, turn by turn.
public final class BattleScreen extends BaseScreen {
    // Phases: 0 the acting member picks a command, 1 a target, 2 the battle is over.
    public int phase;
    // Enemies still in play (a defeated one is removed).
    public Vector enemies = new Vector();
    // Index in the party of the member who acts.
    public int memberIndex;
    // 0 attack, n the member's n-th skill (skillList).
    public int commandIndex;
    /**
     * Index into enemies. It is only used in phase 1 and is reset to 0 each time phase 1 begins.
     */
    public int targetIndex;
    // 1 victory, 0 defeat, -1 still fighting.
    public int result = -1;
    public String message = "";
    // The skills (items of type 20) of the acting member.
    public Vector skillList = new Vector();
    private Vector party;
    // Picture names of every enemy of this battle, freed in clearRefs.
    private final Vector pictures = new Vector();
    /**
     * Sum of getStat(1, 0) over the enemies, given in full to each surviving member on victory.
     */
    private int exp;
    /**
     * Makes sure the end of the battle runs only once, even though update keeps being called after
     * the result is set.
     */
    private boolean ended;
    /**
     * One tile repeated over the whole screen; null paints a plain fill instead.
     */
    private Sprite ground;

    // Called by changeState before start: an empty field until start fills it.
    public final void initialize() {
        this.party = this.core.story.activeUnits;
        this.enemies.removeAllElements();
        // Phase 2 makes handleKey ignore keys until start picks the first member.
        this.phase = 2;
        this.result = -1;
        this.ended = false;
        this.message = "";
    }

    /**
     * cmd[0] is the command word; every later entry is an enemy id, and each enemy's picture is
     * loaded and recorded for clearRefs.
     */
    public final void start(String[] cmd, String mapName) {
        this.exp = 0;
        for (int i = 1; i < cmd.length; ++i) {
            Unit enemy = new Unit(GfxUtil.toInt(cmd[i]), true);
            String picture = new StringBuffer().append("enemy_").append(enemy.id).toString();
            ItemRegistry.loadSprite(picture);
            this.pictures.addElement(picture);
            this.enemies.addElement(enemy);
            // For example, enemies giving 5 and 8 make 13 for every member still standing.
            this.exp += enemy.getStat(1, 0);
        }
        this.ground = mapName == null ? null : ItemRegistry.getSprite(mapName);
        // -1 makes nextMember begin at the first member without an enemy turn first.
        this.memberIndex = -1;
        this.nextMember();
    }

    public final void clearRefs() {
        for (int i = 0; i < this.pictures.size(); ++i) {
            ItemRegistry.unloadSprite((String) this.pictures.elementAt(i));
        }
        this.pictures.removeAllElements();
        this.ground = null;
    }

    // The battle ends here, not in handleKey: changeState swaps the screens under the caller.
    public final void update() {
        if (this.result == -1 || this.ended) {
            return;
        }
        this.ended = true;
        StoryGame story = this.core.story;
        // This is the value a script's `result` term reads: 1 victory, 0 defeat.
        story.lastValue = this.result;
        if (this.result == 1) {
            Vector gains = new Vector();
            for (int i = 0; i < this.party.size(); ++i) {
                Unit member = (Unit) this.party.elementAt(i);
                if (!member.dead) {
                    // One setproperty command per living member, each carrying the whole exp sum.
                    gains.addElement(new String[]{"setproperty", String.valueOf(member.id), "1", String.valueOf(this.exp)});
                }
            }
            // One script, so the members' commands run in party order before the rest.
            Object[] script = new Object[gains.size()];
            gains.copyInto(script);
            story.queueScript(script, true);
        }
        story.changeState(4);
        story.busyCount--;
    }

    public final void handleKey(int key) {
        if (this.phase == 2) {
            return;
        }
        int code = gameAction(key);
        // Valid here: phases 0 and 1 are only set by nextMember, together with memberIndex.
        Unit member = (Unit) this.party.elementAt(this.memberIndex);
        // FIRE or the left soft key confirms; in phase 1 the right soft key (-7) goes back.
        boolean confirm = code == Canvas.FIRE || code == -6;
        if (this.phase == 0) {
            // The attack plus each skill. Adding n - 1 instead of subtracting 1 keeps the
            // remainder non-negative: with 2 skills, n is 3 and UP from 0 gives 2.
            int n = this.skillList.size() + 1;
            if (code == Canvas.UP) {
                this.commandIndex = (this.commandIndex + n - 1) % n;
            } else if (code == Canvas.DOWN) {
                this.commandIndex = (this.commandIndex + 1) % n;
            } else if (confirm) {
                // A skill needs enough stat 5 before a target can be picked; on failure the phase
                // stays 0 with a message. Attack costs nothing.
                if (this.commandIndex > 0 && member.getStat(5, 0) < skillCost(this.skill())) {
                    this.message = new StringBuffer().append(member.name).append(" MP不足").toString();
                    return;
                }
                this.targetIndex = 0;
                this.phase = 1;
            }
        } else if (code == -7) {
            this.phase = 0;
        } else if (code == Canvas.UP) {
            // enemies is never empty here, because the last defeat ends the battle with phase 2.
            this.targetIndex = (this.targetIndex + this.enemies.size() - 1) % this.enemies.size();
        } else if (code == Canvas.DOWN) {
            this.targetIndex = (this.targetIndex + 1) % this.enemies.size();
        } else if (confirm) {
            this.act(member);
        }
    }

    private Item skill() {
        // Command 1 is skillList[0]; only valid while commandIndex > 0.
        return (Item) this.skillList.elementAt(this.commandIndex - 1);
    }

    private static int skillCost(Item skill) {
        return skill.stats[2];
    }

    private static int damage(Unit attacker, Unit target, int bonus) {
        // Both slots of the attacker's stat 6 plus the bonus, minus both slots of the target's
        // stat 7, but never below 1. For example, 12 + 3 + 0 - 8 - 2 gives 5; any result below 1
        // gives 1.
        int hit = attacker.getStat(6, 0) + attacker.getStat(6, 3) + bonus - target.getStat(7, 0) - target.getStat(7, 3);
        return hit < 1 ? 1 : hit;
    }

    // The member's chosen action, then the next member or the enemies' turn.
    private void act(Unit member) {
        Unit target = (Unit) this.enemies.elementAt(this.targetIndex);
        StringBuffer text = new StringBuffer().append(member.name);
        int hit;
        if (this.commandIndex > 0) {
            Item skill = this.skill();
            // The cost is taken here because handleKey already checked it.
            member.setStat(5, 0, -skillCost(skill), false);
            hit = damage(member, target, skill.value);
            text.append(" 使用 ").append(skill.name).append(": ");
        } else {
            hit = damage(member, target, 0);
            text.append(" 攻击: ");
        }
        target.setStat(3, 0, -hit, false);
        text.append(target.name).append(" -").append(hit);
        // An enemy counts as defeated only when stat 3 reads exactly 0 after the hit.
        if (target.getStat(3, 0) == 0) {
            // Later enemies shift down, so targetIndex may pass the end; phase 1 resets it before
            // its next use.
            this.enemies.removeElement(target);
            text.append(" 被打倒");
        }
        this.message = text.toString();
        // Victory is checked before nextMember, so the enemies never strike after their last one
        // falls.
        if (this.enemies.isEmpty()) {
            this.result = 1;
            this.phase = 2;
            return;
        }
        this.nextMember();
    }

    // Moves to the next living member; after the last one the enemies strike.
    private void nextMember() {
        for (int i = this.memberIndex + 1; i < this.party.size(); ++i) {
            Unit member = (Unit) this.party.elementAt(i);
            if (!member.dead) {
                this.memberIndex = i;
                this.phase = 0;
                this.commandIndex = 0;
                // Rebuilt for each member. Ids of 0, unknown items and items not of type 20 are
                // left out.
                this.skillList.removeAllElements();
                for (int s = 0; s < member.skills.length; ++s) {
                    Item skill = ItemRegistry.getItem(member.skills[s]);
                    if (member.skills[s] != 0 && skill != null && skill.itemType == 20) {
                        this.skillList.addElement(skill);
                    }
                }
                return;
            }
        }
        // The enemies strike only after a member has acted. -1 means the round is just starting.
        if (this.memberIndex >= 0) {
            this.enemyTurn();
        }
        // Covers a party that is entirely dead, whether after the enemy turn or at the start.
        if (this.livingMembers().isEmpty()) {
            this.result = 0;
            this.phase = 2;
            return;
        }
        // One level of recursion: at least one member is alive, so the scan finds one and returns.
        this.memberIndex = -1;
        this.nextMember();
    }

    private Vector livingMembers() {
        Vector living = new Vector();
        for (int i = 0; i < this.party.size(); ++i) {
            if (!((Unit) this.party.elementAt(i)).dead) {
                living.addElement(this.party.elementAt(i));
            }
        }
        return living;
    }

    private void enemyTurn() {
        for (int i = 0; i < this.enemies.size(); ++i) {
            // Recomputed for each enemy, because an earlier blow may have killed a member; the
            // turn stops once nobody is left.
            Vector living = this.livingMembers();
            if (living.isEmpty()) {
                return;
            }
            Unit enemy = (Unit) this.enemies.elementAt(i);
            Unit target = (Unit) living.elementAt(GfxUtil.random(living.size()));
            int hit = damage(enemy, target, 0);
            target.setStat(3, 0, -hit, false);
            StringBuffer text = new StringBuffer().append(enemy.name).append(" 攻击: ").append(target.name).append(" -").append(hit);
            if (target.getStat(3, 0) == 0) {
                target.dead = true;
                text.append(" 倒下");
            }
            // Only the last enemy's line remains on screen.
            this.message = text.toString();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.ground == null) {
            GfxUtil.fillBox(g, 0, 0, 240, 320, 0x305030);
        } else {
            for (int y = 0; y < 320; y += 24) {
                for (int x = 0; x < 240; x += 24) {
                    this.ground.draw(g, 0, x, y);
                }
            }
        }
        int n = this.enemies.size();
        for (int i = 0; i < n; ++i) {
            Unit enemy = (Unit) this.enemies.elementAt(i);
            // Centre of the i-th of n equal columns: with n = 3 these are 40, 120 and 200.
            int centre = 240 * (2 * i + 1) / (2 * n);
            Sprite picture = ItemRegistry.getSprite(new StringBuffer().append("enemy_").append(enemy.id).toString());
            if (picture == null) {
                // A placeholder box is drawn when the picture is not loaded.
                GfxUtil.fillBox(g, centre - 24, 16, 48, 48, 0x806040);
            } else {
                picture.draw(g, 0, centre - 24, 16);
            }
            if (this.phase == 1 && i == this.targetIndex) {
                g.setColor(0xffff00);
                g.drawRect(centre - 27, 13, 53, 53);
                g.drawRect(centre - 26, 14, 51, 51);
            }
            g.setColor(GfxUtil.textColor);
            g.drawString(enemy.name, centre, 70, Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append("HP ").append(enemy.getStat(3, 0)).toString(), centre, 88, Graphics.TOP | Graphics.HCENTER);
        }

        GfxUtil.drawPanel(g, 0, 138, 240, 24, GfxUtil.colors);
        g.setColor(GfxUtil.textColor);
        g.drawString(this.message, 6, 142, Graphics.TOP | Graphics.LEFT);

        GfxUtil.drawPanel(g, 0, 164, 240, 80, GfxUtil.colors);
        // The panel has room for only four members.
        for (int i = 0; i < this.party.size() && i < 4; ++i) {
            Unit member = (Unit) this.party.elementAt(i);
            int y = 168 + i * 18;
            // Grey marks the dead; the acting member is highlighted only while the battle is
            // running.
            g.setColor(member.dead ? 0x808080 : i == this.memberIndex && this.phase != 2 ? 0xffff80 : GfxUtil.textColor);
            g.drawString(member.name, 8, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("HP ").append(member.getStat(3, 0)).append('/').append(member.getStat(2, 3))
                    .append(" MP ").append(member.getStat(5, 0)).append('/').append(member.getStat(4, 3)).toString(),
                    232, y, Graphics.TOP | Graphics.RIGHT);
        }

        GfxUtil.drawPanel(g, 0, 246, 240, 74, GfxUtil.colors);
        if (this.phase == 2) {
            return;
        }
        // A four-row window that keeps the selection on the last row: commandIndex 5 shows rows 2
        // to 5.
        int first = this.commandIndex > 3 ? this.commandIndex - 3 : 0;
        // Uses <= because row 0 is the attack, so there are skillList.size() + 1 commands.
        for (int row = 0; row < 4 && first + row <= this.skillList.size(); ++row) {
            int index = first + row;
            int y = 250 + row * 17;
            g.setColor(index == this.commandIndex ? 0xffff80 : GfxUtil.textColor);
            if (index == this.commandIndex) {
                g.fillTriangle(8, y + 3, 8, y + 13, 14, y + 8);
            }
            if (index == 0) {
                g.drawString("攻击", 20, y, Graphics.TOP | Graphics.LEFT);
            } else {
                Item skill = (Item) this.skillList.elementAt(index - 1);
                g.drawString(new StringBuffer().append(skill.name).append(" MP").append(skillCost(skill)).toString(), 20, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(GfxUtil.textColor);
        g.drawString(this.phase == 0 ? "选择行动" : "选择目标", 234, 250, Graphics.TOP | Graphics.RIGHT);
        if (this.phase == 1) {
            g.drawString("返回", 234, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
