package com.callelor.torrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.support.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.appserver.Request;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * J-07: log in with phone and password; the token from the reply header is stored and sent afterwards, and the
     * push alias is the phone.
     */
    @Test
    public void j07LogInWithPhoneAndPassword() {
        MainActivity main = app.login("13800000006", AppRule.PASSWORD);

        String token = UserCache.token(main);
        assertNotNull(token);
        assertEquals(6, UserCache.role(main));
        assertTrue(PrefsHelper.isJpushAlias(main, "13800000006"));
        AppRule.waitFor(() -> !app.server().requests("/api/user/message").isEmpty());
        Request count = app.server().requests("/api/user/message").get(0);
        assertEquals(token, count.header("auth-token"));
        assertFalse(main.isFinishing());
    }
}
