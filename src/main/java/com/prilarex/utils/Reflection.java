package com.prilarex.utils;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Static helpers for finding the type argument a class or parameterized type supplies to a generic
 * interface, walking up the superclass chain.
 */
public class Reflection {

    /**
     * Returns the class argument from the first parameterised interface of type interfaceClass within
     * the definition of type. e.g. if interfaceClass is an instance of Decoder&lt;foo, type must be
     * an interface or class which implements Decoder&lt;String&gt; (for instance) and String is returned.
     *
     * @param type the type which defines the interface
     * @param interfaceClass the interface to find the class argument for
     * @return the class argument of the first parameterised interface of type interfaceClass
     * @throws UnsupportedOperationException if the parameterised type argument cannot be determined
     */
    public static Class getGenericInterfaceArgument(ParameterizedType type, Class<?> interfaceClass) {
        TypeNode tn = getGenericInterfaceTypeNode(type, interfaceClass);
        return getTypeArgument(tn);
    }

    /**
     * Returns the class argument from the first parameterised interface of type interfaceClass within
     * the definition of type. e.g. if interfaceClass is an instance of Decoder&lt;foo, type must be
     * an interface or class which implements Decoder&lt;String&gt; (for instance) and String is returned.
     *
     * @param concreteType the type which defines the interface
     * @param interfaceClass the interface to find the class argument for
     * @return the class argument of the first parameterised interface of type interfaceClass
     * @throws UnsupportedOperationException if the parameterised type argument cannot be determined
     */
    public static Class getGenericInterfaceArgument(Class<?> concreteType, Class<?> interfaceClass) {
        TypeNode tn = getGenericInterfaceTypeNode(concreteType, interfaceClass);
        return getTypeArgument(tn);
    }

    /**
     * Only the first type argument is examined, so for an interface such as Map<K,V> the result is
     * always K's class; any failure ends in UnsupportedOperationException.
     */
    private static Class getTypeArgument(TypeNode tn) {

        if (tn.genericType instanceof ParameterizedType) {
            ParameterizedType genericInterface = (ParameterizedType) tn.genericType;
            Type[] actualTypeArguments = genericInterface.getActualTypeArguments();
            Type typeArg = actualTypeArguments[0];
            // A type variable means the interface was implemented with a parameter of an enclosing
            // generic type, so the concrete value has to come from the node that derived this one.
            if (typeArg instanceof TypeVariable) {
                String name = ((TypeVariable) typeArg).getName();
                typeArg = resolveTypeVariable(name, tn);
                return (Class) typeArg;
            } else if (typeArg instanceof ParameterizedType) {
                // Nested generics are reduced to their raw class, e.g. List<String> gives
                // List.class.
                typeArg = ((ParameterizedType) typeArg).getRawType();
                return (Class) typeArg;
            } else if (typeArg instanceof Class) {
                typeArg = (Class) typeArg;
                return (Class) typeArg;
            } else if (typeArg instanceof GenericArrayType) {
                // Array arguments resolve only when the component is a plain class: String[] gives
                // String[].class via a zero-length array, while T[] or List<String>[] falls
                // through to the exception.
                Type type = ((GenericArrayType) typeArg).getGenericComponentType();
                if (type instanceof Class) {
                    typeArg = Array.newInstance((Class) type, 0).getClass();
                    return (Class) typeArg;
                }
            }

        }
        // Also reached when the interface was implemented raw or with a wildcard argument.
        throw new UnsupportedOperationException("Couldn't resolve interface argument, tn is " + tn.toString());
    }

    /**
     * Resolves only one level: it reads the type argument of the deriving node that matches the
     * variable's name.
     */
    private static Class resolveTypeVariable(String name, TypeNode tn) {
        // Assumes tn.deriveTypeNode can be casted to ParameterizedType and contains the declaration of the type variable
        if (tn.deriveTypeNode != null && tn.deriveTypeNode.genericType instanceof ParameterizedType) {
            tn = tn.deriveTypeNode;
            ParameterizedType pt = (ParameterizedType) tn.genericType;
            Type[] actualTypeArguments = pt.getActualTypeArguments();
            TypeVariable<?>[] typeParameters = ((Class<?>) pt.getRawType()).getTypeParameters();
            int index = 0;
            for (int i = 0; i < typeParameters.length; i++) {
                if (typeParameters[i].getName().equals(name)) {
                    index = i;
                }
            }
            Type typeArg = actualTypeArguments[index];
            if (typeArg instanceof ParameterizedType) {
                typeArg = ((ParameterizedType) typeArg).getRawType();
            }
            if (typeArg instanceof Class) {
                return (Class) typeArg;
            } else if (typeArg instanceof GenericArrayType) {
                Type type = ((GenericArrayType)typeArg).getGenericComponentType();
                if (type instanceof Class) {
                    typeArg = Array.newInstance((Class<?>) type, 0).getClass();
                    return (Class) typeArg;
                }
            }
        }
        throw new UnsupportedOperationException("Couldn't resolve type variable, tn is " + tn.toString());
    }

