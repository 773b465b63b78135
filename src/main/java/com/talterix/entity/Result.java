/*
 * Declares an empty public class with no fields or methods.
 */
package com.talterix.entity;

public class Result {
}
