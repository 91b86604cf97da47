package star.scenefile;

/**
 * Objects that have names in the scene graph
 *
 * Most things are scene items
 */
public abstract class SceneItem implements Savable
{
	public SceneItem(String name)
	{
		_name = name;
	}

	/**
	 * Gets the name of the item
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Does any updates required before adding to the renderer
	 */
	public void prepareForRenderWindowAdd(vtk.vtkRenderer r)
	{
	}

	/////////////////////////////////////////////////////////////////////
	//
	// Savable Implementation
	//
	/////////////////////////////////////////////////////////////////////

	public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception
	{
		// e must not be null. Subclasses create the element before calling this.
		e.setAttribute(XML_ATTRIB_NAME, _name);
		return e;
	}
	
	public void read(SceneFileReader in, SVElement e) throws Exception
	{
		// Uses the same attribute key as write, replacing any name given to the constructor.
		_name = e.getStringAttribute(XML_ATTRIB_NAME);
	}

	/////////////////////////////////////////////////////////////////////
	
	private String _name;

	private final static String XML_ATTRIB_NAME = "name";
}
