import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Picks up the pill next to the hero with '*' and checks that it joins the inventory as a third
 * row with count 1, and that the one item left on the map lies at first coordinate 5.
 */
public class Job09PickUpTest extends GameHarness {
    @Test
    public void starBesideAnItemTakesItIntoTheInventory() {
        toTitle();
        newGame();
        place(12, 7, 11); // the pill lies on (7, 10)
        hold('*', "found it", () -> ui.state == 2);
        assertEquals("找到物品:大力丸", dialog());
        waitFor("the pill in the inventory", () -> (Integer) get(game, "inventoryCount") == 3);
        byte[][] inv = (byte[][]) get(game, "inventory");
        assertEquals(1, inv[2][0]);
        assertEquals(1, inv[2][1]);
        assertEquals(1, get(game, "itemCount"));
        assertEquals(5, ((int[][]) get(game, "itemsOnMap"))[0][0] - 288);
    }
}
