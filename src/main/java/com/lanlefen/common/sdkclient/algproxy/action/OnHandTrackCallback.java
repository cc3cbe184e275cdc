/*
 * Receives hand-tracking results as a list of CvHandInfo.
 */
package com.lanlefen.common.sdkclient.algproxy.action;

import com.lanlefen.common.CvHandInfo;

import java.util.ArrayList;

public interface OnHandTrackCallback {
    void onHandTrack(ArrayList<CvHandInfo> handInfos);
}
