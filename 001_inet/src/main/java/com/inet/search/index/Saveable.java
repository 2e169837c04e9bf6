/*
 * Declares saving an object to a file named by a path string.
 */
package com.inet.search.index;

import com.inet.lib.json.Bon;

import java.io.IOException;

interface Saveable {

    void save( Bon bon, String fileName ) throws IOException;

}
