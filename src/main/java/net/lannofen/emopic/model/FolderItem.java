/*
 * Plain bean for one folder tile: its FolderType, a system-folder flag, a cover string, a name and
 * the AVObject of the album it stands for. The accessors store and return values unchecked, so
 * each field reads null, or false for sysFolder, until its setter runs.
 */
package net.lannofen.emopic.model;

import com.avos.avoscloud.AVObject;

public class FolderItem {
    private FolderType type;
    private boolean sysFolder;
    private String cover;
    private String name;
    private AVObject albumObject;

    public AVObject getAlbumObject() {
        return albumObject;
    }

    public void setAlbumObject(AVObject albumObject) {
        this.albumObject = albumObject;
    }

    public FolderType getType() {
        return type;
    }

    public void setType(FolderType type) {
        this.type = type;
    }

    public boolean isSysFolder() {
        return sysFolder;
    }

    public void setSysFolder(boolean sysFolder) {
        this.sysFolder = sysFolder;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static enum FolderType {
        DEFAULT,
        ALL,
        UPLOAD,
        COLLECTION,
        PHOTO,
        ADD,
        NEW
    }
}
