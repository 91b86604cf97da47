/*
 * Builds the main window of a desktop scene viewer. main parses the command line, and the
 * constructor creates a SceneViewerPanel, wires actions into menus and an optional toolbar, and
 * shows the frame. It then queues a read of any file given on the command line on the event
 * thread. Opening a file goes through a chooser limited to .sce files that starts in the folder of
 * the last file read. The three mouse-mode actions keep their selected state in SELECTED_KEY, and
 * setMode keeps at most one of them selected, passing that mode to the panel, or None when the
 * user unchecks the current one.
 */
package star.viewer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import vtk.vtkGraphicsFactory;

/**
 * Stand-alone application to view .sce files for non-STAR CCM+ users.
 *
 * An optional scene file path given on the command line is read on startup.
 */
public class SceneViewerMain extends JFrame
{
    /**
     * Static switch that decides whether the View menu, the icon on the Open action and the
     * toolbar are added to the window; the toolbar is built either way but is only placed in the
     * frame when this is true.
     */
    private static boolean USE_TOOLBAR = false;

    /**
     * Creates SceneViewerMain, optionally loading the scene file given.  If no filename is given
     * then nothing is initially loaded.
     *
     * @param args command line options and optional scene file to load on startup
     */
    public static void main(String[] args) {

        // Set Windows look-and-feel
        if (System.getProperty("os.name").matches(".*[Ww]indows.*")) {
            // If the look-and-feel cannot be loaded, the exception is ignored and the default
            // look-and-feel stays in effect.
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }
            catch (Exception e) {
                // Couldn't get it. Just don't care.
            }
        }

