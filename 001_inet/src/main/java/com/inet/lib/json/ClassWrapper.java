/*
 * Holds per-type reflection data used when reading JSON into Java objects and writing them back,
 * and keeps one instance per Type in a static concurrent map so later lookups reuse it. getWrapper
 * resolves type variables against a context class before caching, and the raw class derived from
 * the type drives every other lookup. Most members fill a field lazily on first call and reuse it
 * afterwards: the JSON type code, the string conversion mode, the serialized field list, the type
 * arguments and the constructors used to create plain objects, collections, maps and records.
 * Field lists are built per class and merged with the superclass wrapper's list, so wrappers of
 * one hierarchy call into each other. Instance creation and field access run inside privileged
 * actions and call setAccessible, so private constructors and fields can be used.
 */
package com.inet.lib.json;

import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class wraps a custom class or interface to handle for decoding and encoding needs. It stores information of
 * decoding or encoding an object in that class.
 */
public class ClassWrapper
{
    /**
     * Filled by getWrapper; a parameterized type and its raw class are distinct keys and get
     * separate wrappers.
     */
    private final static Map<Type, ClassWrapper> wrapperCache = new ConcurrentHashMap<>();

    /**
     * Marks type arguments as computed but empty, so getTypeArguments can tell "none" (this array)
     * from "not yet computed" (null).
     */
    private static final Type[] EMPTY_TYPES = new Type[0];

    /**
     * JsonType: numbers, Boolean,...
     */
    public static final int JSON_NON_QUOTE = 1;

    /**
     * JsonType: Char, String, Enum, Date,...
     */
    public static final int JSON_QUOTE = 2;

    /**
     * JsonType: Collections, Set, List,...
     */
    public static final int JSON_COLLECTION = 3;

    /**
     * JsonType: Map, Hashmap, SortedHashmap,...
     */
    public static final int JSON_MAP = 4;

    /**
     * JsonType: Array
     */
    public static final int JSON_ARRAY = 5;

    /**
     * JsonType: Enum
     */
    public static final int JSON_ENUM = 6;

    /**
     * JsonType: Objects, Record,...
     */
    public static final int JSON_OBJECT = 7;

    /**
     * JsonType: java.util.Date
     */
    public static final int JSON_DATE = 8;

    /**
     * JsonType: Boolean
     */
    public static final int JSON_BOOLEAN = 9;

    /**
     * JsonType: Byte
     */
    public static final int JSON_BYTE = 10;

    /**
     * JsonType: SHORT
     */
    public static final int JSON_SHORT = 11;

    /**
     * JsonType: INT
     */
    public static final int JSON_INTEGER = 12;

    /**
     * JsonType: LONG
     */
    public static final int JSON_LONG = 13;

    /**
     * JsonType: FLOAT
     */
    public static final int JSON_FLOAT = 14;

    /**
     * JsonType: DOUBLE
     */
    public static final int JSON_DOUBLE = 15;

    /**
     * JsonType: CHAR
     */
    public static final int JSON_CHAR = 16;

    /**
     * JsonType: byte[]
     */
    public static final int JSON_BYTES = 17;

    /**
     * Class with generics removed, produced by toRawClass; all reflective lookups use it.
     */
    @Nonnull
    private final Class<?> rawClass;

    /**
     * Type as passed to the constructor, possibly parameterized; getTypeArguments reads its actual
     * arguments.
     */
    private final Type sourceType;

    /**
     * Maps JSON names, and after a fallback lookup also Java field names, to fields; only hits are
     * stored, misses are not.
     */
    private final Map<String, Field> fieldCache = new ConcurrentHashMap<>();

    /**
     * Set only after a successful creation: the no-arg constructor, a collection or map
     * substitute, or for records the canonical constructor used by newRecordInstance.
     */
    private Constructor<?> noArgConstructor;

    /**
     * Constructor taking an int capacity, or the ArrayList, HashSet or HashMap one; set after its
     * first successful use.
     */
    private Constructor<?> intConstructor;

