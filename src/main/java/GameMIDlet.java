/*
 * Builds the game canvas once when the MIDlet is created, taking the pack download base URL from
 * the Pack-URL app property when it is set, and passes MIDlet start and pause events to the
 * canvas's show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameCanvas game = null;

    public GameMIDlet() {
       if (getAppProperty("Pack-URL") != null) ResourceMenu.baseUrl = getAppProperty("Pack-URL");
       game=new GameCanvas();
       game.start(this);
    }

    public void startApp() {
        if (Display.getDisplay(this).getCurrent() != game) Display.getDisplay(this).setCurrent(game);
        game.showNotify();
    }

    public void pauseApp() {
      game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
