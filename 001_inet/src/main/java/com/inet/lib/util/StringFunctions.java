package com.inet.lib.util;

import com.inet.error.HasErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.i18n.Localized;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Utility functions for {@link String}s.
 */
@SuppressWarnings("javadoc")
public class StringFunctions {

  /**
   * Width of the padding literal used by listProperties; both literals must stay the same length.
   */
  private static final int spacePadLength= "                                 ".length();

  private final static ThreadLocal<HashMap<Locale, Collator>> collatorCache = new ThreadLocal<HashMap<Locale,Collator>>();

  private StringFunctions() {
    // no instance
  }

  public static final String traceToString(Throwable t) {
    FastByteArrayOutputStream out= new FastByteArrayOutputStream();
    // The trace is written and read back with the platform default charset, so both sides use the
    // same encoding.
    t.printStackTrace(new PrintStream(out));
    return new String(out.toByteArray());
  }

  public static final @Nonnull String getUserFriendlyErrorMessage(@Nonnull Throwable th) {
    String message= th.getMessage();
    try {
      // Only runtime exceptions, errors and exactly IOException (not its subclasses) with a
      // missing or under-20-character message get a location appended; longer messages are taken
      // as already meaningful.
      if ((th instanceof RuntimeException || th instanceof Error || th.getClass() == IOException.class)
          && (message == null || message.length() < 20)) {
        if(message == null) {
          // try to set a usable message
          message = th.getClass().getSimpleName();
        }
        // find first stack trace element outside of this class
        for (StackTraceElement ste : th.getStackTrace()) {
          // Looks for the first stack frame outside this class so the short message gets a code
          // location, for example "NullPointerException - at com.x.Foo.bar:42".
          if (ste != null && !ste.getClassName().equals(StringFunctions.class.getName())) {
            message += " - at " + ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();
            break;
          }
        }
      }
      if (th instanceof RuntimeException || th instanceof HasErrorCode || th instanceof Localized || th.getClass() == IOException.class) {
        // the class name of these exceptions is not shown
        if (th instanceof NumberFormatException) {
          message = "Can't convert number. " + message;
        }
      } else {
        // find a meaningful message from the class name
        String[] nameParts= th.getClass().getSimpleName().split("(?<=[a-z])(?=[A-Z])"); // split at each upper case character
        StringBuilder sb= new StringBuilder();
        for (String part : nameParts) {
          if (!"Exception".equals(part) && !"Error".equals(part)) {
            if(part.endsWith("Exception")) {
              part = part.substring(0,part.length() - "Exception".length());
            }
            sb.append(part).append(' ');
          }
        }
        // if nothing remains, the original message is kept
        if (sb.length() > 0) {
          if (message != null) {
            message = sb.toString().trim() + ": " + message;
          } else {
            message = sb.toString().trim();
          }
        }
      }
    } catch (Throwable th2) {
      th2.printStackTrace();
    }
    // Falls back to Throwable.toString(), so the result is never null or empty.
    if (message == null || message.isEmpty()) {
      message = th.toString();
    }
    return message;
  }

  public static final @Nonnull String getUserFriendlyErrorMessage(@Nonnull Throwable th, boolean includeCauses) {
    if (!includeCauses) {
      return getUserFriendlyErrorMessage(th);
    }
    StringBuilder xMessage = new StringBuilder();
    String lastMessage= null;
    while (th != null) {
      String message= getUserFriendlyErrorMessage(th);
      // Only adjacent duplicates are collapsed, so a wrapper that repeats its cause's message
      // shows it once.
      if (!Objects.equals(lastMessage, message)) {
        if (xMessage.length() > 0) {
          xMessage.append("\n- ");
        }
        xMessage.append(message);
      }
      lastMessage= message;
      th= th.getCause();
    }
    return xMessage.toString();
  }

