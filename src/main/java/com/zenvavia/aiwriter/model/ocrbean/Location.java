package com.zenvavia.aiwriter.model.ocrbean;

/**
 * Where a recognised text entry stands on the page.
 */
public class Location {
    private int left;
    private int top;
    private int width;
    private int height;
}
