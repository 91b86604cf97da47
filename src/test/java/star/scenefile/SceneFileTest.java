/*
 * Round-trips scenes through SceneFileWriter and SceneFileReader and checks what reaches VTK after
 * reading. fullScene builds one item of each kind the reader handles. The tests write it
 * compressed and uncompressed, read it back with a progress listener, then inspect the rebuilt
 * arrays, transforms, colormap, legend, light and camera. Other tests drive setters directly,
 * check the order of a transform's steps and run the example's main. Hand-built broken files each
 * surface as their own exception.
 */
package star.scenefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static star.scenefile.TestScenes.array;
import static star.scenefile.TestScenes.geometry;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vtk.vtkActor;
import vtk.vtkActor2D;
import vtk.vtkAssembly;
import vtk.vtkAxesActor;
import vtk.vtkCamera;
import vtk.vtkDataArray;
import vtk.vtkImageData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataMapper2D;
import vtk.vtkProperty;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;
import vtk.vtkScalarBarActor;
import vtk.vtkUnsignedCharArray;

public class SceneFileTest
{
    static {
        // Constructing TestScenes runs its static block, which loads the VTK native libraries
        // before any vtk object in these tests is made.
        new TestScenes(); // loads VTK's JNI libraries
    }

    /**
     * Each test gets a fresh folder, removed when it ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One item of every kind the reader knows, built through the public setters. */
    private Scene fullScene()
    {
        Scene scene = new Scene("scene");
        GeometryItem surface = TestScenes.plate("surface");
        // The plate has nine points, so this is one value per point; point 4 holds 40, which
        // readsEveryItemTypeAndReportsProgress checks.
        surface.markArrayForWriting(array(1, 0, 10, 20, 30, 40, 50, 60, 70, 80), "Temperature", true);
        // Three components, nine tuples: tuple 0 is (3, 4, 0) and tuple 2 is (2, 1, 2). After
        // reading, the test expects one component holding 5 and 3, the lengths of those tuples.
        surface.markArrayForWriting(array(3, 3, 4, 0, 0, 0, 2, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                                    "Velocity", true);
        // Two components, nine tuples; tuple 8 is (17, 18), read back with both components, so
        // component 1 is 18.
        surface.markArrayForWriting(array(2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18),
                                    "Shear", true);
        surface.setLineWidth(3);
        // The colormap colours every item below its assembly, so the surface has one of its own.
        AssemblyItem coloured = new AssemblyItem("coloured");
        coloured.add(surface);
        coloured.addColormap(TestScenes.colormap("Temperature", 0, 80));
        Legend legend = new Legend("legend");
        // Read back, Courier shows as VTK font family 1 and bold as 1.
        Font font = new Font();
        font.setFaceName("Courier");
        font.setBold(true);
        legend.setFont(font);
        coloured.setLegend(legend);
        scene.add(coloured);

        float[] quad = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 };
        double[] z = { 0, 0, 1 }, zero = { 0, 0, 0 }, one = { 1, 1, 1 };
        AssemblyItem rotor = new AssemblyItem("rotor");
        rotor.add(geometry(new GeometryItem("blade"), quad, new int[] { 4, 0, 1, 2, 3 }, null, null));
        RepeatTransform repeat = new RepeatTransform();
        // Three copies 90 degrees apart about z: the test expects copy 1 to move (1, 0, 0) to (0,
        // 1, 0) and copy 2 to (-1, 0, 0).
        repeat.setTransform(3, 90, z, zero, zero, one);
        rotor.setTransform(repeat);
        scene.add(rotor);

        AssemblyItem mirror = new AssemblyItem("mirror");
        mirror.add(geometry(new GeometryItem("half"), quad, new int[] { 4, 0, 1, 2, 3 }, null, null));
        ReflectTransform reflect = new ReflectTransform();
        // Taken as the plane x + 1.5 = 0, which is x = -1.5. The test expects the origin to map to
        // x = -3 and the half's x range 0..1 to map to -4..-3.
        reflect.setTransform(new double[] { 1, 0, 0, 1.5 });
        reflect.setFlipped(true);
        mirror.setTransform(reflect);
        scene.add(mirror);

        AssemblyItem moved = new AssemblyItem("moved");
        moved.add(geometry(new GeometryItem("square"), quad, new int[] { 4, 0, 1, 2, 3 }, null, null));
        GeometryTransform move = new GeometryTransform();
        // Arguments run as angle, axis, rotation origin, translation and scale, so this is a pure
        // shift of -1.5 in x and 1 in y.
        move.setTransform(0, z, zero, new double[] { -1.5, 1, 0 }, one);
        moved.setTransform(move);
        scene.add(moved);

        scene.add(new AxesItem("axes"));
        CoordinateSystemItem frame = new CoordinateSystemItem("frame");
        frame.setAxesLabels(new String[] { "U", "V", "W" });
        scene.add(frame);

        Image2D logo = new Image2D("logo");
        logo.setImage(TestScenes.image(4, 2));
        logo.setHeight(0.2);
        logo.setUnpaddedImgHeight(2);
        scene.add(logo);
        Image3D plane = new Image3D("plane");
        plane.setImage(TestScenes.image(4, 2));
        // The reader is expected to keep THREE_D.
        plane.setMode(Annotation.Mode.THREE_D);
        plane.setSize(2, 1);
        plane.setRotation(30);
        scene.add(plane);

        // Two points joined by one line cell, written as a count of 2 followed by the ids 0 and 1.
        scene.add(geometry(new VectorGlyphs("arrows"), new float[] { 0, 0, 0, 0.5f, 0, 0 }, null,
                           new int[] { 2, 0, 1 }, null));
        // Three vertex cells, each a count of 1 and one point id.
        GeometryItem dots = geometry(new GeometryItem("dots"), quad, null, null, new int[] { 1, 0, 1, 1, 1, 2 });
        // With scale mode 1, the read actor is expected to have a point size of 8 pixels.
        dots.setPointScaleMode(1);
        dots.setPointScalePixelSize(8);
        scene.add(dots);
        scene.add(geometry(new Streamlines("stream"), new float[] { 0, 0, 0, 1, 1, 0, 2, 0, 0 }, null,
                           new int[] { 3, 0, 1, 2 }, null));

        ClippingPlane clip = new ClippingPlane();
        // Through (0.5, 0, 0) facing -x; the test expects this one plane on the surface's mapper.
        clip.set(new double[] { 0.5, 0, 0 }, new double[] { -1, 0, 0 });
        scene.addClippingPlane(clip);
        Light light = new Light();
        // Expected back as the single light of the foreground renderer.
        light.set(0.8, 30, 40, Color.WHITE);
        scene.addLight(light);
        scene.setInitialView(new double[] { 0, -3, 3 }, z, zero, true, 2, 640, 480);
        scene.setBackgroundColor(Color.WHITE, Color.BLUE, Gradient.Mode.TOP_BOTTOM);
        return scene;
    }

