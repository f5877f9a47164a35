package com.sonyericsson.extras.liveware.extension.gmail;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.icegreen.greenmail.util.GreenMail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RefreshTest {

    private GreenMail mMail;

    @Before
    public void setUp() throws Exception {
        mMail = startMail();
        register();
        addAccount(ACCOUNT, TOKEN);
        enableAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        mMail.stop();
    }

    @Test
    public void refreshTurnsInboxMailsIntoEvents() throws Exception {
        deliver(mMail, "Ann Example <ann@example.com>", "Hello", "Body text");
        refresh(mMail);
        List<ContentValues> events = events();
        assertEquals(events.toString(), 1, events.size());
        assertEquals("Ann Example", events.get(0).getAsString("display_name"));
        assertEquals("Hello", events.get(0).getAsString("title"));
        assertEquals("Body text", events.get(0).getAsString("message").trim());
    }
}
