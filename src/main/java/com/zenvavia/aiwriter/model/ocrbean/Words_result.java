/*
 * Holds one recognized piece of text from an OCR result together with the Location it was found
 * at.
 */
package com.zenvavia.aiwriter.model.ocrbean;

public class Words_result {

    private Location location;
    private String words;

    public Location getLocation() {
        return location;
    }

    public String getWords() {
        return words;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setWords(String words) {
        this.words = words;
    }

}
