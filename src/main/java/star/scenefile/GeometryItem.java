/*
 * Holds one piece of scene geometry as VTK polydata, reads and writes it in the scene file, and
 * turns it into a renderable actor. read pulls style attributes and the binary point, cell and
 * field arrays in through the setters. It then classifies the data as polygons, lines or points,
 * and computes normals for meshes that have polygons but no lines. update builds the actor once: a
 * reflection assembly, a repetition assembly or a single actor, chosen by transform type, with
 * point-sprite mappers for points and plain mappers otherwise. Later update calls only refresh
 * opacity, and write emits the same attributes and arrays that read consumes.
 */
package star.scenefile;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Vector;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCellArray;
import vtk.vtkDataArray;
import vtk.vtkFloatArray;
import vtk.vtkIdTypeArray;
import vtk.vtkLODActor;
import vtk.vtkMatrix4x4;
import vtk.vtkPlaneCollection;
import vtk.vtkPointSpriteMapper2;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkPropCollection;
import vtk.vtkProperty;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

public class GeometryItem extends GraphicsItem
{
	public static final String XML_ENTITY = "geometry";
	private static final String XML_ATTRIB_POINTS = "points";
	private static final String XML_ATTRIB_VERTS = "verts";
	private static final String XML_ATTRIB_LINES = "lines";
	private static final String XML_ATTRIB_STRIPS = "strips";
	private static final String XML_ATTRIB_POLYS = "polys";
	private static final String XML_ATTRIB_LINE_COLOR = "lineColor";
	private static final String XML_ATTRIB_FACE_COLOR = "faceColor";
	private static final String XML_ATTRIB_LINE_WIDTH = "lineWidth";
	private static final String XML_ATTRIB_SHOW_EDGES = "showEdges";
	private static final String XML_ATTRIB_SHOW_FACES = "showFaces";
	private static final String XML_ATTRIB_SMOOTH_SHADING = "smoothShading";
	private static final String XML_ATTRIB_CONTOUR = "contour";
	private static final String XML_ATTRIB_AMBIENT = "ambient";
	private static final String XML_ATTRIB_DIFFUSE = "diffuse";
	private static final String XML_ATTRIB_SPECULAR = "specular";
	private static final String XML_ATTRIB_SPECULAR_POWER = "specularPower";
	private static final String XML_ATTRIB_IGNORE_CLIP = "ignoreClip";
	private static final String XML_ATTRIB_POINT_SIZE = "pointSize";
	private static final String XML_ARRAY_ENTITY = "array";
	private static final String XML_ATTRIB_ARRAY_NAME = "name";
	private static final String XML_ATTRIB_ARRAY_DIM = "dim";
	private static final String XML_ATTRIB_ARRAY_DATA = "data";
	private static final String XML_ATTRIB_ARRAY_VERTEX = "vertexData";
	private static final String XML_ATTRIB_PSCALE_MODE = "pointScaleMode";
	private static final String XML_ATTRIB_PSCALE_SCALAR_NAME = "pointScaleScalarName";
	private static final String XML_ATTRIB_PSCALE_SCALAR_RANGE = "pointScaleScalarRange";
	private static final String XML_ATTRIB_PSCALE_SCALAR_MAP_RANGE = "pointScaleScalarMapTo";
	private static final String XML_ATTRIB_PSCALE_PIXEL_SIZE = "pointScalePixelsSize";
	private static final String POINTS_FILE = "points.float[]";
	private static final String VERTS_FILE = "verts.int[]";
	private static final String LINES_FILE = "lines.int[]";
	private static final String STRIPS_FILE = "strips.int[]";
	private static final String POLYS_FILE = "polys.int[]";
	/**
	 * read refuses files whose version attribute exceeds this with FutureVersionException, and
	 * write stamps each element with it.
	 */
	private static final int VERSION = 1;
	private static final int FLAT_SHADING_ID = 0;
	private static final int SMOOTH_SHADING_ID = 1;
	/**
	 * Passed to vtkProperty.SetRepresentation, where 1 selects wireframe and 2 surface; the flat
	 * and smooth ids likewise feed SetInterpolation as flat and Gouraud.
	 */
	private static final int WIRE_RENDER_ID = 1;
	private static final int SURFACE_RENDER_ID = 2;
	/**
	 * Sprite size the mapper falls back on when no radius scalar applies, and the actor point size
	 * for any sprite mode other than 1.
	 */
	private static final int DEFAULT_PSPRITE_SIZE = 16;
	/**
	 * Scales an 8-bit colour channel into VTK's 0..1 range, e.g. 255 gives 1.0 and 128 gives about
	 * 0.502.
	 */
	private static final double UCHAR_2_DOUBLE_CONV = 1.0 / 255.0;
	private static final int ON = 1, OFF = 0;

	public enum GPrimitive
	{
		Points, Lines, Polygons, None
	}

	/**
	 * Stays None until read classifies the polydata, and update asserts it is set, so an item must
	 * be read before it is rendered.
	 */
	private GPrimitive _geometry = GPrimitive.None;
	/**
	 * One property shared by the line and polygon actors of this item, created lazily in
	 * setLineAndPolygonRenderingProperties unless setGeometry supplies one.
	 */
	private vtkProperty _property = null;
	private vtkPolyData _polydata = new vtkPolyData();
	/**
	 * Built by the first update and reused afterwards; null means no actor exists yet.
	 */
	private vtkProp3D _actor = null;
	private boolean _showFaces = true;
	private boolean _showEdges = false;
	private boolean _smoothShading = true;
	private boolean _contour = false;
	private double _ambient = 0, _diffuse = 1, _specular = 0, _specularPower = 1;
	private boolean _ignoreClip = false;
	private double _pointSize = 1;
	private Color _faceColor = Color.WHITE;
	private Color _lineColor = Color.BLACK;
	private double _lineWidth = 1;
	/**
	 * Component count of each array added by addVertexArray or addFaceArray, keyed by array name;
	 * a later array with the same name replaces the entry.
	 */
	private HashMap<String, Integer> _array2dims = new HashMap<String, Integer>();
	/**
	 * -1 marks the mode as unset; write then omits it, and configurePointSpriteMapper treats it as
	 * an unsupported mode and falls back to simple points.
	 */
	private int _psMode = -1;
	private double[] _psScalarRange = null;
	private double[] _psMapRange = null;
	private String _psScalarName = null;
	/**
	 * -1 marks the pixel size as unset, in which case write leaves its attribute out.
	 */
	private int _psPixelSize = -1;

