/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.dorvovo.bustime;

public class CustomAutoCompleteView { }
