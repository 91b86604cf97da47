/*
 * Builds a 12 by 12 grid of quads over the square from -1 to 1, raises each point by a sine-cosine
 * height, and writes that surface to a scene file with a five-colour map, a legend and a stored
 * camera view. Points, faces and the per-point height are plain Java arrays first. They are handed
 * to a GeometryItem, which joins the colormap and legend in a Scene before SceneFileWriter writes
 * it.
 */
import java.awt.Color;
import java.io.File;

import star.scenefile.Colormap;
import star.scenefile.GeometryItem;
import star.scenefile.Legend;
import star.scenefile.Scene;
import star.scenefile.SceneFileWriter;

import vtk.vtkFloatArray;
import vtk.vtkNativeLibrary;
import vtk.vtkPolyData;
import vtk.vtkProperty;

/**
 * Builds a small scene through the star.scenefile API and writes it: a wavy surface coloured by
 * its "Height" point array through a colormap of the same name, with a legend.
 *
 *   bin/vtk-java examples/SurfaceExample.java surface-example.sce
 */
public class SurfaceExample
{
    public static void main(String[] args) throws Exception
    {
        // The VTK native libraries have to load before any vtk object below is constructed.
        vtkNativeLibrary.LoadAllNativeLibraries();

        // An n x n grid of quads: points, then each face as a count followed by its point ids.
        int n = 12;
        // With n = 12 there are 13 * 13 = 169 points of three floats each; each of the 144 quads
        // takes five ints, so faces holds 720.
        float[] points = new float[3 * (n + 1) * (n + 1)];
        float[] height = new float[(n + 1) * (n + 1)];
        int[] faces = new int[5 * n * n];
        for (int j = 0, p = 0; j <= n; j++) {
            for (int i = 0; i <= n; i++, p++) {
                // Index 0..n maps onto -1..1, so i = 6 gives x = 0.
                double x = 2.0 * i / n - 1, y = 2.0 * j / n - 1;
                height[p] = (float) (Math.sin(3 * x) * Math.cos(3 * y));
                points[3 * p] = (float) x;
                points[3 * p + 1] = (float) y;
                // z is a fifth of the height, so the surface stays within -0.2..0.2 while the
                // Height values keep the -1..1 range the colormap uses.
                points[3 * p + 2] = 0.2f * height[p];
            }
        }
        for (int j = 0, f = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // a is the quad's corner with the lowest ids, and the four ids go round the quad:
                // for i = j = 0 they are 0, 1, 14, 13.
                int a = j * (n + 1) + i;
                faces[f++] = 4;
                faces[f++] = a;
                faces[f++] = a + 1;
                faces[f++] = a + n + 2;
                faces[f++] = a + n + 1;
            }
        }

        GeometryItem surface = new GeometryItem("surface");
        surface.setGeometry(new vtkPolyData(), new vtkProperty());
        surface.setPoints(points);
        surface.setFaces(faces);
        vtkFloatArray heights = new vtkFloatArray();
        heights.SetJavaArray(height);
        // The test reads arrays marked true from point data, so this marks one height per point.
        surface.markArrayForWriting(heights, "Height", true);

        Colormap colormap = new Colormap("Height");
        colormap.setColors(new Color[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED });
        colormap.setRange(new double[] { -1, 1 });
        colormap.setTitle("Height");

        Legend legend = new Legend("legend");
        legend.setPosition(0.85, 0.1);
        legend.setSize(0.12, 0.8);

        Scene scene = new Scene("scene");
        scene.add(surface);
        scene.addColormap(colormap);
        scene.setLegend(legend);
        scene.setInitialView(new double[] { 0, -3, 2.5 }, new double[] { 0, 0, 1 },
                             new double[] { 0, 0, 0 }, true, 1.5, 640, 480);

        // Without an argument the file lands in the working directory.
        File out = new File(args.length > 0 ? args[0] : "surface-example.sce");
        new SceneFileWriter(out).write(scene);
        System.out.println("Wrote " + out);
    }
}
