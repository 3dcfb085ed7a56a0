import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Predators extends MIDlet {
    public static cnv view;

    /**
     * startApp can run again after a pause, so each call replaces the static view with a fresh
     * cnv.
     */
    public void startApp() {
        view = new cnv(true, this);
        view.init();
        Display.getDisplay(this).setCurrent(view);
    }

    public void pauseApp() {
    }

    /**
     * On exit, asks the platform to open a URL; any exception from the request is swallowed so
     * shutdown still clears the display and calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        String url = "http://mods.example/load";
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

}
