/*
 * Keeps, for each report pattern, permission bits granted to named users and roles, and works out
 * the rights of the current login for a report. Bits are merged by OR when added and cleared by
 * AND-NOT when removed, and removePermission drops a pattern once its entry count reaches zero.
 * getAccess matches every pattern against the lowercased report name, or against the path when the
 * pattern contains a slash. It first collects bits of the "*" user and role entries and stops
 * early at TYPE_ALL, then adds bits for the login ID and for each stored role the user belongs to.
 * All state lives in one Hashtable keyed by pattern.
 */
package com.inet.permissions.url.legacy;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This <code>PermissionUrlObject</code> holds the reports with there permissions.
 */
public class OldPermissionUrlObject {

    /**
     * Hashtable rejects null keys, so no pattern key is ever null; its iteration order is
     * unspecified, which carries over to getPatterns, toString and writers built on them.
     */
    private Hashtable<String, PatternAccess> permissionsByPattern = new Hashtable<>();

    /**
     * Creates and stores a pattern if the pattern key is not already stored.
     *
     * @param pattern the report pattern
     */
    public void addReportPattern( String pattern ) {
        if( pattern == null ) {
            throw new IllegalArgumentException( "parameter Pattern: Could not be null." );
        }

        // only add new patterns so that you doesn't remove an existing pattern
        if( !permissionsByPattern.containsKey( pattern ) ) {
            PatternAccess dbReport = new PatternAccess();
            permissionsByPattern.put( pattern, dbReport );
        }
    }

    /**
     * Remove the pattern and all role/user bits for this pattern.
     */
    public void removeReportPattern( String pattern ) {
        permissionsByPattern.remove( pattern );
    }

    /**
     * Allows you to check if a pattern exists.
     *
     * @param pattern the report pattern
     * @return boolean true if pattern exists.
     */
    public boolean containsPattern( String pattern ) {
        return permissionsByPattern.containsKey( pattern );
    }

    /**
     * @param pattern the report pattern
     * @param name the role name
     * @param bits the permission bits
     */
    public void addRolePermission( String pattern, String name, int bits ) {
        addPermission( pattern, 1, name, bits );
    }

    /**
     * @param pattern the report pattern
     * @param name the user name
     * @param bits the permission bits
     */
    public void addUserPermission( String pattern, String name, int bits ) {
        addPermission( pattern, 2, name, bits );
    }

    // type 1 = role, type 2 = user
    void addPermission( String pattern, int type, String name, int bits ) {
        if( pattern == null ) {
            throw new IllegalArgumentException();
        }
        // A missing pattern is created here, so callers need not call addReportPattern first.
        PatternAccess pattern2 = permissionsByPattern.get( pattern );
        if( pattern2 == null ) {
            pattern2 = new PatternAccess();
            permissionsByPattern.put( pattern, pattern2 );
        }
        // A type other than 1 or 2 leaves the pattern in place without any entry.
        if( type == 1 ) {
            pattern2.addRoleBits( name, bits );
        } else if( type == 2 ) {
            pattern2.addUserBits( name, bits );
        }
    }

    /**
     * @param pattern the report pattern
     * @param name the role name
     * @param bits the permission bits
     */
    public void removeRolePermission( String pattern, String name, int bits ) {
        removePermission( pattern, 1, name, bits );
    }

    /**
     * @param pattern the report pattern
     * @param name the user name
     * @param bits the permission bits
     */
    public void removeUserPermission( String pattern, String name, int bits ) {
        removePermission( pattern, 2, name, bits );
    }

    // type 1 = role, type 2 = user
    void removePermission( String pattern, int type, String name, int bits ) {
        PatternAccess pattern2 = permissionsByPattern.get( pattern );
        if( pattern2 == null ) {
            return;
        }
        if( type == 1 ) {
            pattern2.removeRoleBits( name, bits );
        } else if( type == 2 ) {
            pattern2.removeUserBits( name, bits );
        }
        // Once the last user or role entry is gone the pattern itself goes too, so containsPattern
        // and getPatterns stop reporting it; an empty pattern from addReportPattern is also
        // dropped if a removal call reaches it.
        if( pattern2.getEntryCount() == 0 ) {
            permissionsByPattern.remove( pattern );
        }
    }