    /**
     * Finds the first direct child with the name and asserts its exact class, so a subclass fails
     * the check. Fails with an AssertionError when no child has the name.
     */
    private static <T> T child(AssemblyItem a, String name, Class<T> type)
    {
        for (GraphicsItem g : a.getChildren())
            if (g.getName().equals(name)) {
                assertEquals(name, type, g.getClass());
                return type.cast(g);
            }
        throw new AssertionError("no child " + name);
    }

    private static double[] apply(double[] m, double x, double y, double z)
    {
        // w = 1 lets the translation column of the row-major matrix act on the point.
        return MathUtils.multMatrix4withVector4(m, new double[] { x, y, z, 1 });
    }

    @Test
    public void writesCompressedAndUncompressed() throws Exception
    {
        // The default writer deflates entries; the second file turns compression off.
        File packed = TestScenes.write(fullScene(), tmp.newFile("packed.sce"));
        File plain = tmp.newFile("plain.sce");
        SceneFileWriter writer = new SceneFileWriter(plain);
        writer.setCompression(false);
        writer.write(fullScene());

        try (ZipFile p = new ZipFile(packed); ZipFile s = new ZipFile(plain)) {
            // Compression changes only how entries are stored, not which ones exist.
            assertEquals(s.size(), p.size());
            assertEquals(ZipEntry.DEFLATED, p.getEntry("scene.xml").getMethod());
            assertEquals(ZipEntry.STORED, s.getEntry("scene.xml").getMethod());
            // Entry paths follow the item nesting, scene then coloured then surface, then the
            // array name and type.
            assertNotNull(s.getEntry("scene/coloured/surface/Velocity.float[]"));
            assertNotNull(s.getEntry("scene/logo.image.byte[]"));
        }
        assertTrue(plain.length() > packed.length());
        // fullScene adds eleven items at the top level, but ten children are expected after
        // reading; the axes item is checked as the orientation marker rather than found by name.
        assertEquals(10, new SceneFileReader(plain.getPath()).read().getChildren().size());
    }

