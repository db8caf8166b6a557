package com.ibm.notes.toolbox.admin;

import org.junit.runner.RunWith;

/** The entry point for Surefire: every *Test class here, run inside the stand-in client. */
@RunWith(OsgiSuite.class)
public class AllTests {
}
