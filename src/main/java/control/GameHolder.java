/*
 * MIDlet entry point that builds one GameCore on first start, shows it, resumes it on later starts
 * and suspends it on pause. The constructor stores this instance and the Display in static fields,
 * so the static helpers getAP, alert and exit work only after it has run.
 */
package control;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;

public class GameHolder extends MIDlet {

    public static GameCore game;

    public static Display display;

    public static GameHolder instance;

    public GameHolder() {
        instance = this;
        display = Display.getDisplay(this);
    }

    @Override
    public void startApp() {
        // The game lives in a static field, so a restart after pauseApp reuses it and calls
        // showNotify instead of building it again.
        if (game == null) {
            game = new GameCore();
            display.setCurrent(game);
        } else {
            game.showNotify();
        }
    }

    @Override
    public void pauseApp() {
        // Relies on startApp having created the game first.
        game.hideNotify();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // method to get the properties
    public static String getAP(String prop) {
        return instance.getAppProperty(prop);
    }
    
    public static void alert(String title, String text,  Image image,
            AlertType alertType) {
		display.setCurrent(new Alert(title, text, image, alertType));
	}

	public static void exit() {
		// Yields once, then destroyApp ends the MIDlet through notifyDestroyed; any exception is
		// swallowed.
		try {
			Thread.yield();
                instance.destroyApp(true);
		}
		catch (Exception ex) {
		}
	}
}
