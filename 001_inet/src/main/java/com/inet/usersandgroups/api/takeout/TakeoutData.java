/*
 * Holds one titled section of a user's data takeout as a JSON data object; its fields are written
 * only by the constructor and read through the JSON form.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A section of the personal data of a user in a takeout.
 */
@JsonData
public class TakeoutData
{

    private String title;

    private String description;

    private ArrayList<TextTakeoutDataEntry> entries;

    private int priority;

    /**
     * @param title the localized title of the section
     * @param description a localized description of the section, can be null
     * @param entries the entries of the section
     * @param priority the position of the section, lower first
     */
    public TakeoutData( String title, @Nullable String description, List<TextTakeoutDataEntry> entries, int priority )
    {
        this.title = title;
        this.description = description;
        // Copies the given list so that later changes to the caller's list do not alter the
        // section; a null list throws here.
        this.entries = new ArrayList<>( entries );
        this.priority = priority;
    }
}
