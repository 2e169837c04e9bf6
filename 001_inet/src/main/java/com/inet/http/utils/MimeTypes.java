package com.inet.http.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides basic files types and mime types.
 * <p>
 * This class does not have the claim to be an accurate collection for all needed mime types, but a
 * set of file types, which are most common used.
 * </p>
 */
public class MimeTypes {

	/**
	 * Default, if no mime-type is identified as {@value}
	 */
	public static final String UNKNOWN = "application/octet-stream";

	/**
	 * Special mime-type {@value}
	 */
	public static final String BIN     = "application/crystalclear";

	/**
	 * Default mime-type for *.pdf format as {@value}
	 */
	public static final String PDF     = "application/pdf";

	/**
	 * Default mime-type for *.ps format (PostScript) as {@value}
	 */
	public static final String PS      = "application/ps";

	/**
	 * Default mime-type for *.rtf as {@value}
	 */
	public static final String RTF     = "application/msword";

	/**
	 * Default mime-type for *.xls format (the old Microsoft Excel format) as {@value}
	 */
	public static final String XLS     = "application/vnd.ms-excel";

	/**
	 * Default mime-type for *.xlsx format (the modern Microsoft Excel format) as {@value}
	 */
	public static final String XLSX    = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/**
	 * Default mime-type for *.csv data stream as {@value}
	 */
	public static final String CSV     = "text/x-comma-separated-values";

	/**
	 * Default mime-type for *.xml data stream as {@value}
	 */
	public static final String XML     = "text/xml; charset=utf-8";

	/**
	 * Default mime-type for *.txt files as {@value}
	 */
	public static final String TXT     = "text/plain; charset=utf-8";

	/**
	 * Default mime-type for *.html and *.htm file as {@value}
	 */
	public static final String HTM     = "text/html; charset=utf-8";

	/**
	 * Default mime-type for *.ics file as {@value}.
	 */
	public static final String ICS     = "text/calendar; charset=UTF-8";

	/**
	 * Default mime-type for *.jpeg images are {@value}
	 */
	public static final String JPEG    = "image/jpeg";

	/**
	 * Default mime-type for *.jpg images are {@value}
	 */
	public static final String JPG     = "image/jpeg";

	/**
	 * Default mime-type for *.jp2 (JPEG2000) images are {@value}
	 */
	public static final String JP2     = "image/jp2";

	/**
	 * Default mime-type for *.png images are {@value}
	 */
	public static final String PNG     = "image/png";

	/**
	 * Default mime-type for *.gif images are {@value}
	 */
	public static final String GIF     = "image/gif";

	/**
	 * Default mime-type for *.bmp images are {@value}
	 */
	public static final String BMP     = "image/bmp";

	/**
	 * Default mime-type for *.svg vector images are {@value}
	 */
	public static final String SVG     = "image/svg+xml";

	/**
	 * Default mime-type for *.ico images are {@value}
	 */
	public static final String ICO     = "image/x-icon";

	/**
	 * Default mime-type for *.webp images are {@value}
	 */
	public static final String WEBP    = "image/webp";

	/**
	 * Default mime-type for *.avif images are {@value}
	 */
	public static final String AVIF    = "image/avif";

	/**
	 * Default mime-type for *.emf images are {@value}
	 */
	public static final String EMF     = "image/emf";

	/**
	 * Default mime-type for *.wmf images are {@value}
	 */
	public static final String WMF     = "image/wmf";

	/**
	 * Default mime-type for *.css are {@value}
	 */
	public static final String CSS     = "text/css";

	/**
	 * Default mime-type for *.ods format (the open calc document format) as {@value}
	 */
	public static final String ODS     = "application/vnd.oasis.opendocument.spreadsheet";

	/**
	 * Default mime-type for *.odt format (the open office document format) as {@value}
	 */
	public static final String ODT     = "application/vnd.oasis.opendocument.text";

	/**
	 * Default mime-type for *.json files {@value}
	 */
	public static final String JSON    = "application/json; charset=utf-8";

	/**
	 * Default mime-type for *.js files {@value}
	 */
	public static final String JAVASCRIPT = "application/javascript; charset=utf-8";

	/**
	 * Default mime-type for *.woff files {@value}
	 */
	public static final String WOFF    = "application/font-woff";

