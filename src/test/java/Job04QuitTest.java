/*
 * Finds the game loop thread by a GameCanvas.run frame on its stack, then picks the title's last
 * entry and checks the thread ends within five seconds, the MIDlet is destroyed and replaced, and
 * sound stops.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class Job04QuitTest extends GameHarness {
    @Test
    public void quitEndsTheThreadAndDestroysTheMidlet() throws Exception {
        toTitle();
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) loop = t;
        assertNotNull(loop);
        title(4);
        loop.join(5000);
        assertFalse("game thread ended", loop.isAlive());
        assertTrue("MIDlet destroyed", (Boolean) get(midlet, "destroyed"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(Sound.playing);
    }
}