    @Test
    public void readsEveryItemTypeAndReportsProgress() throws Exception
    {
        File file = TestScenes.write(fullScene(), tmp.newFile("full.sce"));
        SceneFileReader reader = new SceneFileReader(file.getPath());
        // setLength's slot starts at -1, so 7 there shows the reader called it.
        final int[] progress = { -1, 0 };
        reader.setProgressNotification(new SceneFileReader.ProgressNotification() {
            public void setLength(int length) { progress[0] = length; }
            public void increment() { progress[1]++; }
        });
        Scene scene = reader.read();
        // surface, blade, half, square, arrows, dots and stream
        assertEquals(7, progress[0]);
        assertEquals(7, progress[1]);

        scene.update();
        AssemblyItem coloured = child(scene, "coloured", AssemblyItem.class);
        GeometryItem surface = child(coloured, "surface", GeometryItem.class);
        vtkPolyDataMapper mapper = (vtkPolyDataMapper) ((vtkActor) surface.getActor()).GetMapper();
        vtkDataArray velocity = mapper.GetInput().GetPointData().GetArray("Velocity");
        assertEquals(1, velocity.GetNumberOfComponents());
        assertEquals(5, velocity.GetTuple1(0), 1e-6);
        assertEquals(3, velocity.GetTuple1(2), 1e-6);
        assertEquals(40, mapper.GetInput().GetPointData().GetArray("Temperature").GetTuple1(4), 1e-6);
        // Wall was marked false in plate, so it is read from cell data; face 3 holds 90.
        assertEquals(90, mapper.GetInput().GetCellData().GetArray("Wall").GetTuple1(3), 1e-6);
        vtkDataArray shear = mapper.GetInput().GetPointData().GetArray("Shear");
        assertEquals(2, shear.GetNumberOfComponents());
        assertEquals(18, shear.GetComponent(8, 1), 1e-6);
        assertEquals(3, ((vtkActor) surface.getActor()).GetProperty().GetLineWidth(), 0);
        assertEquals(1, mapper.GetClippingPlanes().GetNumberOfItems());

        // TestScenes.colormap appends " title" to the name, and the range max is the 80 passed in.
        assertEquals("Temperature title", coloured.getActiveColormap().getTitle());
        assertEquals(80, coloured.getActiveColormap().getLookupTable().GetRange()[1], 0);
        assertEquals(1, coloured.getLegend().getFont().getVtkProperty().GetFontFamily());
        assertEquals(1, coloured.getLegend().getFont().getVtkProperty().GetBold());
        // textPreceeds is false: VTK's labels succeed the bar
        assertEquals(1, ((vtkScalarBarActor) coloured.getLegend().get2DActor()).GetTextPosition());

        RepeatTransform repeat = (RepeatTransform) child(scene, "rotor", AssemblyItem.class).getTransform();
        assertEquals(3, repeat.getRepeats());
        // 90 degrees about z turns (1, 0, 0) to (0, 1, 0); copy 2, at 180 degrees, sends it to
        // (-1, 0, 0).
        double[] p = apply(repeat.getNthMatrix(1), 1, 0, 0);
        assertEquals(0, p[0], 1e-9);
        assertEquals(1, p[1], 1e-9);
        assertEquals(-1, apply(repeat.getNthMatrix(2), 1, 0, 0)[0], 1e-9);
        ReflectTransform reflect = (ReflectTransform) child(scene, "mirror", AssemblyItem.class).getTransform();
        assertTrue(reflect.isFlipped());
        assertEquals(-3, apply(reflect.getNthMatrix(1), 0, 0, 0)[0], 1e-9);
        // The mirrored copy holds the half (x from 0 to 1) mirrored across x = -1.5.
        GeometryItem half = child(child(scene, "mirror", AssemblyItem.class), "half", GeometryItem.class);
        // The mirrored half's actor is a vtkAssembly, and its first part is checked as the
        // mirrored copy.
        vtkActor copy = (vtkActor) ((vtkAssembly) half.getActor()).GetParts().GetItemAsObject(0);
        double[] bounds = ((vtkPolyDataMapper) copy.GetMapper()).GetInput().GetBounds();
        assertEquals(-4, bounds[0], 1e-6);
        assertEquals(-3, bounds[1], 1e-6);
        GeometryTransform move = (GeometryTransform) child(scene, "moved", AssemblyItem.class).getTransform();
        // The origin picks up the -1.5 translation in x.
        assertEquals(-1.5, apply(move.getNthMatrix(1), 0, 0, 0)[0], 1e-9);

        assertNotNull(scene.getOrientationMarker());
        child(scene, "frame", CoordinateSystemItem.class);
        // TestScenes.image(4, 2) made the logo 4 wide and 2 high.
        int[] dims = child(scene, "logo", Image2D.class)._image.GetDimensions();
        assertEquals(4, dims[0]);
        assertEquals(2, dims[1]);
        assertEquals(Annotation.Mode.THREE_D, child(scene, "plane", Image3D.class).getMode());
        child(scene, "arrows", VectorGlyphs.class);
        child(scene, "stream", Streamlines.class);
        // Mode-1 sprites are drawn at their pixel size.
        vtkActor dots = (vtkActor) child(scene, "dots", GeometryItem.class).getActor();
        assertEquals(8, dots.GetProperty().GetPointSize(), 0);

        vtkRenderer fg = new vtkRenderer();
        new vtkRenderWindow().AddRenderer(fg);
        vtkCamera camera = new vtkCamera();
        // The light added in fullScene and the stored view's camera position, y = -3, are expected
        // to reach the renderer and camera.
        scene.setupForegroundRenderer(fg, camera);
        assertEquals(1, fg.GetLights().GetNumberOfItems());
        assertEquals(-3, camera.GetPosition()[1], 1e-9);
        assertNotNull(scene.getGradient());

        // A scene that was read, point items and all, is written again.
        File again = TestScenes.write(scene, tmp.newFile("again.sce"));
        // A scene that came from a file writes out and reads back with the same ten children.
        assertEquals(10, new SceneFileReader(again.getPath()).read().getChildren().size());
    }

