package com.inet.usersandgroups.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Objects;

/**
 * Compares the data of a {@link UserAccount} with {@link MutableUserData}.
 */
@SuppressWarnings("unchecked")
public class UserDataComparator
{

    public static enum DifferenceType
    {
        /**
         * The data do not differ.
         */
        NO_DIFFERENCES,

        /**
         * The data differ in fields that are marked with a search tag.
         */
        DIFFERENT_INDEXED_DATA,

        /**
         * The data differ only in fields that are not indexed.
         */
        DIFFERENT_DATA,
    }

    /**
     * Compare the data of a {@link UserAccount} with {@link MutableUserData}.
     *
     * @param userAccount the user account
     * @param userData the data may differ by fields or values
     * @return a value of {@link DifferenceType}
     */
    public static DifferenceType compareData( UserAccount userAccount, MutableUserData userData )
    {
        // Only fields included in userData are compared. Fields absent from it never count as a
        // difference.
        DifferenceType difference = DifferenceType.NO_DIFFERENCES;
        for( UserField f : userData.getIncludedFields() )
        {
            UserField uf = (UserField)f;
            Object data1 = userAccount.getValue( uf );
            Object data2 = userData.get( uf );
            // Two null values count as equal.
            if( !Objects.equals( data1, data2 ) )
            {
                if( uf.getSearchTag() != null )
                {
                    // A difference in an indexed field is the strongest result, so the loop stops
                    // here.
                    return DifferenceType.DIFFERENT_INDEXED_DATA;
                }
                else
                {
                    // Keep scanning, because a later field may still differ in indexed data.
                    difference = DifferenceType.DIFFERENT_DATA;
                }
            }
        }
        return difference;
    }
}
