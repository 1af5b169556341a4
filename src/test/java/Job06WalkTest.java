/*
 * Walks the hero on map 0 with arrows and number keys, checks that the camera centres on the hero,
 * that a tree and the elder block steps, and that the patrolling guard reaches all four corners of
 * its route within eight seconds.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class Job06WalkTest extends GameHarness {
    @Test
    public void heroStepsIsRefusedCameraFollowsAndNpcsPatrol() {
        toTitle();
        newGame();
        step(-2);
        // cell(12) subtracts 288, so the start cell {296, 14} reads (8, 14), and key -2 moved the
        // first coordinate to 9.
        assertArrayEquals(new int[]{9, 14}, cell(12));
        step('1');
        assertArrayEquals(new int[]{9, 13}, cell(12));
        place(12, 8, 16);
        step('9');
        assertArrayEquals(new int[]{8, 17}, cell(12));
        ticks(2);
        assertEquals("the camera follows", hero().pos[0] - game.getWidth() / 2, get(game, "cameraX"));
        assertEquals(hero().pos[1] - game.getHeight() / 2, get(game, "cameraY"));
        assertTrue(hero().pos[0] > game.getWidth() / 2);
        place(12, 8, 13); // the tree on (8, 12)
        tryStep(-3);
        assertArrayEquals(new int[]{8, 13}, cell(12));
        place(12, 6, 15); // the elder on (6, 16)
        tryStep(-4);
        assertArrayEquals(new int[]{6, 15}, cell(12));
        // the guard walks its rectangle corner to corner
        SpriteAnimator guard = GameCanvas.units[2][2];
        Set<String> corners = new HashSet<>();
        long end = System.currentTimeMillis() + 8000;
        while (corners.size() < 4 && System.currentTimeMillis() < end) {
            for (int[] c : guard.patrol)
                if (c[0] == guard.cell[0] && c[1] == guard.cell[1]) corners.add(c[0] - 288 + "," + c[1]);
            sleep(1);
        }
        assertEquals("corners reached: " + corners, 4, corners.size());
    }
}
