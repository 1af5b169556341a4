import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Steps onto map 0's exit to reach map 1 and checks arrival one step off the arrival cell; then
 * closes the exits as a script would and checks that stepping back shows the text and leaves the
 * hero where it was.
 */
public class Job10ChangeMapTest extends GameHarness {
    @Test
    public void exitCellLoadsTheWoodsAndClosedExitsPushBack() {
        toTitle();
        newGame();
        place(12, 14, 25);
        step(-4); // onto the exit (14, 26)
        waitFor("map 1", () -> game.mapId == 1 && hero().cell[0] < 288 && game.worldReady);
        sleep(50);
        assertArrayEquals("one step off the arrival cell (4, 6)", new int[]{4, 7}, cell(10));
        assertEquals(3, hero().attrs[0]);
        assertEquals(1, ((int[][]) get(game, "mapTriggers")).length);
        // as after script opcode 50
        set(game, "exitText", "封住了");
        set(game, "exitsOpen", false);
        hold(-3, "the closed exit's text", () -> ui.state == 2); // back onto the exit (4, 6)
        assertEquals("封住了", dialog());
        assertEquals(1, game.mapId);
        assertArrayEquals(new int[]{4, 7}, cell(10));
    }
}
