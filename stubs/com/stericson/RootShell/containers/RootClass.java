package com.stericson.RootShell.containers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for RootShell's RootClass, which no registry here serves: only the Candidate annotation
 * that the app puts on its classes. It marks them and does nothing else.
 */
public class RootClass {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Candidate {
    }
}
