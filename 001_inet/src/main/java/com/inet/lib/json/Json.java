package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Write and read JSON (JavaScript Object Notation) data. JSON is a lightweight data-interchange format. For this class
 * the JavaScript is not important, but the data format it defines.<br>
 * You can find more details about <a href='https://www.json.org/index.html'>JSON</a></p>
 * <ul>
 * <li>JSON is a very simple text format and optimized for fast parsing and generation.</li>
 * <li>JSON is language independent, but uses conventions that are familiar to programmers of the C family of
 * languages.At least following languages: C, C++, C#, Java, JavaScript, Perl, Python.</li>
 * <li>JSON, can represent four <a href="https://www.json.org/index.html">primitive</a> types (strings, numbers,
 * booleans, and null) and two structured types (objects and arrays).</li>
 * </ul>
 *
 */
public class Json
{
  /**
   * Message if JSON data produces a null value
   */
  public static final String JSON_DATA_PRODUCES_NULL_VALUE = "JSON data produces NULL value";

  /**
   * Map that never stores any entries
   */
  @Nonnull
  public static final Map<Object, Map<String, String>> NULL_MAP = new HashMap<Object, Map<String, String>>()
  {
    // This helper is called by put. It always returns null, as for a key with no previous mapping.
    public Map<String, String> resolveNull( @Nullable Object obj, @Nullable Map<String, String> value )
    {
      return null;
    }

    // Both put and putAll are overridden, so neither of these two ways of adding stores anything.
    @Override
    public void putAll( Map<? extends Object, ? extends Map<String, String>> m )
    {
      // entries are ignored
    }

    @Override
    public Map<String, String> put( @Nullable Object key, @Nullable Map<String, String> value )
    {
      return resolveNull( key, value );
    }
  };

  /**
   * Creates a UTF8 character set.
   */
  public static final Charset UTF8 = Charset.forName( "UTF8" );

