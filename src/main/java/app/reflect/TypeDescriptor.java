package app.reflect;

import app.lib.core.Annotation;

/**
 * Describes a Java type by its class, its annotations and an optional parent descriptor.
 */
public interface TypeDescriptor {

    public Annotation[] getAnnotations();

    public TypeDescriptor getParent();

    public Class<?> getType();
}
