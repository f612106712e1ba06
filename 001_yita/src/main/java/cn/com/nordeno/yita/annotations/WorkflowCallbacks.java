/*
 * Runs static callback methods marked with one of three runtime annotations against a Workflow,
 * with one Executor for each annotation. Each Executor scans a class's declared methods once and
 * keeps the result in a static cache that all its instances share. It rejects marked methods that
 * are not static or that do not take exactly one Workflow parameter, then invokes every method it
 * found with its own workflow. Validation and initialization walk the class hierarchy from the
 * topmost superclass down, while deinitialization runs the subclass first and then its ancestors.
 * Each Executor instance remembers which classes it has completed, so repeated calls for the same
 * class do nothing.
 */
package cn.com.nordeno.yita.annotations;

import cn.com.nordeno.yita.ValidationException;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class WorkflowCallbacks {

    private static final Logger log = LoggerFactory.getLogger(WorkflowCallbacks.class);

    /** Annotation by which validation methods are designated. */
    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface StaticValidation {

        /**
         * Validates a class hierarchy against the Workflow given at construction; create one per
         * workflow, because the set of completed classes belongs to the instance.
         */
        public static class Executor {

            /**
             * Thrown during the method scan when a marked method has the wrong shape or cannot be
             * made accessible; as an Error it is not covered by the ValidationException that
             * validate declares.
             */
            public static class IllegalMethodError extends Error {
                IllegalMethodError(String msg) {
                    super(msg);
                }

                IllegalMethodError(Throwable cause) {
                    super(cause);
                }
            }

            /**
             * Marked methods found per class, keyed by Class identity and shared by all Executors;
             * a class with no marked methods maps to an empty list, so it is not scanned again.
             */
            static final Map<Class<?>, ArrayList<Method>>methodCache = new IdentityHashMap<Class<?>, ArrayList<Method>>();
            /**
             * The only parameter list a marked method may have, compared element by element with
             * Arrays.equals, so a subtype, a missing parameter or an extra parameter is rejected.
             */
            static final Class<?>[] workflowArgTypes = {Workflow.class};
            /**
             * Classes whose methods have already run for this workflow; a class is added only
             * after all its methods succeed, so a class that failed is run again on the next call.
             */
            private final Set<Class<?>> validatedClasses = Collections
                    .newSetFromMap(new IdentityHashMap<Class<?>, Boolean>());
            private final Workflow workflow;

            public Executor(Workflow workflow) {
                this.workflow = workflow;
            }

            /**
             * Runs the validation methods of cls and all its superclasses; a null class or one
             * already done returns at once.
             */
            public void validate(Class<?> cls) throws ValidationException {
                if (null == cls || validatedClasses.contains(cls)) {
                    return;
                } else {
                    // The superclass is validated first, so ancestor checks run before the
                    // subclass's own, and a failure in an ancestor stops before the subclass is
                    // touched.
                    Class<?> parent = cls.getSuperclass();
                    if (parent != null) {
                        validate(parent);
                    }
                }

                ArrayList<Method> methods = methodCache.get(cls);

                // Ok, if we haven't seen this class before, we need to determine if it has any validation methods...
                if (null == methods) {
                    log.debug("Determining static validation methods for {}...", cls.getName());
                    methods = new ArrayList<Method>();

                    // getDeclaredMethods returns only methods declared on this class, in no set
                    // order; inherited ones are handled by the recursive call on the superclass
                    // above.
                    for (Method method : cls.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(StaticValidation.class)) {
                            if (!Modifier.isStatic(method.getModifiers())) {
                                throw new IllegalMethodError(method + " is not static");
                            }

                            if (!Arrays.equals(method.getParameterTypes(), workflowArgTypes)) {
                                throw new IllegalMethodError(method + " illegal parameters, expected " + Arrays.toString(workflowArgTypes));
                            }

                            // setAccessible lets private or package-private methods be invoked;
                            // because the list is stored only after the loop finishes, a class
                            // whose scan throws is not cached and is scanned again next time.
                            try {
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                            } catch (SecurityException e) {
                                throw new IllegalMethodError(e);
                            }

                            log.trace("Found static validation method {}", method);
                            methods.add(method);
                        }
                    }

                    methodCache.put(cls, methods);
                }

                // Now we actually go through, and attempt to *invoke* the method.
                log.debug("Exeucting static validation of {} for {}...", cls.getName(), workflow);
                // Each method is called with a null receiver, since it is static, and with the
                // executor's workflow as its only argument.
                for (Method method : methods) {
                    try {
                        log.trace("Invoking {}...", method);
                        method.invoke(null, workflow);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof ValidationException) {
                            throw (ValidationException) cause;
                        } else {
                            throw new ValidationException(cause);
                        }
                    } catch (IllegalAccessException e) {
                        throw new ValidationException(e);
                    }
                }
                validatedClasses.add(cls);
            }
        }
    }

    /** Annotation by which initialization methods are designated. */
    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface StaticInitialization {
        /**
         * Same scan and caching as the validation Executor, but for StaticInitialization methods,
         * with its own separate cache and completion set.
         */
        public static class Executor {

            public static class IllegalMethodError extends Error {
                IllegalMethodError(String msg) {
                    super(msg);
                }

                IllegalMethodError(Throwable cause) {
                    super(cause);
                }
            }

            static final Map<Class<?>, ArrayList<Method>>methodCache = new IdentityHashMap<Class<?>, ArrayList<Method>>();
            static final Class<?>[] workflowArgTypes = {Workflow.class};
            private final Set<Class<?>> validatedClasses = Collections
                    .newSetFromMap(new IdentityHashMap<Class<?>, Boolean>());
            private final Workflow workflow;

            public Executor(Workflow workflow) {
                this.workflow = workflow;
            }

            /**
             * Initializes ancestors first, then cls; exceptions from invoked methods are not
             * wrapped, and an InvocationTargetException carries the method's own exception as its
             * cause.
             */
            public void initialize(Class<?> cls) throws InvocationTargetException, IllegalAccessException {
                if (null == cls || validatedClasses.contains(cls)) {
                    return;
                } else {
                    Class<?> parent = cls.getSuperclass();
                    if (parent != null) {
                        initialize(parent);
                    }
                }

                ArrayList<Method> methods = methodCache.get(cls);

                // Ok, if we haven't seen this class before, we need to determine if it has any validation methods...
                if (null == methods) {
                    log.debug("Determining static validation methods for {}...", cls.getName());
                    methods = new ArrayList<Method>();

                    for (Method method : cls.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(StaticInitialization.class)) {
                            if (!Modifier.isStatic(method.getModifiers())) {
                                throw new IllegalMethodError(method + " is not static");
                            }

                            if (!Arrays.equals(method.getParameterTypes(), workflowArgTypes)) {
                                throw new IllegalMethodError(method + " illegal parameters, expected " + Arrays.toString(workflowArgTypes));
                            }

                            try {
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                            } catch (SecurityException e) {
                                throw new IllegalMethodError(e);
                            }

                            log.trace("Found static validation method {}", method);
                            methods.add(method);
                        }
                    }

                    methodCache.put(cls, methods);
                }

                // Now we actually go through, and attempt to *invoke* the method.
                log.debug("Exeucting static validation of {} for {}...", cls.getName(), workflow);
                for (Method method : methods) {
                    log.trace("Invoking {}...", method);
                    method.invoke(null, workflow);
                }
                // The class is marked done only after every method has returned, so a failure
                // leaves it to be initialized again on a later call.
                validatedClasses.add(cls);
            }
        }
    }

    /** Annotation by which deinitialization methods are designated. */
    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface StaticDeinitialization {
        /**
         * Mirror of the initialization Executor for StaticDeinitialization methods, differing only
         * in the order of the hierarchy walk.
         */
        public static class Executor {

            public static class IllegalMethodError extends Error {
                IllegalMethodError(String msg) {
                    super(msg);
                }

                IllegalMethodError(Throwable cause) {
                    super(cause);
                }
            }

            static final Map<Class<?>, ArrayList<Method>>methodCache = new IdentityHashMap<Class<?>, ArrayList<Method>>();
            static final Class<?>[] workflowArgTypes = {Workflow.class};
            private final Set<Class<?>> validatedClasses = Collections
                    .newSetFromMap(new IdentityHashMap<Class<?>, Boolean>());
            private final Workflow workflow;

            public Executor(Workflow workflow) {
                this.workflow = workflow;
            }

            /**
             * Runs cls's own methods before walking up to the superclass, the reverse of
             * initialize, so a subclass tears down before the state its ancestors set up. If a
             * method throws, the superclass is not deinitialized and cls stays unmarked.
             */
            public void deinitialize(Class<?> cls) throws InvocationTargetException, IllegalAccessException {
                if (null == cls || validatedClasses.contains(cls)) {
                    return;
                }

                ArrayList<Method> methods = methodCache.get(cls);

                // Ok, if we haven't seen this class before, we need to determine if it has any validation methods...
                if (null == methods) {
                    log.debug("Determining static validation methods for {}...", cls.getName());
                    methods = new ArrayList<Method>();

                    for (Method method : cls.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(StaticDeinitialization.class)) {
                            if (!Modifier.isStatic(method.getModifiers())) {
                                throw new IllegalMethodError(method + " is not static");
                            }

                            if (!Arrays.equals(method.getParameterTypes(), workflowArgTypes)) {
                                throw new IllegalMethodError(method + " illegal parameters, expected " + Arrays.toString(workflowArgTypes));
                            }

                            try {
                                if (!method.isAccessible()) {
                                    method.setAccessible(true);
                                }
                            } catch (SecurityException e) {
                                throw new IllegalMethodError(e);
                            }

                            log.trace("Found static validation method {}", method);
                            methods.add(method);
                        }
                    }

                    methodCache.put(cls, methods);
                }

                // Now we actually go through, and attempt to *invoke* the method.
                log.debug("Exeucting static validation of {} for {}...", cls.getName(), workflow);
                for (Method method : methods) {
                    log.trace("Invoking {}...", method);
                    method.invoke(null, workflow);
                }

                validatedClasses.add(cls);

                // The recursion ends at Object, whose superclass is null.
                Class<?> parent = cls.getSuperclass();
                if (parent != null) {
                    deinitialize(parent);
                }
            }
        }
    }
}
