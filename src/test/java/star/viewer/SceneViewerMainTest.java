/*
 * Tests the scene viewer's main window end to end. Windows are built on the Swing event thread
 * through Viewer's helpers, and the tests poll until each expected state appears. Two scene files
 * are written once into a class-wide temporary folder and shared by all tests; the error scenes
 * and the help folder are made inside the tests that need them. Every window is disposed after
 * each test, so each test starts with none open. Tests that change global state (a system
 * property, the default locale, System.out, the VTK graphics factory) restore it in finally
 * blocks.
 */
package star.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static star.viewer.Viewer.find;
import static star.viewer.Viewer.onEdt;
import static star.viewer.Viewer.waitFor;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import star.scenefile.TestScenes;
import vtk.vtkCamera;
import vtk.vtkGraphicsFactory;
import vtk.vtkProperty;

/**
 * The main window: start, showing a scene, load errors, menus and command-line options.
 */
public class SceneViewerMainTest
{
    /**
     * A class rule keeps one folder for all tests, so parts and noView stay valid until the last
     * test has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * parts carries a stored camera view and noView does not, as the camera test below checks.
     */
    private static File parts, noView;

    @BeforeClass
    public static void scenes() throws Exception
    {
        // Both files sit at the folder root, which the file chooser test expects as the folder of
        // the last opened file.
        parts = TestScenes.parts(tmp.getRoot());
        noView = TestScenes.noView(tmp.getRoot());
    }

    @After
    public void close() throws Exception
    {
        // Runs even when a test fails, so a leftover window cannot be found by the next test's
        // Viewer.window search.
        Viewer.disposeAll();
    }

    /** The error message that replaced the panel's content, if any. */
    private static String error(SceneViewerPanel panel)
    {
        // Only the panel's direct children are searched. The error label replaces the panel's
        // content, and null means no error yet, which waitFor treats as "keep polling".
        for (Component c : panel.getComponents())
            if (c instanceof JLabel && ((JLabel) c).getText().startsWith("<html>Error reading"))
                return ((JLabel) c).getText();
        return null;
    }

    @Test
    public void startsWithNoFileAndItsMenus() throws Exception
    {
        // With no file and debug off, nothing is read and the panel shows its placeholder label.
        SceneViewerMain main = Viewer.open(null, false);
        assertTrue(main.isShowing());
        SceneViewerPanel panel = find(main.getContentPane(), SceneViewerPanel.class);
        assertEquals(640, panel.getWidth());
        assertEquals(480, panel.getHeight());
        assertEquals("No file selected.", find(panel, JLabel.class).getText());
        assertEquals(3, main.getIconImages().size());
        assertNotNull(Viewer.item(main, "File", "Open"));
        assertNotNull(Viewer.item(main, "File", "Quit"));
        assertNotNull(Viewer.item(main, "Help", "About STAR-View+..."));
        // No help folder is set.
        assertNull(Viewer.item(main, "Help", "STAR-View+ Help"));
    }

    @Test
    public void showsTheSceneAtItsStoredViewOrAResetCamera() throws Exception
    {
        SceneViewerMain main = Viewer.open(parts, false);
        SceneViewerCanvas canvas = Viewer.loaded(main, parts);
        vtkCamera camera = canvas.getCamera();
        // The stored view puts the camera at z = 5 with parallel projection.
        assertArrayEquals(new double[] { 0, 0, 5 }, camera.GetPosition(), 1e-9);
        assertEquals(1, camera.GetParallelProjection());
        assertEquals(1, canvas.getLayer(SceneViewerCanvas.Layer.Foreground).VisibleActorCount());
        // The render window follows the window's size.
        onEdt(() -> { main.setSize(800, 700); return null; });
        // Resizing arrives asynchronously, so the test polls until the canvas has grown and the
        // render window's height matches the canvas height.
        waitFor("the resized render window", () -> canvas.getHeight() > 600
                && canvas.GetRenderWindow().GetSize()[1] == canvas.getHeight());

        // Without a stored view the camera is reset around the scene: the focal point is at the
        // origin and the camera is pulled back along z.
        camera = Viewer.loaded(Viewer.open(noView, false), noView).getCamera();
        assertArrayEquals(new double[] { 0, 0, 0 }, camera.GetFocalPoint(), 1e-6);
        assertTrue(camera.GetPosition()[2] > 2);
    }

    @Test
    public void showsEachLoadErrorThenAGoodFileAgain() throws Exception
    {
        SceneViewerMain main = Viewer.open(parts, false);
        SceneViewerPanel panel = find(main.getContentPane(), SceneViewerPanel.class);
        File dir = tmp.getRoot();
        // Each case pairs a file with a fragment of its expected message. The first file is never
        // created, so its read fails on existence.
        Object[][] cases = { { new File(dir, "nothing.sce"), "File does not exist" },
                             { TestScenes.notAScene(dir), "File is not a valid scene file." },
                             { TestScenes.future(dir), "File is from a future version." },
                             { TestScenes.missingEntry(dir), "Requested non-existant entry 'scene/lost/points.float[]'" } };
        for (Object[] c : cases) {
            onEdt(() -> { panel.readFile(((File) c[0]).getPath()); return null; });
            // The message text is also passed as the assertion message, so a failure shows what
            // was actually displayed.
            String text = waitFor("an error message", () -> error(panel));
            assertTrue(text, text.contains((String) c[1]));
            // A good file is read after each error, which proves the error label is replaced and
            // the panel recovers before the next case.
            onEdt(() -> { panel.readFile(noView.getPath()); return null; });
            Viewer.loaded(main, noView);
            assertNull(onEdt(() -> error(panel)));
            // The progress window is back for the next read.
            assertNotNull(onEdt(() -> find(panel, ProgressWindow.class)));
        }
    }

