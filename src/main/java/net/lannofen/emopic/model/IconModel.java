package net.lannofen.emopic.model;

import java.io.Serializable;

/**
 * An icon handed to the preview: its image (URL or local path) and hash key.
 */
public class IconModel implements Serializable {
    private String image;
    private String hashKey;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
