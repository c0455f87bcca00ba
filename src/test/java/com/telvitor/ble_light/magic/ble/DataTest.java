/*
 * Checks the byte frames built by Data against fixed hex strings, and reads a password back from a
 * reply frame.
 */
package com.telvitor.ble_light.magic.ble;

import static org.junit.Assert.assertEquals;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.entity.ClockEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The 3C frames a magic light takes on 1001, and the 4C password it reports. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private static String hex(byte[] b) {
        // DataUtil prints bytes as upper-case hex pairs separated by spaces, three characters per
        // byte.
        return DataUtil.byteArrayToHex(b);
    }

    @Test
    public void passwordGoesOutAndComesBackBigEndian() {
        // 123456 is 0x01E240, written high byte first after "3C 02".
        assertEquals("3C 02 00 01 E2 40", hex(Data.mkPwdVer("123456")));
        assertEquals("3C 02 00 00 00 00", hex(Data.mkPwdVer("000000")));
        // Bytes 00 0F 42 3F read as 0x000F423F, which is 999999; the trailing byte is not part of
        // the number.
        assertEquals(999999, Data.parsePwd(new byte[]{0x4C, 0x02, 0x00, 0x0F, 0x42, 0x3F, 0x00}));
    }

    @Test
    public void controlFrames() {
        // Only the low three bytes of the colour go out; the top byte 0x80 is dropped.
        assertEquals("3C 05 C8 10 01", hex(Data.mkColor(0x80C81001)));
        assertEquals("3C 06 00", hex(Data.mkMode(0)));
        // The last mode is 0x2E, so MODE_COUNT is 47.
        assertEquals("3C 06 2E", hex(Data.mkMode(Data.MODE_COUNT - 1)));
        assertEquals("3C 07 0F", hex(Data.mkBrightness(15)));
        assertEquals("3C 08 09", hex(Data.mkSpeed(9)));
        assertEquals("3C 0A F0", hex(Data.mkLEDQtyData(240)));
        assertEquals("3C 04 01", hex(Data.TURN_ON));
        assertEquals("3C 04 00", hex(Data.TURN_OFF));
    }

    @Test
    public void clockAndRtcFrames() {
        ClockEntity c = new ClockEntity();
        c.setStart_hour(7);
        c.setStart_minute(30);
        c.setStop_hour(22);
        c.setStop_minute(15);
        c.setPeriod(0x7F);
        c.setScene_id_primary(5);
        c.setClock_switch(1);
        c.setStop_switch(0);
        // Start 7:30 is 07 1E; with the stop switch off the stop time goes out as 18 00; with the
        // clock switch on, period 0x7F goes out as FF, with the top bit set; 05 is the scene id.
        assertEquals("3C 03 07 1E 18 00 FF 01 05", hex(Data.mkClock(c)));
        c.setStop_switch(1);
        c.setClock_switch(0);
        c.setPeriod(0x11);
        // With the stop switch on, 22:15 goes out as 16 0F; with the clock switch off, period 0x11
        // is sent as it is.
        assertEquals("3C 03 07 1E 16 0F 11 01 05", hex(Data.mkClock(c)));

        byte[] rtc = Data.mkRtcData();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The first six characters keep "3C 09 " and substring(15) skips the next three bytes;
        // what is checked is day of month minus one, the zero-based month, then the year low byte
        // first.
        assertEquals(String.format("3C 09 %02X %02X %02X %02X", now.get(Calendar.DAY_OF_MONTH) - 1,
                now.get(Calendar.MONTH), year & 0xFF, year >> 8), hex(rtc).substring(0, 6) + hex(rtc).substring(15));
    }
}
