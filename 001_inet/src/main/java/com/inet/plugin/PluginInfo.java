package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a {@link ServerPlugin} class that is not read from a plugin archive. The elements have the meaning of the
 * keys of the same name in a plugin.properties file. {@link ServerPluginDescription#create(ServerPlugin, ClassLoader)}
 * joins the entries of a list element with ";".
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /**
     * @return the unique id of the plugin
     */
    String id();

    /**
     * @return the version of the plugin
     */
    String version();

    /**
     * @return the groups of the plugin, separated by ";"
     */
    String group() default "";

    /**
     * @return the required plugins, each as "id" or "id,version prefix"
     */
    String[] dependencies() default {};

    /**
     * @return the optional plugins, each as "id" or "id,version prefix"
     */
    String[] optionalDependencies() default {};

    /**
     * @return the ids of the plugins that must be initialized before this one
     */
    String[] initAfter() default {};

    /**
     * @return the packages that this plugin provides to its dependants
     */
    String[] packages() default {};

    /**
     * @return the names of the jar files inside the plugin archive
     */
    String[] internal() default {};

    /**
     * @return the paths of jar files outside the plugin archive
     */
    String[] external() default {};

    /**
     * @return the flags of the plugin, e.g. "optional", "core" or "rootAccess"
     */
    String[] flags() default {};

    /**
     * @return the resource path of the plugin icon
     */
    String icon() default "";

    /**
     * @return the description of the plugin
     */
    String description() default "";
}
