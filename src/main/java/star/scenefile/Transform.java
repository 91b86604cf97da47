package star.scenefile;

/**
 * The parent class of all transformations
 */
abstract public class Transform implements Savable
{
	/** How many times to apply the transform */
	public abstract int getRepeats();
	
	/**
	 * Gets a 4x4 vtk matrix representing the nth transformation
	 */
	public abstract double[] getNthMatrix(int n);
}
