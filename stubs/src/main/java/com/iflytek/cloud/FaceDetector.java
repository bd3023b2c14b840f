// Stand-in for iFlytek MSC's face tracker (com.iflytek.cloud.FaceDetector). No served package tracks
// faces, so this one takes the bright region of the frame's luma plane as the face and places the
// landmarks at fixed proportions of that box (the face's vertical axis runs along the frame's x).
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetector {
    private static final int BRIGHT = 160;

    public static FaceDetector createDetector(Context context, String params) {
        return SpeechUtility.getUtility() == null ? null : new FaceDetector();
    }

    public String trackNV21(byte[] nv21, int width, int height, int isAlign, int direction) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((nv21[y * width + x] & 0xff) >= BRIGHT) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        JSONArray faces = new JSONArray();
        try {
            if (right >= 0) {
                int w = right - left + 1;
                int cy = (top + bottom) / 2;
                JSONObject landmark = new JSONObject();
                landmark.put("nose_top", point(left + w * 0.40, cy));
                landmark.put("nose_bottom", point(left + w * 0.48, cy));
                landmark.put("mouth_upper_lip_top", point(left + w * 0.60, cy));
                landmark.put("mouth_lower_lip_bottom", point(left + w * 0.80, cy));
                JSONObject position = new JSONObject();
                position.put("left", left);
                position.put("top", top);
                position.put("right", right + 1);
                position.put("bottom", bottom + 1);
                faces.put(new JSONObject().put("position", position).put("landmark", landmark));
            }
            return new JSONObject().put("ret", 0).put("face", faces).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject point(double x, int y) throws JSONException {
        return new JSONObject().put("x", (int) Math.round(x)).put("y", y);
    }

    public boolean destroy() {
        return true;
    }
}
