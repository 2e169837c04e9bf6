package com.inet.font.layout;

import java.lang.ref.WeakReference;

/**
 *
 * Hashtable that holds the font layouts through weak references and verifies
 * them on access.
 */
public final class SoftFontLayoutMap {
    /** Hash table data. */
    private Entry[] table = new Entry[15];

    /** Total number of valid entries. */
    private int count;

    /** Rehash when count exceeds this threshold. */
    private int resizeThreshold = 11;

    /**
     * Associates the specified value with the specified key in this map.
     * Neither the key nor the value can be <code>null</code>.
     * <p>
     * The value can be retrieved by calling the <code>get</code> method with a
     * key that is equal to the original key.
     *
     * @param fontLayout the font layout attributes object.
     * @return the previous value of the specified key in this hashtable, or
     *         <code>null</code> if it did not have one.
     * @throws NullPointerException if the key or value is
     *         <code>null</code>.
     */
    public final FontLayout put( FontLayout fontLayout ) {
        // Makes sure the key is not already in the hashtable.
        Entry[] tab = table;
        // The hash comes from the layout itself, while get() computes it from family, style and
        // size. Both must give the same value for the same font, or stored layouts are never
        // found.
        int hash = fontLayout.hashCode();
        // Masking the sign bit keeps the index non-negative. For example, hash -1 becomes
        // 0x7FFFFFFF, which falls in slot 7 of 15.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Entry entry = tab[index];
        Entry prev = entry;
        for( ; entry != null; entry = entry.next ) {
            if( entry.hash == hash ) {
                FontLayout existing = entry.getFontLayout();
                // An entry whose layout was collected is reused for the new layout, and null is
                // returned. Dead entries in a chain are therefore replaced before a new entry is
                // added.
                if( existing == null || existing.equals( fontLayout ) ) {
                    // The referent of a weak reference cannot be changed, so the entry is
                    // replaced. At the head of the chain the table slot is relinked, otherwise the
                    // predecessor is.
                    if( entry == prev ) {
                        tab[index] = new Entry( hash, fontLayout, entry.next );
                    } else {
                        prev.next = new Entry( hash, fontLayout, entry.next );
                    }
                    return existing;
                }
            }
            prev = entry;
        }

        // The count also includes entries whose layouts were collected. Only rehash() removes them
        // and lowers the count.
        if( count >= resizeThreshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();

            // The table was replaced, so the index must be recomputed against the new length.
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        tab[index] = new Entry( hash, fontLayout, tab[index] );
        count++;
        return null;
    }

    /**
     * Gets the font layout with the specified name, style and size. Returns
     * <code>null</code> if the font layout is not found or it was garbage
     * collected.
     *
     * @param fontFamily name of font.
     * @param style style of font.
     * @param size size of font.
     * @return font layout.
     */
    public final FontLayout get( String fontFamily, int style, int size ) {
        Entry[] tab = table;
        int hash = FontLayout.hashCode( fontFamily, style, size );
        for( Entry e = tab[(hash & 0x7FFFFFFF) % tab.length]; e != null; e = e.next ) {
            if( e.hash == hash ) {
                FontLayout fontLayout = e.getFontLayout();
                // A matching hash alone is not enough: collisions and cleared references are both
                // skipped here.
                if( fontLayout != null && fontLayout.equals( fontFamily, style, size ) ) {
                    return fontLayout;
                }
            }
        }
        return null;
    }

    /**
     * Gets the font layout with the specified name, style, size and range.
     * Returns <code>null</code> if the font layout is not found or it was
     * garbage collected.
     *
     * @param fontFamily name of font.
     * @param style style of font.
     * @param size size of font.
     * @param range range in unicode.
     * @return font layout.
     */
    public final FontLayout get( String fontFamily, int style, int size, long range ) {
        Entry[] tab = table;
        int hash = FontLayout.hashCode( fontFamily, style, size );
        for( Entry e = tab[(hash & 0x7FFFFFFF) % tab.length]; e != null; e = e.next ) {
            if( e.hash == hash ) {
                FontLayout fontLayout = e.getFontLayout();
                // Every layout that matches family, style and size must be a MetricsFontLayout, or
                // the cast throws. Because getRange() reports an unset range as 1, a range
                // argument of 0 never matches.
                if( fontLayout != null && fontLayout.equals( fontFamily, style, size ) &&
                    ( (MetricsFontLayout)fontLayout ).getRange() == range ) {
                    return fontLayout;
                }
            }
        }
        return null;
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a bigger
     * capacity. This method is called automatically when the number of keys in
     * the hashtable exceeds this hashtable's capacity and load factor.
     */
    private final void rehash() {
        int oldCapacity = table.length;
        Entry[] oldMap = table;

        // Capacity grows as 15, 31, 63 and so on. For 31 the threshold becomes (int)(31 * 0.75) =
        // 23.
        int newCapacity = ( oldCapacity * 2 ) + 1;
        Entry[] newMap = new Entry[newCapacity];

        resizeThreshold = (int)( newCapacity * 0.75 );
        table = newMap;

        // Existing entries are relinked rather than copied, which reverses their order within a
        // bucket.
        for( int i = oldCapacity - 1; i >= 0; i-- ) {
            for( Entry old = oldMap[i]; old != null; ) {
                Entry e = old;
                old = old.next;
                // Entries whose layout was collected are dropped here. This is the only place the
                // count shrinks.
                if( e.getFontLayout() == null ) {
                    count--;
                    continue;
                }
                int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * The entry is itself the weak reference. The hash is stored separately so buckets can still
     * be computed after the layout is gone.
     */
    static final class Entry extends WeakReference<FontLayout> {
        final int hash;

        Entry next;

        Entry( int hash, FontLayout layout, Entry next ) {
            super( layout );
            this.hash = hash;
            this.next = next;
        }

        FontLayout getFontLayout() {
            return super.get();
        }

    }

}
