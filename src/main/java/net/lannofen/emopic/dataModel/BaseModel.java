/*
 * Common base of Album and Icon, both of which put its toString output inside their own; it adds
 * one string column that a database CHECK constraint keeps non-null.
 */
package net.lannofen.emopic.dataModel;

import com.litesuits.orm.db.annotation.Check;
import com.litesuits.orm.db.annotation.Ignore;

import java.io.Serializable;

public class BaseModel implements Serializable {

    @Check("bm NOT NULL")
    public String bm = "all models have";

//    被标记为 @Ignore的属性，不会插入到数据库。
    @Ignore
    private String ignore = " 这个属性不会出现在数据库里的。因为被标记了ignore";

    @Override
    public String toString() {
        return "BaseModel{" +
                "bm='" + bm + '\'' +
                '}';
    }
}
