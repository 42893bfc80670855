package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of a weaving plug-in whose members are merged into the library class of the same
 * name; with type "super" or "interface", into the classes that extend its super class or
 * implement its interfaces instead, those whose names start with prefix when one is given.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weaving {
	/**
	 * Empty merges into the class of the same name; "super" and "interface" pick classes by
	 * parent.
	 */
	String type() default "";

	/**
	 * Used only with such a type; empty keeps every matching class.
	 */
	String prefix() default "";
}
