/*
 * Maps face coordinates from a landscape preview frame to portrait and draws face boxes and
 * landmark points in green on a canvas, mirroring them horizontally for the front camera.
 */
package com.tellafen.identity.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * 人脸框的旋转与绘制：预览帧为横向(width×height)，界面为竖向
 */
public class FaceUtil {

    // 顺时针旋转90度：(x, y) -> (height - y, x)
    public static Point RotateDeg90(Point point, int width, int height) {
        // Example with height 480: (100, 50) becomes (430, 50 → x), that is (430, 100).
        return new Point(height - point.y, point.x);
    }

    public static Rect RotateDeg90(Rect rect, int width, int height) {
        // The rotated box takes its left from the old bottom, so with height 480 a box with bottom
        // 300 starts at 180.
        return new Rect(height - rect.bottom, rect.left, height - rect.top, rect.right);
    }

    // 在竖向画布上画人脸框，前置摄像头左右镜像
    public static void drawFaceRect(Canvas canvas, FaceRect face, int width, int height, boolean frontCamera, boolean drawPoint) {
        if (canvas == null || face == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        Rect bound = new Rect(face.bound);
        if (frontCamera) {
            // Mirrors across the portrait width, which is height: with height 480, left 100 and
            // right 200 become 280 and 380.
            bound.set(height - face.bound.right, face.bound.top, height - face.bound.left, face.bound.bottom);
        }
        canvas.drawRect(bound, paint);
        if (drawPoint && face.point != null) {
            for (Point p : face.point) {
                // Points are mirrored the same way as the box, with y unchanged.
                canvas.drawCircle(frontCamera ? height - p.x : p.x, p.y, 3, paint);
            }
        }
    }
}
