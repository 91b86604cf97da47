/*
 * Scans a class by reflection once, at construction, and sorts its public methods into views used
 * by the property viewer. Zero-argument get methods returning primitives, enums, boxed numbers,
 * String, Color or arrays become getters, ordered from the class up its superclass chain. Get
 * methods returning star.scenefile or vtk types become child getters. A set method is kept only
 * when it takes exactly the type its matching getter returns. Getters and setters are paired by
 * property name, which is the method name minus its three-letter prefix.
 */
package star.viewer;

import java.lang.reflect.Method;
import java.util.Vector;

import star.scenefile.AssemblyItem;

/** A container for information about a java class. */

class ClassInfo
{
    /**
     * Kept after construction so getSetters can rescan the public methods.
     */
    private java.lang.Class _clazz;

    /** A list of "getter" methods for this class, sorted from the class
     * itself to its ancestors, and then alphabetically within an ancestry.
     */
    private java.util.Vector<java.lang.reflect.Method> _getters =
        new java.util.Vector<java.lang.reflect.Method>();

    /** A list of "getter" methods that return star.scenefile or vtk objects.
     */
    private java.util.Vector<java.lang.reflect.Method> _childGetters =
        new java.util.Vector<java.lang.reflect.Method>();

    /** Maps property names to "setter" methods.
     */
    private java.util.TreeMap<String, java.lang.reflect.Method> _property2setter =
        null;

    public ClassInfo ( java.lang.Class clazz)
    {
        _clazz = clazz;

        Debug.print
            ( "Caching class '" + clazz + "'");

        // getMethods includes inherited public methods, so each method's declaring class matters
        // for ordering and duplicate removal below.
        for ( java.lang.reflect.Method m: clazz.getMethods())
        {
            Debug.println( "");
            Debug.print( "   " + m.getDeclaringClass() + "." + m.getName() + "() is ");

            java.lang.Class returnType = m.getReturnType();

            // Only the name prefix and an empty parameter list decide: getBounds() and GetColor()
            // qualify, getBounds(int) does not.
            boolean isGetter = (m.getName().indexOf( "get") == 0
                                ||m.getName().indexOf( "Get") == 0)
                && returnType != null && m.getParameterTypes().length == 0;

            if ( isGetter)
            {
                boolean isPrintable = isPrintable( returnType);
                // Printable values and arrays of any element type become table values; anything
                // else is tested as a possible child object.
                if ( isPrintable || returnType.isArray())
                {
                    // Only GetBounds declared by vtkProp3D itself is excluded; an override
                    // declared in a subclass has another declaring class and is kept.
                    if ( m.getName().equals( "GetBounds")
                         && m.getDeclaringClass().equals( vtk.vtkProp3D.class))
                    {
                        Debug.println( "skipable");
                    }
                    else
                    {
                        Debug.print( "a getter");
                        _getters.add( m);
                    }
                }
                else // !isPrintable
                {
                    // Prefix match on the fully qualified type name, so any type in star.scenefile
                    // or vtk, including subpackages, counts as a child.
                    if ( returnType.getName().indexOf( "star.scenefile.") == 0 ||
                         returnType.getName().indexOf( "vtk.") == 0)
                    {
                        Debug.print( "a child");
                        _childGetters.add( m);
                    }
                    else
                    {
                        Debug.print( "not a child  (" + returnType.getName() + ")");
                    }
                }
            }
            else
            {
                Debug.print( "nothing");
            }
        } // for

        Debug.println( "");

        // Sort the getters and children:

        _getters = sortByAncestry( clazz, _getters);
        // Leaves one child getter per property name, the most derived declaration, sorted by
        // property name; the getters instead keep the declaring-class order set by sortByAncestry.
        _childGetters = removeDuplicates( _childGetters);

        // Must come last, since getSetters pairs setters with the final _getters by property name
        // and return type.
        _property2setter = getSetters();
    }

    /**
     * Return a vector of method objects, which are the getters.
     */
    public Vector<Method> getGetterMethods ()
    {
        // Returns the cached vector itself, so a caller that changes it changes what every later
        // user of this ClassInfo sees.
        return _getters;
    }
    /**
     * Return a Vector of method objects, which are the getters that return
     * objects. Don't include parent objects in the list of children.
     */
    public java.util.Vector<java.lang.reflect.Method> getChildGetters
        ( java.util.TreeSet<java.lang.String> visited)
    {
        java.util.Vector<java.lang.reflect.Method> childGetters =
            new java.util.Vector<java.lang.reflect.Method>();
        for ( java.lang.reflect.Method m: _childGetters)
        {
            // A child getter is skipped when its return type's toString is already in visited,
            // unless that type is AssemblyItem or a supertype of it; such getters are listed every
            // time.
            if ( !visited.contains( m.getReturnType().toString()) ||
                 m.getReturnType().isAssignableFrom( AssemblyItem.class))
            {
                childGetters.add( m);
            }
        }

        Debug.println( "  child getters: ");
        for ( Method m: _childGetters)
            Debug.println( "    " + m.getName());

        return childGetters;
    }

    /**
     * Return the setter method for a property. Null if none.
     */
    public java.lang.reflect.Method getSetter ( java.lang.String property)
    {
        // Null both before the constructor fills the map and for a property with no matching
        // setter.
        if ( _property2setter == null)
            return null;

        return _property2setter.get( property);
    }