  public static final @Nonnull String getUserFriendlyErrorMessage(URLConnection conn) {
    InputStream xPutMessage;
    IOException excReadError;

    try {
      // For HTTP, getInputStream throws on error status codes, and the response body is then only
      // available from the error stream.
      xPutMessage= conn.getInputStream();
      excReadError= null;
    } catch (IOException exc) {
      if (conn instanceof HttpURLConnection) {
        xPutMessage= ((HttpURLConnection)conn).getErrorStream();
      } else {
        xPutMessage= null;
      }
      if (xPutMessage == null) {
        return getUserFriendlyErrorMessage(exc);
      }
      excReadError= exc;
    }

    // assume xPutMessage to be of contentType of getContentType(), if that is set
    String contentType= conn.getContentType();
    String message= "";
    try (Scanner s = new Scanner(xPutMessage, StandardCharsets.UTF_8.name())) {
      // The "\A" delimiter makes the whole stream one token. The body is always decoded as UTF-8,
      // whatever charset the content type names.
      message= s.useDelimiter("\\A").hasNext() ? s.next() : "";
    } // resource close input stream

    if (message.length() == 0 && excReadError != null) {
      // empty message and error, use error message...
      return getUserFriendlyErrorMessage(excReadError);
    }

    if (message.length() > 0 && contentType != null) {
      // Drops parameters such as "; charset=utf-8" so only the media type is matched.
      switch (contentType.split(";")[0].trim()) {
      case "text/html":
        try {
          // simple html to plain text converter
          final StringBuilder htmlContent = new StringBuilder();
          HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            private boolean inSkippedElement;

            @Override
            public void handleStartTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
              if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE) {
                inSkippedElement = true;
              } else {
                if (htmlContent.length() > 0 && htmlContent.charAt(htmlContent.length() - 1) != '\n' && (t == HTML.Tag.P || t == HTML.Tag.DIV ||
                    t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 ||
                    t == HTML.Tag.LI || t == HTML.Tag.PRE || t == HTML.Tag.UL ||
                    t == HTML.Tag.BLOCKQUOTE)) {
                  htmlContent.append("\n");
                }
              }
            }

            @Override
            public void handleEndTag(final HTML.Tag t, final int pos) {
              if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE) {
                inSkippedElement = false;
              }
              if (t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 ||
                  t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 ||
                  t == HTML.Tag.LI || t == HTML.Tag.TR) {
                htmlContent.append('\n');
              }
            }

            @Override
            public void handleText(final char[] data, final int pos) {
              if (!inSkippedElement) {
                htmlContent.append(data);
              }
            }
          };
          // The third argument makes the parser ignore charset declarations inside the document,
          // because the text is already decoded.
          new ParserDelegator().parse(new FastStringReader(message), callback, Boolean.TRUE);
          // If the conversion yields no text, the raw HTML body is kept.
          if (htmlContent.length() > 0) {
            message= htmlContent.toString();
          }
        } catch (Exception exc) {
          // ignore
        }
        break;

      case "application/json":
        @SuppressWarnings("unchecked")
        Map<String, Object> c= (HashMap<String, Object>)new Json().fromJson(message, HashMap.class, Json.NULL_MAP, null);
        // look for in error message list, search again inside a nested error object
        boolean nested;
        do {
          nested= false;
          // Keys are tried in this priority order. When "error" holds an object, the search
          // repeats inside it, so the detail and code below are read from the innermost object
          // found.
          for (String key : new String[] { "error_description", "error", "message" }) {
            Object e= c.get(key);
            if (e == null) {
              continue;
            }
            String xMessage= e.toString();
            if (isEmpty(xMessage)) {
              continue;
            }
            message= xMessage;
            if ("error".equals(key) && (e instanceof Map)) {
              c= (Map<String, Object>)e;
              nested= true;
            }
            break;
          }
        } while (nested);
        if (c.get("message_detail") != null) {
          message += ", " + c.get("message_detail");
        }
        if (c.get("code") != null) {
          message += " (" + c.get("code") + ")";
        }
        break;
      }
    }
    // keep message short
    final int max= 250;
    // Cuts to 247 characters plus "...", so the result is at most 250 long.
    if (message.length() > max) {
      message= message.substring(0, max - 3) + "...";
    }
    return message;
  }

  /**
   * Convert a string for Web use.
   *
   * @param toConvert
   *          String to Convert for web use.
   * @return Outputstring altered so its webpossible. returns null if
   *         toConvert==null
   * @deprecated use {@link #encodeHTML(String)}
   */
  @Deprecated
  public static String getHTMLEncoded(final String toConvert) {
    return encodeHTML(toConvert, false);
  }

  /**
   * Encodes the special characters of a String for HTML, including line breaks and repeated spaces.
   *
   * @param toConvert
   *          the String which should be HTML encoded.
   * @return the encoded String.
   */
  public static String encodeHTML(String toConvert) {
    return encodeHTML(toConvert, true);
  }

  /**
   * Encodes the special characters of a String for HTML.
   *
   * @param toConvert
   *          the String which should be HTML encoded.
   * @param quote
   *          if true line breaks are encoded as &lt;BR&gt; and repeated spaces as &amp;nbsp;
   * @return the encoded String, or null if toConvert is null.
   */
  public static String encodeHTML(@Nullable String toConvert, boolean quote) {
    if (toConvert == null) {
      return null;
    }
    int j= toConvert.length();
    StringBuilder outputbuf= null;
    int k= 0;
    char lastCh= 0;
    for (int i= 0; i < j; i++) {
      // ch is the previous input character, used to detect a run of spaces.
      char ch= lastCh;
      lastCh= toConvert.charAt(i);
      switch (lastCh) {
      case '"':
      case '<':
      case '>':
      case '&':
        break;
      case ' ':
        // In a run of spaces only every second space becomes &nbsp;, so the browser keeps the
        // width and can still wrap. Three spaces give " &nbsp; ".
        if (!quote || ch != ' ') {
          continue;
        }
        break;
      case '\n':
        if (!quote) {
          continue;
        }
        break;
      default:
        continue;
      }
      // The builder is created only at the first character that needs encoding; if none does, the
      // input instance itself is returned.
      if (outputbuf == null) {
        outputbuf= new StringBuilder(j);
      }
      outputbuf.append(toConvert, k, i);
      // k marks the start of the input not yet copied to the builder.
      k= i + 1;
      switch (lastCh) {
      case '\n':
        outputbuf.append("<BR>");
        break;
      case '"':
        outputbuf.append("&quot;");
        break;
      case '<':
        outputbuf.append("&lt;");
        break;
      case '>':
        outputbuf.append("&gt;");
        break;
      case '&':
        outputbuf.append("&amp;");
        break;
      case ' ':
        outputbuf.append("&nbsp;");
        // Resets the previous character so the next space is written as a plain space rather than
        // another &nbsp;.
        lastCh= 0;
        break;
      }
    }

    if (outputbuf == null) {
      return toConvert;
    }
    outputbuf.append(toConvert, k, j);
    return outputbuf.toString();
  }

  private static final HashMap<String, Integer> htmlEntityCodes;

  static {
    htmlEntityCodes = new HashMap<>(0);
    htmlEntityCodes.put("quot", 34);
    htmlEntityCodes.put("amp", 38);
    htmlEntityCodes.put("lt", 60);
    htmlEntityCodes.put("gt", 62);
    htmlEntityCodes.put("nbsp", 160);
    htmlEntityCodes.put("iexcl", 161);
    htmlEntityCodes.put("cent", 162);
    htmlEntityCodes.put("pound", 163);
    htmlEntityCodes.put("curren", 164);
    htmlEntityCodes.put("yen", 165);
    htmlEntityCodes.put("brvbar", 166);
    htmlEntityCodes.put("sect", 167);
    htmlEntityCodes.put("uml", 168);
    htmlEntityCodes.put("copy", 169);
    htmlEntityCodes.put("ordf", 170);
    htmlEntityCodes.put("laquo", 171);
    htmlEntityCodes.put("not", 172);
    htmlEntityCodes.put("shy", 173);
    htmlEntityCodes.put("reg", 174);
    htmlEntityCodes.put("macr", 175);
    htmlEntityCodes.put("deg", 176);
    htmlEntityCodes.put("plusmn", 177);
    htmlEntityCodes.put("sup2", 178);
    htmlEntityCodes.put("sup3", 179);
    htmlEntityCodes.put("acute", 180);
    htmlEntityCodes.put("micro", 181);
    htmlEntityCodes.put("para", 182);
    htmlEntityCodes.put("middot", 183);
    htmlEntityCodes.put("cedil", 184);
    htmlEntityCodes.put("sup1", 185);
    htmlEntityCodes.put("ordm", 186);
    htmlEntityCodes.put("raquo", 187);
    htmlEntityCodes.put("frac14", 188);
    htmlEntityCodes.put("frac12", 189);
    htmlEntityCodes.put("frac34", 190);
    htmlEntityCodes.put("iquest", 191);
    htmlEntityCodes.put("Agrave", 192);
    htmlEntityCodes.put("Aacute", 193);
    htmlEntityCodes.put("Acirc", 194);
    htmlEntityCodes.put("Atilde", 195);
    htmlEntityCodes.put("Auml", 196);
    htmlEntityCodes.put("Aring", 197);
    htmlEntityCodes.put("AElig", 198);
    htmlEntityCodes.put("Ccedil", 199);
    htmlEntityCodes.put("Egrave", 200);
    htmlEntityCodes.put("Eacute", 201);
    htmlEntityCodes.put("Ecirc", 202);
    htmlEntityCodes.put("Euml", 203);
    htmlEntityCodes.put("Igrave", 204);
    htmlEntityCodes.put("Iacute", 205);
    htmlEntityCodes.put("Icirc", 206);
    htmlEntityCodes.put("Iuml", 207);
    htmlEntityCodes.put("ETH", 208);
    htmlEntityCodes.put("Ntilde", 209);
    htmlEntityCodes.put("Ograve", 210);
    htmlEntityCodes.put("Oacute", 211);
    htmlEntityCodes.put("Ocirc", 212);
    htmlEntityCodes.put("Otilde", 213);
    htmlEntityCodes.put("Ouml", 214);
    htmlEntityCodes.put("times", 215);
    htmlEntityCodes.put("Oslash", 216);
    htmlEntityCodes.put("Ugrave", 217);
    htmlEntityCodes.put("Uacute", 218);
    htmlEntityCodes.put("Ucirc", 219);
    htmlEntityCodes.put("Uuml", 220);
    htmlEntityCodes.put("Yacute", 221);
    htmlEntityCodes.put("THORN", 222);
    htmlEntityCodes.put("szlig", 223);
    htmlEntityCodes.put("agrave", 224);
    htmlEntityCodes.put("aacute", 225);
    htmlEntityCodes.put("acirc", 226);
    htmlEntityCodes.put("atilde", 227);
    htmlEntityCodes.put("auml", 228);
    htmlEntityCodes.put("aring", 229);
    htmlEntityCodes.put("aelig", 230);
    htmlEntityCodes.put("ccedil", 231);
    htmlEntityCodes.put("egrave", 232);
    htmlEntityCodes.put("eacute", 233);
    htmlEntityCodes.put("ecirc", 234);
    htmlEntityCodes.put("euml", 235);
    htmlEntityCodes.put("igrave", 236);
    htmlEntityCodes.put("iacute", 237);
    htmlEntityCodes.put("icirc", 238);
    htmlEntityCodes.put("iuml", 239);
    htmlEntityCodes.put("eth", 240);
    htmlEntityCodes.put("ntilde", 241);
    htmlEntityCodes.put("ograve", 242);
    htmlEntityCodes.put("oacute", 243);
    htmlEntityCodes.put("ocirc", 244);
    htmlEntityCodes.put("otilde", 245);
    htmlEntityCodes.put("ouml", 246);
    htmlEntityCodes.put("divide", 247);
    htmlEntityCodes.put("oslash", 248);
    htmlEntityCodes.put("ugrave", 249);
    htmlEntityCodes.put("uacute", 250);
    htmlEntityCodes.put("ucirc", 251);
    htmlEntityCodes.put("uuml", 252);
    htmlEntityCodes.put("yacute", 253);
    htmlEntityCodes.put("thorn", 254);
    htmlEntityCodes.put("yuml", 255);
    htmlEntityCodes.put("Alpha", 913);
    htmlEntityCodes.put("alpha", 945);
    htmlEntityCodes.put("Beta", 914);
    htmlEntityCodes.put("beta", 946);
    htmlEntityCodes.put("Gamma", 915);
    htmlEntityCodes.put("gamma", 947);
    htmlEntityCodes.put("Delta", 916);
    htmlEntityCodes.put("delta", 948);
    htmlEntityCodes.put("Epsilon", 917);
    htmlEntityCodes.put("epsilon", 949);
    htmlEntityCodes.put("Zeta", 918);
    htmlEntityCodes.put("zeta", 950);
    htmlEntityCodes.put("Eta", 919);
    htmlEntityCodes.put("eta", 951);
    htmlEntityCodes.put("Theta", 920);
    htmlEntityCodes.put("theta", 952);
    htmlEntityCodes.put("Iota", 921);
    htmlEntityCodes.put("iota", 953);
    htmlEntityCodes.put("Kappa", 922);
    htmlEntityCodes.put("kappa", 954);
    htmlEntityCodes.put("Lambda", 923);
    htmlEntityCodes.put("lambda", 955);
    htmlEntityCodes.put("Mu", 924);
    htmlEntityCodes.put("mu", 956);
    htmlEntityCodes.put("Nu", 925);
    htmlEntityCodes.put("nu", 957);
    htmlEntityCodes.put("Xi", 926);
    htmlEntityCodes.put("xi", 958);
    htmlEntityCodes.put("Omicron", 927);
    htmlEntityCodes.put("omicron", 959);
    htmlEntityCodes.put("Pi", 928);
    htmlEntityCodes.put("pi", 960);
    htmlEntityCodes.put("Rho", 929);
    htmlEntityCodes.put("rho", 961);
    htmlEntityCodes.put("Sigma", 931);
    htmlEntityCodes.put("sigmaf", 962);
    htmlEntityCodes.put("sigma", 963);
    htmlEntityCodes.put("Tau", 932);
    htmlEntityCodes.put("tau", 964);
    htmlEntityCodes.put("Upsilon", 933);
    htmlEntityCodes.put("upsilon", 965);
    htmlEntityCodes.put("Phi", 934);
    htmlEntityCodes.put("phi", 966);
    htmlEntityCodes.put("Chi", 935);
    htmlEntityCodes.put("chi", 967);
    htmlEntityCodes.put("Psi", 936);
    htmlEntityCodes.put("psi", 968);
    htmlEntityCodes.put("Omega", 937);
    htmlEntityCodes.put("omega", 969);
    htmlEntityCodes.put("thetasym", 977);
    htmlEntityCodes.put("upsih", 978);
    htmlEntityCodes.put("piv", 982);
    htmlEntityCodes.put("forall", 8704);
    htmlEntityCodes.put("part", 8706);
    htmlEntityCodes.put("exist", 8707);
    htmlEntityCodes.put("empty", 8709);
    htmlEntityCodes.put("nabla", 8711);
    htmlEntityCodes.put("isin", 8712);
    htmlEntityCodes.put("notin", 8713);
    htmlEntityCodes.put("ni", 8715);
    htmlEntityCodes.put("prod", 8719);
    htmlEntityCodes.put("sum", 8721);
    htmlEntityCodes.put("minus", 8722);
    htmlEntityCodes.put("lowast", 8727);
    htmlEntityCodes.put("radic", 8730);
    htmlEntityCodes.put("prop", 8733);
    htmlEntityCodes.put("infin", 8734);
    htmlEntityCodes.put("ang", 8736);
    htmlEntityCodes.put("and", 8869);
    htmlEntityCodes.put("or", 8870);
    htmlEntityCodes.put("cap", 8745);
    htmlEntityCodes.put("cup", 8746);
    htmlEntityCodes.put("int", 8747);
    htmlEntityCodes.put("there4", 8756);
    htmlEntityCodes.put("sim", 8764);
    htmlEntityCodes.put("cong", 8773);
    htmlEntityCodes.put("asymp", 8776);
    htmlEntityCodes.put("ne", 8800);
    htmlEntityCodes.put("equiv", 8801);
    htmlEntityCodes.put("le", 8804);
    htmlEntityCodes.put("ge", 8805);
    htmlEntityCodes.put("sub", 8834);
    htmlEntityCodes.put("sup", 8835);
    htmlEntityCodes.put("nsub", 8836);
    htmlEntityCodes.put("sube", 8838);
    htmlEntityCodes.put("supe", 8839);
    htmlEntityCodes.put("oplus", 8853);
    htmlEntityCodes.put("otimes", 8855);
    htmlEntityCodes.put("perp", 8869);
    htmlEntityCodes.put("sdot", 8901);
    htmlEntityCodes.put("loz", 9674);
    htmlEntityCodes.put("lceil", 8968);
    htmlEntityCodes.put("rceil", 8969);
    htmlEntityCodes.put("lfloor", 8970);
    htmlEntityCodes.put("rfloor", 8971);
    htmlEntityCodes.put("lang", 9001);
    htmlEntityCodes.put("rang", 9002);
    htmlEntityCodes.put("larr", 8592);
    htmlEntityCodes.put("uarr", 8593);
    htmlEntityCodes.put("rarr", 8594);
    htmlEntityCodes.put("darr", 8595);
    htmlEntityCodes.put("harr", 8596);
    htmlEntityCodes.put("crarr", 8629);
    htmlEntityCodes.put("lArr", 8656);
    htmlEntityCodes.put("uArr", 8657);
    htmlEntityCodes.put("rArr", 8658);
    htmlEntityCodes.put("dArr", 8659);
    htmlEntityCodes.put("hArr", 8660);
    htmlEntityCodes.put("bull", 8226);
    htmlEntityCodes.put("hellip", 8230);
    htmlEntityCodes.put("prime", 8242);
    htmlEntityCodes.put("oline", 8254);
    htmlEntityCodes.put("frasl", 8260);
    htmlEntityCodes.put("weierp", 8472);
    htmlEntityCodes.put("image", 8465);
    htmlEntityCodes.put("real", 8476);
    htmlEntityCodes.put("trade", 8482);
    htmlEntityCodes.put("euro", 8364);
    htmlEntityCodes.put("alefsym", 8501);
    htmlEntityCodes.put("spades", 9824);
    htmlEntityCodes.put("clubs", 9827);
    htmlEntityCodes.put("hearts", 9829);
    htmlEntityCodes.put("diams", 9830);
    htmlEntityCodes.put("ensp", 8194);
    htmlEntityCodes.put("emsp", 8195);
    htmlEntityCodes.put("thinsp", 8201);
    htmlEntityCodes.put("zwnj", 8204);
    htmlEntityCodes.put("zwj", 8205);
    htmlEntityCodes.put("lrm", 8206);
    htmlEntityCodes.put("rlm", 8207);
    htmlEntityCodes.put("ndash", 8211);
    htmlEntityCodes.put("mdash", 8212);
    htmlEntityCodes.put("lsquo", 8216);
    htmlEntityCodes.put("rsquo", 8217);
    htmlEntityCodes.put("sbquo", 8218);
    htmlEntityCodes.put("ldquo", 8220);
    htmlEntityCodes.put("rdquo", 8221);
    htmlEntityCodes.put("bdquo", 8222);
    htmlEntityCodes.put("dagger", 8224);
    htmlEntityCodes.put("Dagger", 8225);
    htmlEntityCodes.put("permil", 8240);
    htmlEntityCodes.put("lsaquo", 8249);
    htmlEntityCodes.put("rsaquo", 8250);
  }

  public static String decodeHTML(String str) {
    StringBuilder result= null;
    int k= 0;
    int j= str.length();
    for (int i= 0; i < j; i++) {
      if (str.charAt(i) == '&') {
        // The entity runs up to the next ';'. Without one, the '&' stays as it is.
        int end= str.indexOf(';', i);
        if (end > 0) {
          if (result == null) {
            result= new StringBuilder();
          }
          result.append(str, k, i);
          // The entity text is skipped whether or not it decodes; the catch below copies it back
          // unchanged.
          k= end + 1;
          try {
            int code;
            // "&#65;" is decimal and "&#x41;" is hexadecimal; both give 'A'. A name missing from
            // the table, a bad number or a string ending right after '&' throws and falls into the
            // catch.
            if (str.charAt(i + 1) == '#') {
              if (str.charAt(i + 2) != 'x') {
                // Digit
                code= Integer.parseInt(str.substring(i + 2, end));
              } else {
                // Hex number
                code= Integer.parseInt(str.substring(i + 3, end), 16);
              }
            } else {
              // Try chars
              code= htmlEntityCodes.get(str.substring(i + 1, end)).intValue();
            }
            result.append((char)code);
          } catch (Exception exc) {
            // not an entity, keep the text unchanged
            result.append(str.substring(i, end + 1));
          }
          // Continues after the ';' so its characters are not scanned again.
          i= end;
        }
      }
    }

    if (result == null) {
      return str;
    }
    result.append(str, k, j);
    return result.toString();
  }

  /**
   * Convert a String to XML text Node.
   *
   * @param xmlText
   *          the xml text.
   * @return a new String with avaliable String Characters for XML.
   */
  public static String encodeXML(String xmlText) {
    StringBuilder outputbuf= null;
    for (int i= 0, j= xmlText.length(); i < j; i++) {
      char ch= xmlText.charAt(i);
      // NUL characters are dropped from the output.
      if (ch == 0) {
        continue;
      }
      // Control characters and markup characters become numeric references, for example '\n' to
      // "&#10;" and '[' to "&#91;". With brackets escaped the result can never contain "]]>".
      if (ch < 32 || ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '[' || ch == ']') {
        if (outputbuf == null) {
          outputbuf= new StringBuilder().append(xmlText.substring(0, i));
        }
        outputbuf.append("&#").append((int)ch).append(";");
      } else {
        if (outputbuf != null) {
          outputbuf.append(ch);
        }
      }
    }

    return outputbuf == null ? xmlText : outputbuf.toString();
  }

  /**
   * Convert a String into XML.
   *
   * @param toConvert
   *          the String which should be XML encoded.
   * @param escapeDoubleQuotes
   *          if true double quotes will be escaped with an &quot;, single quotes won't.
   * @param out
   *          the output destination
   * @throws IOException
   *           if an IO error occurs;
   */
  public static void encodeXML(@Nonnull String toConvert, boolean escapeDoubleQuotes, @Nonnull Writer out ) throws IOException {
    int j= toConvert.length();
    for (int i= 0; i < j; i++) {
      char lastCh= toConvert.charAt(i);
      switch (lastCh) {
      // NUL characters are dropped from the output.
      case 0: // skip null chars completly here
        break;
      // Without escaping, a double quote falls through to the default and is written as it is.
      case '"':
        if (escapeDoubleQuotes) {
          out.write("&quot;");
          break;
        }
        //$FALL-THROUGH$
      default:
        out.write(lastCh);
      break;
      case '<':
        out.write("&lt;");
        break;
      case '>':
        out.write("&gt;");
        break;
      case '&':
        out.write("&amp;");
        break;
      }
    }
  }


  /**
   * Check if two Strings are equal with the Wildcardcharacters '*' and '?' in the pattern. Case sensitive.
   *
   * @param filested
   *          the String
   * @param likeString
   *          the pattern
   * @return false if likeString is empty otherwise true if the filed match the pattern otherwise false.
   */
  public static Boolean likeCaseSensitive(String filested, String likeString) {
    if (likeString.length() == 0) {
      return Boolean.FALSE;
    }

    char[] filed= filested.toCharArray();
    char[] like= likeString.toCharArray();

    // stern is true while a '*' has been read and the text after it is not yet anchored, so text
    // may be skipped.
    boolean stern= false;
    int likeIndex= 0;
    int filedIndex= 0;

    outer:
    while ((like.length > likeIndex) && filed.length > filedIndex) {
      char ch= like[likeIndex++];

      switch (ch) {
      case '?':
        filedIndex++;
        break;

      case '*':
        stern= true;
        break;

      default:
        if (stern) {
          // After a '*', the next literal pattern character is searched forward in the text, and
          // the pattern that follows is tried from there.
          while ((filedIndex < filed.length) && filed[filedIndex] != ch) {
            filedIndex++;
          }
          if (filedIndex >= filed.length) {
            return Boolean.FALSE;
          }
          filedIndex++;

          // The start points allow a retry: on a mismatch the outer loop starts again at this
          // literal, searching from one past the occurrence just tried.
          int likeIndexStart= likeIndex - 1;
          int filedIndexStart= filedIndex;

          while ((like.length > likeIndex) && (filed.length > filedIndex)) {
            ch= like[likeIndex++];

            if (filed[filedIndex] == ch) {
              filedIndex++;
            } else if (ch == '*') {
              likeIndex--;
              break;
            } else if (ch == '?') {
              likeIndex--;
              // A '?' after the anchor is resolved by matching the rest of both strings
              // recursively; only if that fails is the next occurrence tried.
              if (likeCaseSensitive(filested.substring(filedIndex), likeString
                  .substring(likeIndex)) == Boolean.TRUE) {
                return Boolean.TRUE;
              }
              // retry with the next occurrence, the wildcard stays active
              likeIndex= likeIndexStart;
              filedIndex= filedIndexStart;
              continue outer;
            } else {
              // retry with the next occurrence, the wildcard stays active
              likeIndex= likeIndexStart;
              filedIndex= filedIndexStart;
              continue outer;
            }
          }
          // The pattern is used up but text remains, so the anchor is moved to a later occurrence.
          // For "abcabc" and "*bc" the first "bc" at index 1 is rejected and the one at index 4
          // matches.
          if (like.length == likeIndex && (filed.length) > filedIndex) {
            likeIndex= likeIndexStart;
            filedIndex= filedIndexStart;
          } else {
            stern= false;
          }
          break;
        }

        if (filed[filedIndex] == ch) {
          filedIndex++;
        } else {
          return Boolean.FALSE;
        }
      }
    }

    // Pattern characters left over match only if they are all '*'.
    while (like.length > likeIndex) {
      if (like[likeIndex++] != '*') {
        return Boolean.FALSE;
      }
    }

    // Leftover text is accepted only while a '*' is still open.
    if ((filed.length > filedIndex)) {
      if (stern == false) {
        return Boolean.FALSE;
      }
    }

    return Boolean.TRUE;
  }

  /**
   * Includes the subtractive pairs and must stay in ascending order, because the conversion walks
   * the values from the largest down.
   */
  private enum RomanNumeral {
    I(1),
    IV(4),
    V(5),
    IX(9),
    X(10),
    XL(40),
    L(50),
    XC(90),
    C(100),
    CD(400),
    D(500),
    CM(900),
    M(1000);

    private final int value;

    RomanNumeral(final int value) {
      this.value = value;
    }
  }

  /**
   * Greedy conversion, for example 1994 gives M, CM, XC, IV, so "MCMXCIV". Zero and negative
   * numbers return "0".
   */
  public static String numberToRomanNumerals(long number) {
    if (number <= 0) {
      return Integer.toString(0);
    }
    StringBuilder result = new StringBuilder();
    RomanNumeral[] values = RomanNumeral.values();
    for (int t = values.length - 1; t >= 0; t--) {
      while (number >= values[t].value) {
        result.append(values[t]);
        number -= values[t].value;
      }
    }
    return result.toString();
  }

  /**
   * Converts a number to 'alphabetic' value
   * <ul>
   * <li>1 -> a</li>
   * <li>2 -> b</li>
   * <li>26 -> z</li>
   * <li>27 -> aa</li>
   * <li>28 -> ab</li>
   * </ul>
   *
   * @param n
   *          the number that should be converted. if this number is smaller than 1 an empty string is returned.
   * @return the converted number
   */
  public static String numberToAlphabetic(int n) {
    StringBuilder b = new StringBuilder();
    while (n > 0) {
      // Shifts to zero-based so that 26 maps to 'z' instead of carrying. For 28: 27 gives 'b' with
      // 1 left, then 0 gives 'a', so "ab".
      n--;
      int m = n % 26;
      b.insert(0, (char)('a' + m));
      n = (n - m) / 26;
    }
    return b.toString();
  }

  /**
   * Null save to check if a string has no content. The string is also empty if it consists only of white spaces. The string items are trimmed before check.
   *
   * @param value
   *          the string to check
   * @return the result
   */
  public static boolean isEmpty(String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * Lists the Properties into a String for protocolling and debugging.
   * The parameter 'password' and 'licensekey' are not listed.
   * @param prop the Properties to list
   * @param name the title
   * @return String
   */
  public static String listProperties(@Nonnull Properties prop, String name) {
    StringBuilder sb = new StringBuilder();
    sb.append("Listing ").append(name).append('\n');

    ArrayList<String> list = new ArrayList<>();
    for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {
      String s = (String)e.nextElement();
      if (!s.equals("password") && !s.equals("licensekey")) { //$NON-NLS-1$ //$NON-NLS-2$
        String value = prop.getProperty(s);
        // Pads names to spacePadLength columns so the "::=" markers line up. Names of that length
        // or longer get no padding. The literal must match the one in spacePadLength.
        list.add(s + "                                 ".substring(Math.min(s.length(), spacePadLength)) + "::= " + value); //$NON-NLS-1$
      }
    }

    // Listing properties
    String[] entries = new String[list.size()];
    list.toArray(entries);
    // Sorts the whole "name ::= value" lines case-insensitively, so the order follows the property
    // names.
    Arrays.sort(entries, String.CASE_INSENSITIVE_ORDER);
    for (String s : entries) {
      sb.append(s).append('\n');
    }

    sb.append("End of listing ").append(name); //$NON-NLS-1$
    return sb.toString();
  }

  /**
   * Return a {@link Collator} depending on the {@link Locale} of the current thread.
   *
   * @return a {@link Collator} object
   */
  public static @Nonnull Collator getCollator() {
    return getCollator(ClientLocale.getThreadLocale());
  }

  /**
   * Return a {@link Collator} for a given {@link Locale}. The {@link Locale} must not be <code>null</code>.
   *
   * @param locale the {@link Locale}. Must not be <code>null</code>.
   * @return a {@link Collator} object
   */
  public static Collator getCollator(@Nonnull Locale locale) {
    // Collators are cached per thread because Collator instances are not thread-safe. The cache
    // keeps one entry per locale used on that thread and is never cleared.
    HashMap<Locale, Collator> hashMap = collatorCache.get();
    if (hashMap == null) {
      collatorCache.set(hashMap = new HashMap<>());
    }
    Collator collator = hashMap.get(locale);
    if (collator == null) {
      hashMap.put(locale, collator = Collator.getInstance(locale));
    }
    return collator;
  }

  /**
   * Creates the Stringobject of theObject with the checcknull function. if theObject==null nullis returned.
   *
   * @param theObject
   *          to convert in a Stringobject
   * @return if theObject==null null, otherwise theObject.toString()
   */
  public static String stringValueOf(Object theObject) {
    return theObject == null ? null : theObject.toString();
  }

  /**
   * Parses a http header which use the following format to separate fields:
   * <dl>
   * <dd>field1, field2, field3
   * <dd>field="value1, value2", field2=value 3
   * </dl>
   * Fields without a value are mapped to an empty string.
   *
   * @param header the http header entry to parse
   * @return a Map with the all fields and the values
   */
  public static Map<String, String> parseHttpHeader(@Nonnull String header) {
    Map<String, String> parsed = new HashMap<String, String>();
    boolean inString = false;
    String lastKey = null;
    StringBuilder value = new StringBuilder();
    for (int i = 0, len = header.length(); i < len; i++) {
      char chr = header.charAt(i);
      switch(chr) {
        case '"':
          // Quotes only toggle quoting and are not copied, so `b="x, y"` yields the value "x, y".
          inString = !inString;
          continue;
        case ',':
          if (!inString) {
            String trimmed = value.toString().trim();
            if (lastKey != null) {
              parsed.put(lastKey, trimmed);
              lastKey = null;
            } else {
              // A field without '=' becomes a key with an empty value. For "a, b=1" the result is
              // {a="", b="1"}.
              parsed.put(trimmed, ""); // NOSONAR
            }
            value.setLength(0);
            continue;
          }
          break;
        case '=':
          if (!inString) {
            // Key
            lastKey = value.toString().trim();
            value.setLength(0);
            continue;
          }
          break;
        case '\\':
          // Inside quotes a backslash takes the next character literally. Outside quotes the
          // backslash itself is appended.
          if (inString && i + 1 < len) {
            i++;
            value.append(header.charAt(i));
            continue;
          }
      }
      // Append char to value
      value.append(chr);
    }
    // Stores the last field, which has no trailing comma. After a trailing comma nothing is left,
    // so no extra entry is added.
    if (lastKey != null || !value.isEmpty()) {
      String rest = value.toString().trim();
      if (lastKey != null) {
        parsed.put(lastKey, rest);
      } else {
        parsed.put(rest, "");
      }
    }
    return parsed;
  }
}
