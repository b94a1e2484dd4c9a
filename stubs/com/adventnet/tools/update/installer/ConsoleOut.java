package com.adventnet.tools.update.installer;

/**
 * Stand-in for the Update Manager's console (the maker's, served by no registry): prints to standard out.
 */
public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