    @Override
    public String toString() {
        // Builds a readable listing with users before roles for each pattern; a pattern a* whose
        // user bob holds 5 yields the lines <reports pattern=a*> and <type=user name=bob
        // permission=5>.
        String str = new String();

        Iterator<String> iter = permissionsByPattern.keySet().iterator(); // Get the Iterator.
        while( iter.hasNext() ) {
            String pattern = iter.next(); // Access an element.
            str += "<reports pattern=" + pattern + ">\n";
            PatternAccess pattData = permissionsByPattern.get( pattern );

            Iterator<String> iter2 = pattData.getUserNames2().iterator(); // Get the Iterator.
            while( iter2.hasNext() ) {
                str += "   <type=user ";
                String name = iter2.next(); // Access an element.
                str += "name=" + name + " ";
                str += "permission=" + pattData.getUserBits( name ) + ">\n";
            }

            Iterator<String> iter3 = pattData.getRoleNames2().iterator(); // Get the Iterator.
            while( iter3.hasNext() ) {
                str += "   <type=role ";
                String name = iter3.next(); // Access an element.
                str += "name=" + name + " ";
                str += "permission=" + pattData.getRoleBits( name ) + ">\n";
            }
        }
        return str;
    }

    /**
     * @param pattern the report pattern
     * @param name the user name
     * @return the user bits
     */
    public int getUserPermission( String pattern, String name ) {
        PatternAccess patData = permissionsByPattern.get( pattern );
        if( patData == null ) {
            // An unknown pattern and an unknown name both answer 0, so callers cannot tell them
            // apart.
            return 0;
        }
        return patData.getUserBits( name );
    }

    /**
     * @param pattern the report pattern
     * @param name the role name
     * @return the role bits
     */
    public int getRolePermission( String pattern, String name ) {
        PatternAccess patData = permissionsByPattern.get( pattern );
        if( patData == null ) {
            return 0;
        }
        return patData.getRoleBits( name );
    }

    /**
     * @param pattern the report pattern
     * @return the names of the roles for this pattern
     */
    public String[] getRoleNames( String pattern ) {
        PatternAccess patData = permissionsByPattern.get( pattern );
        if( patData == null ) {
            // An unknown pattern is answered through a fresh empty PatternAccess, so the result is
            // an empty array rather than null.
            patData = new PatternAccess();
        }
        java.util.Set<String> patSet = patData.getRoleNames2();
        return patSet.toArray( new String[patSet.size()] );

    }

    /**
     * @param pattern the report pattern
     * @return the names of the users for this pattern
     */
    public String[] getUserNames( String pattern ) {
        PatternAccess patData = permissionsByPattern.get( pattern );
        if( patData == null ) {
            patData = new PatternAccess();
        }
        java.util.Set<String> patSet = patData.getUserNames2();
        return patSet.toArray( new String[patSet.size()] );

    }

    /**
     * Holds the user bits and role bits of one pattern in two maps. No entry ever has zero bits,
     * because adding zero is ignored and a removal that leaves zero deletes the name.
     */
    private static class PatternAccess {

        private Hashtable<String, Integer> userBits = new Hashtable<>();

        private Hashtable<String, Integer> roleBits = new Hashtable<>();

        public PatternAccess() {
        }

        public void addUserBits( String name, int bits ) {
            if( bits == 0 ) {
                return;
            }
            int dbBits = 0;
            if( userBits.containsKey( name ) ) {
                dbBits = userBits.get( name );
            }
            // OR merge: stored 1 (execute) plus 4 (read) gives 5, and adding 4 again keeps 5.
            Integer newBits = bits | dbBits;
            userBits.put( name, newBits );
        }

        public void addRoleBits( String name, int bits ) {
            if( bits == 0 ) {
                return;
            }
            int dbBits = 0;
            if( roleBits.containsKey( name ) ) {
                dbBits = roleBits.get( name );
            }
            bits = bits | dbBits;
            roleBits.put( name, bits );
        }

        public int getRoleBits( String name ) {
            if( roleBits.get( name ) == null ) {
                return 0;
            }
            return roleBits.get( name );
        }

