/*
 * Shops at the merchant: a buy above the 100 gold is refused, a buy of 80 leaves 20, selling pays
 * half the price, and selling the last potions removes their row from the inventory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Job08ShopTest extends GameHarness {
    @Test
    public void buyTakesThePriceOrRefusesAndSellPaysHalf() {
        toTitle();
        newGame();
        place(12, 10, 18); // the merchant on (10, 19)
        hold('*', "buy or sell", () -> ui.state == 1 && indexOf("买") >= 0);
        choose("买");
        listPick(4, 2); // 青锋剑 costs 150
        assertEquals("对不起，钱不够！", dialog());
        assertEquals(100, get(game, "gold"));
        listPick(4, 1); // 铁剑 costs 80
        assertEquals("获得物品 铁剑", dialog());
        assertEquals(20, get(game, "gold"));
        assertEquals(2, inventory()[1][1]);
        waitList(4);
        press(-7);
        hold('*', "buy or sell", () -> ui.state == 1 && indexOf("卖") >= 0);
        choose("卖");
        listPick(4, 1);
        waitList(4);
        // From 20 to 60: the sale paid 40, half of the sword's 80, and the sword row's count fell
        // from 2 to 1.
        assertEquals(60, get(game, "gold"));
        assertEquals(1, inventory()[1][1]);
        listPick(4, 0);
        waitList(4);
        assertEquals(70, get(game, "gold"));
        listPick(4, 0);
        waitList(4);
        assertEquals("the potions are gone", 1, get(game, "inventoryCount"));
        // With the potion row gone, the sword's row moved up to row 0, whose first byte is now 2.
        assertEquals(2, inventory()[0][0]);
        press(-7);
        waitFor("the map", () -> (Integer) get(game, "menuMode") == 0 && ui.state == 0);
    }

    static byte[][] inventory() {
        return (byte[][]) get(game, "inventory");
    }
}