	// check whether PolyData contains line
	private static boolean polyDataContainsLines(vtkPolyData polyData)
	{
		// A missing cell array and one with zero cells both count as having no lines.
		if (polyData.GetLines() == null || polyData.GetLines().GetNumberOfCells() == 0)
			return false;
		else
			return true;
	}

	// check whether polydata contins triangles
	private static boolean polyDataContainsTriangles(vtkPolyData polyData)
	{
		// Strips count as triangles too, so an item with only strips is still treated as polygons.
		if ((polyData.GetPolys() != null && polyData.GetPolys().GetNumberOfCells() != 0)
				|| (polyData.GetStrips() != null && polyData.GetStrips().GetNumberOfCells() != 0))
			return true;
		else
			return false;
	}

	/**
	 * Pairs an array with the name and point-or-cell flag that write records in its array element.
	 */
	private class FieldArray
	{
		public vtkDataArray vtkarray;
		public String name;
		public boolean isVertexData;

		public FieldArray(vtkDataArray array, String name, boolean isVertex)
		{
			this.vtkarray = array;
			this.name = name;
			this.isVertexData = isVertex;
		}
	}

	/**
	 * Only arrays registered through markArrayForWriting are saved; arrays added by addVertexArray
	 * or addFaceArray reach the file only if they are also marked.
	 */
	private Vector<FieldArray> _arraysToWrite = new Vector<FieldArray>();
	/**
	 * Shader sources shared by every instance and loaded at most once by loadResources.
	 */
	private static StringBuffer _pointSphereProgram;
	private static StringBuffer _quadSphereProgram;

	public GeometryItem(String name)
	{
		super(name);
	}

	/**
	 * VTK uses polydata mappers and
	 * point,line,polygon data in order to create actors to put into a
	 * scene graph.  Note that we can control much of the actor properties
	 * from the polydata and mapper.
	 */
	private vtkAssembly createReflectionAssembly( ReflectTransform refTransform, 
                                                      Colormap clrMap, 
                                                      Vector<ClippingPlane> clipPlanes )
	{
		//handel a flipped geometry orientation by reversing the normals to 
		//eliminate the inside out rendering
		vtkTransformPolyDataFilter xformFilter = new vtkTransformPolyDataFilter();
		// The filter bakes the mirror into new geometry, rather than setting a user matrix, so the
		// normals below can be recomputed on the transformed points.
		xformFilter.SetInputData( _polydata );
		vtkTransform vxform = new vtkTransform();
		// Matrix index 1 is taken as the mirror transform; createActor reads the same index for a
		// plain transform.
		vxform.SetMatrix( refTransform.getNthMatrix( 1 ) );
		xformFilter.SetTransform( vxform );

		vtkAssembly assm = new vtkAssembly();

		//if the transformation doesn't flip orientation the original
		//actor must be included in the assembly
		if( !refTransform.isFlipped() ){
			vtkPolyDataMapper origMapper = null;
			vtkActor original = null;
			
			// Points get a sprite mapper on a plain vtkActor, while lines and polygons get a
			// level-of-detail actor.
			if( _geometry == GPrimitive.Points ){
				origMapper = new vtkPointSpriteMapper2();
				original = new vtkActor();
			}
			else{
				origMapper = new vtkPolyDataMapper();
				original = new vtkLODActor();
			}
			
			configureMapper( origMapper, _polydata, clrMap, clipPlanes );
			original.SetMapper(origMapper);
			assm.AddPart( original );
		}

		//create the reflection actor
		
		vtkPolyDataMapper refMapper = null;
		vtkActor reflected = null;
		if( _geometry == GPrimitive.Points ){			
			refMapper = new vtkPointSpriteMapper2();			
			reflected = new vtkActor();
		}
		else{
			refMapper = new vtkPolyDataMapper();
			reflected = new vtkLODActor();
		}
		
		// Flipping normals on the mirrored copy keeps it from rendering inside out, and point or
		// cell normals follow the shading mode so its lighting matches the original.
		vtkPolyDataNormals pdNormals = new vtkPolyDataNormals();
		pdNormals.SetFlipNormals(1);
		if( _smoothShading )
			pdNormals.ComputePointNormalsOn();
		else
			pdNormals.ComputeCellNormalsOn();
		
		pdNormals.SetInputConnection( xformFilter.GetOutputPort() );
		// Update runs the transform and normal filters now, so GetOutput below returns finished
		// data to the mapper.
		pdNormals.Update();

		// The reflected mapper draws the flipped-normal output, while the original mapper above
		// draws _polydata directly.
		configureMapper( refMapper, pdNormals.GetOutput(), clrMap, clipPlanes );

		reflected.SetMapper( refMapper );
		assm.AddPart( reflected );
		
		return assm;
	}

	/**
	 * If the repetition transformation has multiple instances, separate 
	 * actors are created for each instance.  Note that it is not an issue
	 * to duplicate the polydata to avoid blow up on memory.  Each of the 
	 * actors only contain a pointer to the same block of memory. 
	 *  
	 */
	private vtkAssembly createRepetitionAssembly( RepeatTransform repTransform, 
                                                      Colormap clrMap, 
                                                      Vector<ClippingPlane> clipPlanes )
	{
		vtkAssembly assm = new vtkAssembly();

		//add actors to the assembly for each of the instances of the repetitions.
		// +1 accounts for the initial actor
		for(int i = 0; i <= repTransform.getRepeats(); i++){
			vtkActor actor = null;
			vtkPolyDataMapper pdMapper = null;

			if ( _geometry == GPrimitive.Points ){
				actor = new vtkActor();
				pdMapper = new vtkPointSpriteMapper2();
			}
			else{
				actor = new vtkLODActor();
				pdMapper = new vtkPolyDataMapper();
			}

			// Every instance maps the same polydata; only the user matrix differs between them.
			configureMapper(pdMapper, _polydata, clrMap, clipPlanes);

			actor.SetMapper(pdMapper);
			vtkMatrix4x4 m = new vtkMatrix4x4();
			// DeepCopy gives each actor its own matrix, independent of the one the transform
			// returns; for getRepeats() of 2 the loop builds three actors using matrices 0, 1 and
			// 2.
			m.DeepCopy( repTransform.getNthMatrix( i ) );
			actor.SetUserMatrix( m );

			assm.AddPart( actor );
		}

		return assm;
	}

