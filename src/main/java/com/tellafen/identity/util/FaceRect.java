/*
 * Holds one tracked face: its bounding box and its landmark points.
 */
package com.tellafen.identity.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 人脸跟踪结果：人脸框和关键点
 */
public class FaceRect {
    public Rect bound = new Rect();
    /**
     * Stays null when the tracking result has no landmarks.
     */
    public Point[] point;
}
