package com.midera.tqlpencomm;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps strokes whole for the listener: a stroke that goes on without its PEN_DOWN (the pen-down
 * packet was lost) is opened with one, and a PEN_DOWN while a stroke is still open first closes
 * that stroke with a PEN_UP at its last point.
 */
public class DotSplitter {
    private Dot last;

    public List<Dot> split(Dot dot) {
        List<Dot> dots = new ArrayList<>(2);
        if (dot.type == Dot.DotType.PEN_MOVE && last == null) {
            dot.type = Dot.DotType.PEN_DOWN;
        } else if (dot.type == Dot.DotType.PEN_DOWN && last != null) {
            Dot up = copy(last);
            up.type = Dot.DotType.PEN_UP;
            dots.add(up);
        }
        dots.add(dot);
        last = dot.type == Dot.DotType.PEN_UP ? null : dot;
        return dots;
    }

    private static Dot copy(Dot d) {
        Dot c = new Dot();
        c.Counter = d.Counter;
        c.SectionID = d.SectionID;
        c.OwnerID = d.OwnerID;
        c.BookID = d.BookID;
        c.PageID = d.PageID;
        c.timelong = d.timelong;
        c.x = d.x;
        c.y = d.y;
        c.fx = d.fx;
        c.fy = d.fy;
        c.force = d.force;
        c.angle = d.angle;
        return c;
    }
}
