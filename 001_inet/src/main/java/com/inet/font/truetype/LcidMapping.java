/*
 * Finds the numeric locale ids (LCIDs) that belong to a Java Locale, using a fixed table of
 * Chinese, Japanese and Korean entries. lcidsForLocale collects the primary ids of the matching
 * entries, adds the paired Chinese group through addRelatedLcid, then returns every table lcid
 * whose primary id was collected. Each entry computes its primary id once, in the constructor.
 */
package com.inet.font.truetype;

import com.inet.lib.list.IntList;

import java.util.Locale;

public class LcidMapping {
    /**
     * The order of this table is the order of the returned lcids. The Chinese locale constants
     * carry a country, while JAPANESE and KOREAN have an empty one.
     */
    private final static LcidMapping[] LOCALE_LCIDS = new LcidMapping[] {
        new LcidMapping( Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x0804 ),
        new LcidMapping( Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), 0x1004 ),
        new LcidMapping( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0404 ),
        new LcidMapping( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x0c04 ),
        new LcidMapping( Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry(), 0x1404 ),
        new LcidMapping( Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), 0x0411 ),
        new LcidMapping( Locale.KOREAN.getLanguage(), Locale.KOREAN.getCountry(), 0x0412 )
    };

    /**
     * Groups related lcids; 0 for any lcid getPrimaryId does not list.
     */
    private int primaryId;
    private String language;
    private String country;
    private int lcid;

    public LcidMapping( String language, String country, int lcid ) {
        this.language = language;
        this.country = country;
        this.lcid = lcid;
        this.primaryId = getPrimaryId( lcid );
    }

    /**
     * The language must be equal. An entry with an empty country matches every country, an
     * entry with a country only that country.
     */
    public boolean matches( String language, String country ) {
        if( !this.language.equals( language ) ) {
            return false;
        }
        // An empty entry country acts as a wildcard, so a Japanese locale with any country still
        // matches 0x0411.
        if( !this.country.isEmpty() && !this.country.equals( country ) ) {
            return false;
        }
        return true;
    }

    static IntList lcidsForLocale( Locale locale ) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        IntList result = new IntList();
        // Example: zh_CN matches 0x0804 and 0x1004 (primary 10), 9 is then added, so all five
        // Chinese lcids are returned.
        IntList primaryIds = new IntList();
        for( int i = 0; i < LOCALE_LCIDS.length; i++ ) {
            if( LOCALE_LCIDS[i].matches( language, country ) ) {
                if( !primaryIds.contains( LOCALE_LCIDS[i].primaryId ) ) {
                    primaryIds.addElement( LOCALE_LCIDS[i].primaryId );
                }
            }
        }
        // The size is read before the loop, so ids added here are not expanded again; the 9/10
        // pairing is symmetric, so nothing is lost.
        int size = primaryIds.size();
        for( int i = 0; i < size; i++ ) {
            addRelatedLcid( primaryIds.elementAt( i ), primaryIds );
        }
        for( int i = 0; i < LOCALE_LCIDS.length; i++ ) {
            if( primaryIds.contains( LOCALE_LCIDS[i].primaryId ) ) {
                result.addElement( LOCALE_LCIDS[i].lcid );
            }
        }
        return result;
    }

    private static int getPrimaryId( int lcid ) {
        switch( lcid ) {
            case 0x0404: // Chinese
            case 0x0c04: // Hong Kong S.A.R., China
            case 0x1404: // Macao S.A.R.
                return 9;
            case 0x0804: // Chinese
            case 0x1004: // Singapore
                return 10;
            case 0x0411: // Japanese
                return 7;
            case 0x0412: // Korean
                return 8;
            case 0x041e: // Thai
                return 11;
            case 0x042a: // Vietnamese
                return 14;
        }
        return 0;
    }

    /**
     * Only the Traditional (9) and Simplified (10) Chinese groups are linked; any other id adds
     * nothing.
     */
    private static void addRelatedLcid( int primaryId, IntList primaryIds ) {
        int relatedPrimaryId = 0;
        switch( primaryId ) {
            case 9:
                relatedPrimaryId = 10;
                break;
            case 10:
                relatedPrimaryId = 9;
                break;
        }
        if( relatedPrimaryId != 0 ) {
            if( !primaryIds.contains( relatedPrimaryId ) ) {
                primaryIds.addElement( relatedPrimaryId );
            }
        }
    }
}
