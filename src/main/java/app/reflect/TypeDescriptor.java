/*
 * Describes one class by its annotations, with a link to a parent descriptor.
 */
package app.reflect;

import java.lang.annotation.Annotation;

public interface TypeDescriptor {

    public Annotation[] getAnnotations();

    public TypeDescriptor getParent();

    public Class<?> getType();
}
