/*
 * Carries a Throwable as an emittable object; Handler adds this class to every handler's
 * destinations.
 */
package com.torrotro.impact.wave.scripting.engine;

public class ErrorMessage {
    private final Throwable throwable;

    public ErrorMessage(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