	/**
	 * Creates a single vtk actor for the polydata, applying the first matrix
	 * of the given transform as the actor's user matrix if a transform is given.
	 * 
	 * @param simpleTransform a transform from the scene graph, may be null
	 * @return a vtkActor
	 */
	private vtkActor createActor( Transform simpleTransform, 
                                      Colormap clrMap, 
                                      Vector<ClippingPlane> clipPlanes )
	{
		vtkActor actor = null;
		vtkPolyDataMapper pdMapper = null;

		if ( _geometry == GPrimitive.Points ){
			actor = new vtkActor();
			pdMapper = new vtkPointSpriteMapper2();
		}
		else{
			actor = new vtkLODActor();
			pdMapper = new vtkPolyDataMapper();
		}

		configureMapper( pdMapper, _polydata, clrMap, clipPlanes );

		actor.SetMapper(pdMapper);
		// With no transform the actor keeps its identity placement.
		if( simpleTransform != null ){
			vtkMatrix4x4 m = new vtkMatrix4x4();
			m.DeepCopy( simpleTransform.getNthMatrix( 1 ) );
			actor.SetUserMatrix( m );
		}
		
		return actor;
	}

	protected void update(Transform xform, Colormap clrMap, double opacity, Vector<ClippingPlane> clipPlanes)
	{
		// Only read assigns a geometry type, so this fires for an item that was never read.
		assert (_geometry != GPrimitive.None) : "Invalid geometry";

		//update the actor only if it is currently null
		if( _actor == null ){
			//create actors according to the type of xform object
			if( xform != null && xform instanceof ReflectTransform ){
				_actor  = createReflectionAssembly( (ReflectTransform)xform, clrMap, clipPlanes );
			}
			else if( xform != null && xform instanceof RepeatTransform ){
				_actor = createRepetitionAssembly( (RepeatTransform)xform, clrMap, clipPlanes );
			}
			else{				
				_actor = createActor( xform, clrMap, clipPlanes );
			}

			//set rendering properties and opacity
			if( _geometry != GPrimitive.Points )
				setLineAndPolygonRenderingProperties();
		}

		// Opacity is reapplied on each call, even when the actor already existed, so it can change
		// without rebuilding the actor.
		setActorOpacity( opacity );
	}

	/**
	 * loadShaderProgram
	 * @param name the name of the resource containing the shader program
	 * @return the contents of the resource as a StringBuffer, or null if the
	 * resource cannot be found
	 * @throws IOException if the resource cannot be read
	 */
	private static StringBuffer loadShaderProgram( String name ) throws IOException
	{
		StringBuffer stringBuffer = null;
		// A resource name without a leading slash resolves relative to this class's package.
		try( InputStream stream = GeometryItem.class.getResourceAsStream( name ) ){
			// A resource that cannot be found yields null here rather than an exception.
			if( stream == null )
				return stringBuffer;

			BufferedReader r = new BufferedReader( new InputStreamReader( stream ) );

			String line = null;
			stringBuffer = new StringBuffer();
			while( null != (line = r.readLine()) ){
				// readLine drops line terminators, so each line is re-terminated with a newline to
				// keep the shader text line by line.
				stringBuffer.append( line + '\n' );
			}
		}
		catch (Exception e){
			stringBuffer = null;
			assert false : "Unable to load " + name;
			throw new IOException( "Unable to load " + name, e );
		}
		return stringBuffer;
	}

	/**
	 * loadResources loads the sphere shader program
	 * @throws IOException
	 */
	static public void loadResources() throws IOException
	{
		// Each program loads only while its buffer is null, so calls after a successful load do no
		// I/O.
		if ( _quadSphereProgram == null ){
			_quadSphereProgram = loadShaderProgram( "resources/QuadSphere.xml" );
		}
		if ( _pointSphereProgram == null ){
			_pointSphereProgram = loadShaderProgram( "resources/PointSphere.xml" );
		}
	}

	private void setShader( vtkPointSpriteMapper2 psMapper )
	{
		// Any exception while loading or handing over the programs lands in the catch below, which
		// switches to simple point rendering so the scene still draws.
		try{
			//load the shader programs
			loadResources();
			psMapper.LoadQuadSphereShaderProgram( _quadSphereProgram.toString() );
			psMapper.LoadPointSphereShaderProgram( _pointSphereProgram.toString() );
			//choose the shader program to use for rendering
			psMapper.SetRenderModeToShadingLanguage();
		}
		catch( Exception e ){
			System.out.println( e );
			System.out.println( "Unable to load resources for point rendering. Scene rendering might be slower." );
			psMapper.SetRenderModeToSimplePoint();
		}
	}

