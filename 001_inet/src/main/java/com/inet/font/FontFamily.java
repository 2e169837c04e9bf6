package com.inet.font;

import com.inet.annotations.JsonData;
import com.inet.font.unicode.UnicodeCharBlock;

import java.util.List;

/**
 * A definition of a font, without specific size. This can be a system font or a embedded font.
 */
@JsonData
public class FontFamily {

    /**
     * Null whenever there is no distinct localized name. getLocalizedName then falls back to
     * defaultName.
     */
    private String localizedName;

    private String defaultName;

    private boolean symbolicFont;

    private boolean isEmbedded;

    private boolean isInstalledInSystem;

    private boolean istype1;

    private String fontPath;

    private List<UnicodeCharBlock> charBlocks;

    private int fontRank;

    /**
     * 0 is java.awt.Font.PLAIN, which isPlain tests for.
     */
    private int fontStyle = 0;

    private String faceName;

    /**
     * Links variants of the same family that have other styles; see addOrReplace.
     */
    private FontFamily next;

    /**
     * This is the same fallback class that FontUtils.getFontMapping uses for unknown names.
     */
    private String fontFamilyClass = "SANSSERIF";

    private boolean isProblematic;

    @SuppressWarnings("unused")
    private FontFamily() {
        // for JSON
    }

    /**
     * Constructor.
     *
     * @param localizedName the localized name, ignored if empty or equal to the default name
     * @param defaultName the default name
     */
    public FontFamily( String localizedName, String defaultName ) {
        this.localizedName = localizedName;
        this.defaultName = defaultName;
        // Blank names and names equal to the default are dropped, so hasLocalizedName is true only
        // for a real alternative. The equality test is case-sensitive, so "arial" next to "Arial"
        // is kept.
        if( localizedName != null && (localizedName.trim().length() == 0 || localizedName.equals( this.defaultName )) ) {
            this.localizedName = null;
        }
    }

    /**
     * Gets the technical name of the font.
     *
     * @return technical name
     */
    public String getName() {
        return defaultName;
    }

    /**
     * Gets the localized name of the font. The default name is used if no localized name is set.
     *
     * @return the localized name or the default name
     */
    public String getLocalizedName() {
        return localizedName != null ? localizedName : defaultName;
    }

    /**
     * Name for use in UI.
     *
     * @return name for use
     */
    @Override
    public String toString() {
        return getLocalizedName();
    }

    /**
     * Checks if the font has a localized name. If not the {@link #getName()} is the font display name itself.
     *
     * @return true if the font has a localized name
     */
    public boolean hasLocalizedName() {
        return localizedName != null;
    }

    /**
     * Compare two fonts. Return true if the other object is the same font.
     *
     * @param obj {@link FontFamily}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof FontFamily fontInfo ) {
            // Both names must match ignoring case. A family without a localized name compares its
            // default name in that place.
            return getName().equalsIgnoreCase( fontInfo.getName() )
                    && getLocalizedName().equalsIgnoreCase( fontInfo.getLocalizedName() );
        }
        return false;
    }

    /**
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Both names are lowercased so that families differing only in case, which equals treats
        // as equal, hash alike.
        return getName().toLowerCase().hashCode() | (getLocalizedName().toLowerCase().hashCode() << 8);
    }

    /**
     * Checks if the symbolic flag is set on the font.
     *
     * @return true if the symbolic flag is on
     */
    public boolean isSymbolicFont() {
        return symbolicFont;
    }

    /**
     * Sets the symbolic flag for this font.
     */
    public void setSymbolicFlag() {
        this.symbolicFont = true;
    }

    /**
     * Sets that this font is embedded.
     *
     * @param embedded true if embedded
     */
    public void setEmbedded( boolean embedded ) {
        this.isEmbedded = embedded;
    }

    /**
     * Checks if the font is an embedded font.
     *
     * @return true if reported as embedded font
     */
    public boolean isEmbedded() {
        return isEmbedded;
    }

    /**
     * Checks if the font is installed in the system.
     *
     * @return true if font is installed on system
     */
    public boolean isInstalledInSystem() {
        return isInstalledInSystem;
    }

    /**
     * Sets that the font is installed in the system.
     */
    public void setInstalledInSystem() {
        this.isInstalledInSystem = true;
    }

