package com.ixvovik.vcore.runtime.login;

import static com.ixvovik.vcore.runtime.login.LoginFixture.button;
import static com.ixvovik.vcore.runtime.login.LoginFixture.checkBoxes;
import static com.ixvovik.vcore.runtime.login.LoginFixture.click;
import static com.ixvovik.vcore.runtime.login.LoginFixture.dialog;
import static com.ixvovik.vcore.runtime.login.LoginFixture.fields;
import static com.ixvovik.vcore.runtime.login.LoginFixture.signIn;
import static com.ixvovik.vcore.runtime.login.LoginFixture.type;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.runtime.sender.EnvironmentSenderTask;
import com.ixvovik.vcore.runtime.tools.RandomCode;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;

/**
 * The start with the login dialog (LoginManagerImpl.doLogin and LoginPanel) against the stand-in.
 */
public class LoginDialogTest {

    @Rule
    public LoginFixture fx = new LoginFixture();

    @Test
    public void signsInThroughTheDialogSavesTheAccountAndSignsOutOnStop() throws Exception {
        Future<Boolean> start = fx.doLogin(fx.base());
        // The remember-password checkbox text marks the sign-in screen.
        JDialog dialog = dialog("记住密码");
        assertEquals(new Dimension(640, 330), dialog.getSize());
        signIn(dialog, "admin", "admin123");
        assertTrue(start.get(10, SECONDS));
        assertFalse(dialog.isShowing());
        // savedUser decrypts the work/system.info value, so the stored value is encrypted and the
        // plain account comes back.
        assertEquals("admin", fx.savedUser("userAccount"));
        assertEquals("admin123", fx.savedUser("userPwd"));
        String logout = LoginFixture.decodeQR(ImageIO.read(new File(fx.home, "work/logout.png")));
        assertTrue(logout, logout.startsWith(fx.base() + "/module-operation!executeOperation?"));
        assertTrue(LoginFixture.logoutAccount(logout).contains("\"account\":\"admin\""));

        // what the platform sends after the sign-in carries the saved account
        new EnvironmentSenderTask(fx.home.getPath(),
                fx.base() + "/webapi/componentstatistics/API_ExecSystemEnvironmentInfo").call();
        String sent = fx.received.exists() ? new String(Files.readAllBytes(fx.received.toPath()), "UTF-8") : "";
        assertTrue(sent, sent.contains("\"UserName\":\"admin\""));

        assertTrue(LoginFixture.err(new LoginManagerImpl()::doExit).contains("用户admin注销成功！"));
    }

    @Test
    public void emptyFieldsOrAWrongPasswordKeepTheDialogWithAMessage() throws Exception {
        Future<Boolean> start = fx.doLogin(fx.base());
        JDialog dialog = dialog("记住密码");
        signIn(dialog, "", "");
        // assertSame proves the message appears in the same dialog rather than a new window.
        assertSame(dialog, dialog("请输入您的账号和密码"));
        signIn(dialog, "admin", "wrong");
        assertSame(dialog, dialog("账号或密码错误"));
        // The dialog is modal and still open, so doLogin has not returned yet.
        assertFalse(start.isDone());
        // The icon button closes the dialog; doLogin then returns false and no account is saved.
        click(button(dialog, false));
        assertFalse(start.get(10, SECONDS));
        assertNull(fx.systemInfo().getProperty("userAccount"));
    }

    @Test
    public void rememberPasswordFillsTheFieldsAtTheNextStart() throws Exception {
        Future<Boolean> first = fx.doLogin(fx.base());
        JDialog dialog = dialog("记住密码");
        // Sorted by x, index 0 is the remember-password box and index 1 is auto-login.
        click(checkBoxes(dialog).get(0));
        signIn(dialog, "admin", "admin123");
        assertTrue(first.get(10, SECONDS));

        Future<Boolean> second = fx.doLogin(fx.base());
        dialog = dialog("记住密码");
        assertEquals("admin", fields(dialog).get(0).getText());
        assertEquals("admin123", fields(dialog).get(1).getText());
        // Only remember-password was ticked, so auto-login stays off at the next start.
        assertFalse(checkBoxes(dialog).get(1).isSelected());
        click(button(dialog, true));
        assertTrue(second.get(10, SECONDS));
    }

    @Test
    public void autoLoginCountsDownAndSignsInUnlessAClickCancelsIt() throws Exception {
        Future<Boolean> first = fx.doLogin(fx.base());
        JDialog dialog = dialog("记住密码");
        click(checkBoxes(dialog).get(1));
        signIn(dialog, "admin", "admin123");
        assertTrue(first.get(10, SECONDS));

        Future<Boolean> second = fx.doLogin(fx.base());
        // The countdown screen signs in by itself; no click is made before the Future completes.
        dialog("4秒之后自动登录，点击取消");
        assertTrue(second.get(10, SECONDS));

        Future<Boolean> third = fx.doLogin(fx.base());
        JDialog counting = dialog("4秒之后自动登录，点击取消");
        // The countdown button carries text, so clicking it cancels the auto-login and a separate
        // sign-in dialog opens.
        click(button(counting, true));
        JDialog byHand = dialog("记住密码");
        assertNotSame(counting, byHand);
        assertEquals("admin", fields(byHand).get(0).getText());
        assertFalse(third.isDone());
        click(button(byHand, true));
        assertTrue(third.get(10, SECONDS));
    }

    @Test
    public void withoutTheServerTheOfflineQRCodeSignsInWithTheRightCode() throws Exception {
        // Nothing listens on that port, because its socket was closed right after it was chosen.
        Future<Boolean> start = fx.doLogin(LoginFixture.unreachable());
        JDialog dialog = dialog("记住密码");
        signIn(dialog, "admin", "admin123");
        assertSame(dialog, dialog("二维码离线登录"));
        dialog("在线登录失败,请尝试离线登录");
        click(button(dialog, true));
        dialog("请输入手机返回的验证码");
        // The raw verify code is typed instead of the derived answer, so it is rejected.
        type(fields(dialog).get(0), LoginPanel.getVerifyCode());
        click(button(dialog, true));
        dialog("验证码错误！");
        click(button(dialog, false));
        assertSame(dialog, dialog("记住密码"));

        signIn(dialog, "admin", "admin123");
        dialog("二维码离线登录");
        // The value RandomCode derives from the dialog's verify code is accepted and completes the
        // offline sign-in.
        type(fields(dialog).get(0), new RandomCode().code(LoginPanel.getVerifyCode()));
        click(button(dialog, true));
        assertTrue(start.get(10, SECONDS));
        assertEquals("admin", fx.savedUser("userAccount"));
        // The offline sign-in saves the account and sets the static login account just like the
        // online one.
        assertEquals("admin", LoginManagerImpl.getLoginAccount());
    }
}
