/*
 * Switches the music off and on again in the sound settings, and after each return to the title
 * checks whether the title track plays.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class Job03SoundTest extends GameHarness {
    @Test
    public void labelFlipsAndLeavingStopsOrStartsTheTitleTrack() {
        toTitle();
        assertTrue("title music plays", Sound.playing);
        title(3);
        choose("音乐开关: 开启");
        waitFor("label 关闭", () -> ui.state == 1 && indexOf("音乐开关: 关闭") == 0);
        press(-7);
        waitTitle();
        assertFalse("music stopped", Sound.playing);
        // Cleared so the last check sees only data played after the music is switched back on.
        Sound.lastData = null;
        title(3);
        choose("音乐开关: 关闭");
        waitFor("label 开启", () -> ui.state == 1 && indexOf("音乐开关: 开启") == 0);
        press(-7);
        waitTitle();
        assertTrue(Sound.playing);
        assertEquals(ui.readStringAt(4, 0), hex(Sound.lastData));
    }

    /**
     * Two upper-case hex digits per byte, so {0x0A, -1} gives "0AFF".
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xff));
        return s.toString();
    }
}
