/*
 * Holding the right soft key (-7) on the map opens a leave menu. Its quit entry must reset units,
 * gold, inventory and trigger state at the title, so the next new game starts with 100 gold again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job17LeaveTest extends GameHarness {
    @Test
    public void rightSoftKeyQuitResetsTheGameToTheTitle() {
        toTitle();
        newGame();
        hold(-7, "leave menu", () -> ui.state == 1 && indexOf("退出游戏") == 1);
        choose("退出游戏");
        waitTitle();
        assertArrayEquals(new int[]{0, 0, 0}, GameCanvas.unitCounts);
        assertEquals(0, get(game, "gold"));
        assertEquals(0, get(game, "inventoryCount"));
        assertEquals(0, ((int[][]) get(game, "scriptTriggers"))[0][1]);
        newGame();
        assertEquals("a new game after leaving", 100, get(game, "gold"));
    }
}