    /**
     * Sets whether this is a Type 1 font.
     *
     * @param type true if Type 1 font
     */
    public void setType1( boolean type ) {
        this.istype1 = type;
    }

    /**
     * Checks if the font is a Type 1 font.
     */
    public boolean isType1() {
        return istype1;
    }

    /**
     * Sets the path to the physical font file on the file system.
     *
     * @param fontPath the path
     */
    public void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    /**
     * Gets the path to the physical font file. Can be null.
     *
     * @return the path
     */
    public String getFontPath() {
        return fontPath;
    }

    /**
     * @param charBlocks list of unicode blocks
     */
    public void setUnicodeCharBlocks( List<UnicodeCharBlock> charBlocks ) {
        this.charBlocks = charBlocks;
    }

    /**
     * Gets the unicode blocks for this font.
     *
     * @return {@link UnicodeCharBlock UnicodeCharBlocks}
     */
    public List<UnicodeCharBlock> getUnicodeCharBlocks() {
        return charBlocks;
    }

    /**
     * Set the rank value for selecting this font, see {@link FontUtils#getFontRank(String)}.
     *
     * @param fontRank the rank
     */
    public void setFontRank( int fontRank ) {
        this.fontRank = fontRank;
    }

    /**
     * Get the rank value for selecting this font, see {@link FontUtils#getFontRank(String)}.
     *
     * @return the rank
     */
    public int getFontRank() {
        return this.fontRank;
    }

    /**
     * set font style for family
     *
     * @param fontStyle style of font (java.awt.Font.PLAIN)
     */
    public void setStyle( int fontStyle ) {
        this.fontStyle = fontStyle;
    }

    /**
     * Sets the face name, which is used by {@link #switchToFaceName()} for fonts that are not plain.
     *
     * @param faceName face name
     */
    public void setFaceName( String faceName ) {
        this.faceName = faceName;
    }

    /**
     * Checks if the font style is plain.
     */
    public boolean isPlain() {
        return fontStyle == 0;
    }

    /**
     * Gets the font style.
     */
    public int getStyle() {
        return this.fontStyle;
    }

    /**
     * get next font family in chain
     */
    public FontFamily getNext() {
        return next;
    }

    /**
     * set next font family in chain
     *
     * @param ffam the next font family
     */
    public void setNext( FontFamily ffam ) {
        this.next = ffam;
    }

    /**
     * set default name to facename
     *
     * @throws IllegalStateException if facename is not set
     */
    public void switchToFaceName() throws IllegalStateException {
        if( this.faceName == null ) {
            throw new IllegalStateException( "face name must be set for not plain font " + this.defaultName );
        }
        // This changes getName and therefore equals and hashCode. A family already held in a hash
        // set, or in a list searched with contains, no longer matches under its old name.
        // localizedName stays as it was.
        this.defaultName = this.faceName;
    }

    /**
     * Adds a font family to the chain or replaces the one with the same style by the new one
     *
     * @param newFontFamily the font family to add
     */
    public void addOrReplace( FontFamily newFontFamily ) {
        // The head of the chain is never replaced, even when its style equals the new one.
        // Example: this(plain) -> bold -> italic plus a new bold gives this -> newBold -> italic.
        FontFamily last = this, next = last.next;
        while( next != null ) {
            if( next.getStyle() == newFontFamily.getStyle() ) {
                // replace next
                newFontFamily.next = next.next;
                break;
            }
            last = next;
            next = last.next;
        }
        // When no style matched, the new family is appended and keeps its own next. Pass a family
        // whose next is null unless its chain should follow.
        last.next = newFontFamily;
    }

    /**
     * Set class of font as generalized group name, like sansserif, monospaced
     *
     * @param val font class
     */
    public void setFamilyClass( String val ) {
        this.fontFamilyClass = val;
    }

    /**
     * Get class of font as generalized group name, like sansserif, monospaced
     *
     * @return name of generalized group of font
     */
    public String getFontType() {
        return this.fontFamilyClass;
    }

    /**
     * Set true if font is problematic.
     * 
     * @param val true if font is problematic
     */
    public void setProblematic( boolean val ) {
        this.isProblematic = val;
    }

    /**
     * Check is font is problematic.
     * 
     * @return true if font is problematic
     */
    public boolean getIsProblematic() {
        return this.isProblematic;
    }
}
