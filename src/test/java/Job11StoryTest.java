/*
 * Plays the woods story: the trigger cell runs script 1, in which the spirit speaks and walks, one
 * sprite is drawn, music stops and exits close. Stepping beside the spirit runs script 2 and its
 * battle, and the win runs on through the last scripts, which the test checks by the hero's
 * restored stats, gold, the reward, the empty map, the counter, open exits and music.
 */
import static org.junit.Assert.*;

import java.util.List;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class Job11StoryTest extends GameHarness {
    @Test
    public void theWoodsStoryRunsFromItsTriggersToTheTempleGate() {
        toTitle();
        newGame();
        place(12, 14, 25);
        step(-4);
        waitFor("the woods", () -> game.mapId == 1 && hero().cell[0] < 288 && game.worldReady);
        // The woods are ten cells wide, so place adds 24 * 10 = 240.
        place(10, 5, 8);
        step(-4); // onto the trigger cell (5, 9): script 1
        assertEquals("林中忽然起了一阵阴风。", dialog());
        waitFor("the spirit speaks", () -> ui.state == 2 && ui.message != null);
        SpriteAnimator spirit = GameCanvas.units[2][0];
        assertSame(spirit, ui.overlay);
        assertEquals("女鬼：公子留步……", dialog());
        waitFor("script 1 ends", () -> (Integer) get(game, "phase") == 3);
        // {245, 11} is (5, 11) on the woods, two cells past the trigger (5, 9).
        assertArrayEquals("walked", new int[]{245, 11}, spirit.cell);
        assertEquals(1, get(game, "spriteCount"));
        assertArrayEquals(new int[]{60, 102}, java.util.Arrays.copyOf(((int[][]) get(game, "sprites"))[0], 2));
        assertFalse(Sound.playing);
        assertEquals(0, get(game, "fadeColor"));
        assertEquals(false, get(game, "exitsOpen"));
        int[][] triggers = (int[][]) get(game, "scriptTriggers");
        assertArrayEquals(new int[]{2, 2, 1, 2, 0}, triggers[1]);
        int[] counters = (int[]) get(game, "counters");
        assertEquals(1, counters[0]);
        // The step goes to (5, 10), right beside the spirit on (5, 11).
        step(-4); // beside the spirit: script 2 and its battle
        assertEquals("女鬼：树妖逼我害人，它的爪牙就在附近，求公子相救！", dialog());
        waitFor("the battle", () -> GameCanvas.state == 8192 && GameCanvas.unitCounts[1] == 2);
        assertEquals("树妖爪牙", GameCanvas.units[1][0].title);
        assertEquals(0, get(game, "eventCount"));
        // One health each, so one attack downs each enemy.
        GameCanvas.units[1][0].attrs[2] = 1;
        GameCanvas.units[1][1].attrs[2] = 1;
        attack(0);
        attack(0);
        List<String> texts = dialogsUntil("scripts 2 to 4", () -> (Integer) get(game, "phase") == 3);
        assertTrue(texts.toString(), texts.contains("书生 升级到 2"));
        assertEquals(texts.subList(texts.size() - 3, texts.size()).toString(), java.util.Arrays.asList(
                "女鬼：多谢公子！这块玉佩请收下。", "书生：她说山中古寺里还有更厉害的妖怪。", "回到村口，往西便是去古寺的路。"),
                texts.subList(texts.size() - 3, texts.size()));
        // The hero reached level 2 in the battle, yet attrs[13] is back at 1 once slot 0 is
        // restored.
        assertEquals("restored from slot 0", 1, hero().attrs[13]);
        assertEquals(1, hero().skillCount);
        assertEquals(154, get(game, "gold"));
        byte[][] inv = (byte[][]) get(game, "inventory");
        assertEquals(5, inv[(Integer) get(game, "inventoryCount") - 1][0]);
        assertEquals(0, GameCanvas.unitCounts[2]);
        assertEquals(0, get(game, "spriteCount"));
        assertEquals(3, counters[0]);
        assertEquals(true, get(game, "exitsOpen"));
        assertTrue(Sound.playing);
        assertArrayEquals(new int[]{5, 1, 0, 300, 25}, triggers[2]);
    }
}