	/**
	 * configurePointSpriteMapper
	 * @param psMapper a vtkPointSpriteMapper object to configure
	 * 
	 * This is the method that enables point sprites by configuring 
	 * the vtkPointSpriteMapper.
	 */
	private void configurePointSpriteMapper( vtkPointSpriteMapper2 psMapper, 
                                                 vtkPolyData data, 
                                                 Colormap map,
                                                 Vector<ClippingPlane> clipPlanes )
	{
		//set the polydata to map
		psMapper.SetInputData( data );
		//use point local data
		psMapper.SetScalarModeToUsePointData();

		//configure the shader for rendering
		setShader( psMapper );

		//set the blending mode
		psMapper.SetBlendModeToOcclude();

		//configure the shaders drawing method: mode 1 draws points with a
		//sphere shader program, mode 2 draws quads with a quad shader
		if( _psMode == 1 ){
			psMapper.SetPointSphereDiameter( _psPixelSize );
			psMapper.SetShaderProgramToPointSphere();
		}
		else if( _psMode == 2 ){
			psMapper.SetShaderProgramToQuadSphere();
		}
		else{
			// Any mode other than 1 or 2, including the -1 default, overrides the shading-language
			// mode chosen by setShader, which is why setShader must run before this branch.
			System.out.println( "Unsupported shader mode." );
			psMapper.SetRenderModeToSimplePoint();
		}

		//these value are the fall back in case the scalar information is not provided
		psMapper.SetDefaultPointSize( DEFAULT_PSPRITE_SIZE );

		//configure the scaling ( radius ) associated with the radius 
		psMapper.SetRadiusChannelArray( _psScalarName == null ? "" : _psScalarName );

		//use the scalar range params if available
		if( _psScalarRange != null && _psMapRange != null ){
			// Example: scalar range [0, 10] with map range [2, 8] passes (0, 10, 2, 8), rescaling
			// radius scalars from 0..10 onto 2..8; with no scalar range the mapper's own settings
			// stay.
			psMapper.SetRadiusRangeParams( _psScalarRange[0], _psScalarRange[1], 
					_psMapRange[0], _psMapRange[1] );
		}
		//without a map range, the scalar range maps onto itself
		else if( _psScalarRange != null ){
			psMapper.SetRadiusRangeParams( _psScalarRange[0], _psScalarRange[1],
					_psScalarRange[0], _psScalarRange[1] );
		}

		//set the scalars to use
		setScalars( psMapper, map );

		//add the clipping planes to the point sprites
		setClippingPlanes( psMapper, clipPlanes );
	}

	/**
	 *
	 * configure the mapper attached to the actor .  
	 * 
	 */
	private void configureMapper( vtkPolyDataMapper mapper, 
                                      vtkPolyData data, 
                                      Colormap map, 
                                      Vector<ClippingPlane> clipset )
	{
		// Sprite mappers extend vtkPolyDataMapper, so the instanceof test picks the sprite path;
		// both paths then get the same polygon-offset flag.
		if( mapper instanceof vtkPointSpriteMapper2 )
			configurePointSpriteMapper( (vtkPointSpriteMapper2)mapper, data, map, clipset );
		else
			configurePolyDataMapper( mapper, data, map, clipset );

		setRenderingFlags( mapper );
	}

	private void configurePolyDataMapper( vtkPolyDataMapper mapper, 
                                              vtkPolyData data, 
                                              Colormap map,
                                              Vector<ClippingPlane> clipset )
	{
		mapper.SetInputData( data );
		setScalars( mapper, map );
		setClippingPlanes( mapper, clipset );
	}

	private void setScalarArray( vtkPolyDataMapper mapper, String scalarArrayName )
	{		
		// The colormap's name must match a cell or point array of this item's polydata.
		assert ( _polydata.GetCellData().HasArray( scalarArrayName ) == 1 || 
                        _polydata.GetPointData().HasArray( scalarArrayName ) == 1 ) : 
                "Invalid scalars";
		
		// A cell array of that name wins over a point array of the same name; for point data,
		// contour mode interpolates scalars before mapping so colour steps follow the lookup table
		// instead of blending colours between vertices.
		if( _polydata.GetCellData().GetArray( scalarArrayName ) == null ){
			mapper.SetScalarModeToUsePointFieldData();
			if( _contour )
				mapper.InterpolateScalarsBeforeMappingOn();			
		}
		else{
			mapper.SetScalarModeToUseCellFieldData();
		}

		mapper.SelectColorArray( scalarArrayName );
	}

	private void setScalars( vtkPolyDataMapper pdMapper, Colormap map )
	{
		// With no colormap, scalar colouring is turned off so the property colours show instead.
		if( map == null ){
			pdMapper.SetScalarVisibility( 0 );
			pdMapper.SetColorModeToDefault();

		} else{
			pdMapper.SetLookupTable( map.getLookupTable() );
			// The lookup table's own range drives the mapping, so the array's data range does not
			// rescale the colours.
			pdMapper.UseLookupTableScalarRangeOn();
			pdMapper.SetScalarVisibility( 1 );
			setScalarArray( pdMapper, map.getName() );
		}
	}

	private void setClippingPlanes( vtkPolyDataMapper pdMapper, Vector<ClippingPlane> clipPlanes )
	{
		// With null planes or ignoreClip set, no plane collection is attached and the newly made
		// mapper stays unclipped.
		if( clipPlanes != null && !_ignoreClip ){
			vtkPlaneCollection cpc = new vtkPlaneCollection();
			for( ClippingPlane cp : clipPlanes )
				cpc.AddItem( cp.getVTKPlane() );
			pdMapper.SetClippingPlanes( cpc );			
		}
	}

	private void setRenderingFlags( vtkPolyDataMapper pdMapper )
	{
		// Polygon offset keeps edges and coincident lines from fighting in depth with the faces
		// they lie on.
		pdMapper.SetResolveCoincidentTopologyToPolygonOffset();
	}

	/**
	 * We can control the line property from either the polygonal item
	 * or on a per polygon basis.  The method below is actually toggle by various
	 * polygonal edge rendering flags
	 */
	private void setLineRenderingProperties( boolean polygonEdges )
	{
		_property.SetShading( (polygonEdges || _contour) ? ON : OFF );
		_property.SetEdgeVisibility( polygonEdges ? ON : OFF );
		_property.SetRepresentation( _showFaces? SURFACE_RENDER_ID : WIRE_RENDER_ID );

		// With edges drawn on faces, the line colour goes to the edge colour so the face colour
		// survives; for plain lines it becomes the main colour; in contour mode neither is set and
		// the colormap decides. Example: line colour (0, 128, 255) becomes (0.0, 0.502, 1.0).
		if( polygonEdges && !_contour ){
			_property.SetEdgeColor( _lineColor.getRed() * UCHAR_2_DOUBLE_CONV, 
					_lineColor.getGreen() * UCHAR_2_DOUBLE_CONV, 
					_lineColor.getBlue() * UCHAR_2_DOUBLE_CONV);
		}
		else if( !_contour )
			_property.SetColor( _lineColor.getRed() * UCHAR_2_DOUBLE_CONV, 
					_lineColor.getGreen() * UCHAR_2_DOUBLE_CONV, 
					_lineColor.getBlue() * UCHAR_2_DOUBLE_CONV);
	}

