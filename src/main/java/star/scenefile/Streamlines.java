package star.scenefile;

/**
 * Line paths that follow vector fields
 */
public class Streamlines extends GeometryItem
{
	public Streamlines(String name)
	{
		super(name);
	}

	/**
	 * Saves the streamlines item in a scene file
	 */
	public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception
	{
		// A null element means this item creates its own element, named XML_ENTITY.
		if (e == null)
			e = new SVElement(XML_ENTITY);

		e = super.write(out, e, path);
		e.setAttribute("version", VERSION);
		return e;
	}
	
	/**
	 * Reads streamlines from a scene file
	 */
	public void read(SceneFileReader in, SVElement e) throws Exception
	{
		// Rejects only versions newer than VERSION. Equal or older versions are read.
		if (e.getIntAttribute("version") > VERSION)
			throw new FutureVersionException();

		super.read(in, e);
	}
	
	/////////////////////////////////////////////////////////////////////

	public final static String XML_ENTITY =	"streamlines";
	private static final int VERSION = 1;
}