        public int getUserBits( String name ) {
            if( userBits.get( name ) == null ) {
                return 0;
            }
            return userBits.get( name );
        }

        public void removeRoleBits( String name, int bits ) {
            if( bits == 0 ) {
                return;
            }
            if( !roleBits.containsKey( name ) ) {
                return;
            }
            int dbBits = roleBits.get( name );
            // Only the given bits are cleared: stored 7 minus 2 leaves 5, while stored 5 minus 5
            // leaves 0, which deletes the role so getRoleNames no longer lists it.
            bits = dbBits & ~bits;
            if( bits == 0 ) {
                roleBits.remove( name );
            } else {
                roleBits.put( name, bits );
            }
        }

        /**
         * The key set is the map's live view; getUserNames and getRoleNames copy it into an array
         * before handing it out.
         */
        public Set<String> getUserNames2() {
            return userBits.keySet();
        }

        public Set<String> getRoleNames2() {
            return roleBits.keySet();
        }

        /**
         * The sum of both maps, which removePermission tests to decide whether the pattern can go.
         */
        public int getEntryCount() {
            return userBits.size() + roleBits.size();
        }

        public void removeUserBits( String name, int bits ) {
            if( bits == 0 ) {
                return;
            }
            if( !userBits.containsKey( name ) ) {
                return;
            }
            int dbBits = userBits.get( name );
            bits = dbBits & ~bits;
            if( bits == 0 ) {
                userBits.remove( name );
            } else {
                userBits.put( name, bits );
            }
        }
    }

