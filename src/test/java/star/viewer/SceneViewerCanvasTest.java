/*
 * Drives the viewer canvas's mouse handling by dispatching synthetic mouse and wheel events on the
 * Swing event thread, then checks the camera. Before each test the parts scene is written to a
 * shared temporary folder and opened, with the canvas centre as the default drag start. After each
 * test all viewer windows are disposed. A drag is a press, two drag steps and a release. The popup
 * tests right-click without moving, find the popup through MenuSelectionManager and click its
 * items.
 */
package star.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static star.viewer.Viewer.depth;
import static star.viewer.Viewer.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import star.scenefile.TestScenes;
import vtk.vtkCamera;

/**
 * The canvas's own mouse handlers, driven by events dispatched to it, on the parts scene
 * (parallel projection, stored view from (0, 0, 5)).
 */
public class SceneViewerCanvasTest
{
    /**
     * One folder serves the whole class; parts.sce is written into it again before each test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private SceneViewerCanvas canvas;
    private vtkCamera camera;
    /**
     * The drag start is reset to the canvas centre before each test; the rotation test moves it
     * onto the plate.
     */
    private int cx, cy;

    @Before
    public void openParts() throws Exception
    {
        canvas = Viewer.loaded(Viewer.open(TestScenes.parts(tmp.getRoot()), false),
                               new File(tmp.getRoot(), "parts.sce"));
        camera = canvas.getCamera();
        cx = canvas.getWidth() / 2;
        cy = canvas.getHeight() / 2;
    }

    @After
    public void close() throws Exception
    {
        Viewer.disposeAll();
    }

    private void mouse(int id, int modifiers, int x, int y) throws Exception
    {
        onEdt(() -> {
            // A click count of 1 and no popup-trigger flag; running on the event thread matches
            // how Swing delivers real events.
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
            return null;
        });
    }

    private void drag(int modifiers, int dx, int dy) throws Exception
    {
        mouse(MouseEvent.MOUSE_PRESSED, modifiers, cx, cy);
        // The halfway step gives the handlers an intermediate motion rather than one jump to the
        // end point.
        mouse(MouseEvent.MOUSE_DRAGGED, modifiers, cx + dx / 2, cy + dy / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, modifiers, cx + dx, cy + dy);
        mouse(MouseEvent.MOUSE_RELEASED, modifiers, cx + dx, cy + dy);
    }

    private void wheel(int rotation) throws Exception
    {
        onEdt(() -> {
            // One unit-scroll notch of amount 1; a positive rotation is expected to zoom in by
            // about a tenth.
            canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                cx, cy, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
            return null;
        });
    }

