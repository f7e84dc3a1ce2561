/*
 * Concrete graph whose handlers run with the standard Context.
 */
package com.torrotro.impact.wave.scripting.engine;

public class ComputingGraph extends ComputingGraphBase<ComputingGraph, Context> {

}
