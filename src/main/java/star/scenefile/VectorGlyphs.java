package star.scenefile;

/**
 * Glyphs that show vector fields
 */
public class VectorGlyphs extends GeometryItem
{
	public VectorGlyphs(String name)
	{
		super(name);
	}

	/**
	 * Saves the VectorGlyphs item in a scene file
	 */
	public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception
	{
		// With no element passed in, a new one named XML_ENTITY is created.
		if (e == null)
			e = new SVElement(XML_ENTITY);

		e = super.write(out, e, path);
		e.setAttribute("version", VERSION);
		return e;
	}
	
	/**
	 * Reads VectorGlyphs from a scene file
	 */
	public void read(SceneFileReader in, SVElement e) throws Exception
	{
		// Files written by a newer VERSION throw FutureVersionException. Older or equal versions
		// pass.
		if (e.getIntAttribute("version") > VERSION)
			throw new FutureVersionException();

		super.read(in, e);
	}
	
	/////////////////////////////////////////////////////////////////////

	public final static String XML_ENTITY =	"vectors";
	private static final int VERSION = 1;
}