    /**
     * 0 until initStringConversion runs; then 1 static valueOf(String), 2 first character, 3 text
     * or guessed scalar, 4 enum constant.
     */
    private int stringConversionMode;

    /**
     * Public valueOf(String) found by initStringConversion; it stays set even when the method is
     * not static and mode 3 is chosen.
     */
    private Method valueOfMethod;

    /**
     * Null until computed; an empty array means no arguments and is returned to callers as null.
     */
    private Type[] typeArguments;

    /**
     * Only meaningful after setSubTypeResolver, which also sets objectKind to 2.
     */
    private JsonSubTypeResolver<?> subTypeResolver;

    /**
     * Superclass fields first, then this class's own; built once by getDeclaredFields.
     */
    private DeclaredField[] declaredFields;

    /**
     * 0 means not yet computed; every JSON_ constant is at least 1, so the zero check in
     * getJsonType works as a cache test.
     */
    private int jsonType;

    /**
     * Stays 0 for types that are neither map, record nor resolver-typed.
     */
    private int objectKind;

    /**
     * Record component names in declaration order, matching the canonical constructor's
     * parameters; filled on the first newRecordInstance call and needed by all later ones.
     */
    private String[] recordNames;

    private ClassWrapper( @Nonnull Type clazz )
    {
        // Derived first because the kind tests below need the raw class.
        rawClass = toRawClass( clazz );
        this.sourceType = clazz;
        // object kind: 1 = map, 2 = typed by a sub-type resolver, 3 = record
        if( Map.class.isAssignableFrom( rawClass ) )
        {
            // The map test comes first, so a record that implements Map is treated as a map.
            objectKind = 1;
        }
        else if( rawClass.isRecord() )
        {
            objectKind = 3;
        }
    }

