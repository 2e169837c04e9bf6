package com.inet.search;

/**
 * The type of the values of a {@link SearchTag}.
 */
public enum SearchDataType
{
    /** Text values, indexed by the tokens of the tag's tokenizer. */
    String,
    /** Identifiers, indexed by the tokens of the tag's tokenizer without text normalizing. */
    ID,
    /** Keys of the map data of the tag, indexed by the tokens of the tag's tokenizer. */
    StringMap,
    /** Integer keys of the map data of the tag. */
    IntegerMap,
    /** Integer values. */
    Integer,
    /** Long values. */
    Long,
    /** Double values. */
    Double,
    /** Dates, indexed as milliseconds. */
    Date,
    /** Values that are not indexed but searched by an {@link com.inet.search.index.ApiSearchTag}. */
    Api
}
