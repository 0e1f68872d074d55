// Stand-in for the LiteOrm library (local SQLite ORM): the id field; AUTO_INCREMENT ids are set back on insert.
package com.litesuits.orm.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
	AssignType value();

	enum AssignType { AUTO_INCREMENT, BY_MYSELF }
}
