/*
 * Checks the boot sequence: the press-any-key splash, then the colours sampled at one screen point
 * in the right order, then the five title entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job01StartTest extends GameHarness {
    @Test
    public void threeSplashesThenPressAnyKeyThenTheTitleMenu() {
        waitFor("the press-any-key splash", () -> ui.state == 7);
        assertEquals(16384, GameCanvas.state);
        assertNotNull("the press-any-key splash", ui.logo);
        toTitle();
        // the three splashes, the blank screen, then the title background (make_paks.py's colours)
        int[] seen = shown.stream().mapToInt(Integer::intValue).toArray(), want = {0x0078c8, 0xf0c878, 0x78c8a0, 0, 0x1e3278};
        int k = 0;
        // Matches want as a subsequence of seen, so repeats and colours in between are skipped; k
        // reaches 5 only if all five come in order.
        for (int c : seen) if (k < want.length && c == want[k]) k++;
        assertEquals("shown in order: " + shown, want.length, k);
        assertArrayEquals(new String[]{"新的历程", "旧的回忆", "游戏帮助", "声音设置", "退出游戏"}, (String[]) get(ui, "items"));
    }
}
