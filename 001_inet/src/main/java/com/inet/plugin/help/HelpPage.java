package com.inet.plugin.help;

import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A serializable helppage.
 */
@JsonData
public class HelpPage implements Serializable
{

    @Nonnull
    private String key;

    private String url;

    private String title;

    @Nonnull
    private final List<HelpPage> childPages = new ArrayList<HelpPage>();

    /**
     * Not serialized. After deserialization every page has no parent until addPage links it again.
     */
    private transient HelpPage parentPage;

    private List<String> alternativeKeys = new ArrayList<>();

    private transient boolean isAlternative;

    /**
     * Java deserialization skips field initializers for transient fields, so a restored page has
     * showInToc and needShowInTocCheck false and tags null, not the values shown here.
     */
    private transient boolean showInToc = true;

    private transient boolean needShowInTocCheck = true;

    private transient List<String> tags = new ArrayList<>();

    /**
     * Create a helppage.
     * @param key the key, cannot be null
     * @param url
     * @param title
     */
    protected HelpPage( String key, String url, String title )
    {
        // Only this constructor rejects a null key. setKey and the no-arg constructor do not.
        if( key == null )
            throw new IllegalArgumentException( "key cannot be null" );
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * no-arg constructor for deserialization
    */
    protected HelpPage( )
    {
    }

    /**
     * Create a page, that is not shown in the toc.
     * 
     * @param key
     * @param url
     */
    protected HelpPage( String key, String url )
    {
        this( key, url, null );
        // A page without a title is hidden from the table of contents.
        showInToc = false;
    }

    /**
     * Create a helppage with alternative keys.
    */
    protected HelpPage( @Nonnull String key, String url, String title, @Nonnull List<String> alternativeKeys, boolean showInToc, boolean isAlternative )
    {
        this( key, url, title );
        this.isAlternative = isAlternative;
        this.setAlternativeKeys( alternativeKeys );
        // Runs after this(...), so the showInToc argument overrides the default true.
        this.setShowInToc( showInToc );
    }

    public void setKey( @Nonnull
    String key )
    {
        this.key = key;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * add this pae as subpage.
     * 
     * @param page
     */
    public void addPage( HelpPage page )
    {
        // Appends the page after the existing children.
        addPage( page, childPages.size() );
    }

    /**
     * add this pae as subpage.
     * 
     * @param page
     * @param index
     */
    public void addPage( HelpPage page, int index )
    {
        // The index must lie in 0..size, or add throws IndexOutOfBoundsException. The page is not
        // removed from a previous parent's child list, so it could end up listed under two
        // parents.
        childPages.add( index, page );
        page.parentPage = this;
    }

    @SuppressWarnings("unchecked")
    public @Nonnull <T extends HelpPage> List<T> getChildPages()
    {
        // Unchecked cast, so the caller picks T. Elements of another subtype fail with
        // ClassCastException only when read. The list is the live child list, not a copy.
        return (List<T>)childPages;
    }

    /**
     * @return the key
     */
    public @Nonnull
    String getKey()
    {
        return key;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url the url
     */
    public void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the parent page
     */
    public HelpPage getParentPage()
    {
        return parentPage;
    }

    @Override
    public String toString()
    {
        HelpPage parentPage2 = getParentPage();
        // Nests the whole parent chain up to the root but lists children only by count. Values are
        // inserted without JSON escaping.
        return "\"HelpPage\":{\"key\":\"" + getKey() + "\",\"title\":\"" + getTitle() + "\",\"childPageSize\":" + getChildPages().size()
            + ",\"url\":\"" + getUrl() + "\",\"parent\":" + (parentPage2 == null ? "\"null\"" : "{" + parentPage2 + "}") + "}";
    }

    /**
     * @return the alternativeKeys
     */
    public List<String> getAlternativeKeys()
    {
        // Returns the stored list itself. Changes to it bypass the duplicate removal in
        // setAlternativeKeys.
        return alternativeKeys;
    }

    /**
     * @param alternativeKeys the alternativeKeys to set
     */
    public void setAlternativeKeys( @Nonnull List<String> alternativeKeys )
    {
        // to avoid double or more entries
        this.alternativeKeys = new ArrayList<String>( new HashSet<>( alternativeKeys ) );
    }

    /**
     * @param setPageAsAlternativePage the setPageAsAlternativePage to set
     */
    public void setAlternative( boolean setPageAsAlternativePage )
    {
        this.isAlternative = setPageAsAlternativePage;
    }

    /**
    * @return the isAlternative
    */
    public boolean isAlternative()
    {
        return isAlternative;
    }

    public boolean showInToc()
    {
        return showInToc;
    }

    public void setShowInToc( boolean showInToc )
    {
        this.showInToc = showInToc;
    }

    public boolean isNeedShowInTocCheck()
    {
        return needShowInTocCheck;
    }

    public void setNeedShowInTocCheck( boolean needShowInTocCheck )
    {
        this.needShowInTocCheck = needShowInTocCheck;
    }

    public List<String> getTags()
    {
        return tags;
    }
}
