package star.scenefile;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vtk.vtkFloatArray;
import vtk.vtkImageData;
import vtk.vtkNativeLibrary;
import vtk.vtkPolyData;
import vtk.vtkProperty;
import vtk.vtkUnsignedCharArray;

/**
 * Scene files for the tests, built through the library's public API, and broken files written
 * by hand.
 */
public class TestScenes
{
    static {
        vtkNativeLibrary.LoadAllNativeLibraries();
    }

    /** A geometry of the given class with points and cells set through the public setters. */
    public static <T extends GeometryItem> T geometry(T g, float[] points, int[] polys, int[] lines,
                                                      int[] verts)
    {
        g.setGeometry(new vtkPolyData(), new vtkProperty());
        g.setPoints(points);
        if (polys != null) g.setFaces(polys);
        if (lines != null) g.setLines(lines);
        if (verts != null) g.setVerts(verts);
        return g;
    }

    public static vtkFloatArray array(int components, float... values)
    {
        vtkFloatArray a = new vtkFloatArray();
        a.SetNumberOfComponents(components);
        a.SetJavaArray(values);
        return a;
    }

    public static Colormap colormap(String name, double min, double max)
    {
        Colormap c = new Colormap(name);
        c.setColors(new Color[] { Color.BLUE, Color.GREEN, Color.RED });
        c.setRange(new double[] { min, max });
        c.setTitle(name + " title");
        return c;
    }

    /** A 2 x 2 plate of four quads in z = 0 from -1 to 1, with one value per face. */
    public static GeometryItem plate(String name)
    {
        float[] pts = new float[27];
        for (int j = 0, p = 0; j < 3; j++)
            for (int i = 0; i < 3; i++, p++) {
                pts[3 * p] = i - 1;
                pts[3 * p + 1] = j - 1;
            }
        GeometryItem g = geometry(new GeometryItem(name), pts,
                                  new int[] { 4, 0, 1, 4, 3, 4, 1, 2, 5, 4, 4, 3, 4, 7, 6, 4, 4, 5, 8, 7 },
                                  null, null);
        g.markArrayForWriting(array(1, 10, 40, 60, 90), "Wall", false);
        return g;
    }

    /**
     * Two assemblies: "frame" holding a wire square, "part" holding the plate coloured by its
     * "Wall" face array; a clip plane cutting away x > 0.5 and a parallel stored view.
     */
    public static File parts(File dir) throws Exception
    {
        AssemblyItem frame = new AssemblyItem("frame");
        GeometryItem wire = geometry(new GeometryItem("wire"),
                                     new float[] { -1.2f, -1.2f, 0, 1.2f, -1.2f, 0, 1.2f, 1.2f, 0, -1.2f, 1.2f, 0 },
                                     null, new int[] { 5, 0, 1, 2, 3, 0 }, null);
        wire.setLineColor(Color.YELLOW);
        frame.add(wire);
        AssemblyItem part = new AssemblyItem("part");
        part.add(plate("plate"));
        part.addColormap(colormap("Wall", 0, 100));

        Scene scene = new Scene("scene");
        scene.add(frame);
        scene.add(part);
        ClippingPlane clip = new ClippingPlane();
        clip.set(new double[] { 0.5, 0, 0 }, new double[] { -1, 0, 0 });
        scene.addClippingPlane(clip);
        scene.setInitialView(new double[] { 0, 0, 5 }, new double[] { 0, 1, 0 }, new double[] { 0, 0, 0 },
                             false, 1.5, 640, 480);
        return write(scene, new File(dir, "parts.sce"));
    }

    /** The plate alone, in perspective and without a stored view. */
    public static File noView(File dir) throws Exception
    {
        Scene scene = new Scene("scene");
        scene.add(plate("plate"));
        return write(scene, new File(dir, "noview.sce"));
    }

    /** An unsigned-char RGB image of the given size. */
    public static vtkImageData image(int width, int height)
    {
        vtkImageData im = new vtkImageData();
        im.SetDimensions(width, height, 1);
        im.AllocateScalars(3, 3);
        byte[] rgb = new byte[3 * width * height];
        for (int i = 0; i < rgb.length; i++) rgb[i] = (byte) i;
        ((vtkUnsignedCharArray) im.GetPointData().GetScalars()).SetJavaArray(rgb);
        return im;
    }

    public static File write(Scene scene, File file) throws Exception
    {
        new SceneFileWriter(file).write(scene);
        return file;
    }

    /** A zip holding the given scene.xml, and the entry given, if any. */
    public static File zip(File file, String sceneXml, Object... entryAndBytes) throws Exception
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(SceneFileWriter.XML_FILE));
            out.write(sceneXml.getBytes(StandardCharsets.UTF_8));
            if (entryAndBytes.length == 2) {
                out.putNextEntry(new ZipEntry((String) entryAndBytes[0]));
                out.write((byte[]) entryAndBytes[1]);
            }
        }
        return file;
    }

    public static File future(File dir) throws Exception
    {
        return zip(new File(dir, "future.sce"),
                   "<scene name=\"scene\" version=\"99\" visibility=\"1.00\" background=\"000000ff\"/>");
    }

    /** Its geometry names a points entry that the zip lacks. */
    public static File missingEntry(File dir) throws Exception
    {
        return zip(new File(dir, "missing-entry.sce"),
                   "<scene name=\"scene\" version=\"1\" visibility=\"1.00\" background=\"000000ff\">"
                   + "<geometry name=\"lost\" version=\"1\" visibility=\"1.00\" lineColor=\"000000ff\" "
                   + "faceColor=\"ffffffff\" lineWidth=\"1\" showEdges=\"false\" showFaces=\"true\" "
                   + "smoothShading=\"true\" contour=\"false\" ambient=\"0\" diffuse=\"1\" specular=\"0\" "
                   + "specularPower=\"1\" ignoreClip=\"false\" points=\"scene/lost/points.float[]\"/></scene>");
    }

    public static File notAScene(File dir) throws Exception
    {
        File f = new File(dir, "not-a-scene.sce");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("plain text, not a zip\n".getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }
}
