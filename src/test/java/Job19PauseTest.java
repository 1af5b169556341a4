/*
 * Pausing through the emulator's MIDletBridge must set GameCanvas.paused, stop the music and
 * freeze the tick counter. Resuming must start the map tune again and let ticks run on, with the
 * hero still on the same cell.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class Job19PauseTest extends GameHarness {
    @Test
    public void pauseHoldsTheThreadAndStopsMusicResumeGoesOn() throws Exception {
        toTitle();
        newGame();
        step(-4);
        int[] at = cell(12);
        assertTrue(Sound.playing);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(GameCanvas.paused);
        assertFalse("music stopped", Sound.playing);
        // The first sleep lets a tick already under way finish, so the count taken next stays
        // fixed while paused.
        sleep(150);
        int tick = GameCanvas.tick;
        sleep(100);
        assertEquals("the game thread holds", tick, GameCanvas.tick);
        // Clearing lastData proves that resuming calls init with the tune again rather than only
        // replaying.
        Sound.lastData = null;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("music again", Sound.playing);
        // The tune is the hex text of string 4,1 in the resources.
        assertEquals(ui.readStringAt(4, 1), Job03SoundTest.hex(Sound.lastData));
        waitFor("ticks again", () -> GameCanvas.tick > tick + 5);
        assertEquals(4096, GameCanvas.state);
        assertArrayEquals(at, cell(12));
        step(-4);
    }
}
