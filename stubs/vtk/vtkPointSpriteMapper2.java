package vtk;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * STAND-IN for vtkPointSpriteMapper2, the point-sprite mapper of the maker's own VTK build, which
 * no registry serves. It keeps only the calls that star.scenefile.GeometryItem makes and hands
 * the drawing on to VTK 9's point Gaussian mapper:
 * <ul>
 * <li>quad spheres (mode 2) are splats drawn with the quad-sphere program; their radius comes from
 * the radius array, mapped from the scalar range to the radius range;</li>
 * <li>point spheres (mode 1) and simple-point mode are drawn by VTK 9 as plain square points,
 * whose pixel size is the actor's point size: GeometryItem sets it from the same pixel diameter or
 * default size, so the two setters for those sizes have nothing to do here, and the point-sphere
 * program is only checked, since VTK 9 runs no splat code on plain points;</li>
 * <li>the occluding blend mode draws the sprites opaque and lit instead of glowing (emissive).</li>
 * </ul>
 * A program is an XML resource whose root element holds the GLSL fragment code that VTK 9 puts in
 * place of each splat's colour code.
 */
public class vtkPointSpriteMapper2 extends vtkOpenGLPointGaussianMapper
{
    private String _quadSphereCode = null;
    private boolean _shadingLanguage = false;
    private boolean _quadSphere = true;

    public vtkPointSpriteMapper2()
    {
        useProgram();
    }

    public void LoadQuadSphereShaderProgram(String xml) throws Exception
    {
        _quadSphereCode = programCode(xml);
        useProgram();
    }

    public void LoadPointSphereShaderProgram(String xml) throws Exception
    {
        programCode(xml);
    }

    public void SetRenderModeToShadingLanguage()
    {
        _shadingLanguage = true;
        useProgram();
    }

    public void SetRenderModeToSimplePoint()
    {
        _shadingLanguage = false;
        useProgram();
    }

    public void SetShaderProgramToQuadSphere()
    {
        _quadSphere = true;
        useProgram();
    }

    public void SetShaderProgramToPointSphere()
    {
        _quadSphere = false;
        useProgram();
    }

    /** Pixel sizes are the actor's point size in VTK 9 (see the class comment). */
    public void SetPointSphereDiameter(int pixels)
    {
    }

    /** Pixel sizes are the actor's point size in VTK 9 (see the class comment). */
    public void SetDefaultPointSize(int pixels)
    {
    }

    public void SetBlendModeToOcclude()
    {
        EmissiveOff();
    }

    /** A name that no point array has (such as "") leaves every sprite at the radius 1. */
    public void SetRadiusChannelArray(String name)
    {
        SetScaleArray(name);
    }

    /** Radii map linearly from scalarMin..scalarMax to radiusMin..radiusMax, clamped at the ends. */
    public void SetRadiusRangeParams(double scalarMin, double scalarMax, double radiusMin,
                                     double radiusMax)
    {
        vtkPiecewiseFunction f = new vtkPiecewiseFunction();
        f.AddPoint(scalarMin, radiusMin);
        f.AddPoint(scalarMax, radiusMax);
        SetScaleFunction(f);
    }

    /**
     * Splats need the shading-language mode, the quad-sphere program and its code; anything else
     * is drawn as points (a scale factor of 0).
     */
    private void useProgram()
    {
        boolean splats = _shadingLanguage && _quadSphere && _quadSphereCode != null;
        SetScaleFactor(splats ? 1.0 : 0.0);
        SetSplatShaderCode(splats ? _quadSphereCode : "");
    }

    private static String programCode(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
    }
}
