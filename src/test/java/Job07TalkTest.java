import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Talks to the elder with '*' and checks that he is set as the dialog's overlay, that the first
 * dialog holds his whole line and a second, shorter page holds its tail, and that closing every
 * page returns to phase 3.
 */
public class Job07TalkTest extends GameHarness {
    @Test
    public void starBesideTheElderShowsHisTextPagedWithHimInTheDialog() {
        toTitle();
        newGame();
        place(12, 6, 15);
        SpriteAnimator elder = GameCanvas.units[2][0];
        hold('*', "the elder's dialog", () -> ui.state == 2);
        assertSame(elder, ui.overlay);
        String text = dialog();
        assertEquals("老人：天色已晚，村外的林子里常有妖怪出没。若要出门，先去商人那里买些伤药和兵器吧。", text);
        sleep(50);
        assertEquals("a second page", 2, ui.state);
        String page = ui.message;
        assertTrue(page, page.length() < text.length() && text.endsWith(page));
        while (ui.state == 2) {
            dialog();
            sleep(50);
        }
        assertEquals(3, get(game, "phase"));
    }
}
