package com.inet.globalbanner;

import com.inet.id.GUID;
import com.inet.plugin.BannerLink;
import com.inet.plugin.BannerType;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A message that is shown on top of the web applications of the server. The name of the extension identifies the
 * banner.
 * 
 * @see GlobalBannerManager
 */
public interface GlobalBanner extends NamedExtension
{
    /**
     * @param app the name of the web application
     * @return true if the banner is shown in the given application
     */
    boolean isVisibleInApp( @Nonnull String app );

    /**
     * @return the link shown with the banner or null
     */
    @Nullable
    BannerLink getLink();

    /**
     * @param user the id of the user or null for an anonymous user
     * @return true if the banner is shown to the user
     */
    boolean isAvailableForUser( @Nullable GUID user );

    /**
     * @return the message
     */
    @Nonnull
    String getText();

    /**
     * @return the kind of the banner
     */
    @Nonnull
    BannerType getBannerType();
}
