/*
 * Unlike Realm's, this annotation has no naming-policy attributes.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for Realm's annotation (the library needs native code): names the model classes of a module. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};

    boolean library() default false;

    boolean allClasses() default false;
}
