/*
 * Maps an album onto the "album" table through ORM annotations: an auto-increment id, a required
 * name and an optional description, plus a many-to-many link to Icon, whose albums list is the
 * other side of the same relation.
 */
package net.lannofen.emopic.dataModel;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;

@Table("album")
public class Album extends BaseModel{

    public static final String COL_ID = "_id";
    public static final String COL_NAME = "_name";
    public static final String COL_DESCRIPTION = "_description";

    @PrimaryKey(PrimaryKey.AssignType.AUTO_INCREMENT)
    @Column(COL_ID)
    public long id;

    @NotNull
    @Column(COL_NAME)
    public String name;

    @Column(COL_DESCRIPTION)
    public String description;

    @Mapping(Mapping.Relation.ManyToMany)
    public ArrayList<Icon> icons;

    public Album()
    {
        super();
    }

    /**
     * Sets only the name; id keeps 0 and description stays null until they are set.
     */
    public Album(String name)
    {
        super();
        this.name = name;
    }

    @Override
    public String toString() {
        // Labels reuse the column-constant names but print the field values, after BaseModel's
        // part.
        return "Album{" + super.toString() +
                "COL_NAME=" + name +
                ", COL_DESCRIPTION=" + description +
                "} ";

    }
}
