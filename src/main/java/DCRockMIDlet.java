import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates DCRock, shows it and starts its loop. The loop ends the MIDlet when
 * DCRock sets exitRequested; the host ends it through destroyApp.
 */
public final class DCRockMIDlet extends MIDlet {

    private DCRock game;

    protected void startApp() {
        // startApp runs again after a pause. Only the first call creates the game and its thread;
        // later calls only show it again.
        if (game == null) {
            // This is set before the DCRock is built, because GameEngine takes its Display from
            // this MIDlet while it is constructed.
            Platform.midlet = this;
            game = new DCRock();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.exitRequested = true;
        Platform.stopMusic();
        Platform.persist();
    }
}
