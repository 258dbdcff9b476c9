package de.prinomex.ultimateDayDream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The chosen calendar ids ("cals") as CalendarConfig stores and reads them.
 */
public class IdSetTest {

    @Test
    public void idsSurviveTheCsvAndAnEmptySetIsStoredAsNull() {
        final IdSet ids = new IdSet("3,7,3", 0);
        ids.add("12");
        ids.remove("7");
        final IdSet back = new IdSet(ids.toString(), 0);
        assertEquals(2, back.toString().split(",").length);
        assertTrue(back.contains("3") && back.contains("12"));
        assertFalse(back.contains("7"));

        back.remove("3");
        back.remove("12");
        assertNull(back.toString());
        assertFalse(new IdSet(back.toString(), 4).contains("3"));
    }
}