    private static JFileChooser chooser(SceneViewerMain main) throws Exception
    {
        JMenuItem open = Viewer.item(main, "File", "Open");
        // The click uses invokeLater, not onEdt. The modal chooser blocks inside the click's event
        // dispatch, so invokeAndWait would not return until the dialog closed.
        SwingUtilities.invokeLater(open::doClick);
        return waitFor("the file chooser", () -> {
            JDialog d = Viewer.window(JDialog.class);
            return d == null ? null : find(d.getContentPane(), JFileChooser.class);
        });
    }

    @Test
    public void fileOpenReadsTheChosenSceneFile() throws Exception
    {
        SceneViewerMain main = Viewer.open(null, false);
        JFileChooser chooser = chooser(main);
        // The first chooser starts in the working directory.
        assertEquals(new File(".").getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
        assertEquals(1, chooser.getChoosableFileFilters().length);
        // It offers a single filter, which accepts the .sce extension in any letter case and
        // rejects other extensions.
        assertTrue(chooser.getFileFilter().accept(new File("Case.SCE")));
        assertTrue(!chooser.getFileFilter().accept(new File("case.txt")));
        onEdt(() -> { chooser.setSelectedFile(parts); chooser.approveSelection(); return null; });
        Viewer.loaded(main, parts);

        JFileChooser again = chooser(main);
        // A second opening starts in the folder of the last chosen file, which is the temporary
        // root where parts lives.
        assertEquals(tmp.getRoot().getCanonicalFile(), again.getCurrentDirectory().getCanonicalFile());
        onEdt(() -> { again.cancelSelection(); return null; });
        // A cancel fires no event to wait for, so a fixed pause gives any wrongful read time to
        // happen before the filename is checked.
        Thread.sleep(500);
        assertEquals(parts.getPath(), find(main.getContentPane(), SceneViewerPanel.class).getFilename());
    }

    private static int quitProbe(String how) throws Exception
    {
        // A separate JVM with the same java, class path and native library path (needed for VTK's
        // JNI libraries) lets the child exit without ending the test run.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            QuitProbe.class.getName(), how).inheritIO().start();
        // waitFor returns false if the child is still running after 60 s, which fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void quitAndClosingTheWindowEndTheProgram() throws Exception
    {
        // The word is QuitProbe's only argument, and both ways must end with exit status 0.
        assertEquals(0, quitProbe("quit"));
        assertEquals(0, quitProbe("close"));
    }

    @Test
    public void aboutShowsTheVersionAndTheMouseTable() throws Exception
    {
        SceneViewerMain main = Viewer.open(null, false);
        // invokeLater is used because the about dialog is modal.
        SwingUtilities.invokeLater(Viewer.item(main, "Help", "About STAR-View+...")::doClick);
        JDialog about = waitFor("the about dialog", () -> Viewer.window(JDialog.class));
        assertEquals("About STAR-View+", about.getTitle());
        String message = (String) find(about.getContentPane(), JOptionPane.class).getMessage();
        assertTrue(message.contains("STAR-View+<br>1.0</center>"));
        assertTrue(message.contains("<tr><td>Rotate about screen normal</td><td>Ctrl + left drag</td></tr>"));
    }

    @Test
    public void helpRunsTheHelpViewerOfTheHelpFolder() throws Exception
    {
        File help = tmp.newFolder("help");
        File exe = new File(help, "wwhelp.exe");
        // COPY_ATTRIBUTES keeps the stub's file attributes, such as its executable permission, on
        // the copy.
        Files.copy(new File("stubs/help/wwhelp.exe").toPath(), exe.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        // The property is set before the window is built; the first test shows the help item is
        // absent without it.
        System.setProperty("star.helpDir", help.getPath());
        try {
            SceneViewerMain main = Viewer.open(null, false);
            onEdt(() -> { Viewer.item(main, "Help", "STAR-View+ Help").doClick(); return null; });
            File log = new File(help, "wwhelp.log");
            // The help program writes a log into the folder it was started for, so a non-empty log
            // means it ran.
            waitFor("the help viewer's log", () -> log.exists() && log.length() > 0);
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("started for " + help.getPath()));
        } finally {
            // The property is cleared so later windows see no help folder.
            System.clearProperty("star.helpDir");
        }
    }

    @Test
    public void debugOpensTheSceneTreeWhoseEditsShow() throws Exception
    {
        // Debug mode also opens the scene tree window.
        SceneViewerCanvas canvas = Viewer.loaded(Viewer.open(parts, true), parts);
        SceneTree tree = waitFor("the scene tree", () -> Viewer.window(SceneTree.class));
        JTree jtree = find(tree.getContentPane(), JTree.class);
        assertEquals("scene", jtree.getModel().getRoot().toString());
        assertEquals("part", jtree.getModel().getChild(jtree.getModel().getRoot(), 1).toString());

        // The world point (-0.5, 0, 0) projects onto the drawn plate, so its depth is below 1.
        double[] plate = canvas.ComputeWorldToDisplay(-0.5, 0, 0);
        assertTrue(Viewer.depth(canvas, plate) < 1);
        onEdt(() -> {
            jtree.setSelectionRow(2);
            // The table shows the selected tree row only after updateTable is called.
            tree.updateTable();
            JTable table = find(tree.getContentPane(), JTable.class);
            for (int row = 0; row < table.getRowCount(); row++)
                if ("Visibility".equals(table.getValueAt(row, 0))) table.setValueAt("0", row, 1);
            return null;
        });
        // Setting Visibility to "0" hides the item, so the depth at that point reads exactly 1,
        // meaning nothing is drawn there.
        assertEquals(1, Viewer.depth(canvas, plate), 0);
    }

    @Test
    public void propertyTableWritesDecimalPointsAndReportsABadNumber() throws Exception
    {
        // A null object with null getters gives an empty table.
        assertEquals(0, new PropertyTable(null, null, 3, new Observable()).getRowCount());

        Locale locale = Locale.getDefault();
        // Germany's locale uses a decimal comma, so the table must still format and parse with
        // points.
        Locale.setDefault(Locale.GERMANY);
        try {
            vtkProperty property = new vtkProperty();
            property.SetColor(0.5, 0.25, 1);
            PropertyTable table = new PropertyTable(property, ClassCache.get(vtkProperty.class).getGetterMethods(),
                                                    3, new Observable());
            int color = -1, opacity = -1;
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("Color".equals(table.getValueAt(row, 0))) color = row;
                if ("Opacity".equals(table.getValueAt(row, 0))) opacity = row;
            }
            assertEquals("[ 0.500, 0.250, 1.000 ]", table.getValueAt(color, 1));
            // Writing the shown text back must parse to the same colour, so the round trip through
            // three decimals loses nothing here.
            table.setValueAt(table.getValueAt(color, 1), color, 1);
            assertArrayEquals(new double[] { 0.5, 0.25, 1 }, property.GetColor(), 1e-9);

            // A German decimal comma is no number: the edit ends in an error message.
            int row = opacity;
            // invokeLater is used because the error dialog is modal.
            SwingUtilities.invokeLater(() -> table.setValueAt("0,5", row, 1));
            JDialog error = waitFor("the error message", () -> Viewer.window(JDialog.class));
            String message = (String) find(error.getContentPane(), JOptionPane.class).getMessage();
            assertTrue(message, message.contains("NumberFormatException"));
            // The failed edit leaves opacity at its default of 1.
            assertEquals(1, property.GetOpacity(), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Runs main with the arguments and waits for its window to show the file. */
    private static SceneViewerCanvas main(File shown, String... args) throws Exception
    {
        // main returns before its window shows, so the test polls for the window.
        SceneViewerMain.main(args);
        SceneViewerMain main = waitFor("the main window", () -> Viewer.window(SceneViewerMain.class));
        return Viewer.loaded(main, shown);
    }

    @Test
    public void showFpsPrintsTheRateOfEachRender() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush writes each printed line at once.
        System.setOut(new PrintStream(printed, true));
        try {
            SceneViewerCanvas canvas = main(parts, "--show-fps", parts.getPath());
            onEdt(() -> { canvas.Render(); return null; });
        } finally {
            System.setOut(out);
        }
        // (?s) lets . match line breaks; a line such as "59.94 fps", a number with two decimal
        // digits, satisfies it.
        assertTrue(printed.toString(), printed.toString().matches("(?s).*\\d+\\.\\d\\d fps.*"));
    }

    @Test
    public void mesaTurnsOnTheMesaClassesAndTheSceneShows() throws Exception
    {
        try {
            SceneViewerCanvas canvas = main(parts, "--mesa", parts.getPath());
            // The Mesa setting lives in the global graphics factory, so the finally block resets
            // it to keep later tests off Mesa.
            assertEquals(1, new vtkGraphicsFactory().GetUseMesaClasses());
            assertTrue(Viewer.depth(canvas, canvas.ComputeWorldToDisplay(-0.5, 0, 0)) < 1);
        } finally {
            new vtkGraphicsFactory().SetUseMesaClasses(0);
        }
    }

    @Test
    public void unknownOptionsAreIgnoredAndOnlyTheFirstFileIsRead() throws Exception
    {
        // The test passes only if the window shows parts: the unknown options do not stop
        // start-up, and the second file is not read.
        main(parts, "--bogus", "-x", parts.getPath(), noView.getPath());
    }
}