  /**
   * Create the parser for the JSON format.
   */
  public Json()
  {
    super();
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the bytes with JSON
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull byte[] stream, @Nonnull Class<T> className ) throws JsonException
  {
    try
    {
      // The cast on null selects the JsonTypeResolver overload; a bare null would also fit the
      // Type... overload. Any failure, I/O included, is thrown as JsonException because this
      // method declares no IOException.
      return fromJson( new FastByteArrayInputStream( stream ), className, (JsonTypeResolver)null );
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the bytes with JSON
   * @param className The name of the class.
   * @param generics The parameters as array
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull byte[] stream, @Nonnull Class<T> className, Type... generics ) throws JsonException
  {
    try
    {
      // This goes through the InputStream and Reader generics overloads to the varargs Reader
      // method, which always uses JsonTypeResolver.DEFAULT.
      return fromJson( new FastByteArrayInputStream( stream ), className, generics );
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the InputStream with JSON
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull InputStream stream, @Nonnull Class<T> className ) throws IOException, JsonException
  {
    // Casting null to the Map type selects the extraFields overload. The null resolver later
    // reaches fromJsonNullable, which substitutes JsonTypeResolver.DEFAULT.
    return fromJson( stream, className, (Map<Object, Map<String, String>>)null, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the InputStream with JSON
   * @param className The name of the class.
   * @param generics The parameters
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull InputStream stream, @Nonnull Class<T> className, Type... generics ) throws IOException, JsonException
  {
    try
    {
      // The bytes are decoded with UTF8StreamReader. The stream is not closed here; that stays
      // with the caller.
      return fromJson( new UTF8StreamReader( stream ), className, generics );
    }
    catch( IOException ex )
    {
      // IOException is rethrown unwrapped so callers can tell I/O failures from parse failures.
      // Everything else becomes JsonException.
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the InputStream with JSON
   * @param className The name of the class.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull InputStream stream, @Nonnull Class<T> className, JsonTypeResolver typeResolver )
                  throws IOException, JsonException
  {
    return fromJson( stream, className, (Map<Object, Map<String, String>>)null, typeResolver );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param stream the InputStream with JSON
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull InputStream stream, @Nonnull Type className,
                         Map<Object, Map<String, String>> extraFields, JsonTypeResolver typeResolver )
                  throws IOException, JsonException
  {
    // This uses the same decoding as the generics overload, and the stream is left open.
    return fromJson( new UTF8StreamReader( stream ), className, extraFields, typeResolver );
  }

  /**
   * Convert a JSON string to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> className ) throws JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, null );
  }

  /**
   * Convert a JSON string to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> className, JsonTypeResolver typeResolver )
                  throws JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, typeResolver );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull String json, @Nonnull Type className ) throws JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull String json, @Nonnull Type className, Map<Object, Map<String, String>> extraFields )
                  throws JsonException
  {
    return fromJson( json, className, extraFields, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull String json, @Nonnull Type className, Map<Object, Map<String, String>> extraFields,
                         JsonTypeResolver typeResolver ) throws JsonException
  {
    FastStringReader fsr = null;
    try
    {
      fsr = new FastStringReader( json );
      // fsr is assigned before parsing so the catch block can report how far the reader got.
      return fromJson( fsr, className, extraFields, typeResolver );
    }
    catch( Exception ex )
    {
      JsonException jex = JsonException.create( ex );
      // fsr is still null only when creating the reader failed, and then there is no position to
      // report.
      if( fsr != null )
      {
        // The reported position is one less than the reader's index. Example: index 50 gives
        // position 49, and the excerpt covers chars 19 to 78, clipped to the string bounds.
        int fsrError = fsr.getIndexPosition() - 1;
        String excerpt = json.substring( Math.max( 0, fsrError - 30 ), Math.min( fsrError + 30, json.length() ) );
        // The location is attached as a suppressed exception, so the exception from create stays
        // the one thrown.
        jex.addSuppressed( new JsonException( "Syntax error in JSON data at position " + fsrError + ". Nearby excerpt: " + excerpt ) );
      }
      throw jex;
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Class<T> className ) throws IOException, JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Class<T> className, JsonTypeResolver typeResolver )
                  throws IOException, JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, typeResolver );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Class<T> className, Map<Object, Map<String, String>> extraFields )
                  throws IOException, JsonException
  {
    return fromJson( json, className, extraFields, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Type className ) throws IOException, JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Type className, JsonTypeResolver typeResolver ) throws IOException,
                  JsonException
  {
    return fromJson( json, className, (Map<Object, Map<String, String>>)null, typeResolver );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Type className, Map<Object, Map<String, String>> extraFields )
                  throws IOException, JsonException
  {
    return fromJson( json, className, extraFields, null );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nonnull
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Type className, Map<Object, Map<String, String>> extraFields,
                         JsonTypeResolver typeResolver ) throws IOException, JsonException
  {
    try
    {
      T o = fromJsonNullable( json, className, extraFields, typeResolver );
      // A value the parser turns into null is an error here; fromJsonNullable returns it as null
      // instead.
      if( o == null )
      {
        throw new JsonException( JSON_DATA_PRODUCES_NULL_VALUE );
      }
      return o;
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object. Can result null values.
   *
   * @param <T> cast to the provided class
   * @param json Reader with JSON data
   * @param className The name of the class.
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param typeResolver Resolver for class mapping.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  @Nullable
  @Deprecated
  public <T> T fromJsonNullable( @Nonnull Reader json, @Nonnull Type className, Map<Object, Map<String, String>> extraFields,
                                 JsonTypeResolver typeResolver ) throws IOException, JsonException
  {
    try
    {
      if( typeResolver == null )
      {
        // Every overload that passes a null resolver ends up here with the default.
        typeResolver = JsonTypeResolver.DEFAULT;
      }
      // This is an unchecked cast. Because of erasure, a result of another type is not caught here
      // but surfaces as ClassCastException where the caller assigns it.
      return (T)new JsonParser( json, extraFields, typeResolver ).readValue( className, null );
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param json the string contains the JSON data
   * @param className The name of the class.
   * @param generics The parameters
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> className, Type... generics ) throws JsonException
  {
    // In these overloads extraFields comes before the class, unlike the resolver overloads; null
    // here means no extra fields.
    return fromJson( json, null, className, generics );
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the string contains the JSON data
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param className The name of the class.
   * @param generics The parameters
   * @return Object The new instance.
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull String json, @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull Class<T> className,
                         Type... generics ) throws JsonException
  {
    try
    {
      return fromJson( new FastStringReader( json ), extraFields, className, generics );
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a new Object.
   *
   * @param json the Reader contains the JSON data
   * @param className The name of the class.
   * @param generics The parameters
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull Reader json, @Nonnull Class<T> className, Type... generics ) throws IOException, JsonException
  {
    return fromJson( json, null, className, generics );
  }


  /**
   * Convert a JSON structure to a new Object.
   *
   * @param <T> cast to the provided class
   * @param json the Reader contains the JSON data
   * @param extraFields A mapping from a class to additional values to the fields.
   * @param className The name of the class.
   * @param generics The parameters
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public <T> T fromJson( @Nonnull Reader json, Map<Object, Map<String, String>> extraFields, @Nonnull Class<T> className, Type... generics )
                  throws IOException, JsonException
  {
    try
    {
      // These generics overloads never take a resolver, so the default is always used.
      JsonParser parser = new JsonParser( json, extraFields, JsonTypeResolver.DEFAULT );

      // Generics turn the class into a parameterized type; for example, fromJson(reader,
      // List.class, String.class) reads a List<String>. An empty or null generics array reads the
      // raw class.
      Object obj = parser.readValue( generics == null || generics.length == 0 ? className : new JsonParameterizedType( className, generics ), null );
      // The same null rule applies as in the Type overloads.
      if( obj == null )
      {
        throw new JsonException( JSON_DATA_PRODUCES_NULL_VALUE );
      }
      return (T)obj;
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Convert a JSON structure to a Object Array.
   *
   * @param json the Reader contains the JSON data
   * @param className The types of the values.
   * @return Object The new instance.
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public Object[] fromJson( @Nonnull Reader json, @Nonnull Type[] className ) throws IOException, JsonException
  {
    try
    {
      // Parsing uses no extra fields and the default resolver.
      JsonParser parser = new JsonParser( json, null, JsonTypeResolver.DEFAULT );
      return parser.readArray( className );
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * write a java Object as value in json format.
   *
   * @param obj the Object which should written
   * @return the JSON string of the value
   * @throws JsonException on any error
   */
  @Nonnull
  public String toJson( @Nonnull Object obj ) throws JsonException
  {
    // The cast selects the filter overload; a bare null would also match the Appendable,
    // StringBuilder and OutputStream overloads.
    return toJson( obj, (JsonWriterFilter)null );
  }

  /**
   * write a java Object as value in json format.
   *
   * @param obj the Object which should written
   * @param filter filter to exclude or overwrite single fields
   * @return the JSON string of the value
   * @throws JsonException on any error
   */
  @Nonnull
  public String toJson( @Nonnull Object obj, @Nullable JsonWriterFilter filter ) throws JsonException
  {
    // This goes through the StringBuilder overload, so a null obj fails with NullPointerException
    // before anything is written.
    StringBuilder sb = new StringBuilder();
    toJson( obj, sb, filter );
    return sb.toString();
  }

  /**
   * write a java Object as value in json format.
   *
   * @param value the Object which should written
   * @param out the Writer
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public void toJson( @Nonnull Object value, @Nonnull Appendable out ) throws IOException, JsonException
  {
    toJson( value, out, null );
  }

  /**
   * write a java Object as value in json format.
   *
   * @param value the Object which should written
   * @param out the Writer
   * @param filter filter to exclude or overwrite single fields
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public void toJson( @Nonnull Object value, @Nonnull Appendable out, @Nullable JsonWriterFilter filter ) throws IOException, JsonException
  {
    try
    {
      // value is not checked for null here, unlike the StringBuilder and OutputStream overloads.
      JsonWriter writer = new JsonWriter( out );
      if( filter != null )
      {
        writer.setWriterFilter( filter );
      }
      writer.writeValue( value );
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * write a java Object as value in json format.
   *
   * @param value the Object which should written
   * @param out the StringBuilder
   * @throws JsonException on any error
   */
  public void toJson( @Nonnull Object value, @Nonnull StringBuilder out ) throws JsonException
  {
    toJson( value, out, null );
  }

  /**
   * write a java Object as value in json format.
   *
   * @param value the Object which should written
   * @param out the StringBuilder
   * @param filter filter to exclude or overwrite single fields
   * @throws JsonException on any error
   */
  public void toJson( @Nonnull Object value, @Nonnull StringBuilder out, @Nullable JsonWriterFilter filter ) throws JsonException
  {
    // Null is rejected with NullPointerException, not JsonException; only toJsonNullable accepts
    // it.
    Objects.requireNonNull( value, "value must non null" );
    toJsonNullable( value, out, filter );
  }

  /**
   * write a java Object as value in json format.
   *
   * @param value the Object which should written
   * @param out the StringBuilder
   * @param filter filter to exclude or overwrite single fields
   * @throws JsonException on any error
   */
  @Deprecated
  public void toJsonNullable( @Nullable Object value, @Nonnull StringBuilder out, @Nullable JsonWriterFilter filter ) throws JsonException
  {
    try
    {
      JsonWriter writer = new JsonWriter( out );
      if( filter != null )
      {
        writer.setWriterFilter( filter );
      }
      writer.writeValue( value );
    }
    catch( Exception ex )
    {
      // Every failure, I/O included, is thrown as JsonException, since this method declares only
      // that.
      throw JsonException.create( ex );
    }
  }

  /**
   * write a java Object as value in json format as UTF8.
   *
   * @param obj the Object which should written
   * @param os the OutputStream
   * @throws IOException If an I/O error occurs
   * @throws JsonException on any error
   */
  public void toJson( @Nonnull Object obj, @Nonnull OutputStream os ) throws IOException, JsonException
  {
    Objects.requireNonNull( obj, "value must non null" );
    UTF8StreamWriter out = new UTF8StreamWriter( os );
    toJson( obj, out );
    try
    {
      // Flushing pushes any chars still held in the writer to os before returning. os is not
      // closed, so the caller can keep writing to it.
      out.flush();
    }
    catch( IOException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw JsonException.create( ex );
    }
  }

  /**
   * Register a default class (type) for resolving unknown/unclear types.
   *
   * @param handledClass The base class for the resolver.
   * @param classResolver The class to resolve the unknown types.
   * @param <T> The base class
   */
  public static <T> void registerTypeResolver( @Nonnull Class<T> handledClass, @Nullable JsonSubTypeResolver<T> classResolver )
  {
    // The method is static and not tied to any Json instance.
    ClassWrapper.getWrapper( handledClass, null ).setSubTypeResolver( classResolver );
  }

  /**
   * Return the error stream for log messages
   * 
   * @return the error stream
   */
  @Nonnull
  public static PrintStream getErrorStream()
  {
    // This always returns System.err.
    return System.err;
  }
}
