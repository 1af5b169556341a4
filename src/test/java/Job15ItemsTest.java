import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Uses and equips items from the field menu: a potion heals, a sword can't be used but can be
 * equipped, which leaves one inventory row, a potion can't be equipped, and an empty inventory
 * shows a message.
 */
public class Job15ItemsTest extends GameHarness {
    @Test
    public void useHealsEquipSwapsAndWrongTypesAreRefused() {
        toTitle();
        newGame();
        hero().attrs[2] = 10;
        fieldMenu("物品");
        choose("使用");
        listPick(4, 0); // 金疮药
        choose("书生");
        assertEquals("体力增加30 魔法增加10", dialog());
        // 10 + 30 would be 40, but health stops at 24, the hero's attrs[3].
        assertEquals(24, hero().attrs[2]);
        listPick(4, 1); // 铁剑
        choose("书生");
        assertEquals("该物品不能使用", dialog());
        waitList(4);
        press(-7);
        choose("物品");
        choose("装备");
        listPick(4, 1);
        choose("书生");
        assertEquals("装备成功", dialog());
        waitList(4);
        assertEquals(2, hero().attrs[16]);
        assertEquals(1, get(game, "inventoryCount"));
        listPick(4, 0);
        choose("书生");
        assertEquals("该物品不能装备", dialog());
        waitList(4);
        press(-7);
        waitFor("the field menu", () -> ui.state == 1 && indexOf("物品") == 2);
        set(game, "inventoryCount", 0);
        choose("物品");
        choose("使用");
        assertEquals("现在还没有物品", dialog());
    }
}
