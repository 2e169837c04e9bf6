package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * A field value object which displays a link
 */
@JsonData(
)
public class HyperlinkFieldValue extends FieldValue {

  private String href;

  /**
   * The constructor of the FieldValue object
   *
   * @param href the URL to a resource
   * @param label the label of the links pointing to the resource
   */
  public HyperlinkFieldValue( String href, String label )
  {
    super( label );
    // The href is stored exactly as given, separately from the label held by FieldValue.
    this.href = href;
  }

  /**
   * @return the URL to a resource
   */
  public String getHref()
  {
    return href;
  }

}
