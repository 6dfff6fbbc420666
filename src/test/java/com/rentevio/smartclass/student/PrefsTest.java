/*
 * Checks the Prefs singleton against the app's stored preferences. A helper clears the private
 * static instance field by reflection so that getInstance builds a new object, which shows that
 * saved values are read back from storage. A second test shows that switching to the internal
 * class model puts the class id back to the default.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /**
     * Without the reset getInstance would return the cached object, and the test would only read
     * values held in memory.
     */
    private static Prefs fresh() throws Exception {
        Field f = Prefs.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedValuesSurviveANewInstance() throws Exception {
        Prefs prefs = fresh();
        // A fresh Prefs starts with the all-F class id as its default.
        assertEquals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF", prefs.getClassId());
        // The setters return the Prefs itself so they can be chained, and save writes the values
        // out so a new instance can read them.
        prefs.setUserId("u1").setUserName("Ann").setStudentId("s7").setClassId("c1").save();

        Prefs again = fresh();
        assertEquals("u1", again.getUserId());
        assertEquals("Ann", again.getUserName());
        assertEquals("s7", again.getStudentId());
        assertEquals("c1", again.getClassId());
    }

    @Test
    public void switchingTheClassModelResetsTheClassOnlyOnChange() throws Exception {
        Prefs prefs = fresh();
        // Turning the internal class model off keeps the class id that was just set.
        prefs.setClassId("c1").useInternalClassModel(false);
        assertEquals("c1", prefs.getClassId());
        prefs.useInternalClassModel(true);
        assertTrue(prefs.isUseInternalClassModel());
        // Turning the internal class model on drops the stored class id back to the default.
        assertEquals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF", prefs.getClassId());
    }
}
