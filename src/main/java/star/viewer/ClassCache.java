/*
 * Memoizes one ClassInfo per class so each class is scanned by reflection only once.
 */
package star.viewer;

class ClassCache
{
    private static java.util.TreeMap<java.lang.String, ClassInfo> _class2info;

    static
    {
        _class2info = new java.util.TreeMap<String, ClassInfo>();
    }

    public static ClassInfo get ( java.lang.Class c)
    {
        // Keyed by the class's toString text, e.g. "class vtk.vtkProp3D", not by the Class object.
        ClassInfo ci = _class2info.get( c.toString());
        if ( ci == null)
        {
            ci = new ClassInfo( c);
            _class2info.put( c.toString(), ci);
        }
        return ci;
    }
}
