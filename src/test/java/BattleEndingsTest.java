/*
 * Escapes a guard's battle through the system menu and checks that guard leaves the map, then
 * loses to the patrolling guard on purpose and checks that a single defeat dialog leads back to a
 * title with no party.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The other ways out of an NPC battle: escape from the system menu, and a defeat. */
public class BattleEndingsTest extends GameHarness {
    @Test
    public void escapeRemovesTheGuardAndADefeatEndsTheGame() {
        toTitle();
        newGame();
        place(12, 4, 20); // beside the guard on (4, 22)
        hold(-4, "the battle", () -> GameCanvas.state == 8192);
        command(-2, 2);
        hold(-6, "the system menu", () -> ui.state == 1 && indexOf("逃跑") >= 0);
        choose("逃跑");
        waitFor("the map without the guard", () -> GameCanvas.state == 4096 && GameCanvas.unitCounts[2] == 3);
        assertEquals(0, GameCanvas.unitCounts[1]);
        SpriteAnimator guard = GameCanvas.units[2][2];
        // place adds 24 * 12 = 288 back, so a guard on first coordinate 300 puts the hero on 299,
        // one cell before it.
        place(12, guard.cell[0] - 288 - 1, guard.cell[1]);
        waitFor("the patrolling guard's battle", () -> GameCanvas.state == 8192);
        for (int i = 0; i < 2; i++) {
            GameCanvas.units[0][i].attrs[2] = 1;
            GameCanvas.units[1][i].attrs[2] = 1000;
        }
        attack(0);
        attack(0);
        assertEquals("[战斗失败,重新开始游戏]", dialogsUntil("the title", () -> GameCanvas.state == 12288).toString());
        waitTitle();
        assertEquals(0, GameCanvas.unitCounts[0]);
    }
}
