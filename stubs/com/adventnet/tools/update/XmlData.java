package com.adventnet.tools.update;

/**
 * Stand-in for the Update Manager's service pack descriptor (the maker's, served by no registry).
 * The RUM Agent's validator reads none of it.
 */
public class XmlData {
}
