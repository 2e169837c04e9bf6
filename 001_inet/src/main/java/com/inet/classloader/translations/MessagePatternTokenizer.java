/*
 * Rewrites MessagePatternTokenizer input before tokenizing so that MessageFormat placeholders do
 * not become search tokens. For type 3, each unquoted `{...}` block, including nested braces,
 * becomes one space and is otherwise dropped. Quoted text is kept. The rewritten string, or the
 * original phrase if nothing needed changing, goes to the parent tokenizer.
 */
package com.inet.classloader.translations;

import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Set;

/**
 * A modified {@link TextSearchTokenizer} that supports the index parts of {@link java.text.MessageFormat} patterns.
 * Values in '{}' are ignored.
 *
 */
class MessagePatternTokenizer extends TextSearchTokenizer {

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( Object phrase, int type ) {
        // Only type 3 is rewritten, and the cast assumes such a phrase is a String; other types
        // pass through unchanged.
        if( type == 3 && phrase != null ) {
            String value = (String)phrase;
            int length = value.length();
            // Stays null until the first quote or brace, so plain phrases are never copied; the
            // first such character copies the prefix up to it.
            StringBuilder newPhrase = null;
            int count = 0;
            boolean insideQuote = false;
            for( int i = 0; i < length; i++ ) {
                char c = value.charAt( i );
                switch( c ) {
                    case '\'':
                        if( newPhrase == null ) {
                            newPhrase = new StringBuilder( length ).append( value, 0, i );
                        }
                        // The opening quote is skipped by the continue, while the closing quote
                        // falls through to the append below.
                        insideQuote = !insideQuote;
                        if( insideQuote ) {
                            continue;
                        }
                        break;
                    case '{':
                        if( !insideQuote ) {
                            if( newPhrase == null ) {
                                newPhrase = new StringBuilder( length ).append( value, 0, i );
                            }
                            // One space stands in for the whole placeholder so the words on either
                            // side stay separate; the '{' itself is not appended because count is
                            // now above zero.
                            newPhrase.append( ' ' );
                            count++;
                        }
                        break;
                    case '}':
                        if( !insideQuote ) {
                            // An unmatched '}' drives count below zero, which still counts as
                            // outside a placeholder, so later text is kept.
                            count--;
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // Example: "Hello {0} world" is rebuilt as "Hello " plus one space plus " world",
                // so only the two words are tokenized.
                if( newPhrase != null && count <= 0 ) {
                    newPhrase.append( c );
                }
            }
            if( newPhrase != null ) {
                return super.tokens( newPhrase.toString(), type );
            }
        }
        return super.tokens( phrase, type );
    }
}
