/*
 * Maps one cached picture onto the "icon" table through ORM annotations, and its albums list is
 * the other side of Album's many-to-many icons list. Column names sit in the COL_ constants, so
 * queries can name the same columns that the annotations use.
 */
package net.lannofen.emopic.dataModel;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;

import java.util.ArrayList;
import java.util.Date;

@Table("icon")
public class Icon extends BaseModel{

    public static final String COL_ID = "_id";
    public static final String COL_HASHVALUE = "_hashValue";
    public static final String COL_ISFAVORITE = "_isFavorite";
    public static final String COL_KEYWORDS = "_keywords";
    public static final String COL_FILENAME = "_filename";
    public static final String COL_NAME = "_name";
    public static final String COL_URL = "_url";
    public static final String COL_SYNCED = "_synced";
    public static final String COL_TIMESTAMP = "_timestamp";
    public static final String COL_USAGE = "_usage";
    public static final String COL_USERKEYWORDS = "_userKeywords";

    @PrimaryKey(PrimaryKey.AssignType.AUTO_INCREMENT)
    @Column(COL_ID)
    public long id;

    /**
     * Required and unique, so the database rejects a second row with the same hash value.
     */
    @NotNull
    @Unique
    @Column(COL_HASHVALUE)
    public String hashValue;

    /**
     * Boolean wrapper with a database default of false, while the Java field itself starts as
     * null.
     */
    @Default("false")
    @NotNull
    @Column(COL_ISFAVORITE)
    public Boolean isFavorite;

    @Column(COL_KEYWORDS)
    public String keywords;

    @Column(COL_NAME)
    public String name;

    // Cache Image file name
    @Column(COL_FILENAME)
    public String filename;

    // Cache the image url
    @Column(COL_URL)
    public String url;

    @Default("false")
    @NotNull
    @Column(COL_SYNCED)
    public Boolean synced;

    /**
     * Required and without a default, so a null timestamp breaks the NOT NULL constraint on
     * insert.
     */
    @NotNull
    @Column(COL_TIMESTAMP)
    public Date timestamp;

    /**
     * Nullable Integer with no default; it stays null until it is set.
     */
    @Column(COL_USAGE)
    public Integer usage;

    @Column(COL_USERKEYWORDS)
    public String userKeywords;

    @Mapping(Mapping.Relation.ManyToMany)
    public ArrayList<Album> albums;

    @Override
    public String toString() {
        // Only keywords is wrapped in quotes; the other null fields print as null.
        return "Icon {" + super.toString() +
                "hashValue="  + hashValue +
                ", isFavorite=" + isFavorite +
                ", keywords='" + keywords + '\'' +
                ", filename="  + filename +
                ", name="      + name +
                ", url="       + url +
                ", synced="    + synced +
                ", timestamp=" + timestamp +
                ", usage="     + usage +
                ", userKeywords=" + userKeywords +
                "} ";
    }
}
