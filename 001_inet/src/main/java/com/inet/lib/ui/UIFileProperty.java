/*
 * Describes a file or folder chooser element. The constructor stores the filter and protocol lists
 * as given and turns each non-null Option in the varargs into a boolean flag. It then rejects any
 * setup that selects neither files nor folders, or that offers neither upload nor at least one
 * protocol. FileFilter pairs a display name with a required, non-empty extension list and optional
 * MIME types.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UIFileProperty extends UIPlaceholderProperty {
    public static final String UPLOADED_DATA = "data:UPLOADED;filename=";

    /**
     * Each constant sets one boolean flag in the constructor, so repeating a constant has no
     * further effect.
     */
    public enum Option {
        upload, files, folders, saveMode
    }

    private boolean                       uploadPossible;

    private @Nullable List<String>        possibleProtocols;

    private boolean                       fileSelection;

    private boolean                       folderSelection;

    private boolean                       saveMode;

    private @Nullable List<@Nonnull FileFilter> filter;

    public UIFileProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder, @Nullable List<@Nonnull FileFilter> filter,
            @Nullable List<String> possibleProtocols, @Nullable Option @Nonnull ... options) {
        super(type, key, label, tooltip, placeholder);
        this.filter = filter;
        this.possibleProtocols = possibleProtocols;
        // A caller may pass an explicit null array; then no flag is set and the file/folder check
        // below throws.
        if (options != null) {
            for (Option option : options) {
                // Null entries are skipped rather than rejected.
                if (option == null) {
                    continue;
                }
                switch (option) {
                    case upload:
                        uploadPossible = true;
                        break;
                    case files:
                        fileSelection = true;
                        break;
                    case folders:
                        folderSelection = true;
                        break;
                    case saveMode:
                        saveMode = true;
                        break;
                    default:
                        // Reached only if an Option constant has no case above.
                        throw new IllegalArgumentException("Option '" + option.name() + "' is not implemented");
                }
            }
        }

        // Worked example: options {upload} alone sets neither selection flag and throws here.
        if (!fileSelection && !folderSelection) {
            throw new IllegalArgumentException("It must be specified whether files or folders or both should be selected");
        }
        // An empty protocol list counts as none. Options {files} with an empty list throws, while
        // {files, upload} with null protocols passes.
        if (!uploadPossible && (possibleProtocols == null || possibleProtocols.isEmpty())) {
            throw new IllegalArgumentException("At least the upload or a protocol must be enabled");
        }
    }

    /**
     * @return the filter
     */
    public @Nullable List<@Nonnull FileFilter> getFilter() {
        return filter;
    }

    @JsonData
    public static class FileFilter {
        private @Nonnull String     displayName;

        private @Nonnull List<@Nonnull String> extensions;

        private @Nullable List<@Nonnull String> mimetypes;

        /**
         * Leaves every field unset; since it is private, outside code can build filters only
         * through the validating constructor.
         */
        private FileFilter() {
        }

        /**
         * Create a file filter
         *
         * @param displayName the name to display
         * @param extensions at least one is needed e.g. <code>.html</code>
         * @param mimetypes optional
         */
        public FileFilter(@Nonnull String displayName, @Nonnull List<@Nonnull String> extensions,
                          @Nullable List<@Nonnull String> mimetypes) {
            this.displayName = displayName;
            this.extensions = extensions;
            this.mimetypes = mimetypes;
            // Fields are assigned first, but the exception keeps the half-built filter from
            // reaching the caller.
            if (extensions == null || extensions.isEmpty()) {
                throw new IllegalArgumentException("Extensions must be provided. Mime types are optional");
            }
        }
    }
}