    /**
     * @return the interface declared on the concrete type, or null if the interface isn't declared.
     */
    public static Type getGenericInterface(Class<?> concreteType, Class<?> interfaceClass) {
        TypeNode tn = getGenericInterfaceTypeNode(concreteType, interfaceClass);
        return tn == null ? null : tn.genericType;
    }

    /**
     * When the parameterized type is itself the interface, the node has no parent, so a
     * type-variable argument cannot be resolved later.
     */
    private static TypeNode getGenericInterfaceTypeNode(ParameterizedType type, Class<?> interfaceClass) {
        if (type.getRawType().equals(interfaceClass)) {
            return new TypeNode(type, null);
        }
        return getGenericInterfaceTypeNode((Type) type, interfaceClass);
    }

    private static TypeNode getGenericInterfaceTypeNode(Class<?> concreteType, Class<?> interfaceClass) {
        return getGenericInterfaceTypeNode((Type) concreteType, interfaceClass);
    }

    /**
     * Searches the class, then each superclass in turn, for a parameterized directly declared
     * interface whose raw type equals interfaceClass; interfaces inherited through other
     * interfaces are not searched. Each node links back to the type it was reached from so type
     * variables can be looked up one step down.
     */
    private static TypeNode getGenericInterfaceTypeNode(Type concreteType, Class<?> interfaceClass) {
        TypeNode parentNode = null;
        TypeNode tn;
        do {
            tn = new TypeNode(concreteType, parentNode);
            Class<?> concreteClass;
            if (concreteType instanceof Class) {
                concreteClass = (Class<?>) concreteType;
            } else if (concreteType instanceof ParameterizedType) {
                concreteClass = (Class<?>) ((ParameterizedType)concreteType).getRawType();
            } else {
                // Reached for type variables, wildcards or arrays, which have no class whose
                // interfaces can be read.
                throw new UnsupportedOperationException();
            }

            for (Type candidateInterface : concreteClass.getGenericInterfaces()) {
                // Raw (non-parameterized) declarations of the interface are skipped, so a class
                // that implements it raw keeps searching its superclasses.
                if (candidateInterface instanceof ParameterizedType && ((ParameterizedType)candidateInterface).getRawType().equals(interfaceClass)) {
                    tn = new TypeNode(candidateInterface, tn);
                    return tn;
                }
            }
            parentNode = tn;
            // Returns null after Object, which ends the loop.
            concreteType = concreteClass.getGenericSuperclass();
        } while (concreteType != null);

        return null;
    }

    public static Class<?> asClass(Type t) {
        Class<?> c;
        if (t instanceof Class) {
            c = (Class<?>) t;
        } else if (t instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) t;
            c = (Class<?>) parameterizedType.getRawType();
        } else {
            throw new UnsupportedOperationException();
        }
        return c;
    }

    /**
     * Each call to iterator() starts a fresh breadth-first walk from c; the list grows lazily as
     * elements are returned, so an interface reachable by two paths is returned more than once.
     */
    public static Iterable<Class<?>> superClassesAndInterfaces(final Class<?> c) {
        return new Iterable<Class<?>>() {
            @Override
            public Iterator<Class<?>> iterator() {
                final List<Class<?>> classes = new ArrayList<>();
                classes.add(c);
                return new Iterator<Class<?>>() {
                    int i = 0;

                    @Override
                    public boolean hasNext() {
                        return i < classes.size();
                    }

                    @Override
                    public Class<?> next() {
                        try {
                            // Index past the end is turned into NoSuchElementException as the
                            // Iterator contract requires.
                            Class<?> nextClass = classes.get(i++);
                            Collections.addAll(classes, nextClass.getInterfaces());
                            Class<?> superclass = nextClass.getSuperclass();
                            if (superclass != null) {
                                classes.add(superclass);
                            }
                            return nextClass;
                        } catch (IndexOutOfBoundsException e) {
                            throw new NoSuchElementException();
                        }
                    }
                };
            }
        };
    }


    private static class TypeNode {
        public final Type genericType;
        public final TypeNode deriveTypeNode;

        public TypeNode(Type genericType, TypeNode parentNode) {
            this.genericType = genericType;
            this.deriveTypeNode = parentNode;
        }
    }
}
