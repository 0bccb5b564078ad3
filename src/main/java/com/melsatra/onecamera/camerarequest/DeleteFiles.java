/*
 * Request holding the list of file uris to delete in one call.
 */
package com.melsatra.onecamera.camerarequest;

import java.util.List;

public class DeleteFiles {
    public List<String> mDeleteUris;
}
