package com.ixvovik.vcore.runtime.login;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.stubs.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Per test: the stand-in of stubs/ on a free loopback port (account admin/admin123), an empty felix
 * home, the static state of a fresh process, and the login dialog driven as a user would (needs a
 * display: Xvfb in CI).
 */
public class LoginFixture extends ExternalResource {

    /** The one key of the user fields of work/system.info. */
    public static final String USER_KEY = "REPLACE_ME_KEY16";
    /** The key of the logout qrcode parameter (the stand-in's). */
    public static final String QRCODE_KEY = "AES_KEY_HERE_16B";

    private final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A cached pool gives every doLogin its own thread, since each one blocks on a modal dialog;
     * shutdownNow in after interrupts any still waiting.
     */
    private final ExecutorService starts = Executors.newCachedThreadPool();
    public StandInServer stub;
    public File home;
    public File received;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        File accounts = tmp.newFile("accounts.properties");
        Files.write(accounts.toPath(), "admin=admin123\n".getBytes(StandardCharsets.UTF_8));
        received = new File(tmp.getRoot(), "received.txt");
        // Port 0 lets the system pick a free port; base() reads back the real one.
        stub = new StandInServer(0, accounts, tmp.newFolder("repo"), received);
        stub.start();
        home = tmp.newFolder("home");
        // Static state survives between tests in one JVM, so it is reset before each test.
        freshStart(base());
    }

    @Override
    protected void after() {
        try {
            // Closes dialogs a failed test left open, on the EDT, so dialog() in the next test
            // cannot find them.
            edt(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        starts.shutdownNow();
        stub.stop();
        tmp.delete();
    }

    public String base() {
        return "http://127.0.0.1:" + stub.getPort();
    }

    /** A base URL nobody answers at. */
    public static String unreachable() throws Exception {
        // Binds port 0 for a free port and closes it again at once, so nothing is listening there
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** The static state of a new launcher process whose settings name this sign-in server. */
    public Map<String, String> freshStart(String authorizationServerURL) {
        // Resets the static state of LoginPanel and LoginManagerImpl so one test's sign-in does
        // not carry over into the next.
        LoginPanel.setErr(false);
        LoginPanel.setMsg(null);
        LoginPanel.setAutoLogin(false);
        LoginPanel.setSaved(false);
        LoginPanel.setCancel(false);
        LoginManagerImpl.setLoginAccount(null);
        LoginManagerImpl.setLogoutErr(false);
        Map<String, String> configs = new HashMap<String, String>();
        configs.put("authorizationServerURL", authorizationServerURL);
        LoginManagerImpl.setConfigs(configs);
        return configs;
    }

    /** Main's dialog sign-in, on a thread of its own since the dialog is modal. */
    public Future<Boolean> doLogin(String authorizationServerURL) {
        final Map<String, String> configs = freshStart(authorizationServerURL);
        // doLogin gets the same configs map that freshStart has just installed.
        return starts.submit(() -> new LoginManagerImpl().doLogin(home, configs));
    }

    public Properties systemInfo() throws Exception {
        Properties properties = new Properties();
        File file = new File(home, "work/system.info");
        // A missing system.info gives empty properties, so every key then reads as null.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public String savedUser(String key) throws Exception {
        return CryptoUtils.decryptAES(systemInfo().getProperty(key), USER_KEY);
    }

    /** The account inside the qrcode parameter of a logout URL. */
    public static String logoutAccount(String url) {
        // 8 is the length of "&qrcode="; everything after it is taken as the ciphertext, so qrcode
        // must be the last parameter.
        return CryptoUtils.decryptAES(url.substring(url.indexOf("&qrcode=") + 8), QRCODE_KEY);
    }

    /** The showing dialog that holds a component with this text, waited for. */
    public static JDialog dialog(String text) throws Exception {
        // Polls every 50 ms for up to 10 s because dialogs open on other threads; only showing
        // windows count, so disposed ones are skipped.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && !all(window, Component.class, text).isEmpty()) {
                    return (JDialog) window;
                }
            }
        }
        throw new AssertionError("no dialog shows '" + text + "'");
    }

    /** The components of that type (and text, when not null) in the order of the tree. */
    public static <T extends Component> List<T> all(Container container, Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            // Only labels, buttons and text components have a text, and it must match exactly, so
            // a partial message does not match.
            String cText = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton
                    ? ((AbstractButton) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
            if (type.isInstance(c) && (text == null || text.equals(cText))) {
                found.add(type.cast(c));
            }
            // Recurses depth-first, so results follow the tree order that fields() and button()
            // rely on.
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, text));
            }
        }
        return found;
    }

    /** The account field and the password field, or the offline code field. */
    public static List<JTextField> fields(JDialog dialog) {
        // JPasswordField extends JTextField, so the password field is included as the second
        // entry.
        return all(dialog.getContentPane(), JTextField.class, null);
    }

    /** 记住密码 and 自动登录, left to right. */
    public static List<JCheckBox> checkBoxes(JDialog dialog) {
        List<JCheckBox> boxes = all(dialog.getContentPane(), JCheckBox.class, null);
        // Sorted by x because tree order need not follow the left-to-right layout.
        boxes.sort(Comparator.comparingInt(Component::getX));
        return boxes;
    }

    /** The button with a text (登录 or the countdown), else the one with an icon (close, return). */
    public static JButton button(JDialog dialog, boolean withText) {
        for (JButton b : all(dialog.getContentPane(), JButton.class, null)) {
            // Returns the first button whose text matches the request; null and empty text both
            // count as no text.
            if (withText == (b.getText() != null && !b.getText().isEmpty())) {
                return b;
            }
        }
        throw new AssertionError("no such button");
    }

    public static void type(JTextComponent field, String text) throws Exception {
        edt(() -> field.setText(text));
    }

    /** A user's click: the mouse enters the button (which enables the login button again), then clicks. */
    public static void click(AbstractButton button) throws Exception {
        edt(() -> {
            // doClick alone sends no mouse events, so the entry is dispatched by hand first.
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false));
            button.doClick();
        });
    }

    public static void signIn(JDialog dialog, String account, String password) throws Exception {
        type(fields(dialog).get(0), account);
        type(fields(dialog).get(1), password);
        click(button(dialog, true));
    }

    public static void edt(Runnable task) throws Exception {
        // invokeAndWait throws when called on the EDT itself, so these helpers must be called from
        // the test thread.
        SwingUtilities.invokeAndWait(task);
    }

    public static String decodeQR(BufferedImage image) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
        try {
            return new MultiFormatReader().decode(bitmap).getText();
        } catch (NotFoundException e) {
            // about one generated code in a hundred is found only when read as a code on its own
            return new MultiFormatReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        }
    }

    /** What the task prints to System.err. */
    public static String err(Runnable task) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes all output reach the buffer; System.err is restored in finally even when
        // the task throws.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            task.run();
        } finally {
            System.setErr(old);
        }
        return out.toString("UTF-8");
    }
}