	private void setPolygonRenderingProperties()
	{
		_property.ShadingOn();
		_property.SetInterpolation( _smoothShading? SMOOTH_SHADING_ID : FLAT_SHADING_ID );
		_property.SetAmbient( _ambient );
		_property.SetDiffuse( _diffuse );
		_property.SetSpecular( _specular );
		_property.SetSpecularPower( _specularPower );
		_property.SetColor( _faceColor.getRed() * UCHAR_2_DOUBLE_CONV, 
							_faceColor.getGreen() * UCHAR_2_DOUBLE_CONV, 
							_faceColor.getBlue() * UCHAR_2_DOUBLE_CONV);
		_property.SetRepresentation( _showFaces? SURFACE_RENDER_ID : WIRE_RENDER_ID );
	}

	private void setLineAndPolygonRenderingProperties()
	{
		// The property is made once and reused, so the width is copied only on creation;
		// setLineWidth keeps it in step afterwards.
		if( _property == null ){
			_property = new vtkProperty();
			_property.SetLineWidth( (float) _lineWidth );
		}

		switch( _geometry ){
		case Lines:
			setLineRenderingProperties( false );
			break;
		case Polygons:
			setPolygonRenderingProperties();
			// Edges are drawn as polygon edges when faces are shown; with faces hidden the
			// wireframe itself takes the line colour. Example: showEdges and showFaces both true
			// call setLineRenderingProperties(true).
			if( _showEdges )
				setLineRenderingProperties( _showFaces );
			break;
		default:
			assert false : "Invalid geometric type";
		}
		
		// A single actor takes the property directly; for an assembly each part is given the same
		// property object, so later edits to it reach all parts.
		if( _actor instanceof vtkActor )
			( (vtkActor)_actor ).SetProperty( _property );
		else if( _actor instanceof vtkAssembly ){
			vtkPropCollection props = new vtkPropCollection();
			((vtkAssembly)_actor).GetActors( props );
			props.InitTraversal();
			vtkProp prop = null;
			while( (prop = props.GetNextProp()) != null )
				((vtkActor)prop).SetProperty( _property );
		}
	}

	private void setPointSpriteOpacity( double opacity )
	{
		// Point opacity is scaled by the face colour's alpha, not the line colour's.
		opacity *= ( _faceColor.getAlpha() * UCHAR_2_DOUBLE_CONV );
		vtkPropCollection pc = new vtkPropCollection();
		// GetActors collects the actor itself or each part of an assembly, so one loop covers both
		// shapes of _actor.
		_actor.GetActors(pc);

		pc.InitTraversal();
		vtkActor act = null;
		while( ( act = (vtkActor)pc.GetNextProp()) != null ){
			act.GetProperty().SetOpacity( opacity );
			// VTK 9 draws mode-1 and simple-point sprites as points of the actor's point size.
			act.GetProperty().SetPointSize( _psMode == 1 ? _psPixelSize : DEFAULT_PSPRITE_SIZE );
		}
	}

	/**
	 * The opacity of the polydata item is also dependent on the opacity of
	 * the property.  Note that we need to take into account whether the item was a 
	 * line or polygon.
	 */
	private void setActorOpacity( double opacity )
	{
		switch( _geometry ){
		case Lines: 
			// Example: opacity 0.5 with a line alpha of 128 gives 0.5 times 0.502, about 0.25.
			opacity *= ( _lineColor.getAlpha() * UCHAR_2_DOUBLE_CONV );
			setMyOpacity( _actor, _property, opacity );
			break;
		case Polygons:
			opacity *= ( _faceColor.getAlpha() * UCHAR_2_DOUBLE_CONV );
			setMyOpacity( _actor, _property, opacity );
			break;
		case Points :
			setPointSpriteOpacity( opacity );
			break;
		default:
			assert false : "Invalid geometry";
		}
	}

	protected void update2D(Colormap map, double alpha)
	{
		//do nothing		
	}

	protected vtkProp3D getActor()
	{
		return _actor;
	}

	protected vtkProp get2DActor()
	{
		return null;
	}

	/**
	 * Fills the vtkPropCollection object with the 3D actors that can be picked,
	 * if the actor is visible.
	 * 
	 * @param pc This must be allocated and initialized.
	 */
	public void getSelectableActors(vtkPropCollection pc)
	{
		// Items at or below the visibility threshold are left out, so they cannot be picked.
		if (getVisibility() > VISIBILITY_THRESHOLD)
			pc.AddItem(_actor);
	}

	// ===========================================================================
	// Setters and Getters
	// ===========================================================================

	public void setGeometry(vtkPolyData pd, vtkProperty prop)
	{		
		// Replaces the polydata and property without touching the geometry type or any actor
		// already built, so it only affects actors built afterwards.
		_polydata = pd;
		_property = prop;
	}

	public void setPointScaleMode( int m )
	{
		_psMode = m;
	}

	public void setPointScalePixelSize( int s )
	{
		_psPixelSize = s;
	}

	public void setPointScaleScalarRange( double[] range )
	{
		_psScalarRange = range;
	}

	public void setPointScaleScalarMapRange( double[] map )
	{
		_psMapRange = map;
	}

	public void setPointScaleScalarName( String scalarName )
	{
		_psScalarName = scalarName;
	}

	public void markArrayForWriting(vtkDataArray array, String name, boolean isVertexData)
	{
		_arraysToWrite.add(new FieldArray(array, name, isVertexData));
	}

	public Color getLineColor()
	{
		return _lineColor;
	}

	public void setLineColor(double[] rgb, double a)
	{
		// Components are floats in 0..1, as the float Color constructor requires; that constructor
		// throws for values outside the range.
		_lineColor = new Color((float) rgb[0], (float) rgb[1], (float) rgb[2], (float) a);
	}

	public void setLineColor(Color c)
	{
		_lineColor = c;
	}

	public Color getFaceColor()
	{
		return _faceColor;
	}

	public void setFaceColor(Color c)
	{
		_faceColor = c;
	}

	public void setFaceColor(double[] rgb, double a)
	{
		_faceColor = new Color((float) rgb[0], (float) rgb[1], (float) rgb[2], (float) a);
	}

