/*
 * Walks into the standing guard's battle and rigs enemy health, then checks target switching, a
 * skill refused for lack of magic that keeps the heroine's turn, the enemies' counterattack, and
 * the victory texts with experience, the level up, 6 gold and an item, after which the guard
 * leaves the map while the patrolling guard keeps its route.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class Job12BattleTest extends GameHarness {
    @Test
    public void touchAGuardFightAndWin() {
        toTitle();
        newGame();
        SpriteAnimator[] enemies = GameCanvas.units[1];
        SpriteAnimator heroine = GameCanvas.units[0][1];
        place(12, 4, 20); // the guard on (4, 22) does not walk
        hold(-4, "the battle", () -> GameCanvas.state == 8192);
        assertEquals(3, GameCanvas.unitCounts[1]);
        assertEquals(4, enemies[0].spriteId);
        // Enemy 0 gets 1000 health so it survives while enemies 1 and 2 fall to one hit each.
        for (int i = 0; i < 3; i++) enemies[i].attrs[2] = i == 0 ? 1000 : 1;
        attack(-3); // the target moves from enemy 0 to enemy 1
        waitFor("enemy 1 down", () -> enemies[1].condition == 256);
        assertNotEquals(256, enemies[0].condition);
        // the heroine's skill with no magic left
        heroine.attrs[4] = 0;
        command(-3, 1);
        hold(-6, "the skill list", () -> (Integer) get(game, "menuMode") == 3);
        listPick(3, 0);
        waitFor("target choice", () -> (GameCanvas.state & 0xff) == 1);
        hold(-6, "no magic", () -> ui.state == 2 && ui.message != null);
        assertEquals("魔法值不够,不能使用该魔法", dialog());
        waitFor("back to the commands", () -> GameCanvas.state == 8192);
        assertSame(heroine, GameCanvas.units[0][(Integer) get(game, "heroIndex")]);
        attack(0);
        waitFor("the enemies' turn and back", () -> GameCanvas.state == 8192 && (Integer) get(game, "heroIndex") == 0);
        // Either member below its starting health, 24 for the hero and 20 for the heroine, shows
        // an enemy struck.
        assertTrue("the enemies hit back", hero().attrs[2] < 24 || heroine.attrs[2] < 20);
        enemies[0].attrs[2] = 1;
        attack(0);
        attack(0); // enemy 2 is what is left
        List<String> texts = dialogsUntil("the map", () -> GameCanvas.state == 4096);
        assertTrue(texts.toString(), texts.get(0).startsWith("战斗胜利 每人获得"));
        assertEquals("书生 升级到 2", texts.get(1));
        assertEquals(2, hero().attrs[13]);
        assertEquals("获得金钱 6", texts.get(2));
        // 100 gold from the start plus the 6 just won.
        assertEquals(106, get(game, "gold"));
        assertTrue(texts.get(3).startsWith(" 获得物品:"));
        waitFor("the guard gone", () -> GameCanvas.unitCounts[2] == 3);
        assertEquals("the patrol stays", 13, GameCanvas.units[2][2].patrol[0][0] - 288);
    }
}
