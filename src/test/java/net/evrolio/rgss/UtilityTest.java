/*
 * Checks Utility's helpers and SecureInt under Robolectric. Most tests need only temporary files
 * or plain values. The device-id test first builds and lists a game folder, then starts
 * SDLActivity on that game's id, so the ID is read while an engine activity runs.
 */
package net.evrolio.rgss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void localStringRecoversTextReadAsLatin1() throws Exception {
        String korean = "안녕하세요. 오늘은 새로운 모험이 시작되는 날입니다. 마을 사람들에게 인사를 하세요.";
        // Encodes the text as MS949 and reads those bytes back as ISO-8859-1, one char per byte,
        // which gives the garbled form that localString must turn back into the Korean original.
        String asLatin1 = new String(korean.getBytes("MS949"), StandardCharsets.ISO_8859_1);

        assertEquals(korean, Utility.localString(asLatin1));
        // Plain ASCII comes back unchanged, and null passes through as null.
        assertEquals("plain", Utility.localString("plain"));
        assertNull(Utility.localString(null));
    }

    @Test
    public void parseContentDisposition() {
        assertEquals("game.zip", Utility.parseContentDisposition("attachment; filename=\"game.zip\""));
        assertNull(Utility.parseContentDisposition("inline"));
    }

    @Test
    public void getFolderSizeSumsNestedFiles() throws Exception {
        FileUtils.writeByteArrayToFile(new File(temp.getRoot(), "a.bin"), new byte[3]);
        FileUtils.writeByteArrayToFile(new File(temp.getRoot(), "sub/b.bin"), new byte[5]);

        // Three bytes at the top plus five one level down give 8; a path that does not exist
        // counts as 0.
        assertEquals(8, Utility.getFolderSize(temp.getRoot().getPath()));
        assertEquals(0, Utility.getFolderSize(new File(temp.getRoot(), "missing").getPath()));
    }

    @Test
    public void getDeviceIdHashesTheDeviceIdOfTheRunningEngine() throws Exception {
        TestGames.rgss(temp.getRoot(), "xp", "Hero", "Data\\Scripts.rxdata");
        TestGames.useGameFolder(temp.getRoot());
        // MainActivity is set up before position is called, since position searches GameManager's
        // game list.
        Robolectric.setupActivity(MainActivity.class);
        SDLActivity engine = Robolectric.buildActivity(SDLActivity.class,
                new Intent().putExtra("gameID", TestGames.position("Hero"))).setup().get();
        // The permission is granted and the device ID set on the running engine before Utility
        // reads it.
        shadowOf(engine.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) engine.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000");

        // The expected value is the MD5 of the device ID followed by a comma, in hex from
        // BigInteger, which drops any leading zero digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("355000,".getBytes());
        assertEquals(new BigInteger(1, md5).toString(16), Utility.getDeviceID());
    }

    @Test
    public void secureIntKeepsItsValue() {
        SecureInt secure = new SecureInt(42);
        assertEquals(42, secure.getValue());
        secure.setValue(-7);
        assertEquals(-7, secure.getValue());
        assertEquals("-7", secure.toString());
    }
}
