/*
 * Runtime-visible annotation that gives a type a module name, a description and the packages it
 * exposes.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明一个 SDK 模块及其公开的包
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {

    String name();

    String desc();

    /**
     * Empty by default, which lists no packages.
     */
    String[] includePackages() default {};
}
