/*
 * Declares an empty class with no members.
 */
package com.jalvatra.logstorage;

public class Util {
}
