package com.inet.lib.util;

/**
 * The class has the purpose to ban certain SQL statements.
 */
public class SqlFunctions
{

    /**
     * Return true if the SQL is probably something that should not be executed.
     *
     * @param sql an SQL
     * @return true if the SQL is probably something that should not be executed.
     */
    public static boolean isRedFlagSQL( String sql )
    {
        String sqlUpper = sql.toUpperCase().trim();

        boolean isSelect = false;
        String[] firstKeyWords = new String[]{"SELECT", "CALL", "{CALL", "{?=CALL", "WITH", "EXEC"};
        for( String firstKeyWord : firstKeyWords )
        {
            if( sqlUpper.startsWith( firstKeyWord ) )
            {
                if( sqlUpper.length() > firstKeyWord.length()
                    && Character.isWhitespace( sqlUpper.charAt( firstKeyWord.length() ) ) )
                {
                    isSelect = true;
                    break;
                }
            }
        }

        if( !isSelect )
        {
            return true;
        }

        sqlUpper = String.join( " ", sqlUpper.split( "[;\\s'\"]" ) );

        // block other data manipulation statements even it is a Select
        if( sqlUpper.contains( " DROP TABLE " ) || sqlUpper.contains( " DELETE FROM " ) )
        {
            return true;
        }
        if( sqlUpper.matches( ".*SELECT.* DROP .* TABLE .*SELECT.*" )
            || sqlUpper.matches( ".*SELECT.* DELETE .* FROM .*SELECT.*" )
            || sqlUpper.matches( ".*SELECT.* UPDATE .*" )
            || sqlUpper.matches( ".*SELECT.* INSERT .*" ) )
        {
            return sql.contains( ";" );
        }
        return false;
    }
}
