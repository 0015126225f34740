/*
 * Holds the server base URL as a public, reassignable static field.
 */
package com.selrero.signage.digitalsignage;

public final class Configuration {
    public static String baseUrl = "https://ds.signage.example/";
};
