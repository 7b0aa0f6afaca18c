package com.dravevo.core;

import java.lang.reflect.Field;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Scheduler;

/** Shared by the tests: synchronous Rx, and reading what the code and the stand-ins keep private. */
public final class TestSupport {

    private TestSupport() {
    }

    /** io, computation and main-thread work all run on the calling thread; undo with RxJavaPlugins.reset() and RxAndroidPlugins.reset(). */
    public static void synchronousRx() {
        Function<Scheduler, Scheduler> now = new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return Schedulers.trampoline();
            }
        };
        RxJavaPlugins.setIoSchedulerHandler(now);
        RxJavaPlugins.setComputationSchedulerHandler(now);
        RxJavaPlugins.setNewThreadSchedulerHandler(now);
        RxAndroidPlugins.setMainThreadSchedulerHandler(now);
    }

    /** The value of a field, declared on the object's class or a superclass; a Class target reads a static field. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
