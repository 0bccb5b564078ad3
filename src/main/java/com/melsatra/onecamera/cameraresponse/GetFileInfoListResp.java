/*
 * Reply listing files as FileInfo entries, each with a uri and a size.
 */
package com.melsatra.onecamera.cameraresponse;

import java.util.List;

public class GetFileInfoListResp {
    public long requestID;
    public List<FileInfo> mFileInfoList;
}
