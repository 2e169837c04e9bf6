package com.inet.lib.io;

import java.io.File;
import java.util.List;

import javax.annotation.SuppressFBWarnings;
import javax.swing.filechooser.FileFilter;

/**
 * A file filter of a set of suffixes.
 * <p>
 * This class provides abilities to work with files that it might receive. The functions permit you to query
 * the suffixes of these file and then to make sure that files that you then specify are of an appropriate type.
 * Normally the class accept files if this file ends with one of the suffixes in the set or it is not a file.
 * This filter is useful if the content types are encoded by suffixes like &quot;.xml&quot; or &quot;.htm&quot;.
 * <p>
 * The locate function seeks a file with the specified name and the suffixes of this filter. The correct
 * function appends the default suffix if the file does not end with one of the suffixes.
 * 
 */
public class SuffixFilter extends FileFilter implements java.io.FileFilter {

    /**
     * Stored lower-cased and compared with lower-cased names, so matching ignores case.
     */
    private String[] suffixes;

    private String description;

    /**
     * Create a new instance of SuffixFilter
     * @param suffix the suffix. Can't be null.
     * @param description the description
     */
    public SuffixFilter(String suffix, String description) {
        this(new String[]{suffix}, description);
    }

    /**
     * Create a new instance of SuffixFilter
     * @param suffixes the suffixes. Can't be null.
     * @param description the description
     */
    public SuffixFilter(String[] suffixes, String description) {
        this.description = description;
        this.suffixes = new String[suffixes.length];
        for (int i = 0; i < suffixes.length; i++) {
            this.suffixes[i] = suffixes[i].toLowerCase();
        }
    }

    /**
     * Create a new instance of SuffixFilter
     * 
     * @param list
     *            a list of suffixes. Can't be null
     * @param description the description
     */
    public SuffixFilter(List list, String description) {
        this.description = description;
        this.suffixes = new String[list.size()];
        int i = 0;
        for (Object o : list) {
            // Each element must be a String, otherwise a ClassCastException is thrown.
            String ext = (String)o;
            this.suffixes[i] = ext.toLowerCase();
            i++;
        }
    }

    /**
     * Correct a given file name with the suffixes.
     * If the file does not end with one of the suffixes. The first suffix will appended.
     * @param file the file
     * @return the new file object, the input file the ends with one of the suffixes
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Caller must check it")
    public File correctFile(File file) {
        // Plain endsWith on the absolute path, so the suffix "xml" matches both "a.xml" and
        // "axml".
        String name = file.getAbsolutePath();
        String lowerName = name.toLowerCase();
        for (int i = 0; i < suffixes.length; i++) {
            if (lowerName.endsWith(suffixes[i])) {
                return file;
            }
        }
        // no suffix found -> add the first one
        String suffix = suffixes[0];
        // Example: "report" with "pdf" or with ".pdf" both become "report.pdf".
        if (!suffix.startsWith(".")) {
            // check dot
            name = name + ".";
        }
        // The result is absolute even if the given file was relative.
        return new File(name + suffix);
    }

    /**
     * Add the known extension to the file and check if this file exists.
     * 
     * @param file
     *            a file that has probably the wrong extension
     * @return a new object for a existing file, or the original file when nothing found
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Caller must check it")
    public File locateFile(final File file) {
        // An existing file is returned unchanged, even without a matching suffix.
        if (file.exists()) {
            return file;
        }
        String name = file.getAbsolutePath();
        // Suffixes are tried in order and the first existing file wins. The suffix is appended to
        // the full name, so "a.txt" is tried as "a.txt.xml".
        for (int i = 0; i < suffixes.length; i++) {
            String result = name;
            if (!suffixes[i].startsWith(".")) {
                // check dot
                result += ".";
            }
            result += suffixes[i];
            File newFile = new File(result);
            if (newFile.exists()) {
                return newFile;
            }
        }
        // The caller must still check existence, because the original file comes back when nothing
        // was found.
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File pathname) {
        if (pathname == null) {
            return false;
        }
        // isFile is false for directories and for paths that don't exist, so both are always
        // accepted.
        if (!pathname.isFile()) {
            return true;
        }
        // Only the file name is matched here, unlike the absolute path in correctFile.
        String name = pathname.getName().toLowerCase();
        for (int i = 0; i < suffixes.length; i++) {
            if (name.endsWith(suffixes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }
}
