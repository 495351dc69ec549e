/*
 * Stores one pen stroke: x, y, z and timestamp per point in parallel lists, point ids in a fixed
 * array, and stroke attributes such as id, colour, width, start and end points, notebook and page
 * numbers, a delete flag and a database record id. Callers write point k by passing k to the
 * setBuf1_ and setRecordTimestamp methods and set point_c themselves, since nothing here advances
 * it. The constructor allocates empty storage; clearData drops the coordinate lists and zeroes the
 * drawing attributes.
 */
package com.zenvavia.aiwriter.model.jbean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title:Strokes.java</p>
 *
 * <p>Description: 保存一个笔画的点微纳坐标信息列表</p>
 */
public class Strokes implements Serializable {
    /**
     * Capacity of pointID: setPointID works only while point_c is 0 to 2999 and throws
     * ArrayIndexOutOfBoundsException beyond; the lists have no such cap.
     */
    private final int NUMBER = 3000;
    // *点的数量
    private int point_c = 0;
    // *存储点id的数组
    private int[] pointID;
    // *笔画id
    private int stroksID;
    // *存储点x坐标
    private List<Float> buf1_x;
    // *存储点y坐标
    private List<Float> buf1_y;
    // *存储点z坐标
    private List<Integer> buf1_z = new ArrayList<Integer>();
    // *存储点时间戳
    private List<Long> recordTimestamp;
    // *笔划起始点
    private int stroke_sp = 0;
    // *笔划结束点
    private int stroke_ep = 0;
    // *笔画颜色
    private int stroke_color = 0;
    // 标记笔画是否删除
    private boolean isDelete;
    // *笔划笔的宽度
    private int stroke_width = 0;
    // *笔记本编号
    private int bookNum;
    // *页号
    private int pageNum;
    // 笔记数据库记录的id
    private String recordId = null;

    public Strokes() {
        recordTimestamp = null;
        isDelete = false;
        initArray();
    }

    /**
     * Also zeroes book and page numbers; stroksID, isDelete and recordId are left to the
     * constructor and field defaults.
     */
    private void initArray() {
        point_c = 0;
        pointID = new int[NUMBER];
        buf1_x = new ArrayList<Float>();
        buf1_y = new ArrayList<Float>();
        buf1_z = new ArrayList<Integer>();
        recordTimestamp = new ArrayList<Long>();
        stroke_sp = 0;
        stroke_ep = 0;
        stroke_color = 0;
        stroke_width = 0;
        pageNum = 0;
        bookNum = 0;
    }

    /**
     * Leaves pointID, timestamps, book, page, record id, stroke id and the delete flag as they
     * were. The coordinate lists become null and only the constructor allocates them, so
     * getBuf1_x, getBuf1_y and getBuf1_z then return null.
     */
    public void clearData() {
        point_c = 0;
        buf1_x = null;
        buf1_y = null;
        buf1_z = null;
        stroke_sp = 0;
        stroke_ep = 0;
        stroke_color = 0;
        stroke_width = 0;
    }

    public int getBookNum() {
        return bookNum;
    }

    public List<Float> getBuf1_x() {
        return buf1_x;
    }

    public List<Float> getBuf1_y() {
        return buf1_y;
    }

    public List<Integer> getBuf1_z() {
        return buf1_z;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int[] getPointID() {
        return pointID;
    }

    public int getPoint_c() {
        return point_c;
    }

    public String getRecordId() {
        return recordId;
    }

    public List<Long> getRecordTimestamp() {
        return recordTimestamp;
    }

    public int getStroke_color() {
        return stroke_color;
    }

    public int getStroke_ep() {
        return stroke_ep;
    }

    public int getStroke_sp() {
        return stroke_sp;
    }

    public int getStroke_width() {
        return stroke_width;
    }

    public int getStroksID() {
        return stroksID;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setBookNum(int bookNum) {
        this.bookNum = bookNum;
    }

    /**
     * List.add(index, value) inserts and shifts rather than replaces: with two x values stored,
     * setBuf1_x(2, 5f) appends, setBuf1_x(0, 5f) moves both existing values up one, and
     * setBuf1_x(3, 5f) throws IndexOutOfBoundsException. The y, z and timestamp setters behave the
     * same.
     */
    public void setBuf1_x(int K1, float x) {
        buf1_x.add(K1, x);

    }

    public void setBuf1_y(int K1, float y) {
        buf1_y.add(K1, y);
    }

    public void setBuf1_z(int K1, int z) {
        buf1_z.add(K1, z);
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Writes the slot named by the current point_c without advancing it, so repeated calls
     * overwrite that slot until setPoint_c moves it.
     */
    public void setPointID(int id) {
        pointID[point_c] = id;
    }

    public void setPoint_c(int point_c) {
        this.point_c = point_c;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setRecordTimestamp(int K1, long recordTimestamp) {
        this.recordTimestamp.add(K1, recordTimestamp);
    }

    public void setStroke_color(int stroke_color) {
        this.stroke_color = stroke_color;
    }

    public void setStroke_ep(int stroke_ep) {
        this.stroke_ep = stroke_ep;
    }

    public void setStroke_sp(int stroke_sp) {
        this.stroke_sp = stroke_sp;
    }

    public void setStroke_width(int stroke_width) {
        this.stroke_width = stroke_width;
    }

    public void setStroksID(int stroksID) {
        this.stroksID = stroksID;
    }

}
