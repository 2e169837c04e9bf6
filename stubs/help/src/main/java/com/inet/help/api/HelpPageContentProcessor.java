/*
 * Stand-in for the help host (plugin "help"), which is not part of this tree: the extension point with which plugins
 * change the content of help pages before they are shown.
 */
package com.inet.help.api;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * Changes the content of a help page before the help shows it. The help calls every registered processor for every
 * page; a processor acts only on the pages that it knows.
 */
public interface HelpPageContentProcessor
{
    /**
     * Registers a processor; called while the plugins register their extensions.
     *
     * @param processor the processor
     */
    static void register( @Nonnull HelpPageContentProcessor processor )
    {
        ServerPluginManager.getInstance().register( HelpPageContentProcessor.class, processor );
    }

    /**
     * Changes the content of a help page.
     *
     * @param key the key of the page
     * @param document the content of the page, changed in place
     * @param childPages the child pages of the page
     * @param locale the locale of the page
     */
    void process( @Nonnull String key, @Nonnull Document document, @Nonnull List<HelpPage> childPages, @Nonnull Locale locale );
}