	/**
	 * Default mime-type for *.md markdown files {@value}
	 */
	public static final String MARKDOWN = "text/x-markdown";

	/**
	 * Default mime-type for Microsoft word files in the modern Open Office XML format *.docx {@value}
	 */
	public static final String DOCX    = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	/**
	 * Default mime-type for *.jra files as {@value}
	 */
	public static final String JRA     = "application/jra";

	/**
	 * Default mime-type for Java archives and plugins files {@value}
	 */
	public static final String JAR     = "application/java-archive";

	/**
	 * Default mime-type for *.zip archives {@value}
	 */
	public static final String ZIP     = "application/zip";

	/**
	 * Default mimetype for JSON communication with binary data of HelpDesk based communication
	 */
	public static final String JSON_BINARY = "application/binary-json";

	/**
	 * The content-type for valid distribution errors at http command
	 */
	public static final String JSON_ERROR = "application/error-json";

	/**
	 * The content-type for JSON, can be BINARY or ERROR too
	 */
	public static final String JSON_HELPDESK = "application/helpdesk-json";

	/**
	 * The content-type for invalid distribution errors at http command
	 */
	public static final String JSON_HELPDESK_ERROR = "application/helpdesk-error-json";

	/**
	 * Default mime-type for *.msi Windows installer files {@value}
	 */
	public static final String MSI     = "application/x-msi";

	/**
	 * Default mime-type for *.dmg Apple disk images {@value}
	 */
	public static final String DMG     = "application/x-apple-diskimage";

	/**
	 * Default mime-type for *.rpm packages {@value}
	 */
	public static final String RPM     = "application/x-redhat-package";

	/**
	 * Default mime-type for *.deb Debian packages {@value}
	 */
	public static final String DEB     = "application/vnd.debian.binary-package";

	/**
	 * The connection between files extensions and mime-types related to the static types defined in this class
	 */
	private static final LinkedHashMap<String, String> extensionToMimeType = new LinkedHashMap<>();

	static {
		// Keys must be lowercase because getMimeType lowercases the extension before lookup.
		// Insertion order decides which extension getFileExtension returns.
		extensionToMimeType.put( "pdf", PDF );
		extensionToMimeType.put( "ps", PS );
		extensionToMimeType.put( "rtf", RTF );
		extensionToMimeType.put( "xls", XLS );
		extensionToMimeType.put( "xlsx", XLSX );
		extensionToMimeType.put( "csv", CSV );
		extensionToMimeType.put( "xml", XML );
		extensionToMimeType.put( "txt", TXT );
		extensionToMimeType.put( "ics", ICS );
		extensionToMimeType.put( "html", HTM );
		extensionToMimeType.put( "htm", HTM );
		extensionToMimeType.put( "jpg", JPG );
		extensionToMimeType.put( "jpeg", JPEG );
		extensionToMimeType.put( "jp2", JP2 );
		extensionToMimeType.put( "png", PNG );
		extensionToMimeType.put( "gif", GIF );
		extensionToMimeType.put( "bmp", BMP );
		extensionToMimeType.put( "ico", ICO );
		extensionToMimeType.put( "webp", WEBP );
		extensionToMimeType.put( "avif", AVIF );
		extensionToMimeType.put( "emf", EMF );
		extensionToMimeType.put( "wmf", WMF );
		extensionToMimeType.put( "css", CSS );
		extensionToMimeType.put( "svg", SVG );
		extensionToMimeType.put( "ods", ODS );
		extensionToMimeType.put( "odt", ODT );
		extensionToMimeType.put( "json", JSON );
		extensionToMimeType.put( "js", JAVASCRIPT );
		extensionToMimeType.put( "woff", WOFF );
		extensionToMimeType.put( "jra", JRA );
		extensionToMimeType.put( "jar", JAR );
		extensionToMimeType.put( "zip", ZIP );
		extensionToMimeType.put( "docx", DOCX );
		extensionToMimeType.put( "md", MARKDOWN );
		extensionToMimeType.put( "msi", MSI );
		extensionToMimeType.put( "dmg", DMG );
		extensionToMimeType.put( "rpm", RPM );
		extensionToMimeType.put( "deb", DEB );
		extensionToMimeType.put( "pom", XML );
	}

