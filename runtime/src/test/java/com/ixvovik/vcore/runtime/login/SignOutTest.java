package com.ixvovik.vcore.runtime.login;

import static com.ixvovik.vcore.runtime.login.LoginFixture.err;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;

/**
 * The sign-out on stop: the logout check at the stand-in and its printed result, and LogoutBean's
 * logout QR dialog.
 */
public class SignOutTest {

    @Rule
    public LoginFixture fx = new LoginFixture();

    @Test
    public void theLogoutCheckPrintsWhetherTheAccountWasSignedOut() throws Exception {
        LoginManagerImpl silent = new LoginManagerImpl();
        assertTrue(silent.doSilenceLogin(fx.home, LoginManagerImpl.getConfigs(), "admin", "admin123"));
        // The first silent exit signs admin out; the second, with admin no longer signed in,
        // prints the other message.
        assertTrue(err(silent::doSilenceExit).contains("静默登出成功！"));
        assertTrue(err(silent::doSilenceExit).contains("静默登出异常！"));
        // doExit prints the server's message when the account is no longer signed in
        assertTrue(err(new LoginManagerImpl()::doExit).contains("用户admin未登录！"));

        // no server: no printed result, the logout QR code (LogoutBean) instead
        fx.freshStart(LoginFixture.unreachable());
        // freshStart has cleared the account, so it is set again to give doExit one to sign out.
        LoginManagerImpl.setLoginAccount("admin");
        assertFalse(err(new LoginManagerImpl()::doExit).contains("用户admin"));
        // With no server the only result to check here is the flag; the QR dialog itself is
        // checked in the next test.
        assertTrue(LoginManagerImpl.isLogoutErr());
    }

    @Test
    public void logoutBeanShowsTheLogoutQRCodeOfTheAccount() throws Exception {
        LogoutBean.main(new String[] {fx.base(), "admin", "1234", "ticket"});
        JDialog dialog = LoginFixture.dialog("二维码离线注销");
        // The content pane is painted into an image of the dialog's size and the QR code is read
        // from those pixels.
        BufferedImage shown = new BufferedImage(640, 330, BufferedImage.TYPE_INT_RGB);
        LoginFixture.edt(() -> dialog.getContentPane().paint(shown.getGraphics()));
        String url = LoginFixture.decodeQR(shown);
        assertTrue(url, url.startsWith(fx.base() + "/module-operation!executeOperation?"));
        assertTrue(LoginFixture.logoutAccount(url).contains("\"account\":\"admin\""));
        // The icon button closes the dialog.
        LoginFixture.click(LoginFixture.button(dialog, false));
        assertFalse(dialog.isShowing());
    }
}
