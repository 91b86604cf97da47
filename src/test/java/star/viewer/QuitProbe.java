package star.viewer;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Run in its own JVM by the tests: opens the viewer, then quits through File > Quit ("quit") or
 * by closing the window ("close"). Exits with 3 if the viewer did not end the program.
 */
public class QuitProbe
{
    public static void main(String[] args) throws Exception
    {
        SceneViewerMain main = new SceneViewerMain(null, false, false);
        SwingUtilities.invokeAndWait(() -> {
            if (args[0].equals("quit"))
                Viewer.item(main, "File", "Quit").doClick();
            else
                main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
        });
        Thread.sleep(20000);
        System.exit(3);
    }
}
