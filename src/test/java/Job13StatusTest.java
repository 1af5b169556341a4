import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Opens the status page from the field menu and checks that -4 and -3 switch between list modes 1
 * and 2, that -2 and -1 step the shown member forward and back, and that leaving from the
 * heroine's page still resets heroIndex to 0.
 */
public class Job13StatusTest extends GameHarness {
    @Test
    public void statsAndEquipmentPagesSwapAndStepThroughTheParty() {
        toTitle();
        newGame();
        fieldMenu("状态");
        waitList(1);
        assertEquals(0, get(game, "heroIndex"));
        press(-4);
        waitList(2);
        press(-3);
        waitList(1);
        press(-2);
        waitList(1);
        assertEquals("the heroine's page", 1, get(game, "heroIndex"));
        press(-1);
        waitList(1);
        assertEquals(0, get(game, "heroIndex"));
        press(-2);
        waitList(1);
        press(-7);
        waitFor("the field menu again", () -> ui.state == 1 && indexOf("状态") == 0);
        assertEquals("the walking hero is back", 0, get(game, "heroIndex"));
        press(-7);
        waitFor("the map", () -> ui.state == 0 && (Integer) get(game, "phase") == 3);
    }
}
