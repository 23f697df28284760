package net.cynotix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime method metadata: the column names and an optional linked type.
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface CynoTix {

	/**
	 * Defaults to Object.class when no linked type is given.
	 */
	public Class<? extends Object> link() default Object.class;
	
	/**
	 * Empty when no column names are given.
	 */
	public String[] column() default {};
}