        // Enable antialiased fonts
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        // Menus are made as heavyweight popups, which Swing needs for them to appear above
        // heavyweight native components sharing the window.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // Process command line arguments
        boolean showFPS = false;
        boolean debug = false;
        boolean useMesa = false;
        String file = null;
        // Unknown options starting with '-' are ignored, and only the first non-option argument is
        // taken as the file; for example 'a.sce --debug b.sce' loads a.sce with debug on and drops
        // b.sce.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("--show-fps")) {
                showFPS = true;
            }
            else if (args[i].equals("-mesa") || args[i].equals("--mesa")) {
                useMesa = true;
            }
            else if (args[i].equals("--debug")) {
                debug = true;
            }
            else if (!args[i].startsWith("-") && file == null) {
                file = args[i];
            }
        }

        // The constructor already shows the window, so the FPS flag is applied afterwards; the
        // panel stores it for the canvas it creates on the first successful read.
        SceneViewerMain main = new SceneViewerMain(file, debug, useMesa);
        main.showFPS(showFPS);
    }

    /**
     * System property naming the help directory; the Help entry is only added when it names an
     * existing path, and spawnHelp runs the helper found there.
     */
    private static String HELPDIR_PROP = "star.helpDir";

    private SceneViewerPanel _panel;

    private JMenuBar _menubar;
    private JMenuItem _quitItem;
    private JMenuItem _openItem;

    private JToolBar _toolbar;
    /**
     * One action per mouse mode, keyed by that mode; the same action object backs the toolbar
     * toggle and the View menu check item, so both always show one shared selected state.
     */
    private HashMap<SceneViewerCanvas.Interaction, MouseModeAction> _modeActions = new HashMap<SceneViewerCanvas.Interaction, MouseModeAction>();

    /**
     * Path passed to the most recent readFile, used by openFile to start the chooser in that
     * folder; it is set before the read runs, so it is kept even when the read fails.
     */
    private String _filename = null;
    private boolean _debugMode = false;

    public SceneViewerMain (String filename, boolean debug, boolean useMesa) {

        // Create Mesa classes if user wants it.
        if (useMesa) {
            // initVTK runs before the first VTK object is created here, and the Mesa setting is
            // made before the panel and its canvas exist.
            SceneViewerCanvas.initVTK();

            vtkGraphicsFactory graphicsFactory = new vtkGraphicsFactory();
            graphicsFactory.SetUseMesaClasses(1);
        }

        _debugMode = debug;

        _panel = new SceneViewerPanel();

        setTitle("STAR-View+");

        // Set application icon
        Vector<Image> icons = new Vector<Image>();
        // Three icon sizes are given so the window system can pick the best fit for each place it
        // shows the icon.
        icons.add(getIcon("/star/viewer/resources/starviewer48.png").getImage());
        icons.add(getIcon("/star/viewer/resources/starviewer32.png").getImage());
        icons.add(getIcon("/star/viewer/resources/starviewer16.png").getImage());
        setIconImages(icons);

        // Actions
        _modeActions.put(SceneViewerCanvas.Interaction.Pan,
                         new MouseModeAction("Set Mouse to Pan",
                                             getIcon("/star/viewer/resources/hand.png"),
                                             SceneViewerCanvas.Interaction.Pan));
        _modeActions.put(SceneViewerCanvas.Interaction.Rotate,
                         new MouseModeAction("Set Mouse to Rotate",
                                             getIcon("/star/viewer/resources/rotate.png"),
                                             SceneViewerCanvas.Interaction.Rotate));
        _modeActions.put(SceneViewerCanvas.Interaction.Zoom,
                         new MouseModeAction("Set Mouse to Zoom",
                                             getIcon("/star/viewer/resources/zoom.png"),
                                             SceneViewerCanvas.Interaction.Zoom));
        // Open gets an icon only when the toolbar is used, since its toolbar button shows no text.
        AbstractAction openAction = null;
        if (USE_TOOLBAR) {
            openAction = new AbstractAction("Open", getIcon("/star/viewer/resources/open.png")) {
                    public void actionPerformed(ActionEvent e) { openFile(); }
                };
        }
        else {
            openAction = new AbstractAction("Open") {
                    public void actionPerformed(ActionEvent e) { openFile(); }
                };
        }
        AbstractAction quitAction = new AbstractAction("Quit") {
                public void actionPerformed(ActionEvent e) {
                    // Quit and the window close handler both call System.exit(0), which ends the
                    // whole JVM, including any scene read still running.
                    System.exit(0);
                }
            };
        AbstractAction resetAction =
            new AbstractAction("Reset View", getIcon("/star/viewer/resources/reset_view.png")) {
                    public void actionPerformed(ActionEvent e) { _panel.resetView(); }
                };
        AbstractAction helpAction = new AbstractAction("STAR-View+ Help") {
                public void actionPerformed(ActionEvent e) { spawnHelp(); }
            };
        AbstractAction aboutAction = new AbstractAction("About STAR-View+...") {
                public void actionPerformed(ActionEvent e) { aboutDialog(); }
            };

        // Menus

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        _openItem = new JMenuItem(openAction);
        _openItem.setMnemonic(KeyEvent.VK_O);
        _openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        fileMenu.add(_openItem);

        fileMenu.addSeparator();

        _quitItem = new JMenuItem(quitAction);
        _quitItem.setMnemonic('Q');
        _quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        fileMenu.add(_quitItem);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        String helpDir = System.getProperty(HELPDIR_PROP);
        // Without an existing help directory, the Help menu holds only the About entry.
        if (helpDir != null && (new File(helpDir).exists())) {
            helpMenu.add(helpAction);
            helpMenu.addSeparator();
        }
        helpMenu.add(aboutAction);

        _menubar = new JMenuBar();
        _menubar.add(fileMenu);

        if (USE_TOOLBAR) {
            JMenu viewMenu = new JMenu("View");
            viewMenu.setMnemonic('V');

            JMenuItem resetItem = new JMenuItem(resetAction);
            resetItem.setMnemonic('V');
            viewMenu.add(resetItem);

            viewMenu.addSeparator();

            // These check items are built from the same actions as the toolbar toggles, so each
            // shows the mode selected through the other.
            viewMenu.add(new JCheckBoxMenuItem(_modeActions.get(SceneViewerCanvas.Interaction.Pan)));
            viewMenu.add(new JCheckBoxMenuItem(_modeActions.get(SceneViewerCanvas.Interaction.Rotate)));
            viewMenu.add(new JCheckBoxMenuItem(_modeActions.get(SceneViewerCanvas.Interaction.Zoom)));

            _menubar.add(viewMenu);
        }

        _menubar.add(helpMenu);
        setJMenuBar(_menubar);

        Dimension buttonSize = new Dimension(28, 28);

        // Toolbar
        _toolbar = new JToolBar();

        JButton button = new JButton(openAction);
        // The text is cleared so the button shows only the action's icon, and the tooltip takes
        // the place of the label.
        button.setText(null);
        button.setMaximumSize(buttonSize);
        button.setToolTipText("Open a scene file");
        _toolbar.add(button);

        _toolbar.addSeparator();

        // A toggle button bound to an action with SELECTED_KEY writes its new selected state into
        // the action before actionPerformed calls setMode.
        JToggleButton tb = new JToggleButton(_modeActions.get(SceneViewerCanvas.Interaction.Pan));
        tb.setMaximumSize(buttonSize);
        tb.setText(null);
        tb.setToolTipText("Pan");
        _toolbar.add(tb);

        tb = new JToggleButton(_modeActions.get(SceneViewerCanvas.Interaction.Rotate));
        tb.setMaximumSize(buttonSize);
        tb.setText(null);
        tb.setToolTipText("Rotate");
        _toolbar.add(tb);

        tb = new JToggleButton(_modeActions.get(SceneViewerCanvas.Interaction.Zoom));
        tb.setMaximumSize(buttonSize);
        tb.setText(null);
        tb.setToolTipText("Zoom");
        _toolbar.add(tb);

        _toolbar.addSeparator();

        button = new JButton(resetAction);
        button.setText(null);
        button.setMaximumSize(buttonSize);
        button.setToolTipText("Reset view");
        _toolbar.add(button);

        // The toolbar's height is the 28-pixel button limit plus 4, so 32 pixels, and its width
        // matches the panel's preferred width, 640 by default.
        _toolbar.setPreferredSize(new Dimension(_panel.getPreferredSize().width,
                                                buttonSize.height + 4));

        if (USE_TOOLBAR) {
            getContentPane().add("North", _toolbar);
        }

        // Add window listener to catch close event.
        addWindowListener(new WindowAdapter() {
                // Closing the window ends the process, the same as Quit, rather than just hiding
                // the frame.
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });

        getContentPane().add("Center", _panel);

        // pack sizes the frame to the panel's preferred size plus the menu bar and any toolbar, so
        // the panel has real bounds once the frame is shown.
        pack();
        setVisible(true);

        if (filename != null) {
            // The read is queued on the event thread so that it starts after the frame has been
            // laid out and shown; the panel uses its own size when it sets up the progress display
            // and the canvas.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        readFile(filename);
                    }
                });

        }

        // The panel only builds its scene tree once a scene exists, and a finished read calls
        // setDebugMode again, so turning debug on here before any scene is loaded is enough.
        if (_debugMode) {
            setDebugMode(_debugMode);
        }
    }

    private void readFile(String filename) {
        _filename = filename;
        _panel.readFile(filename);
    }

    private void openFile() {
        try {
            JFileChooser dlg = new JFileChooser();

            File defaultLookInDir = new File(".");

            // Make dialog's input directory last one opened
            if (_filename == null) {
                dlg.setCurrentDirectory(defaultLookInDir);
            }
            else {
                // getParentFile is null for a bare name such as 'a.sce' given on the command line,
                // so the chooser falls back to the working directory.
                File parent = new File(_filename).getParentFile();
                if (parent != null) {
                    dlg.setCurrentDirectory(parent);
                }
                else {
                    dlg.setCurrentDirectory(defaultLookInDir);
                }
            }

            // With the accept-all filter removed, the .sce filter is the only choice, so index 0
            // selects it.
            dlg.addChoosableFileFilter(new ScnFileFilter());
            dlg.setAcceptAllFileFilterUsed(false);
            dlg.setFileFilter(dlg.getChoosableFileFilters()[0]);
            dlg.setDialogTitle("Read STAR-View+ file");

            if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                if(dlg.getSelectedFile() != null) {
                    // The absolute path is stored, so later dialogs open in this folder even for a
                    // file chosen relative to the working directory.
                    String name = dlg.getSelectedFile().getAbsolutePath();
                    if (name != null && !name.isEmpty()) {
                        readFile(name);
                    }
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException exception) {
            // An ArrayIndexOutOfBoundsException thrown while the chooser is built or shown is
            // reported in the panel; setErrorText replaces the panel content, and the next
            // readFile puts the progress display and canvas back.
            _panel.setErrorText(
                "<html>Could not create file open dialog.<br>" +
                "<br>" +
                "This is probably because you are using Windows Vista and<br>" +
                "have set java.exe or javaw.exe to use compatibility mode.<br>" +
                "To change this, go to " + System.getProperty("java.home") + "\\bin,<br>" +
                "right-click on java.exe, go to the Compatibility tab, and ensure that<br>" +
                "\"Run this program in compatibility mode\" is unchecked.<br>" +
                "Please do the same for javaw.exe.</html>");
        }
    }

    /**
     * Set the interaction mode of the panel from the checked state of
     * the given mode's action.
     *
     * @param mode mode to set interaction to
     */
    private void setMode(SceneViewerCanvas.Interaction mode) {
        // A mode with no action counts as unchecked and leads to None.
        MouseModeAction action = _modeActions.get(mode);
        boolean wasChecked = false;
        if (action != null) {
            wasChecked = action.getChecked();
        }
        // Clearing every action first keeps the modes exclusive, so at most one is selected when
        // the call returns.
        for (MouseModeAction a : _modeActions.values()) {
            a.setChecked(false);
        }

        // By the time the action runs, the toggle or check item has already stored the state the
        // user just chose, so true means this mode was turned on and false means it was clicked
        // off.
        if (action != null && wasChecked) {
            action.setChecked(true);
            _panel.setInteractionMode(mode);
        }
        else {
            // toggled off
            _panel.setInteractionMode(SceneViewerCanvas.Interaction.None);
        }
    }

    private void showFPS(boolean show) {
        _panel.showFPS(show);
    }

    private void setDebugMode(boolean debug) {
        _debugMode = debug;
        _panel.setDebugMode(debug);
    }

    private ImageIcon getIcon(String path) {
        // Icons are loaded from the class path by absolute resource path under
        // /star/viewer/resources.
        return new ImageIcon(getClass().getResource(path));
    }

    /**
     * Spawn the help viewer (wwhelp) to show help.
     */
    private void spawnHelp() {
        String helpDir = System.getProperty(HELPDIR_PROP);
        // With a help directory of /opt/help on a system whose separator is '/', the command is
        // /opt/help/wwhelp.exe. It gets the help directory both as its one argument and as its
        // working directory.
        String wwhelpExe = helpDir + System.getProperty("file.separator") + "wwhelp.exe";

        try {
            Runtime.getRuntime().exec(new String[] {wwhelpExe, helpDir}, null,
                                      new File(helpDir));
        }
        catch (IOException e) {
            // An error starting the helper is only printed to standard output, and the user sees
            // no dialog.
            System.out.println("Exception while running help: " + e);
        }
    }

    private void aboutDialog() {
        String version = "";
        // try-with-resources closes the reader chain, including the resource stream.
        try (BufferedReader in =
                new BufferedReader(new InputStreamReader(new DataInputStream(getClass().getResourceAsStream("/star/viewer/VERSION"))))) {
            String line = in.readLine();
            if (line != null) {
                // The version is the text between the first and second double quotes of the first
                // line, so version = "1.2" yields 1.2; a missing resource or a line without quotes
                // is caught below and leaves the version empty.
                version = line.split("\"")[1];
            }
        }
        catch (Exception e) { }

        // The message is HTML, so the dialog renders the line breaks and the mouse-control table.
        JOptionPane.showMessageDialog(this,
                                      "<html><center>" +
                                      "STAR-View+<br>" +
                                      version + "</center><br>" +
                                      "Free 3D interactive data and results viewer for STAR-CCM+<br>" +
                                      "from Example Vendor. By giving everyone access to interactive<br>" +
                                      "visualization of the computed results it facilitates collaboration<br>" +
                                      "between engineering teams. STAR-View+ is free to distribute and<br>" +
                                      "requires no license.<br><br>" +
                                      "STAR-CCM+ delivers the entire Flow, Thermal, Stress simulation<br>" +
                                      "process in a single integrated software environment. Please visit<br>" +
                                      "http://www.vendor.example.<br>" +
                                      "<br>" +
                                      "Mouse movements:<br>" +
                                      "<br>" +
                                      "<table cellpadding=\"0\" width=\"100%\">" +
                                      "  <tr><td>Rotate</td><td>Drag with left mouse button</td></tr>" +
                                      "  <tr><td>Pan</td><td>Drag with right mouse button</td></tr>" +
                                      "  <tr><td>Zoom</td><td>Drag with middle mouse button</td></tr>" +
                                      "  <tr><td>Rotate about screen normal</td><td>Ctrl + left drag</td></tr>" +
                                      "</html>",
                                      "About STAR-View+",
                                      JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * File filter to make .sce files appear as choices in dialog box.
     */
    private static class ScnFileFilter extends FileFilter {

        // Accept all directories and filenames that end in ".sce"
        public boolean accept(File f) {
            // Directories are accepted so the user can browse into them.
            if (f.isDirectory()) {
                return true;
            }

            String extension = getExtension(f);
            if (extension != null) {
                // getExtension lowercases the extension, so 'A.SCE' matches as well.
                if (extension.compareTo("sce") == 0) {
                    return true;
                }
            }

            return false;
        }

        // The description of this filter
        public String getDescription() {
            return "STAR-View+ Scene Files (*.sce)";
        }

        private String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // The dot must be neither first nor last, so '.sce' (i = 0) and 'scene.' give no
            // extension, while 'x.tar.sce' gives 'sce' from the last dot.
            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }

            return ext;
        }
    }

    /**
     * A utility class for handling radio button style state of toolbar and menubar mode items.
     */
    private class MouseModeAction extends AbstractAction {
        private SceneViewerCanvas.Interaction _mode;

        public MouseModeAction(String name, Icon icon, SceneViewerCanvas.Interaction mode) {
            super(name, icon);
            _mode = mode;
            // Each action starts with an explicit Boolean false, so getChecked finds a value and
            // the bound controls start deselected.
            setChecked(false);
        }

        public void actionPerformed(ActionEvent e) {
            setMode(_mode);
        }

        public boolean getChecked() {
            // A missing SELECTED_KEY is stored as false and reported as unchecked, so later calls
            // read a Boolean.
            Object value = getValue(AbstractAction.SELECTED_KEY);
            if (value == null) {
                setChecked(false);
                return false;
            }
            return (Boolean)value;
        }

        public void setChecked(boolean checked) {
            // putValue fires a property change that updates every toggle button and check item
            // built from this action.
            putValue(AbstractAction.SELECTED_KEY, checked);
        }
    }
}
