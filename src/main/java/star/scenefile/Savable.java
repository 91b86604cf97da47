package star.scenefile;

public interface Savable {
	/**
	 * Format version attribute. Readers reject values newer than their own.
	 */
	public final static String XML_ATTRIB_VERSION = "version";

	/**
	 * 
	 * @param out
	 *            - contains data that can be used for writing the sub-elements
	 */
	public SVElement write(SceneFileWriter out, SVElement e, String path)
			throws Exception;

	/**
	 * 
	 * @param in
	 *            - contains data from previous read()s
	 */
	public void read(SceneFileReader in, SVElement e) throws Exception;
}