	public double getLineWidth()
	{
		return _lineWidth;
	}

	public void setLineWidth(double width)
	{
		_lineWidth = width;
		// A property exists only after the first line or polygon update or after setGeometry;
		// until then only the field holds the width.
		if (_property != null)
			_property.SetLineWidth((float) width);
	}

	public double getPointSize()
	{
		return _pointSize;
	}

	public void setPointSize(double size)
	{
		_pointSize = size;
	}

	//true if wireframe rendering is activated
	public boolean getShowEdges()
	{
		return _showEdges;
	}

	public void setShowEdges(boolean show)
	{
		_showEdges = show;
	}

	//true if surface rendering is activated
	public boolean getShowFaces()
	{
		return _showFaces;
	}

	public void setShowFaces(boolean show)
	{
		_showFaces = show;
	}

	public boolean getSmoothShading()
	{
		return _smoothShading;
	}
	
	public void setSmoothShading(boolean smooth)
	{
		_smoothShading = smooth;
	}

	public boolean getContour()
	{
		return _contour;
	}

	public void setContour(boolean contour)
	{
		_contour = contour;
	}

	public boolean getIgnoreClip()
	{
		return _ignoreClip;
	}

	public void setIgnoreClip(boolean ignore)
	{
		_ignoreClip = ignore;
	}

	public void setLighting( double ambient, double diffuse, double specular, double specularPower )
	{
		_ambient = ambient;
		_diffuse = diffuse;
		_specular = specular;
		_specularPower = specularPower;
	}
	
	// ===========================================================================
	// Data Readers
	// ===========================================================================

	public void setPoints(float[] pts)
	{
		vtkPoints vtkpts = new vtkPoints();
		vtkFloatArray vtkdata = new vtkFloatArray();
		vtkdata.SetNumberOfComponents(3);
		// Points are packed x, y, z, so the tuple count is the array length over 3; a length of 12
		// gives 4 points.
		vtkdata.SetNumberOfTuples(pts.length / 3);
		vtkdata.SetJavaArray(pts);
		vtkpts.SetData(vtkdata);
		_polydata.SetPoints(vtkpts);
	}

	public int setFaces(int[] faces)
	{
		vtkCellArray cells = new vtkCellArray();
		int nFaces = countItemsInList(faces);
		// SetCells takes the cell count together with the flat count-plus-ids list unchanged.
		cells.SetCells(nFaces, intArray2idArray(faces));
		_polydata.SetPolys(cells);
		return nFaces;
	}

	public int setVerts(int[] verts)
	{
		vtkCellArray cells = new vtkCellArray();
		int nVerts = countItemsInList(verts);
		cells.SetCells(nVerts, intArray2idArray(verts));
		_polydata.SetVerts(cells);
		return nVerts;
	}

	public int setLines(int[] lines)
	{
		vtkCellArray cells = new vtkCellArray();
		int nLines = countItemsInList(lines);
		cells.SetCells(nLines, intArray2idArray(lines));
		_polydata.SetLines(cells);
		return nLines;
	}

	public int setStrips(int[] strips)
	{
		vtkCellArray cells = new vtkCellArray();
		int nStrips = countItemsInList(strips);
		cells.SetCells(nStrips, intArray2idArray(strips));
		_polydata.SetStrips(cells);
		return nStrips;
	}

	public void addVertexArray(String name, int dims, float[] scalars)
	{
		// dims is the component count, so the tuple count is scalars.length divided by dims.
		vtkFloatArray array = floats2vtkArray(scalars, dims);
		array.SetName(name);
		_polydata.GetPointData().AddArray(array);
		_array2dims.put(name, dims);
	}

	public void addFaceArray(String name, int dims, float[] scalars)
	{
		vtkFloatArray array = floats2vtkArray(scalars, dims);
		array.SetName(name);
		_polydata.GetCellData().AddArray(array);

		_array2dims.put(name, dims);
	}

	/**
	 * Cell lists hold a count followed by that many point ids. Example: [3, 0, 1, 2, 2, 3, 4]
	 * reads count 3, jumps to index 4, reads count 2, ends at 7 and returns 2; if a count runs
	 * past the end, a message is printed and the tally is still returned.
	 */
	private int countItemsInList( int[] list )
	{
		int i = 0, n = 0;
		while ( i < list.length ){
			int nPts = list[i++];
			i += nPts;
			n++;
		}
		if (i != list.length)
			System.out.println("Internal Error:  GeometryItem.countItemsInList():  i is " + i
							   + ", should be " + list.length);
		return n;
	}

	private vtkFloatArray floats2vtkArray( float[] fAry, int nComponents )
	{
		vtkFloatArray data = new vtkFloatArray();
		data.SetNumberOfComponents( nComponents );
		data.SetNumberOfTuples( fAry.length / nComponents );
		data.SetJavaArray( fAry );
		return data;
	}

	private vtkIdTypeArray intArray2idArray(int[] iAry)
	{
		vtkIdTypeArray ids = new vtkIdTypeArray();
		// The id array is sized first, then InsertValue fills each slot, widening each int to a
		// VTK id.
		ids.SetNumberOfValues(iAry.length);
		for (int i = 0; i < iAry.length; i++)
			ids.InsertValue(i, iAry[i]);
		return ids;
	}

	// ===========================================================================
	// File Writers
	// ===========================================================================