	/**
	 * Get all known file extensions for a file type
	 *
	 * @param mimeType the type
	 * @return the list of the file extensions
	 */
	public static @Nonnull Set<@Nonnull String> getFileFilters( String mimeType ) {
		HashSet<String> result = new HashSet<>();
		for( Map.Entry<String, String> entry : extensionToMimeType.entrySet() ) {
			// This comparison is case-sensitive, unlike getFileExtension. JPG and JPEG hold the
			// same value, so "image/jpeg" yields both "*.jpg" and "*.jpeg" in no fixed order.
			if( entry.getValue().equals( mimeType ) ) {
				result.add( "*" + '.' + entry.getKey() );
			}
		}
		return result;
	}

	/**
	 * Return the file extension of a mime type.
	 * <p>
	 * This method is the opposite of getMimeType. Remember, that one file type can have multiple file
	 * extensions, e.g. "htm" and "html" are related to "text/html", but only one can be returned. This method is
	 * creating the mime-type information of a file for a client.
	 * </p>
	 *
	 * @param mimeType file type
	 * @return default file extension as lower case data, without the "." or <code>null</code> if this mime type is not
	 *         known.
	 */
	public static @Nullable String getFileExtension( @Nonnull String mimeType ) {
		for( Map.Entry<String, String> entry : extensionToMimeType.entrySet() ) {
			// Iteration follows insertion order, so the first extension registered wins. "html"
			// beats "htm", "jpg" beats "jpeg", and "xml" beats "pom".
			if( entry.getValue().equalsIgnoreCase( mimeType ) ) {
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Get the Mimetype for a file.
	 *
	 * @param fileName the file
	 * @return the mime-Type of UNKNOWN for unknown files
	 */
	public static @Nonnull String getMimeType( String fileName ) {
		if( fileName == null || fileName.isEmpty() ) {
			return UNKNOWN;
		}

		// Without a dot, lastIndexOf gives -1, so the whole name becomes the extension. Example:
		// "Report.PDF" gives "pdf", which maps to PDF.
		String ext = fileName.substring( fileName.lastIndexOf( '.' ) + 1 );

		String mimeType = extensionToMimeType.get( ext.toLowerCase() );
		if( mimeType == null ) {
			try {
				if( !fileName.contains( "." ) ) {
					// A name without a dot is given one so the probe can treat the name as an
					// extension. Example: "README" is probed as "x.README".
					fileName = "x." + fileName;
				}
				// An invalid path throws here, and the probe may return null; both end in UNKNOWN.
				mimeType = Files.probeContentType( Path.of( fileName ) );
			} catch( Exception e ) {
				//ignore
			}
			if( mimeType == null ) {
				return UNKNOWN;
			}
		}
		return mimeType;
	}

	/**
	 * Get the mime type from binary data by analyzing the signatures of the content.
	 *
	 * @param data the data
	 * @return the mime type or {@value #UNKNOWN}
	 */
	public static @Nonnull String getMimeTypeFromData( byte[] data ) {
		return detectMimeType( data, 0 );
	}

	/**
	 * Detects the MIME type of some binary data based on its content signatures or a magic number.
	 * <p>
	 * The magic number is sometimes also called file signature or serves the same purpose.
	 * </p>
	 *
	 * @param data the data
	 * @param offset the offset in the data
	 * @return the mime type or {@value #UNKNOWN}
	 */
	private static @Nonnull String detectMimeType( byte[] data, int offset ) {
		while( true ) {
			// At least five bytes from offset are required, so checks up to offset + 4 cannot
			// overflow. Skipping whitespace or comments can push offset past the end, which ends
			// here with UNKNOWN.
			if( data == null || data.length < offset + 5 ) {
				return UNKNOWN;
			}

			switch( data[offset] ) {
				case (byte)0x89:
					// a PNG file starts with a signature
					if( data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G' ) {
						return PNG;
					}
					return UNKNOWN;
				case (byte)0xFF: // JPEG (FF D8 FF)
					// an JFIF / JPEG file starts always with a signature
					if( data[offset + 1] == (byte)0xD8 && data[offset + 2] == (byte)0xFF ) {
						return JPEG;
					}
					return UNKNOWN;
				case 0x00:
					// Only bytes 0 and 4 are examined for this type.
					if( data[offset + 4] == 0x6A ) {
						return JP2;
					}
					return UNKNOWN;
				case 0x01:
					// check for  ' EMF'
					if( data.length > offset + 43 && data[offset + 40] == ' ' &&
							data[offset + 41] == 'E' &&
							data[offset + 42] == 'M' &&
							data[offset + 43] == 'F' ) {
						return EMF;
					}
					return UNKNOWN;
				case (byte)0x52:
					// a WEBP file starts with RIFF (52 49 46 46)
					if( data[offset + 1] == 'I' && data[offset + 2] == 'F' && data[offset + 3] == 'F' ) {
						return WEBP;
					}
					return UNKNOWN;
				case 'G':
					// a GIF file starts with a GIF8 (47 49 46 38)
					if( data[offset + 1] == 'I' && data[offset + 2] == 'F' && data[offset + 3] == '8' ) {
						return GIF;
					}
					return UNKNOWN;
				case (byte)0xD7:
					// a WMF file starts with D7 CD C6 9A
					if( data[offset + 1] == (byte)0xCD && data[offset + 2] == (byte)0xC6 && data[offset + 3] == (byte)0x9A ) {
						return WMF;
					}
					return UNKNOWN;
				case (byte)'<':
					switch( data[offset + 1] ) {
						case '!':
							// <!DOCTYPE
							if( matchesAt( data, offset + 2, "DOCTYPE" ) ) {
								// SVG is tested before html, so a doctype mentioning both is
								// reported as SVG.
								if( containsText( data, offset, "svg" ) ) {
									return SVG;
								}
								if( containsText( data, offset, "html" ) ) {
									return HTM;
								}
								return XML;
							}
							// <!--
							if( data[offset + 2] == '-' ) {
								// XML or HTML comment, check for the end: -->
								offset += 3;
								while( data.length > offset && data[offset] != '>' ) {
									offset++;    // Skip over comment and search for more data
								}
								offset++;
								continue;
							}
							// Any other "<!" construct, including a lowercase doctype, is taken as
							// HTML.
							return HTM;
						case '?':
							// The scan stops at the first '>'. If none is found, offset ends past
							// the data and the recursive call returns UNKNOWN.
							while( data.length > offset && data[offset] != '>' ) {
								offset++;    // Skip over XML header
							}
							offset++;
							String mime = detectMimeType( data, offset );
							// The identity comparison holds because every unknown path returns the
							// UNKNOWN constant itself. Without a recognized body after the header,
							// the result is XML.
							return mime == UNKNOWN ? XML : mime;
						case 's':
							return SVG;
						case 'h':
						case 'H':
							return HTM;
						default:
							return UNKNOWN;
					}
				case (byte)'[': // JSON array or object
				case (byte)'{':
					return JSON;
				case (byte)'P':
					// check for PK\x03\x04 signature
					if( data[offset + 1] == 0x4B && data[offset + 2] == 0x03 && data[offset + 3] == 0x04 ) {
						return ZIP;
					}
					return UNKNOWN;
				case (byte)' ':
				case (byte)'\n':
				case (byte)'\r':
					offset++; // skip over possible white space
					continue;
				default:
					return UNKNOWN;
			}
		}
	}

	private static boolean containsText( byte[] data, int offset, String text ) {
		// Only the first 50 bytes from offset are examined, fewer near the end. They are decoded
		// with the platform charset and matched without regard to case.
		String htmlTest = new String( data, offset, Math.min( 50, data.length - offset ) );
		htmlTest = htmlTest.toLowerCase();
		return htmlTest.contains( text.toLowerCase() );
	}

	/**
	 * Checks if a string exists at a position in byte array.
	 *
	 * @param str The byte array to check.
	 * @param startPos The position in the byte array.
	 * @param equalStr The string to search.
	 * @return true if the bytes at startPos match equalStr.
	 */
	private static boolean matchesAt( byte[] str, int startPos, String equalStr ) {
		if( str == null || equalStr == null ) {
			return false;
		}

		int len = equalStr.length();
		// A range running past the array returns false instead of throwing. Comparing chars cast
		// to bytes is meaningful only for ASCII text.
		if( startPos < 0 || startPos + len > str.length ) {
			return false;
		}

		for( int i = 0; i < len; i++ ) {
			if( str[startPos + i] != (byte)equalStr.charAt( i ) ) {
				return false;
			}
		}
		return true;
	}
}
