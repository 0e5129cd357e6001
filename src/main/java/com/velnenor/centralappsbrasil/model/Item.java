/*
 * A base item with a title, a feature graphic and the date it was added; the date is copied on
 * both read and write.
 */
package com.velnenor.centralappsbrasil.model;

import java.util.Date;

public class Item {
    private String featureGraphic;
    private String title;
    private Date dateAdded;

    public String getFeatureGraphic() {
        return featureGraphic;
    }
    public void setFeatureGraphic(String featureGraphic) {
        this.featureGraphic = featureGraphic;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public Date getDateAdded() {
        // Returns a copy, so callers cannot change the stored date.
        return dateAdded != null ? (Date) dateAdded.clone() : null;
    }
    public void setDateAdded(Date dateAdded) {
        // Stores a copy of the argument, which must not be null because it is cloned.
        this.dateAdded = (Date) dateAdded.clone();
    }
}
