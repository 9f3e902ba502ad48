/*
 * Two constants, named in lower case, that select what kind of list a drill-down shows.
 */
package com.pelridor.visited.UI.Activities;

/**
 * What a drill-down lists of its region.
 */
public enum ActivityLevel {
    subdivision, airport
}
