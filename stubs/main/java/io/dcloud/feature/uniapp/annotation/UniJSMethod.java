/*
 * Stand-in for the uni-app host SDK's annotation (no registry serves it): marks a module method
 * that JS may call, and whether the host calls it on the UI thread.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
	boolean uiThread() default true;
}