    /**
     * Return a TreeMap that maps property names to setters.
     */
    private java.util.TreeMap<java.lang.String,java.lang.reflect.Method> getSetters()
    {
        java.util.TreeMap<java.lang.String, java.lang.reflect.Method> setterMap =
            new java.util.TreeMap<java.lang.String, java.lang.reflect.Method>();
        java.util.TreeMap<java.lang.String, java.lang.reflect.Method> getterMap =
            new java.util.TreeMap<java.lang.String, java.lang.reflect.Method>();

        // getColor and GetColor both map to "Color"; whichever comes later in _getters wins.
        for ( java.lang.reflect.Method g: _getters)
            getterMap.put( getPropertyName( g), g);

        java.util.Vector<java.lang.reflect.Method> setters =
            new java.util.Vector<java.lang.reflect.Method>();

        for ( java.lang.reflect.Method m: _clazz.getMethods())
        {
            if ( m.getName().indexOf( "set") == 0 || m.getName().indexOf( "Set") == 0)
            {
                Method getter = getterMap.get( getPropertyName( m));
                if ( getter != null)
                {
                    java.lang.Class type = getter.getReturnType();

                    // Needs exactly one parameter of the getter's exact return type:
                    // setRadius(double) pairs with double getRadius(), while setRadius(Double) or
                    // setRadius(int) does not.
                    if ( m.getParameterTypes().length == 1 &&
                         m.getParameterTypes()[0].equals( type))
                        setters.add( m);
                }
            }
        }

        setters = removeDuplicates( setters);

        for ( java.lang.reflect.Method m: setters)
            setterMap.put( getPropertyName( m), m);

        return setterMap;
    }

    /** Given a set of get or set methods as input, prune from the list those
     * methods that are similar and belong to an ancestor class.
     */
    public static java.util.Vector<java.lang.reflect.Method> removeDuplicates
        ( java.util.Vector<java.lang.reflect.Method> in)
    {
        /* Build a map from property names to the methods. Remember
         * the most derived methods.
         */
        java.util.TreeMap<java.lang.String, java.lang.reflect.Method> methods =
            new java.util.TreeMap<java.lang.String, java.lang.reflect.Method>();

        // Keeps, per property name, the first method seen unless a later one is declared in the
        // same class or a subclass of it. For class A and its subclass B both declaring setColor,
        // B's wins in either input order; two unrelated declarations keep the first.
        for ( java.lang.reflect.Method m: in)
        {
            String name = getPropertyName( m);
            java.lang.Class c = null;

            java.lang.reflect.Method mm = methods.get( name);
            if ( mm != null)
                c = mm.getDeclaringClass();

            if ( c == null)
                methods.put( name, m);
            else if ( c.isAssignableFrom( m.getDeclaringClass()))
                methods.put( name, m);
        }

        /* Build the output from the map.
         */
        java.util.Vector<java.lang.reflect.Method> output =
            new java.util.Vector<java.lang.reflect.Method>();
        for ( java.lang.reflect.Method m: methods.values())
            output.add( m);

        java.util.Collections.sort
            ( output,
              new java.util.Comparator<java.lang.reflect.Method>()
              {
                  public int compare
                      ( java.lang.reflect.Method m1,
                        java.lang.reflect.Method m2)
                  {
                      return getPropertyName( m1).compareTo( getPropertyName( m2));
                  }
              });
        return output;
    }

    public static String getPropertyName ( java.lang.reflect.Method m)
    {
        // Drops the first three characters, so GetOpacity and setOpacity both give "Opacity".
        return m.getName().substring( 3);
    }

    public static boolean isPrintable ( java.lang.Class clazz)
    {
        // Compares exact class names, so a subclass of java.awt.Color does not count as printable.
        if ( clazz.isPrimitive() ||
             clazz.isEnum() ||
             clazz.getName().equals( "java.lang.Byte") ||
             clazz.getName().equals( "java.lang.Short") ||
             clazz.getName().equals( "java.lang.Integer") ||
             clazz.getName().equals( "java.lang.Long") ||
             clazz.getName().equals( "java.lang.Float") ||
             clazz.getName().equals( "java.lang.Double") ||
             clazz.getName().equals( "java.lang.String") ||
             clazz.getName().equals( "java.awt.Color"))
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Takes the methods declared by clazz, sorts them by method name, then appends the result for
     * the superclass, stopping below java.lang.Object. For B extends A, B's getters come first,
     * then A's. Methods declared outside this chain, such as in Object or an interface, are left
     * out.
     */
    private Vector<Method> sortByAncestry
        ( java.lang.Class clazz,
          java.util.Vector<java.lang.reflect.Method> methods)
    {
        /* Find methods that belong to this class
         */
        java.util.Vector<java.lang.reflect.Method> these =
            new java.util.Vector<java.lang.reflect.Method>();
        for ( java.lang.reflect.Method m: methods)
            if ( m.getDeclaringClass().equals( clazz))
                these.add( m);

        /* Sort them alphabetically
         */
        java.util.Collections.sort
            ( these,
              new java.util.Comparator<java.lang.reflect.Method>()
              {
                  public int compare
                      ( java.lang.reflect.Method o1, java.lang.reflect.Method o2)
                  {
                      return o1.getName().compareTo( o2.getName());
                  }
              });

        java.lang.Class parent = clazz.getSuperclass();
        java.util.Vector<java.lang.reflect.Method> inherited;
        if ( !parent.getName().equals( "java.lang.Object"))
            inherited = sortByAncestry( parent, methods);
        else
            inherited = new java.util.Vector<java.lang.reflect.Method>();

        these.addAll( inherited);

        return these;
    }
}
