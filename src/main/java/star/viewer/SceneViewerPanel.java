package star.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import star.scenefile.FutureVersionException;
import star.scenefile.Scene;
import star.scenefile.SceneFileReader;

/**
 * This class is the UI that holds the STAR-View+ rendering pane, and also
 * handles file reading.
 *
 * STAR-View+ launcher has a SceneViewerMain that has a SceneViewerPanel.
 */
public class SceneViewerPanel extends JPanel implements Serializable, PropertyChangeListener
{
    /**
     * The panel's preferred size before a scene is loaded; the main window packs to it.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    // Rendering pane for scene files
    private SceneViewerCanvas _renWin;

    // Filename of the currently displayed scene file
    private String _filename = null;

    private Scene _scene = null;

    // State
    private boolean _debugMode = false;
    private boolean _showFPS = false;
    private SceneTree _debugPanel = null;
    private ProgressWindow _progressWin = null;

    private JLabel _noSceneLabel = new JLabel("No file selected.");

    public SceneViewerPanel() {
        super();

        SceneViewerCanvas.initVTK();

        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        setLayout(new BorderLayout());

        _noSceneLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(_noSceneLabel, BorderLayout.CENTER);
    }

    /**
     * SwingWorker delivers "progress" changes on the event thread, and may merge several into one,
     * so only the latest value arrives.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("progress")) {
            int progress = (Integer) evt.getNewValue();
            _progressWin.setProgress(progress);
        }
    }

    /**
     * Fill the rendering pane with objects from the given scene file.
     *
     * @param filename scene file to load
     */
    public void readFile(String filename) {
        // The old canvas is cleared and hidden, not removed, so a later successful read reuses it.
        if (_renWin != null) {
            _renWin.cleanAll();
            _renWin.setVisible(false);
        }
        // Any debug tree belongs to the previous scene; setDebugMode builds a new one on request.
        _debugPanel = null;

        _noSceneLabel.setVisible(false);
        String progressLabel = "Loading " + filename + " ...";
        // An error message replaces everything in the panel (setErrorText), so the progress window
        // and the canvas go back in before the next read.
        if (_progressWin != null && _progressWin.getParent() == null) {
            removeAll();
            add(_progressWin, BorderLayout.CENTER);
            if (_renWin != null) {
                add(_renWin, BorderLayout.CENTER);
            }
        }
        if (_progressWin == null) {
            _progressWin = new ProgressWindow(this, progressLabel);
            add(_progressWin, BorderLayout.CENTER);
        }
        else {
            // The progress window was added once on the first read. Later reads reset it to 0 and
            // cover the panel again, since a successful read hid it.
            _progressWin.setLabel(progressLabel);
            _progressWin.setProgress(0);
            _progressWin.setVisible(true);
            _progressWin.setBounds(this.getBounds());
        }

        _readTask = new SceneFileReadTask(filename);
        _readTask.addPropertyChangeListener(this);
        _readTask.execute();
    }

    /**
     * Start the process of reading a scene file from a given file.  This is done in a separate
     * thread so that the UI progress bar can run.
     */
    private SceneFileReadTask _readTask = null;
    private class SceneFileReadTask extends SwingWorker<Void, Void>
        implements SceneFileReader.ProgressNotification {

        private final String _sceneFileName;
        private int _fileProgress = 0;
        private int _fileLength = 0;

        private boolean _errorCondition = false;

        /**
         * Create a new task to read the given scene file.
         *
         * @param fn scene file to read
         */
        public SceneFileReadTask(String fn) {
            _sceneFileName = fn;
        }

        /**
         * Read the scene file.
         *
         * Errors that we receive when reading are explained in the panel.
         *
         * @see javax.swing.SwingWorker#doInBackground()
         */
        public Void doInBackground() throws Exception {
            // This runs off the event thread. Every failure is turned into a panel message and the
            // error flag, so nothing propagates out of the worker.
            _fileProgress = 0;
            try {
                SceneFileReader reader = new SceneFileReader(_sceneFileName);
                reader.setProgressNotification(this);
                setProgress(_fileProgress);
                _scene = reader.read();
            }
            catch (ZipException e) {
                showError(_sceneFileName, "File is not a valid scene file.", "");
                _errorCondition = true;
            }
            catch (IOException e) {
                showError(_sceneFileName, e.getMessage(), "");
                _errorCondition = true;
            }
            catch (FutureVersionException e) {
                showError(_sceneFileName, "File is from a future version.  Please update " +
                                          "to the newest version to read this file.", "");
                _errorCondition = true;
            }
            catch (OutOfMemoryError e) {
                // This rounds the JVM heap limit up to whole MB, so 1073741824 bytes gives 1024.
                double mem = Math.ceil(Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0));

                String platformMsg = "";
                String arch = System.getProperty("os.arch");
                if (arch.equals("x86")   || arch.equals("i386") ||
                    arch.equals("i686")  || arch.equals("sparc")) {

                    platformMsg = "(32-bit Java is only able to reliably access " +
                                  "about 1 GB).<br><br>Please use a 64-bit OS to " +
                                  "read this file.";
                }

                showError(_sceneFileName, "Exceeded available memory (" + (int) mem + " MB).<br>" +
                                          platformMsg, "");
                _errorCondition = true;
            }
            // Catch any other exception
            catch (Throwable e) {
                String stackTrace = "";
                for (StackTraceElement ste : e.getStackTrace()) {
                    stackTrace += ste.toString() + "<br>";
                }

                showError(_sceneFileName, e.getMessage(),
                    " (" + e.getClass() + ")<br>(This is probably an internal error)<br><br>" + stackTrace);
                _errorCondition = true;
            }
            return null;
        }

