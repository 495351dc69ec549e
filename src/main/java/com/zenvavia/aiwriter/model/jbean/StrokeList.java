/*
 * Serializable wrapper for a list of pen strokes whose getPointStr flattens the dots of all
 * non-null strokes into one delimited text string.
 */
package com.zenvavia.aiwriter.model.jbean;

import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StrokeList implements Serializable {
    private ArrayList<PenStroke> strokes;

    public StrokeList() {
    }

    // Points as "x y" scaled by 100, separated by ',' within a stroke and ';' between strokes
    public String getPointStr() {
        StringBuffer strokeStr = new StringBuffer();
        PenStroke item = null;
        // strokes must be set first, since a null list throws NullPointerException here; null
        // entries inside it are skipped.
        for (int i = 0; i < strokes.size(); i++) {
            item = strokes.get(i);
            if (item != null) {
                List<PenDot> list = item.getList();
                for (int j = 0; j < list.size(); j++) {
                    strokeStr.append(list.get(j).getX() * 100).append(" ").append(list.get(j).getY() * 100).append(",");
                }
                // A stroke with no dots only swaps the previous stroke's ';' for another, so it
                // adds nothing; an empty first stroke appends nothing at all.
                if (strokeStr.length() > 0) {
                    strokeStr.deleteCharAt(strokeStr.length() - 1).append(";");
                }
            }

        }
        // Drops the final ';', e.g. strokes [a, b] and [c] give "ax ay,bx by;cx cy"; with no dots
        // at all the result is "".
        if (strokeStr.length() > 0) {
            strokeStr.deleteCharAt(strokeStr.length() - 1);
        }
        return strokeStr.toString();
    }

    public ArrayList<PenStroke> getStrokes() {
        return strokes;
    }

    public void setStrokes(ArrayList<PenStroke> storkes) {
        this.strokes = storkes;
    }

}
