package com.midera.tqlpencomm;

/**
 * One point the pen reports: page address, position (x, y with hundredths in fx, fy), force, angle,
 * time and the stroke event it belongs to.
 */
public class Dot {

    public enum DotType {
        PEN_DOWN,
        PEN_MOVE,
        PEN_UP
    }

    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public long timelong;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;
    public DotType type;

    @Override
    public String toString() {
        return "Dot{type=" + type + ", book=" + BookID + ", page=" + PageID + ", x=" + x + "." + fx
                + ", y=" + y + "." + fy + ", force=" + force + ", angle=" + angle + ", time=" + timelong + '}';
    }
}