	public SVElement write( SceneFileWriter out, SVElement e, String path ) throws Exception
	{
		// A caller may pass its own element; otherwise a geometry element is made, and the
		// superclass writes its attributes before these.
		if( e == null )
			e = new SVElement( XML_ENTITY );
		e = super.write( out, e, path );

		e.setAttribute("version", VERSION);
		e.setAttribute(XML_ATTRIB_LINE_COLOR, _lineColor);
		e.setAttribute(XML_ATTRIB_FACE_COLOR, _faceColor);
		// The written line width comes from the property when there is one, else from _lineWidth
		// (a point item, or an item read and not yet updated).
		e.setAttribute(XML_ATTRIB_LINE_WIDTH, _property != null ? _property.GetLineWidth() : _lineWidth );
		e.setAttribute(XML_ATTRIB_SHOW_EDGES, _showEdges);
		e.setAttribute(XML_ATTRIB_SHOW_FACES, _showFaces);
		e.setAttribute(XML_ATTRIB_SMOOTH_SHADING, _smoothShading);
		e.setAttribute(XML_ATTRIB_CONTOUR, _contour);
		e.setAttribute(XML_ATTRIB_AMBIENT, _ambient);
		e.setAttribute(XML_ATTRIB_DIFFUSE, _diffuse);
		e.setAttribute(XML_ATTRIB_SPECULAR, _specular);
		e.setAttribute(XML_ATTRIB_SPECULAR_POWER, _specularPower);
		e.setAttribute(XML_ATTRIB_IGNORE_CLIP, _ignoreClip);
		e.setAttribute(XML_ATTRIB_POINT_SIZE, _pointSize);

		//write geometry to file
		path += ( "/" + getName() );
		// Each item's binary files go in a folder named after the item, e.g.
		// parent/item/points.float[].
		String ptFile = path + "/" + POINTS_FILE;
		String vertsFile = path + "/" + VERTS_FILE;
		String linesFile = path + "/" + LINES_FILE;
		String stripsFile = path + "/" + STRIPS_FILE;
		String polysFile = path + "/" + POLYS_FILE;

		//add the points
		out.add(ptFile, vtkArray2bytes(_polydata.GetPoints().GetData()));
		// Points are written for every item, so read can require the points attribute; cell lists
		// are written only when non-empty, and read skips any whose attribute is absent.
		e.setAttribute(XML_ATTRIB_POINTS, ptFile);

		int nVerts = (int) _polydata.GetNumberOfVerts();
		int nLines = (int) _polydata.GetNumberOfLines();
		int nStrips = (int) _polydata.GetNumberOfStrips();
		int nPolys = (int) _polydata.GetNumberOfPolys();

		if (nVerts > 0) {
			out.add(vertsFile, vtkArray2bytes(_polydata.GetVerts().GetData()));
			e.setAttribute(XML_ATTRIB_VERTS, vertsFile);
		}

		if (nLines > 0) {
			out.add(linesFile, vtkArray2bytes(_polydata.GetLines().GetData()));
			e.setAttribute(XML_ATTRIB_LINES, linesFile);
		}

		if (nStrips > 0) {
			out.add(stripsFile, vtkArray2bytes(_polydata.GetStrips().GetData()));
			e.setAttribute(XML_ATTRIB_STRIPS, stripsFile);
		}

		if (nPolys > 0) {
			out.add(polysFile, vtkArray2bytes(_polydata.GetPolys().GetData()));
			e.setAttribute(XML_ATTRIB_POLYS, polysFile);
		}

		// write out the field arrays
		if (!_arraysToWrite.isEmpty()) {
			for (FieldArray f : _arraysToWrite) {
				String arrayName = f.name;
				// Each marked array gets its own file named after the array, plus a child element
				// recording its name, component count and whether it is point data.
				String file = path + "/" + arrayName + ".float[]";

				out.add( file, vtkArray2bytes( f.vtkarray ) );
				SVElement a = new SVElement( XML_ARRAY_ENTITY );
				a.setAttribute( XML_ATTRIB_ARRAY_NAME, arrayName );
				a.setAttribute( XML_ATTRIB_ARRAY_VERTEX, f.isVertexData );
				a.setAttribute( XML_ATTRIB_ARRAY_DIM, f.vtkarray.GetNumberOfComponents() );
                		a.setAttribute(XML_ATTRIB_ARRAY_DATA, file);
				e.addContent( a );
			}
		}

		// Point-scale settings are written only when moved off their -1 or null defaults; read
		// checks for each attribute, so the defaults survive a round trip.
		if( _psMode != -1 )
			e.setAttribute( XML_ATTRIB_PSCALE_MODE, _psMode );
		if( _psPixelSize != -1 )
			e.setAttribute( XML_ATTRIB_PSCALE_PIXEL_SIZE, _psPixelSize );			
		if( _psScalarRange != null )
			e.set2TupleAttribute( XML_ATTRIB_PSCALE_SCALAR_RANGE, _psScalarRange );
		if( _psMapRange != null )
			e.set2TupleAttribute( XML_ATTRIB_PSCALE_SCALAR_MAP_RANGE, _psMapRange );
		if( _psScalarName != null )
			e.setAttribute( XML_ATTRIB_PSCALE_SCALAR_NAME, _psScalarName );

		return e;
	}

	/**
	 * Serializes the tuples of a vtk data array as a sequence of floats,
	 * every component of each tuple in turn.
	 * 
	 * @param vtkdata the array to serialize
	 * @return the serialized bytes
	 */
	private byte[] vtkArray2bytes(vtkDataArray vtkdata)
	{
		int components = vtkdata.GetNumberOfComponents();
		int n = (int) vtkdata.GetNumberOfTuples();
		// Each value takes 4 bytes in ByteBuffer's default big-endian order; 10 tuples of 3
		// components need 120 bytes.
		ByteBuffer data = ByteBuffer.allocate(4 * n * components);
		// Single-component arrays use GetTuple1, while wider ones are written component by
		// component within each tuple.
		if (components == 1) {
			for (int i = 0; i < n; i++)
				data.putFloat((float) vtkdata.GetTuple1(i));
		} else {
			for (int i = 0; i < n; i++) {
				for (int c = 0; c < components; c++)
					data.putFloat((float) vtkdata.GetComponent(i, c));
			}
		}
		return data.array();
	}

	private byte[] vtkArray2bytes(vtkIdTypeArray vtkdata)
	{
		int size = (int) vtkdata.GetNumberOfTuples();
		// Ids are narrowed to 32-bit ints, one 4-byte value per id.
		ByteBuffer data = ByteBuffer.allocate(4 * size);
		for (int i = 0; i < size; i++)
			data.putInt((int) vtkdata.GetValue(i));
		return data.array();
	}

