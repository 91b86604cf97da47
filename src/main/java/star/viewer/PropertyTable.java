package star.viewer;

/**
 * A model for a table that has two columns: 'property' and 'value'.
 */

class PropertyTable
    extends javax.swing.table.AbstractTableModel
{
    /**
     * Arrays longer than this are shown truncated, and their rows become read-only.
     */
    private static int MAX_ELEMENTS = 10;

    /**
     * The observable that is notified whenever a property is modified.
     */
    private java.util.Observable _observable;

    /**
     * _obj may be null!
     */
    private Object _obj;

    /**
     * A list of methods that access the properties of the object in _obj.
     */
    private java.util.Vector<java.lang.reflect.Method> _getters;

    /** Data for the table. A row has a property name, a value, and a
     * read-only flag. Used by getValueAt() and setValueAt().
     */
    private static class Row
    {
        public java.lang.String name;
        public java.lang.String value;
        public boolean readOnly;
    }

    private Row[] _data;

    private java.lang.String[] _headers = { "Property", "Value"};

    /** Controls the precision of real numbers.
     */
    private int _decimalPlaces;

    /**
     * A _decimalPlaces of -1 or less formats Float and Double array elements with toString().
     */
    public PropertyTable
        ( Object obj,
          java.util.Vector<java.lang.reflect.Method> getters,
          int decimalPlaces,
          java.util.Observable observable)

    {
        _observable = observable;
        _obj = obj;
        _getters = getters;
        _decimalPlaces = decimalPlaces;

        initialize();
    }

    /**
     * Initialize this object for a property table.
     */
    private void initialize()
    {
        if ( _obj == null || _getters == null)
            return;

        Debug.println( "getTable()");
        for ( java.lang.reflect.Method m: _getters)
            Debug.println( "   " + m);

        java.lang.Class clazz = _obj.getClass();
        // One extra slot is needed because row 0 holds the class name. Property rows follow in
        // _getters order.
        _data = new Row[ _getters.size() + 1];
        for ( int i = 0; i < _data.length; ++i)
            _data[i] = new Row();

        int i = 0;

        _data[i].name = "Class";
        // Strips the "class " prefix from Class.toString(), so "class a.B" becomes "a.B".
        _data[i].value = clazz.toString().substring( 6);
        _data[i].readOnly = true;
        i += 1;

        ClassInfo ci = ClassCache.get( clazz);
        for ( java.lang.reflect.Method m: _getters)
        {
            String property = ClassInfo.getPropertyName( m);
            _data[i].name = property;
            _data[i].readOnly = true;

            // A row is editable only when ClassInfo paired a setter with this property name.
            if ( ci.getSetter( property) != null)
                _data[i].readOnly = false;

            String val;
            try
            {
                Object o = m.invoke( _obj, new Object[0]);

                if ( o != null && o.getClass().isArray())
                {
                    val = getArrayString( o);

                    // Editing a truncated array would drop the hidden elements, so these rows stay
                    // read-only.
                    if ( val.indexOf( "... ]") >= 0)
                        _data[i].readOnly = true;
                }
                else
                {
                    val = o == null ? "null" : o.toString();
                }
            }
            catch ( Exception e)
            {
                // A failing getter shows the exception's simple name as its value, and the
                // remaining rows are still filled.
                val = e.getClass().getSimpleName();
                java.lang.System.out.println( e);
                e.printStackTrace( System.out);
            }

            _data[i].value = val;
            i += 1;
        }
    }

    public int getRowCount()
    {
        return _data == null ? 0 : _data.length;
    }

    public int getColumnCount()
    {
        return 2;
    }

    /**
     * Read-only cells come back as grey HTML markup rather than the plain string.
     */
    public java.lang.Object getValueAt ( int row, int col)
    {
        java.lang.String s;
        if ( col == 0)
            s = _data[row].name;
        else
            s = _data[row].value;

        if ( _data[row].readOnly)
        {
            return "<html><font color=\"#666666\">" + s + "</font></html>";
        }
        else
        {
            return s;
        }
    }

    public java.lang.String getColumnName ( int col)
    {
        return _headers[col];
    }

    public boolean isCellEditable ( int row, int col)
    {
        return !_data[row].readOnly;
    }

    public void setValueAt ( java.lang.Object newValue, int row, int col)
    {
        // Only editable rows reach this point, and each of those has a setter. The editor's string
        // is converted to the setter's parameter type.
        java.lang.reflect.Method m =
            ClassCache.get( _obj.getClass()).getSetter( _data[row].name);

        assert m != null;

        java.lang.String val = (java.lang.String) newValue;
        Object arg = null;
        java.lang.Class argType = m.getParameterTypes()[0];
        // A malformed number throws NumberFormatException while converting, and is reported
        // below like a failing setter.
        try
        {
            if ( argType.isArray())
            {
                arg = getArrayFromString( val, argType.getComponentType());
            }
            else
            {
                Object prim = convertFromPrimitive( val, argType);
                // For types convertFromPrimitive does not handle, the string itself is passed to
                // the setter.
                if ( prim == null)
                    arg = val;
                else
                    arg = prim;
            }

            m.invoke( _obj, arg);
        }
        catch ( Exception e)
        {
            javax.swing.JOptionPane.showMessageDialog
                ( null,
                  "<html>Internal error while calling:<br>" +
                  m + "<br><br>" + e + "<br><br>" +
                  "(arg.getClass(): " + (arg == null ? null : arg.getClass()) + ")");
        }

        // Observers are notified after the setter runs. The rows are then rebuilt so the table
        // shows the object's new state, and every row is repainted.
        _observable.notifyObservers();

        initialize();
        fireTableRowsUpdated( 0, getRowCount() - 1);
    }

    /** Get a printable string representation of the values for a array object.
     * If the elements are not printable, the class of the first element
     * is shown instead. At most MAX_ELEMENTS values are shown.
     *
     * @param ary an array.
     */
    private java.lang.String getArrayString ( java.lang.Object ary)
    {
        java.lang.Class c;

        int len = ary == null ? 0 : java.lang.reflect.Array.getLength( ary);

        java.lang.String s = "[ ";
        if ( len > 0)
        {
            c = java.lang.reflect.Array.get( ary, 0).getClass();
            // Printability is judged from the class of the first element only.
            if ( ClassInfo.isPrintable( c))
            {
                for ( int j = 0; j < (len > MAX_ELEMENTS ? MAX_ELEMENTS : len); ++j)
                {
                    s = s + getArrayElementString
                        ( java.lang.reflect.Array.get( ary, j));
                    // Each shown element except the array's last gets a comma. Three elements give
                    // "[ 1, 2, 3 ]". With twelve elements the tenth keeps its comma and "... ]"
                    // follows, which is the marker initialize() looks for.
                    if ( j < len - 1)
                        s += ",";
                    s += " ";
                }
            }
            else
            {
                s = s + java.lang.reflect.Array.get( ary, 0).getClass().toString() +
                    " ";
            }
        }
        else
            s += "empty ";

        if ( len > MAX_ELEMENTS)
            s += "... ";
        s += "]";
        return s;
    }

    /** Based on the class of the object, return a string representation of
     * the value of the object. The precision of real numbers is controlled
     * by the value of the instance variable _decimalPlaces.
     */
    private java.lang.String getArrayElementString ( java.lang.Object o)
    {
        java.lang.Class clazz = o.getClass();
        if ( clazz.equals( java.lang.Double.class) &&
             _decimalPlaces > -1)
        {
            // Builds the pattern first, so _decimalPlaces 3 gives "%.3f" and 1.23456 becomes
            // "1.235". The decimal point is always '.', since a comma separates the elements.
            return java.lang.String.format
                ( java.util.Locale.US, java.lang.String.format( "%%.%df", _decimalPlaces),
                  o);
        }
        else if ( clazz.equals( java.lang.Float.class) &&
                  _decimalPlaces > -1)
        {
            return java.lang.String.format
                ( java.util.Locale.US, java.lang.String.format( "%%.%df", _decimalPlaces),
                  o);
        }
        else
        {
            return o.toString();
        }
    }

    private java.lang.Object getArrayFromString
        ( java.lang.String s,
          java.lang.Class type)
    {
        if ( type.equals( java.lang.String.class))
            return getStringArrayFromString( s);
        else
            return getNumericArrayFromString( s, type);
    }

    private java.lang.Object getNumericArrayFromString
        ( java.lang.String s,
          java.lang.Class type)
    {
        int i;
        java.lang.String num;
        java.util.Vector<java.lang.String> nums = new java.util.Vector<java.lang.String>();

        // Skips the first and last characters, the brackets. Runs of digits, signs, '.', 'e' and
        // 'E' form numbers, and any other character separates them. "[ 1.5, -2e3 ]" yields "1.5"
        // and "-2e3".
        i = 1;
        while ( i < s.length() - 1)
        {
            char c = s.charAt( i);
            num = "";
            while ( (( c >= '0' && c <= '9') ||
                     c == '-' || c == '+' || c == '.' ||
                     c == 'e' || c == 'E') && i < s.length() - 1)
            {
                num += c;
                ++i;
                c = s.charAt( i);
            }

            if ( num.length() > 0)
                nums.add( num);

            // skip the separator character
            ++i;
        }

        java.lang.Object ary =
            java.lang.reflect.Array.newInstance( type, nums.size());
        // Each token is converted to the component type and stored in the new array.
        for ( i = 0; i < nums.size(); ++i)
            java.lang.reflect.Array.set
                ( ary, i, convertFromPrimitive( nums.get( i), type));
        java.lang.System.out.println
            ( "getNumericArrayFromString:  type: " +
              type + ", " + ary + ", " +
              new double[] { 1.0, 2.0});
        return ary;
    }

    private java.lang.Object getStringArrayFromString ( java.lang.String s)
    {
        // Takes the text between the brackets and keeps the pieces that sit inside double quotes.
        // "[\"a\", \"b\"]" yields a and b. A string containing a quote cannot be expressed this
        // way.
        java.lang.String[] splits = s.substring( 1, s.length() - 1).split( "\"");
        java.util.Vector<java.lang.String> strings = new java.util.Vector<java.lang.String>();

        for ( int i = 1; i < splits.length; i += 2)
            strings.add( splits[i]);

        return strings.toArray( new java.lang.String[0]);
    }

    /**
     * decode() accepts hex and octal, so "0x10" gives 16 and "010" gives 8. Malformed numbers
     * throw NumberFormatException. Boolean.valueOf gives false for anything other than "true",
     * ignoring case. Returns null for types it does not handle.
     */
    private java.lang.Object convertFromPrimitive
        ( java.lang.String val,
          java.lang.Class clazz)
    {
        if ( clazz.equals( boolean.class) || clazz.equals( java.lang.Boolean.class))
            return java.lang.Boolean.valueOf( val);
        else if ( clazz.equals( byte.class) || clazz.equals( java.lang.Byte.class))
            return java.lang.Byte.decode( val);
        else if ( clazz.equals( short.class) || clazz.equals( java.lang.Short.class))
            return java.lang.Short.decode( val);
        else if ( clazz.equals( int.class) || clazz.equals( java.lang.Integer.class))
            return java.lang.Integer.decode( val);
        else if ( clazz.equals( long.class) || clazz.equals( java.lang.Long.class))
            return java.lang.Long.decode( val);
        else if ( clazz.equals( float.class) || clazz.equals( java.lang.Float.class))
            return java.lang.Float.valueOf( val);
        else if ( clazz.equals( double.class) || clazz.equals( java.lang.Double.class))
            return java.lang.Double.valueOf( val);
        else
            return null;
    }
}
