package com.dc.esb.adapter;

/** Stand-in for the bus platform's adapter helper base class; the project's AdapterUtils extends it and uses none of its members. */
public class AdapterHelper {
}
