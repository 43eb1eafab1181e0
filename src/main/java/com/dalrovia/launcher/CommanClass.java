/*
 * Holds public mutable static fields that any code in the app may read or reassign.
 */
package com.dalrovia.launcher;

public class CommanClass {

    public static String commanUrl = "http://www.theme-vendor.example/Next/";
    public static int positionClick = 0;
    public static String alreadyPurchase = "No";
    public static String themeSku = "";
}