        /**
         * Called when the reader process has finished reading a file.  Sets up the rendering pane
         * with the new scene if there was no error.
         *
         * @see javax.swing.SwingWorker#done()
         */
        public void done() {
            // This runs on the event thread after doInBackground returns. On error the error label
            // is already queued and the current file name stays unchanged.
            if (!_errorCondition) {
                if (_renWin == null) {
                    // The canvas is created lazily on the first successful read, sized to the
                    // panel, and then reused for every later scene.
                    _renWin = new SceneViewerCanvas();
                    _renWin.setSize(getWidth(), getHeight());
                    _renWin.showFPS(_showFPS);
                    add(_renWin, BorderLayout.CENTER);
                }
                _renWin.setScene(_scene);
                _filename = _sceneFileName;
                _progressWin.setVisible(false);
                _renWin.setVisible(true);
                _renWin.resetView();
                // The debug window shows the scene just read.
                setDebugMode(_debugMode);
            }

            removePropertyChangeListener(SceneViewerPanel.this);
        }

        @Override
        public void setLength(int n) {
            _fileLength = n;
        }

        @Override
        public void increment() {
            _fileProgress++;

            // This is the percentage of the length given to setLength, so 50 increments of 200
            // gives 25. SwingWorker.setProgress accepts only 0 to 100, so increments must not
            // exceed that length.
            int progressNow = (int) Math.round(_fileProgress * 1.0 / _fileLength * 100.0);
            setProgress(progressNow);
        }
    }

    /**
     * Set the scene file name and read the file.
     *
     * @param f location of the scene file to read
     */
    public void setFilename(String f) {
        readFile(f);
    }

    /**
     * Get the name of the file we are currently displaying objects from.
     *
     * @return location of current file
     */
    public String getFilename() {
        return _filename;
    }

    /**
     * Initialize the interaction state of the panel using the given
     * mode.
     *
     * @param mode mode to set interaction to
     */
    public void setInteractionMode(SceneViewerCanvas.Interaction mode) {
        if (_renWin != null) {
            _renWin.setInteractionMode(mode);
        }
    }

    /**
     * Zoom the view on the panel to fill the view.
     */
    public void showAll() {
        if (_renWin != null) {
            _renWin.showAll();
        }
    }

    /**
     * Reset the view to a default setting.
     */
    public void resetView() {
        if (_renWin != null) {
            _renWin.resetView();
        }
    }

    public Dimension getDefaultSize() {
        return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Kept for the canvas, which is created on the first successful read.
     */
    public void showFPS(boolean show) {
        _showFPS = show;
        if (_renWin != null) {
            _renWin.showFPS(show);
        }
    }

    /**
     * Turn debug mode on or off.  In debug mode the scene tree of the current file is displayed.
     *
     * @param debug true for on
     */
    public void setDebugMode(boolean debug) {
        _debugMode = debug;
        // The tree is built at most once per loaded scene, and nothing is shown while no scene has
        // been read.
        if (debug && _debugPanel == null) {
            createDebugPanel();
        }
    }

    /**
     * Replace the content of the panel with a centered error message.
     *
     * @param msg message to display, may include HTML markup
     */
    public void setErrorText(String msg) {
        JLabel label = new JLabel(msg);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // Everything in the panel is removed, including the canvas, the progress window and the
        // "No file selected" label.
        removeAll();
        add(label, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Replace the panel content with an error message.
     *
     * @param filename file that we are reading from that has an error
     * @param error error message to display
     * @param post optional string to display under error message
     */
    private void showError(final String filename, final String error, final String post) {
        // This is queued on the event thread because callers run on the worker thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String msg = "<html>Error reading " + filename + ":<br><br>" +
                             "<div style=\"margin-left: 10px;\">" + error + post + "</div></html>";
                setErrorText(msg);
            }
        });
    }

    private void createDebugPanel() {
        if (_scene == null) {
            return;
        }

        _debugPanel = new SceneTree(_scene);
        // An edit in the tree's property table changes the item; the scene is updated and
        // rendered again so that it shows.
        _debugPanel.getChangedObservable().addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                _scene.update();
                _renWin.repaint();
            }
        });
        _debugPanel.show();

    }
}