    @Test
    public void settersAndUpdatesReachWhatVtkDraws()
    {
        AxesItem axes = new AxesItem("axes");
        axes.setAxesLabels(new String[] { "U", "V", "W" });
        assertEquals("W", ((vtkAxesActor) axes.getActor()).GetZAxisLabelText());

        // A radial gradient updated again holds its 20 triangles and 60 quads once.
        Gradient gradient = new Gradient("background");
        gradient.set(Color.WHITE, Color.BLUE, Gradient.Mode.RADIAL);
        // Setting the gradient again after update2D must replace its polygons: 80 means 20
        // triangles plus 60 quads, not twice that.
        gradient.update2D(null, 1);
        gradient.set(Color.WHITE, Color.BLUE, Gradient.Mode.RADIAL);
        vtkActor2D background = (vtkActor2D) gradient.get2DActor();
        assertEquals(80, ((vtkPolyDataMapper2D) background.GetMapper()).GetInput().GetNumberOfPolys());

        // A pixel of red 0x10, green 0x20 and blue 0x30, stored as blue, green, red.
        BufferedImage bgr = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        // 0x102030 is red 0x10, green 0x20, blue 0x30. TYPE_3BYTE_BGR stores them blue first, and
        // constructImageData must give them back in RGB order.
        bgr.setRGB(0, 0, 0x102030);
        vtkUnsignedCharArray rgb = new vtkUnsignedCharArray();
        GraphicsItem.constructImageData(bgr, new vtkImageData(), rgb, false);
        assertArrayEquals(new byte[] { 0x10, 0x20, 0x30 }, rgb.GetJavaArray());

        // Each actor of an assembly gets the opacity on its own property.
        vtkAssembly assembly = new vtkAssembly();
        vtkActor part = new vtkActor();
        assembly.AddPart(part);
        // The opacity has to reach the part inside the assembly, not only the property passed in.
        axes.setMyOpacity(assembly, new vtkProperty(), 0.5);
        assertEquals(0.5, part.GetProperty().GetOpacity(), 1e-9);
    }

