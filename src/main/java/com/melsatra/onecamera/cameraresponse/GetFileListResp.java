/*
 * Reply listing files by uri only, together with the requestID.
 */
package com.melsatra.onecamera.cameraresponse;

import java.util.List;

public class GetFileListResp {
    public long requestID;
    public List<String> mUriList;
}
