package com.inet.lib.json;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implement this to support sub-implementations of an interface or abstract class withn a Json file.
 * 
 * @param <T> the interface or abstract class
 */
public interface JsonSubTypeResolver<T>
{

    /**
     * Return the sub-class of this interface.
     * 
     * @param decodedPart Field values already parsed
     * @param encodedPart Encoded values (data, byte[])
     * @return the class or null
     */
    @Nullable
    Class<? extends T> getTypeFor( @Nonnull Map<String, Object> decodedPart, @Nonnull HashMap<String, Object> encodedPart );
}
