/*
 * Maps a client's User-Agent header to one of a fixed set of client kinds and supplies a localized
 * label for each kind. parseBrowser lowercases the header and returns the first kind whose marker
 * substring it contains, so the order of the checks decides the result. getDisplayName looks up a
 * message keyed by the lowercased constant name in the shared I18N bundle.
 */
package com.inet.http.utils;

import com.inet.classloader.I18nMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The browser
 */
public enum Browser {
    Firefox,
    Chrome,
    IE,
    Edge,
    Opera,
    Safari,
    Java,
    HdMobile,
    HdApplication,
    PDFCNetViewer,
    PDFCNUnit,
    Designer,
    Webdav,
    PenTest,
    Bot,
    Unknown;

    public static final I18nMessages I18N = new I18nMessages("com.inet.http.i18n.Http", Browser.class);

    /**
     * Get the user friendly label for the browser identifier.
     * @return the label.
     */
    public String getDisplayName() {
        // For example, HdMobile looks up the key browser.hdmobile.
        return I18N.getMsg("browser." + name().toLowerCase());
    }

    /**
     * Parse the browser form the user agent header.
     * @param ua the user agent header.
     * @return the browser
     */
    public static @Nonnull Browser parseBrowser(@Nullable String ua) {
        if (ua == null) {
            return Browser.Unknown;
        }
        // Lowercasing makes every check case-insensitive, which is why all markers below are
        // written in lower case.
        ua = ua.toLowerCase();
        if (ua.contains("pdfcnetviewer")) {
            return Browser.PDFCNetViewer;
        }
        if (ua.contains("pdfcnunit")) {
            return Browser.PDFCNUnit;
        }
        if (ua.contains("i-net designer")) {
            return Browser.Designer;
        }
        if (ua.contains("helpdesk mobile")) {
            return Browser.HdMobile;
        }
        if (ua.contains("i-net helpdesk")) {
            return Browser.HdApplication;
        }
        // Checked before the browser markers, so a header containing bot or crawler yields Bot
        // even if it also names a browser.
        if (ua.contains("bot") || ua.contains("crawler")) {
            return Browser.Bot;
        }
        if (ua.contains("edge/")) {
            return Browser.Edge;
        }
        if (ua.contains("edg/")) {
            return Browser.Edge;
        }
        if (ua.contains("trident/")) {
            return Browser.IE;
        }
        if (ua.contains("firefox/")) {
            return Browser.Firefox;
        }
        if (ua.contains("opr/")) {
            return Browser.Opera;
        }
        // Edge and Opera headers also contain chrome/, so edg/ and opr/ are tested first; likewise
        // safari/ is tested only after chrome/.
        if (ua.contains("chrome/")) {
            return Browser.Chrome;
        }
        if (ua.contains("safari/")) {
            return Browser.Safari;
        }
        if (ua.contains("java")) {
            return Browser.Java;
        }
        if (ua.contains("microsoft-webdav-miniredir")) {
            return Browser.Webdav;
        }
        if (ua.contains("pentest")) {
            return Browser.PenTest;
        }
        return Browser.Unknown;
    }
}