    @Override
    public boolean equals( Object obj ) {

        // instanceof is false for null, so equals(null) returns false.
        if( !( obj instanceof OldPermissionUrlObject ) ) {
            return false;
        }
        OldPermissionUrlObject dbTmpPermissonUrlObject = (OldPermissionUrlObject)obj;

        String[] patTmpArray = dbTmpPermissonUrlObject.getPatterns();
        String[] patthisArray = getPatterns();

        // Equal counts, plus every pattern of the other object being present here, mean both
        // objects hold the same set of patterns.
        if( patTmpArray.length != patthisArray.length ) {
            return false;
        }
        for( int i = 0; i < patTmpArray.length; i++ ) {
            if( !containsPattern( patTmpArray[i] ) ) {
                return false;
            }
            String[] tmpUser = dbTmpPermissonUrlObject.getUserNames( patTmpArray[i] );
            String[] patUser = getUserNames( patTmpArray[i] );
            if( tmpUser.length != patUser.length ) {
                return false;
            }
            PatternAccess patternAccess = permissionsByPattern.get( patTmpArray[i] );
            for( int k = 0; k < patUser.length; k++ ) {
                if( !patternAccess.userBits.containsKey( patUser[k] ) ) {
                    return false;
                } else {
                    // Stored bits are never zero, while the other object answers 0 for a name it
                    // lacks; with equal name counts this comparison therefore also catches a name
                    // that exists only here.
                    if( getUserPermission( patTmpArray[i], patUser[k] ) != dbTmpPermissonUrlObject
                            .getUserPermission( patTmpArray[i], patUser[k] ) ) {
                        return false;
                    }
                }
            }
            String[] tmpRole = dbTmpPermissonUrlObject.getRoleNames( patTmpArray[i] );
            String[] patRole = getRoleNames( patTmpArray[i] );
            if( tmpRole.length != patRole.length ) {
                return false;
            }
            for( int k = 0; k < patRole.length; k++ ) {
                if( !patternAccess.roleBits.containsKey( patRole[k] ) ) {
                    return false;
                } else {
                    if( getRolePermission( patTmpArray[i], patRole[k] ) != dbTmpPermissonUrlObject
                            .getRolePermission( patTmpArray[i], patRole[k] ) ) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * @param reportName the report name, without path
     * @param reportPath the report path, if any
     * @param rights the bits to check
     * @return true if you have all rights given.
     */
    public boolean checkAccess( String reportName, String reportPath, int rights ) {
        int result = getAccess( reportName, reportPath );
        // Every requested bit must be granted: access 5 with rights 4 passes, but with rights 6 it
        // fails because 5 & 6 is 4.
        return ( result & rights ) == rights;
    }

    /**
     * @param reportName the report name, without path
     * @return the accessible rights
     */
    public int getAccess( String reportName ) {
        // With an empty path, a pattern containing a slash is matched against the empty string.
        return getAccess( reportName, "" );
    }

    public int getAccess( String reportName, final String reportPath ) {
        LoginProcessor currentUser = LoginProcessor.getCurrent();
        int accessBits = 0;
        // With no current login or a null report name, nothing is granted and the result is 0.
        if( currentUser != null && reportName != null ) {

            reportName = reportName.toLowerCase();
            // reportPath must be non-null here, because toLowerCase is called on it whenever a
            // login and a name exist.
            final String lowCasePath = reportPath.toLowerCase();

            String[] pattern = getPatterns();
            for( int i = 0; i < pattern.length; i++ ) {
                String pat = pattern[i];
                // A pattern with '/' is tested against the path, any other pattern against the
                // bare name; both sides are lowercased first, so the case-sensitive like match
                // behaves case-insensitively.
                boolean checkOnPath = pat.indexOf( '/' ) >= 0;
                if( ( checkOnPath && StringFunctions.likeCaseSensitive( lowCasePath, pat.toLowerCase() ) )
                    || !checkOnPath && StringFunctions.likeCaseSensitive( reportName, pat.toLowerCase() ) ) {
                    // The first pass adds only the wildcard "*" user and role grants, which apply
                    // to every login.
                    accessBits |= getUserPermission( pat, "*" );
                    String[] roleNames = getRoleNames( pat );
                    if( roleNames != null ) {
                        accessBits |= getRolePermission( pat, "*" );
                    }
                }
            }
            // Wildcard grants of 7 already include execute, write and read, so the per-user pass
            // could add nothing and is skipped.
            if( accessBits == ReportPermissions.TYPE_ALL ) {
                return accessBits;
            }

            for( int i = 0; i < pattern.length; i++ ) {
                String pat = pattern[i];
                boolean checkOnPath = pat.indexOf( '/' ) >= 0;

                if( ( checkOnPath && StringFunctions.likeCaseSensitive( lowCasePath, pat.toLowerCase() ) )
                    || !checkOnPath && StringFunctions.likeCaseSensitive( reportName, pat.toLowerCase() ) ) {

                    String loginID = currentUser.getLoginID();
                    if( loginID != null ) {
                        // Besides the exact lookup, each stored user name is normalized the same
                        // way and compared ignoring case, so a stored name that differs from the
                        // login only in letter case still grants its bits.
                        loginID = LoginManager.normalizeSlashes( loginID );
                        accessBits |= getUserPermission( pat, loginID );
                        String[] userNames = getUserNames( pat );
                        for( int k = 0; k < userNames.length; k++ ) {
                            if( LoginManager.normalizeSlashes( userNames[k] ).equalsIgnoreCase( loginID ) ) {
                                accessBits |= getUserPermission( pat, userNames[k] );
                            }
                        }
                    }

                    String[] roleNames = getRoleNames( pat );
                    if( roleNames != null ) {
                        for( int k = 0; k < roleNames.length; k++ ) {
                            String roleName = roleNames[k];
                            // Each stored role name, "*" included, is checked against the current
                            // user's role membership, and the bits of every matching role are
                            // OR-ed in.
                            if( currentUser.isWebUserInRole( roleName ) ) {
                                accessBits |= getRolePermission( pat, roleName );
                            }
                        }
                    }
                }
            }
        }
        return accessBits;
    }

    /**
     * @return the list of all patterns
     */
    public String[] getPatterns() {
        // The array order follows the Hashtable's key order, which is unspecified.
        String[] patArr = new String[permissionsByPattern.size()];
        permissionsByPattern.keySet().toArray( patArr );
        return patArr;
    }

    /**
     * @return true if this permission object is completely empty
     */
    public boolean isEmpty() {
        String[] patArr = getPatterns();
        // getPatterns never returns null, so only an empty array counts; a pattern with no entries
        // still makes the object non-empty.
        return patArr == null || patArr.length == 0;
    }
}