    /**
     * Get the {@link ClassWrapper} for a class or interface. If no {@link ClassWrapper} is found, a new instance is
     * created an stored. But only one ClassWrapper is create per class.
     * 
     * @param clazz the class or interface
     * @param context of the object
     * @return the {@link ClassWrapper} for the class.
     */
    @Nonnull
    public static ClassWrapper getWrapper( @Nonnull Type clazz, @Nullable Type context )
    {
        // Fast path: an already cached wrapper is returned without resolving any type variables.
        ClassWrapper classWrapper = wrapperCache.get( clazz );
        if( classWrapper == null )
        {
            // Only a parameterized type with a context can hold type variables the context binds,
            // e.g. field type List<T> declared in Box<T>, read for an object of class StringBox
            // extends Box<String>.
            if( context != null && clazz instanceof ParameterizedType )
            {
                boolean isNewType = false;
                ParameterizedType pt = (ParameterizedType)clazz;
                // Entries of this array are overwritten below with the resolved types.
                Type[] typeArgs = pt.getActualTypeArguments();
                for( int i = 0; i < typeArgs.length; i++ )
                {
                    Type genericType = typeArgs[i];
                    if( genericType instanceof TypeVariable<?> )
                    {
                        TypeVariable<?> tVar = (TypeVariable<?>)genericType;
                        // Class that declares the variable, Box in the example; the superclass
                        // walk below stops when it reaches it.
                        Class<?> declarator = (Class<?>)tVar.getGenericDeclaration();
                        List<ClassWrapper> suboptions = new ArrayList<>();
                        Type options = context;
                        // Collects wrappers from the context up to, but not including, the
                        // declaring class; in the example the list holds only StringBox, whose
                        // superclass Box ends the loop. If the declarator is never met, the walk
                        // ends at Object's null superclass.
                        do
                        {
                            ClassWrapper wrapper = getWrapper( options, null );
                            suboptions.add( wrapper );
                            options = wrapper.rawClass.getSuperclass();
                        }
                        while( options != null && options != declarator );

                        // Searches from the class nearest the declarator back toward the context
                        // and takes the first wrapper with an argument at the same position i;
                        // StringBox reports [String] from its generic superclass, so T becomes
                        // String.
                        for( int j = suboptions.size() - 1; j >= 0; j-- )
                        {
                            ClassWrapper wrapper = suboptions.get( j );
                            Type[] superClasses = wrapper.getTypeArguments();
                            if( superClasses != null )
                            {
                                if( superClasses.length > i )
                                {
                                    typeArgs[i] = superClasses[i];
                                    isNewType = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Once an argument is resolved, a new parameterized type with the same raw
                    // type replaces clazz, giving List<String> in the example.
                    if( isNewType )
                    {
                        clazz = new JsonParameterizedType( pt.getRawType(), typeArgs );
                    }
                }
            }
            // Void gets a subclass whose newInstance returns null; resolveSubType maps a null
            // resolver answer to Void.class, so that path yields no object rather than a
            // reflective failure.
            classWrapper = clazz != Void.class ? new ClassWrapper( clazz ) : new ClassWrapper( clazz )
            {
                @Override
                @Nonnull
                Object newInstance() throws JsonException
                {
                    return null;
                }
            };
            wrapperCache.put( clazz, classWrapper );
        }
        return classWrapper;
    }

    /**
     * Get the java.lang.Class without any generics and wildcards.
     * 
     * @return the java.lang.Class
     */
    @Nonnull
    public Class<?> getClazz()
    {
        return rawClass;
    }

    /**
     * Find a field by the given name.
     * 
     * @param name the name of the field
     * @return the {@link Field} object or null if the field was not found
     */
    @Nullable
    Field findField( @Nonnull String name )
    {
        // Hit by JSON name, or by Java name stored by an earlier fallback.
        Field field = fieldCache.get( name );
        if( field != null )
        {
            return field;
        }
        // On a miss all serialized fields are added under their JSON names. Superclass fields come
        // first in the list, so when a subclass field has the same JSON name its entry overwrites
        // the superclass one.
        DeclaredField[] declaredFields = getDeclaredFields();
        for( DeclaredField declaredField : declaredFields )
        {
            Field serializedField = declaredField.getField();
            fieldCache.put( declaredField.getName(), serializedField );
        }

        field = fieldCache.get( name );
        if( field != null )
        {
            return field;
        }
        // Fallback by Java field name, walking up the superclasses; it also finds fields left out
        // of the serialized list, such as static or transient ones, makes them accessible and
        // caches them. Returns null when no class in the chain declares the name, and that miss is
        // not cached.
        return AccessController.doPrivileged( new PrivilegedAction<Field>()
        {
            @Override
            public Field run()
            {
                Class<?> currentClass = rawClass;
                while( currentClass != null )
                {
                    try
                    {
                        Field f = currentClass.getDeclaredField( name );
                        f.setAccessible( true );
                        fieldCache.put( name, f );
                        return f;
                    }
                    catch( NoSuchFieldException e )
                    {
                        currentClass = currentClass.getSuperclass();
                    }
                }
                return null;
            }
        } );
    }

    /**
     * Chooses how convertValue turns text into this type; Character, String and enums are decided
     * before the general valueOf lookup, so enums get mode 4 even though they also have a static
     * valueOf(String).
     */
    private void initStringConversion() throws JsonException
    {
        if( rawClass == Character.class || rawClass == Character.TYPE )
        {
            stringConversionMode = 2;
        }
        else if( rawClass == String.class )
        {
            stringConversionMode = 3;
        }
        else if( Enum.class.isAssignableFrom( rawClass ) )
        {
            stringConversionMode = 4;
        }
        else
        {
            try
            {
                // getMethod sees only public methods, inherited ones included; a missing method
                // lands in the catch and selects mode 3.
                valueOfMethod = rawClass.getMethod( "valueOf", String.class );
                // A public instance valueOf can't be called without an object, so it selects mode
                // 3 instead.
                if( ( valueOfMethod.getModifiers() & Modifier.STATIC ) > 0 )
                {
                    stringConversionMode = 1;
                }
                else
                {
                    stringConversionMode = 3;
                }
            }
            catch( Exception e )
            {
                stringConversionMode = 3;
                //no valueOf method found
            }
        }
    }

    /*
     * Check if the class has a static valueOf(String) factory method.
     */
    boolean isValueOfFactory()
    {
        // Mode 0 means not yet initialized; after the call the mode is 1 to 4.
        if( stringConversionMode == 0 )
        {
            initStringConversion();
        }
        return stringConversionMode == 1;
    }

    @Nullable
    Object convertValue( String value, boolean allowAutoboxing ) throws JsonException
    {
        // Mode 0 reaches default, initializes and calls itself once; the second call always hits
        // one of the cases 1 to 4.
        switch( stringConversionMode )
        {
            case 1:
                try
                {
                    // Static call, so the receiver is null; e.g. for Integer the text "42" gives
                    // 42 while "x" ends in the catch.
                    return valueOfMethod.invoke( null, value );
                }
                catch( Exception e )
                {
                    // Keeps the reflective failure as cause of the JsonException.
                    throw (JsonException)new JsonException( "Value '" + value + "' can't convert to type: " + rawClass ).initCause( e );
                }
            case 2:
                // Only the first character is used, so "ab" gives 'a'; an empty value makes charAt
                // throw.
                return value.charAt( 0 );
            case 3:
                // With autoboxing allowed the text is returned unchanged.
                if( allowAutoboxing )
                {
                    return value;
                }
                else
                {
                    // Otherwise the text is guessed as a boolean or the narrowest number that
                    // parses: "7" gives Integer 7, "3000000000" overflows int and gives Long,
                    // "1.5" fails both and gives Double 1.5; anything else throws.
                    switch( value )
                    {
                        case "false":
                            return Boolean.FALSE;
                        case "true":
                            return Boolean.TRUE;
                        default:
                            try
                            {
                                return Integer.valueOf( value );
                            }
                            catch( NumberFormatException e1 )
                            {
                                try
                                {
                                    return Long.valueOf( value );
                                }
                                catch( NumberFormatException e2 )
                                {
                                    try
                                    {
                                        return Double.valueOf( value );
                                    }
                                    catch( NumberFormatException e3 )
                                    {
                                        throw new JsonException( "Value '" + value + "' can't convert to type: " + rawClass );
                                    }
                                }
                            }
                    }
                }
            case 4:
                // The raw Class cast lets Enum.valueOf accept a type known only at runtime; an
                // unknown constant name throws IllegalArgumentException.
                return Enum.valueOf( (Class)rawClass, value );
            default:
                initStringConversion();
                return convertValue( value, allowAutoboxing );
        }
    }

    /**
     * Create an instance of the current object via its no-arg constructor, which may be private. Interfaces for lists,
     * sets and maps are created as ArrayList, HashSet or HashMap.
     * 
     * @return the new instance
     * @throws JsonException if the {@link Class} doesn't have an empty constructor or an exception will be thrown by
     *             the constructor.
     */
    @Nonnull
    Object newInstance() throws JsonException
    {

        try
        {
            // True on the first call, and on every call until one creation has succeeded.
            if( noArgConstructor == null )
            {
                try
                {
                    // first try the no-arg constructor
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {
                        @Override
                        public Object run() throws Exception
                        {
                            // Declared constructor, so private ones are found too; setAccessible
                            // makes them callable.
                            Constructor<?> c = rawClass.getDeclaredConstructor();
                            c.setAccessible( true );
                            Object newInstance = c.newInstance();
                            // only if no exception is thrown store the no-arg constructor
                            noArgConstructor = c;
                            return newInstance;
                        }
                    } );
                }
                catch( Exception e )
                {
                    // Creating the type failed, e.g. an interface has no constructor. A type
                    // ArrayList can be assigned to, such as List or Collection, gets an ArrayList;
                    // Set gets a HashSet and Map a HashMap; any other type rethrows the original
                    // exception.
                    if( rawClass.isAssignableFrom( ArrayList.class ) )
                    {
                        //we are a interface which is handled as arraylist
                        noArgConstructor = ArrayList.class.getConstructor();
                    }
                    else if( rawClass.isAssignableFrom( Set.class ) )
                    {
                        noArgConstructor = HashSet.class.getConstructor();
                    }
                    else if( rawClass.isAssignableFrom( Map.class ) )
                    {
                        noArgConstructor = HashMap.class.getConstructor();
                    }
                    else
                    {
                        // A PrivilegedActionException rethrown here is unwrapped to its cause by
                        // the catch below.
                        throw e;
                    }
                }
            }
            // Uses the stored constructor; right after a fallback this creates the first instance
            // of the substitute class.
            return noArgConstructor.newInstance();
        }
        catch( PrivilegedActionException e )
        {
            // Unwraps the privileged wrapper so the JsonException carries the reflective error
            // itself, for example an InvocationTargetException from a constructor that threw.
            throw JsonException.create( e.getCause() );
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    @Nonnull
    Object newRecordInstance( @Nonnull Map<String, Object> values ) throws JsonException
    {
        try
        {
            // Unlike newInstance there is no fallback; a failure on the first call leaves the
            // constructor unset, so the next call searches again.
            if( noArgConstructor == null )
            {
                // first call: find the canonical constructor of the record
                return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                {
                    @Override
                    public Object run() throws Exception
                    {
                        // Component order matches the canonical constructor's parameter order, so
                        // the component types locate that constructor.
                        RecordComponent[] recordComponents = rawClass.getRecordComponents();
                        Class<?>[] componentTypes = new Class[recordComponents.length];
                        // Filled before the constructor lookup; later calls read it only once
                        // noArgConstructor has been set.
                        recordNames = new String[recordComponents.length];
                        for( int i = 0; i < recordComponents.length; i++ )
                        {
                            recordNames[i] = recordComponents[i].getName();
                            componentTypes[i] = recordComponents[i].getType();
                        }
                        Constructor<?> c = rawClass.getDeclaredConstructor( componentTypes );
                        c.setAccessible( true );
                        Object[] args = new Object[recordComponents.length];
                        for( int i = 0; i < recordComponents.length; i++ )
                        {
                            // Values are matched by component name; a missing name passes null,
                            // which fails for a primitive component with IllegalArgumentException
                            // and is reported as JsonException.
                            args[i] = values.get( recordNames[i] );
                        }
                        Object newInstance = c.newInstance( args );
                        // only if no exception is thrown store the constructor
                        noArgConstructor = c;
                        return newInstance;
                    }
                } );
            }
            // Later calls reuse recordNames so the arguments keep the component order.
            Object[] args = new Object[recordNames.length];
            for( int i = 0; i < recordNames.length; i++ )
            {
                args[i] = values.get( recordNames[i] );
            }
            return noArgConstructor.newInstance( args );
        }
        catch( PrivilegedActionException e )
        {
            throw JsonException.create( e.getCause() );
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Create an instance of the current object with a given capacity. This is allowed with {@link Map} and
     * {@link Collection}.
     * 
     * @param capacity the initial capacity
     * @return the new instance
     * @throws JsonException if the {@link Class} doesn't have an constructor with an argument for capacity or an
     *             exception will be thrown by the constructor.
     */
    @Nonnull
    Object newInstanceWithCapacity( final int capacity ) throws JsonException
    {
        try
        {
            // True until one creation with a capacity has succeeded.
            if( intConstructor == null )
            {
                try
                {
                    // first try the int-arg constructor
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {
                        @Override
                        public Object run() throws Exception
                        {
                            // Looks for a declared constructor with a single int parameter, such
                            // as ArrayList(int).
                            Constructor<?> c = rawClass.getDeclaredConstructor( Integer.TYPE );
                            c.setAccessible( true );
                            Object newInstance = c.newInstance( capacity );
                            // only if no exception is thrown store the int-arg constructor
                            intConstructor = c;
                            return newInstance;
                        }
                    } );
                }
                catch( Exception e )
                {
                    // Same substitutes as newInstance, using their capacity constructors.
                    if( rawClass.isAssignableFrom( ArrayList.class ) )
                    {
                        //we are a interface which is handled as arraylist
                        intConstructor = ArrayList.class.getConstructor( Integer.TYPE );
                    }
                    else if( rawClass.isAssignableFrom( Set.class ) )
                    {
                        intConstructor = HashSet.class.getConstructor( Integer.TYPE );
                    }
                    else if( rawClass.isAssignableFrom( Map.class ) )
                    {
                        intConstructor = HashMap.class.getConstructor( Integer.TYPE );
                    }
                    else
                    {
                        throw e;
                    }
                    intConstructor.setAccessible( true );
                }
            }
            // E.g. capacity 16 for a List type creates new ArrayList(16).
            return intConstructor.newInstance( capacity );
        }
        catch( PrivilegedActionException e )
        {
            throw JsonException.create( e.getCause() );
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    @Nonnull
    private Class<?> toRawClass( @Nonnull Type clazz )
    {
        // E.g. Map<String,Integer> yields Map.
        if( clazz instanceof ParameterizedType )
        {
            return (Class<?>)( (ParameterizedType)clazz ).getRawType();
        }
        else if( clazz instanceof GenericArrayType )
        {
            // Generic array such as List<String>[]: the component reduces to List, and an empty
            // array of it supplies List[].class.
            Type type = ( (GenericArrayType)clazz ).getGenericComponentType();
            return Array.newInstance( (Class<?>)toRawClass( type ), 0 ).getClass();
        }
        else
        {
            // Plain class; a wildcard or type variable is not a Class, so this cast throws
            // ClassCastException, which getTypeArguments catches.
            return (Class<?>)clazz;
        }
    }

    /**
     * @return the declaredFields
     */
    @Nonnull
    public DeclaredField[] getDeclaredFields()
    {
        // Built once; the recursion into the superclass wrapper fills those wrappers too.
        if( declaredFields == null )
        {
            AccessController.doPrivileged( new PrivilegedAction<Object>()
            {
                @Override
                public Object run()
                {
                    String name = rawClass.getName();

                    // In debug mode, classes in the com.inet. package tree must carry JsonData;
                    // the check runs before any field is read.
                    if( DebugUtils.DEBUG && name.startsWith( "com.inet." ) && rawClass.getDeclaredAnnotation( JsonData.class ) == null )
                    {
                        throw new JsonException( rawClass + " has no JsonData annotation" );
                    }

                    Field[] fields = null;
                    try
                    {
                        // A class can supply its own public static no-arg getDeclaredFields
                        // returning Field[] to choose its field list; any failure, including an
                        // instance method invoked with a null receiver, is ignored and the
                        // reflective list is used.
                        Method method = rawClass.getMethod( "getDeclaredFields" );
                        fields = (Field[])method.invoke( null );
                    }
                    catch( Throwable e )
                    {
                    }

                    if( fields == null )
                    {
                        fields = rawClass.getDeclaredFields();
                    }

                    for( int i = 0; i < fields.length; i++ )
                    {
                        Field field = fields[i];
                        // 0x80 is the transient modifier bit, so static and transient fields are
                        // dropped.
                        boolean removeField = ( field.getModifiers() & ( Modifier.STATIC | 0x80 ) ) > 0;
                        if( !removeField )
                        {
                            try
                            {
                                // A field that can't be made accessible is dropped, or in debug
                                // mode its error is raised.
                                field.setAccessible( true );
                            }
                            catch( RuntimeException e )
                            {
                                removeField = true;
                                if( DebugUtils.DEBUG )
                                {
                                    throw e;
                                }
                            }
                        }
                        if( removeField )
                        {
                            // Removes index i by copying the tail one slot left into a shorter
                            // array; i-- makes the loop revisit the slot that now holds the next
                            // field. E.g. [a, s, b] with s static becomes [a, b], and b is checked
                            // next.
                            Field[] newFields = Arrays.copyOf( fields, fields.length - 1 );
                            System.arraycopy( fields, i + 1, newFields, i, newFields.length - i );
                            fields = newFields;
                            i--;
                        }
                    }
                    DeclaredField[] df = new DeclaredField[fields.length];

                    for( int i = 0; i < fields.length; i++ )
                    {
                        Field field = fields[i];
                        df[i] = new DeclaredField( field );
                    }

                    // Superclass fields go first: class B extends A gives A's fields then B's.
                    // Object ends the recursion because it has no fields and no superclass.
                    Class<?> superclass = rawClass.getSuperclass();
                    if( superclass != null )
                    {
                        ClassWrapper cw = getWrapper( superclass, null );
                        DeclaredField[] superFields = cw.getDeclaredFields();
                        if( superFields.length > 0 )
                        {
                            int sl = superFields.length;
                            DeclaredField[] field2 = Arrays.copyOf( superFields, sl + df.length );
                            System.arraycopy( df, 0, field2, sl, df.length );
                            df = field2;
                        }
                    }

                    // This debug check covers only this class's own list, not names repeated from
                    // the superclass.
                    if( DebugUtils.DEBUG && fields.length > 0 )
                    {
                        HashSet<String> fieldNames = new HashSet<String>();
                        for( Field field : fields )
                        {
                            if( !fieldNames.add( field.getName() ) )
                            {
                                throw new JsonException( rawClass + " has a duplicate field: " + field.getName() );
                            }
                        }
                    }

                    // Assigned last, so a check that throws leaves the list unset and the next
                    // call builds it again.
                    declaredFields = df;
                    return null;
                }
            } );
        }
        return declaredFields;
    }

    /**
     * Get the basic Json type of this class this is compatible to java script.
     * 
     * @return the type (String, number, boolean,...)
     */
    public int getJsonType()
    {
        // Test order matters: exact wrapper and primitive types come before the general Number
        // test, byte[] before other arrays, and enums before the valueOf test.
        if( jsonType == 0 )
        {
            if( Boolean.class == rawClass || Boolean.TYPE == rawClass )
            {
                jsonType = JSON_BOOLEAN;
            }
            else if( Byte.class == rawClass || Byte.TYPE == rawClass )
            {
                jsonType = JSON_BYTE;
            }
            else if( Short.class == rawClass || Short.TYPE == rawClass )
            {
                jsonType = JSON_SHORT;
            }
            else if( Integer.class == rawClass || Integer.TYPE == rawClass )
            {
                jsonType = JSON_INTEGER;
            }
            else if( Long.class == rawClass || Long.TYPE == rawClass )
            {
                jsonType = JSON_LONG;
            }
            else if( Float.class == rawClass || Float.TYPE == rawClass )
            {
                jsonType = JSON_FLOAT;
            }
            else if( Double.class == rawClass || Double.TYPE == rawClass )
            {
                jsonType = JSON_DOUBLE;
            }
            else if( Number.class.isAssignableFrom( rawClass ) )
            {
                // Other Number subclasses, such as BigDecimal, are written unquoted.
                jsonType = JSON_NON_QUOTE;
            }
            else if( Collection.class.isAssignableFrom( rawClass ) )
            {
                jsonType = JSON_COLLECTION;
            }
            else if( Map.class.isAssignableFrom( rawClass ) )
            {
                jsonType = JSON_MAP;
            }
            else if( String.class == rawClass )
            {
                jsonType = JSON_QUOTE;
            }
            else if( Character.class == rawClass || Character.TYPE == rawClass )
            {
                jsonType = JSON_CHAR;
            }
            else if( byte[].class == rawClass )
            {
                jsonType = JSON_BYTES;
            }
            else if( rawClass.isArray() )
            {
                jsonType = JSON_ARRAY;
            }
            else if( Enum.class.isAssignableFrom( rawClass ) )
            {
                jsonType = JSON_ENUM;
            }
            else if( Date.class == rawClass )
            {
                jsonType = JSON_DATE;
            }
            else if( isValueOfFactory() )
            {
                // Reached only by types not matched above; a static valueOf(String) makes them
                // quoted. The call also sets the string conversion mode as a side effect.
                jsonType = JSON_QUOTE;
            }
            else if( CharSequence.class.isAssignableFrom( rawClass ) )
            {
                jsonType = JSON_QUOTE;
            }
            else
            {
                // Everything not matched above is handled as an object with fields.
                jsonType = JSON_OBJECT;
            }
        }
        return jsonType;
    }

    /**
     * Returns 0 unless the type is a map, a record or has a resolver.
     */
    int getObjectKind()
    {
        return objectKind;
    }

    /**
     * Get the types between < and >.
     * 
     * @return types between < and >
     */
    public @Nonnull Type @Nullable [] getTypeArguments()
    {
        if( typeArguments == null )
        {
            Type[] args;
            // A parameterized source type supplies its own arguments, e.g. Map<String,Integer>
            // gives [String, Integer].
            if( sourceType instanceof ParameterizedType )
            {
                args = ( (ParameterizedType)sourceType ).getActualTypeArguments();
                try
                {
                    for( Type t : args )
                    {
                        // Wrapping each argument probes it: toRawClass fails for a type it can't
                        // reduce to a class, which sends the whole list to the catch.
                        ClassWrapper.getWrapper( t, null );
                    }
                }
                catch( Exception e )
                {
                    // type arguments that can't be wrapped (e.g. wildcards or type variables) are not forwarded
                    args = EMPTY_TYPES;
                }
            }
            else
            {
                // A plain class takes the arguments of its generic superclass, recursively:
                // StringBox extends Box<String> yields [String]; a chain without a parameterized
                // superclass ends at Object and yields none.
                Type superType = rawClass.getGenericSuperclass();
                if( superType != null )
                {
                    ClassWrapper superClass = getWrapper( superType, null );
                    args = superClass.getTypeArguments();
                    if( args == null )
                    {
                        args = EMPTY_TYPES;
                    }
                }
                else
                {
                    args = EMPTY_TYPES;
                }
            }
            typeArguments = args;
        }
        // Callers see null rather than an empty array.
        if( typeArguments.length == 0 )
        {
            return null;
        }
        return typeArguments;
    }

    /**
     * Set a object specific class resolver for sub-classes.
     * 
     * @param resolver to resolve sub-classes
     */
    void setSubTypeResolver( @Nullable JsonSubTypeResolver<?> resolver )
    {
        this.subTypeResolver = resolver;
        // Kind 2 is set even when the resolver is null.
        objectKind = 2;
    }

    /**
     * Returns the java class of the object already read from JSON, represented by this class-wrapper. 
     * 
     * @param rawValues should contain the read fields so far
     * @param encodedValues encoded object fields (e.g. data, byte[])
     * @return the java class of the object
     * @throws JsonException if working with the subtype-resolver fails
     */
    @Nonnull
    Type resolveSubType( Map<String, Object> rawValues, HashMap<String, Object> encodedValues ) throws JsonException
    {
        // Needs a resolver set by setSubTypeResolver; a null answer becomes Void.class, whose
        // wrapper creates null.
        Class<?> clazz = subTypeResolver.getTypeFor( rawValues, encodedValues );
        return clazz != null ? clazz : Void.class;
    }
}
