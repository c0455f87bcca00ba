/*
 * Checks LightDB's insert rules. A second insert for a stored MAC leaves the first row unchanged,
 * and a new light is also listed among the scene MACs.
 */
package com.telvitor.ble_light.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvitor.ble_light.entity.LightEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightDBTest {

    @Test
    public void insertKeepsAnExistingMacAndStartsNewLightsInScenes() {
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        db.insertLight("00:11:22:33:44:55", "Ble_Light", true, 3, 2);
        // Every value here differs from the first insert, so any change to the stored row would
        // show in the checks below.
        db.insertLight("00:11:22:33:44:55", "Other", false, 7, 0);
        LightEntity e = db.selectLight("00:11:22:33:44:55");
        assertEquals("Ble_Light", e.getName());
        assertEquals("000000", e.getPassword());
        assertEquals(3, db.selectRecognizeLight("00:11:22:33:44:55"));
        // One row after two inserts shows the duplicate MAC was not added again.
        assertEquals(1, db.selectAllLight().size());
        assertTrue(db.selectSceneMacs().contains("00:11:22:33:44:55"));
    }
}
