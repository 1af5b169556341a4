import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Checks the field skill menu: the hero has none and gets a message, the heroine lists two skills
 * whose rows hold an index and two numbers, and leaving restores heroIndex 0.
 */
public class Job14SkillsTest extends GameHarness {
    @Test
    public void skillListWithPowerAndCostOrNone() {
        toTitle();
        newGame();
        fieldMenu("法术");
        choose("书生");
        assertEquals("书生未学任何法术", dialog());
        choose("法术");
        choose("侠女");
        waitList(3);
        assertArrayEquals(new String[]{"火球术", "雷霆万钧"}, (String[]) get(game, "menuLabels"));
        int[][] rows = (int[][]) get(game, "menuData");
        assertArrayEquals(new int[]{0, 15, 5}, rows[0]);
        assertArrayEquals(new int[]{1, 12, 12}, rows[1]);
        press(-7);
        waitFor("the field menu again", () -> ui.state == 1 && indexOf("法术") == 1);
        assertEquals(0, get(game, "heroIndex"));
    }
}
