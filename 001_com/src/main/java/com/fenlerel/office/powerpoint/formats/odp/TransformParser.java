/*
 * Parses a transform string such as rotate(...) translate(...) and applies its rotate and
 * translate entries to a TransformTarget; matrix, scale and skew entries are recognized but have
 * no effect. parse splits the string into a name and its parenthesised arguments and calls
 * applyToken at each closing parenthesis. Rotation is kept in a field, so a translate that follows
 * a rotate in the same string is placed around the rotated box, while one that comes first is
 * applied directly.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import android.graphics.Matrix;

import com.fenlerel.office.util.MeasureUtils;

public class TransformParser {
    private static String SKEW_X = "skewX";
    private static String SKEW_Y = "skewY";
    private static String MATRIX = "matrix";
    private static String ROTATE = "rotate";
    private static String SCALE = "scale";
    private static String TRANSLATE = "translate";
    
    private TransformTarget target;
    private float rotation;
    private float width;
    private float height;

    public TransformParser(TransformTarget target, float width, float height) {
        this.target = target;
        this.width = width; 
        this.height = height; 
    }
    
    private void applyToken(String token, StringBuilder args) {
        // matrix, scale and skew transforms are ignored
        if (MATRIX.equals(token)) {

        }
        else if (ROTATE.equals(token)) {
            // Stores the negated value, which applyTranslateWithRotation later treats as radians
            // by passing it through Math.toDegrees.
            rotation = -Float.parseFloat(args.toString());
            int angle = MeasureUtils.toAngle(rotation); 
            target.setRotation(angle);
        }
        else if (SCALE.equals(token)) {
        
        }
        else if (SKEW_X.equals(token)) {
        
        }
        else if (SKEW_Y.equals(token)) {
        
        }
        else if (TRANSLATE.equals(token)) {
            // Arguments are split on single spaces; values[0] is the x offset, and a missing
            // second value leaves dy at 0.
            String[] values = args.toString().split(" ");
            
            int dx = MeasureUtils.parseLength(values[0]);
            int dy = 0;
            if (values.length > 1) {
                dy = MeasureUtils.parseLength(values[1]);
            }
            
            // Rotations smaller than 0.000001 in magnitude count as none.
            if (Math.abs(rotation) >= 0.000001f) {
                applyTranslateWithRotation(dx, dy);
            }
            else {
                target.translateTo(dx, dy);
            }
        }    
    }
    
    public void parse(String str) {
        StringBuilder token = new StringBuilder();
        StringBuilder args = null;
        boolean argsMode = false;
        
        // Commas are dropped everywhere and spaces are kept only inside parentheses, so
        // rotate(0.5) translate(1cm 2cm) calls applyToken with rotate and 0.5, then with translate
        // and 1cm 2cm.
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch == '(') {
                argsMode = true;
                args = new StringBuilder();
                continue;
            }
            if (ch == ')') {
                applyToken(token.toString(), args);
                
                token = new StringBuilder();
                argsMode = false;
                continue;
            }
            if (ch == ' ' && argsMode) {
                args.append(ch);
                continue;
            }
            if (ch == ' ' || ch == ',') {
                continue;
            }
            
            if (argsMode) {
                args.append(ch);
            }
            else {
                token.append(ch);
            }
        }
    }
    
    private void applyTranslateWithRotation(int dx, int dy) {
        // Rotates the corners about the origin, takes the midpoint of two opposite corners as the
        // rotated center, and moves the unrotated box so its center lands there plus the offset.
        // For width 100, height 50 and 90°, (0,50) maps to (-50,0) and (100,0) to (0,100), so the
        // center is (-25,50) and the target gets (dx-75, dy+25).
        float[] pts = { 0, height, width, height, width, 0, 0, 0 };
        Matrix matrix = new Matrix();
        matrix.setRotate((float)Math.toDegrees(rotation));
        matrix.mapPoints(pts);
        
        float cx = (pts[0] + pts[4]) / 2.0f;
        float cy = (pts[1] + pts[5]) / 2.0f;
        
        target.translateTo(cx + dx - width / 2.0f, cy + dy - height / 2.0f);
    }
    
    public interface TransformTarget {
        void translateTo(float dx, float dy);
        
        void setRotation(float angle);
    }
}
