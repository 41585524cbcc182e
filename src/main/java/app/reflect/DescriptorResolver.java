/*
 * Declares the lookup that maps a Java class to its type descriptor.
 */
package app.reflect;

public interface DescriptorResolver {

    public TypeDescriptor findDescriptor(Class<?> c);
}
