/*
 * Turns a face-tracking JSON result into FaceRect objects, one per entry of the "face" array,
 * taking the box from "position" and one point per landmark entry.
 */
package com.tellafen.identity.util;

import android.graphics.Point;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析人脸跟踪返回的JSON：{"face":[{"position":{...},"landmark":{name:{x,y}}}]}
 */
public class ParseResult {

    public static FaceRect[] parseResult(String json) {
        try {
            JSONArray faces = new JSONObject(json).getJSONArray("face");
            // An empty "face" array yields an empty array, not null.
            FaceRect[] rects = new FaceRect[faces.length()];
            for (int i = 0; i < faces.length(); i++) {
                JSONObject face = faces.getJSONObject(i);
                JSONObject position = face.getJSONObject("position");
                rects[i] = new FaceRect();
                rects[i].bound.set(position.getInt("left"), position.getInt("top"),
                        position.getInt("right"), position.getInt("bottom"));
                // Landmarks are optional; a face without them keeps point as null.
                JSONObject landmark = face.optJSONObject("landmark");
                if (landmark != null) {
                    rects[i].point = new Point[landmark.length()];
                    int j = 0;
                    // Points follow the order landmark.keys() yields, not a fixed landmark order.
                    for (Iterator<String> keys = landmark.keys(); keys.hasNext(); j++) {
                        JSONObject p = landmark.getJSONObject(keys.next());
                        rects[i].point[j] = new Point(p.getInt("x"), p.getInt("y"));
                    }
                }
            }
            return rects;
        } catch (Exception e) {
            e.printStackTrace();
            // A missing field, a non-integer value or invalid JSON makes the whole result null.
            return null;
        }
    }
}
