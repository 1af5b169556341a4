/*
 * Runs a save and load round trip. On an empty store, the title's load entry only shows the empty
 * message. After a counter change, the game is saved from the field menu and its state is then
 * spoiled. Loading from the field menu must bring back the gold, the counter, the script trigger,
 * the hero attribute and the inventory. After leaving, loading from the title must rebuild map 0
 * with the same party and units.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class Job16SaveLoadTest extends GameHarness {
    @Test
    public void saveThenLoadPutsTheGameBack() throws Exception {
        toTitle();
        title(1);
        assertEquals("      存档为空.", dialog());
        newGame();
        step(-4);
        int[][] triggers = (int[][]) get(game, "scriptTriggers");
        int[] counters = (int[]) get(game, "counters");
        counters[2] = 7;
        fieldMenu("系统");
        choose("存储进度");
        assertEquals("      存储成功!", dialog());
        // The save record is record 1 of store "rc", and its first int must be -1.
        DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(record("rc", 1)));
        assertEquals(-1, saved.readInt());
        waitFor("the system menu", () -> ui.state == 1 && indexOf("存储进度") == 0);
        press(-7);
        waitFor("the field menu", () -> ui.state == 1 && indexOf("系统") == 3);
        press(-7);
        step(-4);
        set(game, "gold", 5);
        counters[2] = 0;
        triggers[0][1] = 0;
        hero().attrs[6] = 1;
        SpriteAnimator before = hero();
        fieldMenu("系统");
        choose("读取进度");
        // The hero is compared by identity, so the wait ends only once the load has built new
        // units, not merely once the state reads as the map again.
        waitFor("the loaded map", () -> hero() != before && GameCanvas.state == 4096 && game.worldReady);
        assertArrayEquals(new int[]{8, 15}, cell(12));
        assertEquals(100, get(game, "gold"));
        assertEquals(7, counters[2]);
        assertArrayEquals(new int[]{1, 1, 1, 245, 9}, triggers[0]);
        assertEquals(9, hero().attrs[6]);
        assertEquals(2, get(game, "inventoryCount"));
        leaveGame();
        title(1);
        waitFor("the map", () -> GameCanvas.state == 4096 && game.worldReady && GameCanvas.unitCounts[0] == 2);
        assertEquals("侠女", GameCanvas.units[0][1].title);
        assertEquals(0, game.mapId);
        assertEquals(4, GameCanvas.unitCounts[2]);
        assertArrayEquals(new int[]{8, 15}, cell(12));
    }
}
