import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameCanvas game = null;

    public GameMIDlet() {
       game=new GameCanvas();
       game.start2(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.paused=false;
    }

    public void pauseApp() {
      game.paused=true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