	public void read( SceneFileReader in, SVElement e ) throws Exception
	{
		// Older or equal versions are accepted; a higher version stops the read before any state
		// changes.
		if( e.getIntAttribute( "version" ) > VERSION )
			throw new FutureVersionException();
		else{
			super.read( in, e );

			setLineColor( e.getColorAttribute( XML_ATTRIB_LINE_COLOR ) );
			setFaceColor( e.getColorAttribute( XML_ATTRIB_FACE_COLOR ) );
			// setLineWidth only stores the width here unless a property already exists.
			setLineWidth( e.getDoubleAttribute( XML_ATTRIB_LINE_WIDTH ) );
			setShowEdges( e.getBooleanAttribute( XML_ATTRIB_SHOW_EDGES ) );
			setShowFaces( e.getBooleanAttribute( XML_ATTRIB_SHOW_FACES ) );
			setSmoothShading( e.getBooleanAttribute( XML_ATTRIB_SMOOTH_SHADING ) );
			setContour( e.getBooleanAttribute( XML_ATTRIB_CONTOUR ) );
			setLighting(
					e.getDoubleAttribute( XML_ATTRIB_AMBIENT ),
					e.getDoubleAttribute( XML_ATTRIB_DIFFUSE ),
					e.getDoubleAttribute( XML_ATTRIB_SPECULAR ),
					e.getDoubleAttribute( XML_ATTRIB_SPECULAR_POWER ) );
			setIgnoreClip( e.getBooleanAttribute(XML_ATTRIB_IGNORE_CLIP ) );

			//set point size if it is in the file 
			if( e.getStringAttribute( XML_ATTRIB_POINT_SIZE ) != null )
				setPointSize( e.getDoubleAttribute( XML_ATTRIB_POINT_SIZE ) );

			//update point sprite properties if present
			if( e.getElement().hasAttribute( XML_ATTRIB_PSCALE_MODE ) )
				setPointScaleMode( e.getIntAttribute( XML_ATTRIB_PSCALE_MODE ) );
			if( e.getElement().hasAttribute( XML_ATTRIB_PSCALE_PIXEL_SIZE ) )
				setPointScalePixelSize( e.getIntAttribute( XML_ATTRIB_PSCALE_PIXEL_SIZE ) );
			if( e.getElement().hasAttribute( XML_ATTRIB_PSCALE_SCALAR_NAME ) )
				setPointScaleScalarName( e.getStringAttribute( XML_ATTRIB_PSCALE_SCALAR_NAME ) );
			// Each range is set only when the attribute yields a value; otherwise the current
			// value stays.
			double[] origRange = e.get2TupleAttribute( XML_ATTRIB_PSCALE_SCALAR_RANGE  );
			double[] mapRange = e.get2TupleAttribute( XML_ATTRIB_PSCALE_SCALAR_MAP_RANGE  );
			if( origRange != null )
				setPointScaleScalarRange( origRange );
			if( mapRange != null )
				setPointScaleScalarMapRange( mapRange );
			
			//set the geometry

			String file = e.getStringAttribute( XML_ATTRIB_POINTS );
			// Points are loaded before the cell lists, whose ids index into them.
			setPoints( in.getFloatArray( file ) );
			if( ( file = e.getStringAttribute( XML_ATTRIB_VERTS ) ) != null )
				setVerts( in.getIntArray( file ) );
			if( ( file = e.getStringAttribute( XML_ATTRIB_LINES ) ) != null )
					setLines( in.getIntArray( file ) );
			if( ( file = e.getStringAttribute( XML_ATTRIB_STRIPS ) ) != null )
				setStrips( in.getIntArray( file ) );
			if( ( file = e.getStringAttribute( XML_ATTRIB_POLYS ) ) != null )
				setFaces( in.getIntArray( file ) );

			for( SVElement child : e.getChildren() ){
				if( child.getName().equals( XML_ARRAY_ENTITY ) ){
					int dims = child.getIntAttribute( XML_ATTRIB_ARRAY_DIM );
					String name = child.getStringAttribute( XML_ATTRIB_ARRAY_NAME );
					file = child.getStringAttribute( XML_ATTRIB_ARRAY_DATA );
					float[] data = in.getFloatArray( file );
					//3-component arrays are reduced to their magnitudes
					if( dims == 3 ){
						float[] mag = new float[ data.length / 3 ];
						for( int i = 0; i < mag.length; i++ )
							mag[i] = (float)Math.sqrt( data[ 3 * i ] * data[ 3 * i] + data[ 3 * i + 1 ] * data[ 3 * i + 1 ]
									+ data[ 3 * i + 2 ] * data[ 3 * i + 2 ] );
						data = mag;
						dims = 1;
					}

					if( child.getBooleanAttribute( XML_ATTRIB_ARRAY_VERTEX ) )
						addVertexArray( name, dims, data );
					else
						addFaceArray( name, dims, data );
				}
			}
			
			// Order decides the type: any polys or strips make the item polygons even when lines
			// are present too, lines alone make it lines, and anything else, including vertex-only
			// data, becomes points.
			if( polyDataContainsTriangles( _polydata ) ){
				_geometry = GPrimitive.Polygons;
				
				//compute normals for the polygons only if the
				//polydata contains no lines
				if( !polyDataContainsLines( _polydata ) ){
					vtkPolyDataNormals pdNormals = new vtkPolyDataNormals();
					pdNormals.SetInputData( _polydata );
					// Consistency reorders polygon winding so neighbouring normals agree before
					// they are copied back.
					pdNormals.ConsistencyOn();
					if( _smoothShading ){										
						pdNormals.ComputeCellNormalsOff();	
						pdNormals.ComputePointNormalsOn();
						pdNormals.Update();
						// Only the normals are copied into _polydata, so the item keeps its own
						// polydata object and arrays rather than the filter output.
						_polydata.GetPointData().SetNormals( pdNormals.GetOutput().GetPointData().GetNormals() );
					}
					else{
						pdNormals.ComputeCellNormalsOn();
						pdNormals.ComputePointNormalsOff();
						pdNormals.Update();
						_polydata.GetCellData().SetNormals( pdNormals.GetOutput().GetCellData().GetNormals() );
					}
				}
			}
			else if( polyDataContainsLines( _polydata ) )
				_geometry = GPrimitive.Lines;
			else
				_geometry = GPrimitive.Points;
		}
		// Reached only when the read finishes; any exception, including the future-version one,
		// skips it.
		in.increment();
	}
}