    private static double distance(double[] a, double[] b)
    {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    @Test
    public void leftDragRotatesAboutThePickedPoint() throws Exception
    {
        double[] direction = camera.GetDirectionOfProjection();
        // The drag starts on the plate at (-0.5, 0, 0), away from the focal point at the origin;
        // the camera keeps its distance from that picked point while it turns about the y axis.
        double[] picked = { -0.5, 0, 0 };
        // Display y counts up from the bottom, while AWT counts down from the top, hence the flip
        // with the canvas height.
        double[] display = canvas.ComputeWorldToDisplay(picked[0], picked[1], picked[2]);
        cx = (int) Math.round(display[0]);
        cy = canvas.getHeight() - (int) Math.round(display[1]);
        double before = distance(camera.GetPosition(), picked);
        drag(InputEvent.BUTTON1_MASK, 100, 0);
        // Rotating about the picked point keeps its distance to the camera within 0.02.
        assertEquals(before, distance(camera.GetPosition(), picked), 0.02);
        assertTrue(camera.GetPosition()[0] < -0.5);
        // The view direction must turn noticeably, by more than 0.1 in x.
        assertNotEquals(direction[0], camera.GetDirectionOfProjection()[0], 0.1);
    }

    @Test
    public void rightDragPans() throws Exception
    {
        double[] direction = camera.GetDirectionOfProjection();
        double[] focal = camera.GetFocalPoint();
        // The right button drags 64 pixels to the right with no vertical motion.
        drag(InputEvent.BUTTON3_MASK, 64, 0);
        assertArrayEquals(direction, camera.GetDirectionOfProjection(), 1e-9);
        // The scene follows the cursor to the right, so the camera moves left.
        assertTrue(camera.GetFocalPoint()[0] < focal[0] - 0.1);
        // A purely horizontal drag leaves the focal point's y where it was.
        assertEquals(focal[1], camera.GetFocalPoint()[1], 1e-6);
    }

    @Test
    public void middleDragAndShiftLeftDragZoom() throws Exception
    {
        double scale = camera.GetParallelScale();
        // Dragging 100 pixels down with the middle button must cut the parallel scale below 80%;
        // shift with the left button must do the same again.
        drag(InputEvent.BUTTON2_MASK, 0, 100);
        double zoomed = camera.GetParallelScale();
        assertTrue(zoomed < scale * 0.8);
        drag(InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK, 0, 100);
        assertTrue(camera.GetParallelScale() < zoomed * 0.8);
    }

    @Test
    public void ctrlLeftDragRolls() throws Exception
    {
        double[] position = camera.GetPosition();
        // Dragging up a quarter of the canvas height rolls the camera without moving it.
        drag(InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK, 0, -canvas.getHeight() / 4);
        assertArrayEquals(position, camera.GetPosition(), 1e-9);
        // A quarter of the height rolls 90 degrees: the view up turns from y to x.
        assertEquals(1, Math.abs(camera.GetViewUp()[0]), 0.02);
    }

    @Test
    public void wheelZoomsInParallelAndPerspective() throws Exception
    {
        double scale = camera.GetParallelScale();
        wheel(1);
        // One notch scales the parallel scale by 0.9, within 2%. In perspective, the camera's
        // distance to the origin, the focal point, shrinks by the same factor.
        assertEquals(scale * 0.9, camera.GetParallelScale(), scale * 0.02);

        // Projection is switched on the event thread, like the events themselves.
        onEdt(() -> { camera.ParallelProjectionOff(); return null; });
        double before = distance(camera.GetPosition(), new double[3]);
        wheel(1);
        assertEquals(before * 0.9, distance(camera.GetPosition(), new double[3]), before * 0.02);
    }

    /** A right click without a drag at (x, y); returns the popup's item texts and items. */
    private List<JMenuItem> popupAt(int x, int y) throws Exception
    {
        mouse(MouseEvent.MOUSE_MOVED, 0, x, y);
        mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON3_MASK, x, y);
        // Polls until the selected menu path starts with a popup, since it appears only after the
        // events are handled.
        JPopupMenu menu = Viewer.waitFor("the popup", () -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            return path.length > 0 && path[0] instanceof JPopupMenu ? (JPopupMenu) path[0] : null;
        });
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        for (Component c : menu.getComponents())
            if (c instanceof JMenuItem) items.add((JMenuItem) c);
        return items;
    }

    private static List<String> texts(List<JMenuItem> items)
    {
        List<String> texts = new ArrayList<String>();
        for (JMenuItem i : items) texts.add(i.getText());
        return texts;
    }

    private void click(JMenuItem item) throws Exception
    {
        onEdt(() -> {
            item.doClick();
            // Clearing the selected path closes the popup, so the next popupAt finds a freshly
            // opened one.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    @Test
    public void rightClickMenuHidesShowsAndResets() throws Exception
    {
        double[] plate = canvas.ComputeWorldToDisplay(-0.5, 0, 0);
        int x = (int) plate[0], y = canvas.getHeight() - (int) plate[1];
        // A depth below 1 means the plate is drawn under that pixel; once the part is hidden, the
        // test expects 1, the depth of the background.
        assertTrue(depth(canvas, plate) < 1);

        List<JMenuItem> items = popupAt(x, y);
        // Show all is present but disabled while nothing is hidden.
        assertEquals(List.of("Hide Object (part)", "Hide Displayer (scene)", "Show all", "Reset view"), texts(items));
        assertFalse(items.get(2).isEnabled());
        click(items.get(0));
        assertEquals(1, depth(canvas, plate), 0);

        items = popupAt(x, y);
        // With the part hidden, nothing is under the pixel, so only the two scene-wide items
        // remain, and Show all is now enabled.
        assertEquals(List.of("Show all", "Reset view"), texts(items));
        assertTrue(items.get(0).isEnabled());
        click(items.get(0));
        assertTrue(depth(canvas, plate) < 1);

        // The drag moves the camera off (0, 0, 5); Reset view, taken from a popup near the corner,
        // must restore the stored position exactly.
        drag(InputEvent.BUTTON1_MASK, 100, 50);
        assertNotEquals(5, camera.GetPosition()[2], 0.1);
        click(popupAt(5, 5).get(1));
        assertArrayEquals(new double[] { 0, 0, 5 }, camera.GetPosition(), 1e-9);
    }
}
