/*
 * Opens help from the title, moves the selection down twice and up once, then leaves with the
 * right soft key and checks the HUD image is back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job02HelpTest extends GameHarness {
    @Test
    public void helpPagesScrollAndRightSoftKeyGoesBack() {
        toTitle();
        title(2);
        waitFor("help pages", () -> ui.state == 6);
        assertEquals("游戏描述：", ui.pages[0]);
        press(-2);
        press(-2);
        assertEquals(2, ui.selected);
        press(-1);
        assertEquals(1, ui.selected);
        press(-7);
        waitTitle();
        assertNotNull("HUD image back after the help", get(game, "hudImage"));
    }
}