    @Test
    public void transformMovesToTheRotationOriginThenScalesRotatesAndTranslates()
    {
        // (2, 0, 0) lies 1 from the origin (1, 0, 0); scaled by (2, 1, 1) it lies 2 along x,
        // turned 90 degrees about z 2 along y, and translated by (1, 0, 0) it lands at (2, 2, 0).
        GeometryTransform t = new GeometryTransform();
        t.setTransform(90, new double[] { 0, 0, 1 }, new double[] { 1, 0, 0 }, new double[] { 1, 0, 0 },
                       new double[] { 2, 1, 1 });
        assertArrayEquals(new double[] { 2, 2, 0, 1 }, apply(t.getNthMatrix(1), 2, 0, 0), 1e-9);
    }

    @Test
    public void exampleWritesASceneThatReadsBack() throws Exception
    {
        // The example writes into the test's temporary folder, not the working directory.
        File out = new File(tmp.getRoot(), "surface-example.sce");
        // The example lies in the default package, out of reach of an import.
        Class.forName("SurfaceExample").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { out.getPath() });
        Scene scene = new SceneFileReader(out.getPath()).read();
        // The example adds the surface first and names its colormap title Height.
        assertEquals("surface", scene.getChildren().get(0).getName());
        assertEquals("Height", scene.getActiveColormap().getTitle());
        assertNotNull(scene.getLegend());
    }

    @Test
    public void reportsEachReadErrorInItsOwnWay() throws Exception
    {
        File dir = tmp.getRoot();
        // A missing file fails in the constructor with FileNotFoundException, and a file that is
        // not a zip fails there with ZipException. A missing entry fails later in read() with
        // IOException naming the entry, and version 99 fails there with FutureVersionException.
        try {
            new SceneFileReader(new File(dir, "nothing.sce").getPath());
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("File does not exist", e.getMessage());
        }
        try {
            new SceneFileReader(TestScenes.notAScene(dir).getPath());
            fail();
        } catch (ZipException e) {
        }
        try {
            new SceneFileReader(TestScenes.missingEntry(dir).getPath()).read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                "Requested non-existant entry 'scene/lost/points.float[]'"));
        }
        try {
            new SceneFileReader(TestScenes.future(dir).getPath()).read();
            fail();
        } catch (FutureVersionException e) {
        }
    }

    @Test
    public void rejectsImageDataThatDoesNotFitItsDimensions() throws Exception
    {
        // Nine bytes for 4 rows by 2 columns, 8 pixels, cannot divide evenly into per-pixel
        // values, so read() must reject the image.
        File file = TestScenes.zip(tmp.newFile("image.sce"),
            "<scene name=\"scene\" version=\"1\" visibility=\"1.00\" background=\"000000ff\">"
            + "<image2d name=\"logo\" version=\"1\" visibility=\"1.00\" mode=\"FOREGROUND\" alpha=\"1\" "
            + "rows=\"4\" cols=\"2\" data=\"logo\" coordSys=\"DISPLAY\" height=\"0.2\" unpaddedCols=\"2\">"
            + "<position x=\"0\" y=\"0\" z=\"0\"/></image2d></scene>", "logo", new byte[9]);
        try {
            new SceneFileReader(file.getPath()).read();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Image data size does not match its dimensions", e.getMessage());
        }
    }
}
