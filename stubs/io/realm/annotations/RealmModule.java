// Stand-in for Realm Java 4.x's @RealmModule (io.realm.annotations), written from core/DiaryModule.kt and
// core/TemplatesModule.kt. The storage stand-in treats every module as covering all model classes.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Realm's, this stub takes no classes, allClasses or library elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
}
