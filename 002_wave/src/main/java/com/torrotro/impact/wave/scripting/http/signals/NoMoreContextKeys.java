/*
 * Signal class with no state; only its type is meaningful.
 */
package com.torrotro.impact.wave.scripting.http.signals;

public class NoMoreContextKeys {
}
