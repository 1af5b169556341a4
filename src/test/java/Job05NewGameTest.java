/*
 * Starts a new game and checks what script 0 set up: map 0, the two party members, the hero's cell
 * and stats, gold, inventory, four map units and the map's track, then that key -4 raises the
 * hero's second coordinate from 14 to 15.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class Job05NewGameTest extends GameHarness {
    @Test
    public void scriptZeroMakesThePartyLoadsMapZeroAndThePlayerWalks() {
        toTitle();
        newGame();
        assertEquals(0, game.mapId);
        assertEquals("书生", hero().title);
        assertEquals("侠女", GameCanvas.units[0][1].title);
        assertArrayEquals(new int[]{296, 14}, hero().cell);
        assertEquals(24, hero().attrs[3]);
        assertEquals(2, GameCanvas.units[0][1].skillCount);
        assertEquals(100, get(game, "gold"));
        assertEquals(2, get(game, "inventoryCount"));
        assertEquals(4, GameCanvas.unitCounts[2]);
        assertEquals(ui.readStringAt(4, 1), Job03SoundTest.hex(Sound.lastData));
        step(-4);
        assertArrayEquals(new int[]{296, 15}, hero().cell);
    }
}
