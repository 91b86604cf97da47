package star.viewer;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import star.scenefile.TestScenes;

/**
 * Drives the viewer's windows on the event thread for the tests (under a virtual X display).
 */
class Viewer
{
    static {
        new TestScenes(); // loads VTK's JNI libraries
    }

    static <T> T onEdt(Callable<T> c) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Polls on the event thread until the value is non-null (and not false), for up to 30 s. */
    static <T> T waitFor(String what, Callable<T> c) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = onEdt(c);
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        fail("timed out waiting for " + what);
        return null;
    }

    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The newest showing window of the given class. */
    static <T> T window(Class<T> type)
    {
        Window[] windows = Window.getWindows();
        for (int i = windows.length - 1; i >= 0; i--)
            if (type.isInstance(windows[i]) && windows[i].isShowing()) return type.cast(windows[i]);
        return null;
    }

    static SceneViewerMain open(File file, boolean debug) throws Exception
    {
        SceneViewerMain main = onEdt(() -> new SceneViewerMain(file == null ? null : file.getPath(), debug, false));
        if (file != null) loaded(main, file);
        return main;
    }

    /** Waits until the main window shows the file's scene, rendered once. */
    static SceneViewerCanvas loaded(SceneViewerMain main, File file) throws Exception
    {
        SceneViewerPanel panel = find(main.getContentPane(), SceneViewerPanel.class);
        SceneViewerCanvas canvas = waitFor("the scene of " + file, () -> {
            SceneViewerCanvas c = find(panel, SceneViewerCanvas.class);
            return file.getPath().equals(panel.getFilename()) && c != null && c.isShowing()
                && c.getWidth() > 0 ? c : null;
        });
        onEdt(() -> { canvas.Render(); return null; });
        return canvas;
    }

    static JMenuItem item(Frame frame, String menu, String item)
    {
        JMenuBar bar = ((SceneViewerMain) frame).getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            if (!m.getText().equals(menu)) continue;
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && m.getItem(j).getText().equals(item)) return m.getItem(j);
        }
        return null;
    }

    /** The depth buffer at display point (x, y) after a render: 1 where nothing is drawn. */
    static double depth(SceneViewerCanvas canvas, double[] display) throws Exception
    {
        return onEdt(() -> {
            canvas.Render();
            vtk.vtkFloatArray z = new vtk.vtkFloatArray();
            int x = (int) display[0], y = (int) display[1];
            canvas.GetRenderWindow().GetZbufferData(x, y, x, y, z);
            return z.GetValue(0) + 0.0;
        });
    }

    /** Disposes every window: closing one would end the program. */
    static void disposeAll() throws Exception
    {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }
}
