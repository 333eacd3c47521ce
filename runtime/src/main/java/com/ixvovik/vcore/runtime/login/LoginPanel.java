/*
 * Shows an undecorated 640x330 login dialog for the runtime and carries out the login, with an
 * offline QR-code fallback and a countdown-driven auto login. Credentials come from text fields
 * that show placeholder text until focused, or are prefilled by decrypting the static stored
 * values. Every button routes to actionPerformed, which branches first on the static autoLogin
 * flag, then on the event source. The outcome is stored in LoginUserInfo, and the encrypted
 * credentials go through IOUtils.saveLoginMessage. For auto login, run() and the inner
 * AutoLoginThread hand off through wait/notify on countdownLock, and the isStop, isContinueAuto
 * and again flags coordinate them.
 */
package com.ixvovik.vcore.runtime.login;

import com.ixvovik.vcore.runtime.Utils.CryptoUtils;
import com.ixvovik.vcore.runtime.Utils.IOUtils;
import com.ixvovik.vcore.runtime.tools.RandomCode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements ActionListener so that every button and field shares one actionPerformed, and
 * Runnable so that initAutoLogin can call run() for the countdown. The ChangeListener method is
 * empty.
 */
public class LoginPanel extends JDialog implements ActionListener,ChangeListener,Runnable
{
	//背景图片路径
	private static String projectLoginBackgroundIcon = "/pages/itop/projectResources/loginBackground.png";
	
	
	  private static final long serialVersionUID = 1L;
	  /**
	   * Read only after checkLoginUser fails during a manual login; when true, the dialog switches
	   * to the offline QR-code pane instead of showing an error.
	   */
	  private static boolean isErr = false;

	  /**
	   * Encrypted with AES; getUserName decrypts it into the field when autoLogin or isSaved is
	   * set.
	   */
	  private static String autoLoginusername = "";

	  /**
	   * Encrypted like autoLoginusername; getPassword decrypts it into the field under the same
	   * condition.
	   */
	  private static String autoLoginpassword = "";

	  /**
	   * Static, so it outlives one panel; it selects the auto branch in actionPerformed and blocks
	   * the hover re-enable of the login button.
	   */
	  private static boolean autoLogin = false;

	  private static boolean isSaved = false;

	  /**
	   * Set after an auto-login failure so that a later getAutoLoginFlag call starts with the box
	   * ticked.
	   */
	  private static boolean fix = false;

	  /**
	   * When true, run() skips the countdown thread and logs in at once.
	   */
	  private static boolean cancel = false;

	  private LoginUserInfo logUserInfo = new LoginUserInfo();

	  private IOUtils iOUtils = new IOUtils();

	  private RandomCode randomCode = new RandomCode();

	  /**
	   * Message kept across panels; getJContentPane shows it on build, and the auto-login failure
	   * path fills it if it is still null.
	   */
	  private static String msg = null;

	  /**
	   * Passed into createLogoutQRCode and compared with the decoded code typed on the QR pane.
	   */
	  private static String verifyCode = null;

	  private static String ticket = null;

	  private JDialog jDialog = null;

	  private JPanel contentPane = null;

	  private JPanel contentPaneQRCode = null;

	  private JButton login = null;

	  private JButton exit = null;

	  private JTextField userName = null;

	  private JPasswordField password = null;

	  private JCheckBox saveFlag = null;

	  private JLabel saveText = null;

	  private JLabel loginMsg = null;

	  private JCheckBox autoLoginFlag = null;

	  private JLabel autoLoginText = null;

	  private JLabel qrCode = null;

	  private JButton checkCode = null;

	  private JButton qrcodeExit = null;

	  private JTextField code = null;

	  private JLabel qrCodeLoginMsg = null;

	  /**
	   * Credentials copied from a failed online login, so the later offline QR login can save
	   * them.
	   */
	  private String qrcodeusername = "";

	  private String qrcodepassword = "";

	  /**
	   * QR image shown on the login QR pane; actionPerformed must set it before it calls
	   * getQRCodePane.
	   */
	  private BufferedImage bufferedImageLarge = null;
	
	  /**
	   * Account name recorded at the switch to QR login and handed to
	   * LoginManagerImpl.setLoginAccount on success.
	   */
	  private static String logoutname = null;

	  private JDialog qrcodeDialog = new JDialog();

	  private JButton enlargeExit = null;

	  private LoginManagerImpl loginManagerImpl = new LoginManagerImpl();

	  private JPanel contentPaneLogoutQRCode = null;

	  private JButton qrcodeLogoutExit = null;

	  /**
	   * QR image for the logout pane, set by initLogout before the pane is built.
	   */
	  private BufferedImage bufferedImage = null;
      /**
       * Milliseconds between frames of the dot animation in runAutoLogin.
       */
      private int timer = 500;
	  /**
	   * Ends the runAutoLogin loop; every terminal path of actionPerformed, including the
	   * exception handlers, sets it.
	   */
	  private boolean isStop = false;

	  private boolean autoLoginErr = false; //自动登录失败标识

	  /**
	   * Set by the countdown thread only when the full countdown ran; run() checks it after
	   * waking.
	   */
	  private boolean isContinueAuto = false;
	  /**
	   * True once the countdown starts, which stops mousePressed from switching the button text to
	   * the in-progress text.
	   */
	  private boolean isInitAuto = false;
	  private boolean isStopAuto = false;
	  /**
	   * Volatile because the Swing event thread clears it on cancel while the countdown thread
	   * reads it.
	   */
	  private volatile boolean again = true;
	  /**
	   * Shared monitor: run() waits on it and AutoLoginThread notifies it when the countdown
	   * finishes.
	   */
	  public static AtomicBoolean countdownLock = new AtomicBoolean(false);
	  public AutoLoginThread autoLoginThread;
  /**
   * 获取登录对话框
   * @return jDialog
   */
  public JDialog getJDialog() {
	  // The look and feel is set before any component is created so the components pick it up; a
	  // failure is ignored and the current look stays.
	  try {
		  UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
	  }
	  catch (Exception exc) {
	  }

	  // Lazily built and cached, so repeated calls return the same dialog and panel.
	  if (this.jDialog == null) {
		  jDialog = new JDialog();
		  jDialog.setContentPane(getJContentPane());
	  }
	  return jDialog;
  }

  public JPanel getJContentPane()
  {
    if (this.contentPane == null)
    {
    	ImageIcon bgimg = getBackgroundImageIcon();
    	
      this.contentPane = new BackgroundPanel(bgimg.getImage());

      this.contentPane.setBorder(new EmptyBorder(0, 0, 0, 0));
      // Null layout, so every setBounds below is an absolute position inside the 640x330 dialog.
      this.contentPane.setLayout(null);
      this.contentPane.add(getExit());
      this.contentPane.add(getUserName());
      this.contentPane.add(getPassword());
      this.contentPane.add(getSaveFlag());
      this.saveText = new JLabel("记住密码");
      this.saveText.setForeground(Color.white);
      this.saveText.setBackground(new Color(0, 163, 240));
      this.saveText.setFont(new Font("新宋体", Font.BOLD, 12));
      // x = 413 places the label right after the save checkbox at 395 with width 18.
      this.saveText.setBounds(413, 185, 60, 18);
      this.contentPane.add(this.saveText);
      this.contentPane.add(getAutoLoginFlag());
      this.autoLoginText = new JLabel("自动登录");
      this.autoLoginText.setForeground(Color.white);
      this.autoLoginText.setBackground(new Color(0, 163, 240));
      this.autoLoginText.setFont(new Font("新宋体", Font.BOLD, 12));
      // x = 572 follows the auto-login checkbox at 554 plus its width of 18.
      this.autoLoginText.setBounds(572, 185, 60, 18);
      this.contentPane.add(this.autoLoginText);
      loginMsg = new JLabel("");
      loginMsg.setBounds(397, 264, 230, 28);
      // Shows a message left by an earlier attempt, for example the auto-login failure text, as
      // soon as the panel appears.
      if(getMsg() != null){
      loginMsg.setText(getMsg());
      loginMsg.setForeground(Color.red);
      loginMsg.setBackground(new Color(0, 163, 240));
      loginMsg.setFont(new Font("新宋体", Font.PLAIN, 14));
      }
      this.contentPane.add(loginMsg);
      this.contentPane.add(getLogin());
      this.contentPane.add(getSaveFlag());
    }
    return this.contentPane;
  }
  /**
   * Tries the project image under the Felix home first; a missing file or any exception falls back
   * to the classpath image.
   */
  private ImageIcon getBackgroundImageIcon(){
	ImageIcon bgImg = null;
	
	try {
		File felixHome = IOUtils.getFelixHome();
		File loginBackgroundIconFile = new File(felixHome, projectLoginBackgroundIcon);
		if(loginBackgroundIconFile.exists()){
		  	bgImg = new ImageIcon(loginBackgroundIconFile.toURI().toURL());
		}
		else{
			 bgImg = new ImageIcon(getClass().getResource("/icons/login-bg.png"));
		}
	} catch (Exception e) {
		//获取失败时使用默认背景图片
		bgImg = new ImageIcon(getClass().getResource("/icons/login-bg.png"));
		
	}
	return bgImg;
  }
  /**
   * 
   * 获取二维码主界面
   */
  public JPanel getQRCodePane(){
    // Builds a new panel on each call and replaces contentPaneQRCode, qrCodeLoginMsg and code, so
    // later setQrCodeLoginMsg calls target the newest pane.
    ImageIcon bgimg = getBackgroundImageIcon();
	      contentPaneQRCode = new BackgroundPanel(bgimg.getImage());
	
	      contentPaneQRCode.setBorder(new EmptyBorder(0, 0, 0, 0));
	      contentPaneQRCode.setLayout(null);
	      contentPaneQRCode.add(getQrcodeExit());
	      ImageIcon img = new ImageIcon(getBufferedImageLarge());
	      qrCode = new JLabel("");
	      qrCode.setBounds(50, 26, img.getIconWidth(), img.getIconHeight());
	      qrCode.setBackground(new Color(0, 163, 240));
	      qrCode.setIcon(img);
	      contentPaneQRCode.add(qrCode);
	      ImageIcon patchImg = new ImageIcon(getClass().getResource("/icons/patch.jpg"));
	      JLabel patch = new JLabel(patchImg);
	      // x = 50 - width puts the patch's right edge against the QR label that starts at x 50.
	      patch.setBounds(50 - patchImg.getIconWidth(), 46, patchImg.getIconWidth(), patchImg.getIconHeight());
	      contentPaneQRCode.add(patch);
	      JLabel title = new JLabel("二维码离线登录");
	      title.setBounds(440, 50, 180, 30);
	      title.setForeground(Color.white);
	      title.setBackground(new Color(0, 163, 240));
	      title.setFont(new Font("新宋体", Font.BOLD, 17));
	      contentPaneQRCode.add(title);
	      JLabel msg = new JLabel();
	      msg.setBounds(390, 90, 250, 50);
	      msg.setForeground(Color.white);
	      msg.setBackground(new Color(0, 163, 240));
	      msg.setFont(new Font("新宋体", Font.BOLD, 15));
	      msg.setText("<html>提示：使用手机扫描页面二维码，根据手机返回的验证码进行登录。 </hmtl>");
	      contentPaneQRCode.add(msg);
	      qrCodeLoginMsg = new JLabel();
	      qrCodeLoginMsg.setBounds(420, 252, 200, 25);
	      contentPaneQRCode.add(qrCodeLoginMsg);
	      // Assigns code directly rather than through getCode, so the field always belongs to this
	      // newly built pane.
	      code = new JTextField("验证码");
	      code.setBounds(420, 150, 180, 30);
	      code.setToolTipText("<html><body><h3><font>请使用手机扫描二维码，然后输入返回的验证码进行登录</font></h3></body></html>");
	      code.setForeground(Color.GRAY);
	      code.setFont(new Font("宋体", Font.PLAIN, 15));
	      // Both click and press clear the placeholder and switch to black text, so the first
	      // press into the field empties it.
	      code.addMouseListener(new MouseAdapter()
	      {
		        public void mouseClicked(MouseEvent e) {
			          LoginPanel.this.code.setForeground(Color.BLACK);
			          String text = LoginPanel.this.code.getText();
			          if (text.equalsIgnoreCase("验证码"))
			          {
				            LoginPanel.this.code.setText("");
				          }
			        }
		
		        public void mousePressed(MouseEvent e) {
			          LoginPanel.this.code.setForeground(Color.BLACK);
			          String text = LoginPanel.this.code.getText();
			          if (text.equalsIgnoreCase("验证码"))
			          {
				            LoginPanel.this.code.setText("");
				          }
		          }
		      });
	      contentPaneQRCode.add(code);
	      contentPaneQRCode.add(getCheckCode());
	
	      return contentPaneQRCode;
}

  /**
   * 获取离线二维码登出界面
   * */
  public JPanel getLogoutQRCodePane(){
	    // Also built fresh on each call; initLogout uses it as the content of a new dialog.
	    ImageIcon bgimg = getBackgroundImageIcon();
		contentPaneLogoutQRCode = new BackgroundPanel(bgimg.getImage());
	
  	contentPaneLogoutQRCode.setBorder(new EmptyBorder(0, 0, 0, 0));
  	contentPaneLogoutQRCode.setLayout(null);
  	JLabel title = new JLabel("二维码离线注销");
  	title.setBounds(440, 40, 180, 30);
  	title.setForeground(Color.white);
  	title.setBackground(new Color(0, 163, 240));
  	title.setFont(new Font("新宋体", Font.BOLD, 17));
  	contentPaneLogoutQRCode.add(title);
  	ImageIcon img = new ImageIcon(getBufferedImage()); 
  	// The logout QR image is scaled to 220x220 with area averaging before it is placed in the
  	// label.
  	img.setImage(img.getImage().getScaledInstance(220,220,Image.SCALE_AREA_AVERAGING)); 
  	qrCode = new JLabel(img);  
  	qrCode.setBounds(420,80,181,181);
  	contentPaneLogoutQRCode.add(qrCode);
  	qrCodeLoginMsg = new JLabel("");
  	qrCodeLoginMsg.setForeground(Color.red);
  	qrCodeLoginMsg.setBounds(390, 270, 250, 30);
  	qrCodeLoginMsg.setText("请使用手机扫描二维码注销该次登录");
  	qrCodeLoginMsg.setFont(new Font("新宋体", Font.PLAIN, 15));
  	contentPaneLogoutQRCode.add(qrCodeLoginMsg);
  	
  	ImageIcon exitImg = new ImageIcon(getClass().getResource("/icons/exit.png"));
  	int h = exitImg.getIconHeight();
  	int w = exitImg.getIconWidth();
  	qrcodeLogoutExit = new JButton(exitImg);
  	// x = 640 - w makes the button's right edge meet the dialog's 640-pixel width.
  	qrcodeLogoutExit.setBounds(640-w, 0, w, h);
  	qrcodeLogoutExit.setFocusPainted(false);
  	// Handled at the end of actionPerformed, where it disposes the dialog and, outside auto login,
  	// marks the login unsuccessful.
  	qrcodeLogoutExit.addActionListener(this);
  	contentPaneLogoutQRCode.add(qrcodeLogoutExit);
  	return contentPaneLogoutQRCode;
}
  /**
   * Configures and centers the dialog, then shows it; it is modal, so setVisible(true) blocks the
   * caller until the dialog is disposed.
   */
  public void init(boolean visible)
  {
    this.jDialog = getJDialog();
   
    NoTileDrag.setCanDraged(this.jDialog);
    this.jDialog.setUndecorated(true);
    this.jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.jDialog.setSize(640, 330);
    this.jDialog.setResizable(false);
    this.jDialog.toFront();
    ImageIcon logoImg = new ImageIcon(getClass().getResource("/icons/headLogo.jpg"));
    this.jDialog.setIconImage(logoImg.getImage());
    this.jDialog.setTitle("示例V3平台执行系统");
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centering example: a 1920x1080 screen gives ((1920-640)/2, (1080-330)/2) = (640, 375).
    this.jDialog.setLocation((dim.width - this.jDialog.getWidth()) / 2, (dim.height - this.jDialog.getHeight()) / 2);
    this.jDialog.setAlwaysOnTop(true);
    this.jDialog.setModal(true);
    this.jDialog.setVisible(visible);
  }

  public JButton getLogin()
  {
    if (this.login == null) {

      this.login = new JButton("登录");
      this.login.setForeground(Color.white);
      this.login.setBounds(395, 220, 230, 39);
      this.login.setUI(new V3ButtonUI());
      this.login.setBackground(new Color(0, 171, 0));
      this.login.addActionListener(this);
      this.login.setFont(new Font("新宋体", Font.BOLD, 17));
      this.login.setBorder(new EmptyBorder(5, 5, 5, 5));
      this.login.addMouseListener(new MouseAdapter()
      {
        // actionPerformed disables the button during a manual login and no failure path enables it
        // again; hovering does that, except in auto mode.
        public void mouseExited(MouseEvent e) {
          if (!LoginPanel.isAutoLogin()) {
            LoginPanel.this.login.setEnabled(true);
          }
        }

        public void mouseEntered(MouseEvent e) {
          if (!LoginPanel.isAutoLogin()) {
            LoginPanel.this.login.setEnabled(true);
          }
        }

        // Puts the label back to the normal login text after a press that set the in-progress
        // text, unless auto login owns the label.
        public void mouseReleased(MouseEvent e) {
          String loginText = LoginPanel.this.login.getText();
          if ((loginText.contains("登录中")) && (!LoginPanel.isAutoLogin())) {
            LoginPanel.this.login.setText("登录");
          }
        }

        // Shows the in-progress text only when both fields hold real, non-placeholder input, the
        // button is enabled and no countdown has started.
        public void mousePressed(MouseEvent e) {
          String name = LoginPanel.this.userName.getText().trim();
          String pwd = new String(LoginPanel.this.password.getPassword()).trim();
          if ((!name.equals("账号")) && (!name.equals("")) && (!pwd.equals("密码")) && (!pwd.equals("")))
          {
            if ((LoginPanel.this.login.isEnabled()) && (!isInitAuto)) {
              LoginPanel.this.setLoginMsg("");
              LoginPanel.this.login.setText("登录中...");
            }
          }
        }
      });
    }
	
    return this.login;
  }

  /**
   * Submits the code typed on the QR pane; its click goes to the checkCode branch of
   * actionPerformed.
   */
  public JButton getCheckCode(){
	    if (this.checkCode == null) {
	        this.checkCode = new JButton("登录");
	        this.checkCode.setBounds(420, 200, 180, 40);
	        this.checkCode.setBackground(new Color(0, 171, 0));
	        this.checkCode.setForeground(Color.WHITE);
	        this.checkCode.addActionListener(this);
	        this.checkCode.setFont(new Font("新宋体", Font.BOLD, 17));
	        this.checkCode.setBorder(new EmptyBorder(5, 5, 5, 5));
	      }
	      return this.checkCode;
	  }

  public JButton getQrcodeExit(){
    if (this.qrcodeExit == null) {
      ImageIcon img = new ImageIcon(getClass().getResource("/icons/return.png"));
      int h = img.getIconHeight();
      int w = img.getIconWidth();
      this.qrcodeExit = new JButton(img);
      // Width w + 10 starting at 640 - w - 10 keeps the button flush with the right edge.
      this.qrcodeExit.setBounds(640 - w - 10, 0, w + 10, h + 10);
      this.qrcodeExit.setFocusPainted(false);
      this.qrcodeExit.addActionListener(this);
    }

    return this.qrcodeExit;
  }

  public JButton getExit()
  {
    if (this.exit == null) {
      ImageIcon img = new ImageIcon(getClass().getResource("/icons/exit.png"));
      int h = img.getIconHeight();
      int w = img.getIconWidth();
      this.exit = new JButton(img);
      this.exit.setBackground(Color.WHITE);
      this.exit.setBorder(null);
      this.exit.setBounds(640 - w - 10, 0, w + 10, h + 10);
      this.exit.setFocusPainted(false);
      this.exit.addActionListener(this);
    }

    return this.exit;
  }

  /**
   * The account field starts as a gray placeholder; focus clears it and Enter moves to the
   * password.
   */
  public JTextField getUserName()
  {
    if (this.userName == null) {
      this.userName = new JTextField("账号");
      this.userName.setForeground(Color.GRAY);
      this.userName.setFont(new Font("宋体", Font.PLAIN, 16));
      this.userName.setBounds(395, 82, 230, 33);
      this.userName.addActionListener(this);
      this.userName.setToolTipText("<html><body><h3>请输入您的账号</h3></body></html>");
      this.userName.addFocusListener(new FocusAdapter()
      {
        public void focusGained(FocusEvent e) {
          LoginPanel.this.userName.setForeground(Color.BLACK);
          String text = LoginPanel.this.userName.getText();
          if (text.equalsIgnoreCase("账号"))
          {
            LoginPanel.this.userName.setText("");
          }
        }

      });
      this.userName.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            LoginPanel.this.userNameEnterEvent();
          }
        }
      });
      if ((isAutoLogin()) || (isSaved())) {
        try {
          // Decryption uses the same key string that actionPerformed encrypts with; on failure the
          // warning is logged and the placeholder stays.
          String autouserName = CryptoUtils.decryptAES(getAutoLoginusername(), "REPLACE_ME_KEY16");
          this.userName.setText(autouserName);
          this.userName.setForeground(Color.BLACK);
        } catch (Exception e) {
          Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
        }
      }
    }
    return this.userName;
  }

  /**
   * Needs the password field to exist already; it moves focus there and, if the placeholder is
   * showing, gives back the default echo char, borrowed from a fresh JPasswordField, and clears
   * the text.
   */
  public void userNameEnterEvent()
  {
    this.password.requestFocus(true);
    this.password.setForeground(Color.BLACK);
    String text = new String(this.password.getPassword());
    if (text.equalsIgnoreCase("密码")) {
      this.password.setEchoChar(new JPasswordField().getEchoChar());
      this.password.setText("");
    }
  }

  /**
   * Lazy fallback; after getQRCodePane has run it returns the field from that pane.
   */
  public JTextField getCode()
  {
    if (this.code == null) {
      this.code = new JTextField();
      this.code.setBounds(85, 365, 184, 30);
      this.code.setToolTipText("<html><body bgcolor=\"white\"><><h3><font color=\"red\">使用手机扫描二维码，并用返回的验证码登录</font></h3></body></html>");
    }
    return this.code;
  }

  /**
   * Keeps the rule that auto login implies remember-password: unticking this box also unticks auto
   * login.
   */
  public JCheckBox getSaveFlag() {
    if (this.saveFlag == null) {
      this.saveFlag = new JCheckBox();
      this.saveFlag.setBounds(395, 185, 18, 18);
      this.saveFlag.setBackground(new Color(0, 163, 240));
      this.saveFlag.setFont(new Font("宋体", Font.BOLD, 12));
      this.saveFlag.setForeground(Color.white);
      this.saveFlag.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.DESELECTED)
            LoginPanel.this.autoLoginFlag.setSelected(false);
        }
      });
      if (isSaved()) {
        // setSelected(true) fires SELECTED, so the listener, which reads autoLoginFlag, does not
        // run before that box is built.
        this.saveFlag.setSelected(true);
      }
    }
    return this.saveFlag;
  }

  public JCheckBox getAutoLoginFlag() {
    if (this.autoLoginFlag == null) {
      this.autoLoginFlag = new JCheckBox();
      this.autoLoginFlag.setBounds(554, 185, 18, 18);
      this.autoLoginFlag.setBackground(new Color(0, 163, 240));
      this.autoLoginFlag.setFont(new Font("宋体", Font.BOLD, 12));
      this.autoLoginFlag.setForeground(Color.white);
      this.autoLoginFlag.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e) {
          // Ticking auto login ticks save; saveFlag already exists because getJContentPane adds it
          // first.
          if (e.getStateChange() == ItemEvent.SELECTED)
            LoginPanel.this.saveFlag.setSelected(true);
        }
      });
      if ((fix) || (isAutoLogin())) {
        this.autoLoginFlag.setSelected(true);
      }
    }

    return this.autoLoginFlag;
  }

  public JPasswordField getPassword()
  {
    if (this.password == null) {
      this.password = new JPasswordField("密码");
      this.password.setBounds(395, 135, 230, 33);
      // Echo char 0 shows the placeholder as plain text; tmp supplies the normal masking char once
      // real input starts.
      this.password.setEchoChar('\000');
      this.password.setFont(new Font("宋体", Font.PLAIN, 16));
      this.password.setForeground(Color.GRAY);
      this.password.addActionListener(this);
      this.password.setToolTipText("<html><body><h3>请输入您的密码</h3></body></html>");
      final JPasswordField tmp = new JPasswordField();
      this.password.addFocusListener(new FocusAdapter()
      {
        public void focusGained(FocusEvent e) {
          LoginPanel.this.password.setForeground(Color.BLACK);
          String text = new String(LoginPanel.this.password.getPassword());
          if (text.equalsIgnoreCase("密码"))
          {
            LoginPanel.this.password.setEchoChar(tmp.getEchoChar());
            LoginPanel.this.password.setText("");
          }
        }
      });
      this.password.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            LoginPanel.this.loginEnterEvent();
          }
        }
      });
      if ((isAutoLogin()) || (isSaved()))
        try {
          this.password.setEchoChar(tmp.getEchoChar());
          String autouserPassword = CryptoUtils.decryptAES(getAutoLoginpassword(), "REPLACE_ME_KEY16");
          this.password.setText(autouserPassword);
          this.password.setForeground(Color.BLACK);
        } catch (Exception e) {
          Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
        }
    }
    return this.password;
  }

  /**
   * Enter in the password field validates both fields, enables the login button and calls doClick,
   * which runs actionPerformed synchronously.
   */
  public void loginEnterEvent()
  {
    String name = this.userName.getText().trim();
    String pwd = new String(this.password.getPassword()).trim();
    if ((!name.equals("账号")) && (!name.equals("")) && (!pwd.equals("密码")) && (!pwd.equals("")))
    {
      this.login.requestFocus(true);
      setLoginMsg("");
      this.login.setEnabled(true);
      this.login.setText("登录中...");
      this.login.doClick();
    }
    else {
      setLoginMsg("请输入您的账号和密码");
    }
  }

  public void actionPerformed(ActionEvent e) {
    try {
      String userNameString;
      String userPassword;
      // The authorization server URL is read from configuration on every event and passed into
      // each createLogoutQRCode call.
      String url = LoginManagerImpl.getConfigs().get("authorizationServerURL");
      // Restores the font size that the countdown thread shrinks to 14.
      this.login.setFont(new Font("新宋体", Font.BOLD, 17));
      if (isAutoLogin()) {
        //自动登录

          if (e.getSource() == this.login) {
            //倒计时期间点击则取消自动登录
            if (((JButton)e.getSource()).getText().contains("秒之后自动登录，点击取消")) {
              // Clicking during the countdown cancels: again stops the countdown loop, isStop ends
              // runAutoLogin, and the dialog closes.
              this.login.setText("登录");
              isStopAuto = true;
              isInitAuto = false;
              again = false;
              this.jDialog.dispose();
              isStop = true;
            }
          else {
            // The fields are locked before the stored credentials are read, so they cannot change
            // while the check runs.
            setUneditable();

            userNameString = this.userName.getText();
            userPassword = new String(this.password.getPassword());

            if (this.loginManagerImpl.checkLoginUser(userNameString, userPassword)) {
              this.iOUtils.createLogoutQRCode(url, userNameString, getVerifyCode(), getTicket());
              this.logUserInfo.setLoginSucess(true);
              this.jDialog.dispose();
              isStop = true;
            } else {
              // An existing message is kept; otherwise a default one is set. The statics then
              // leave a later panel in manual mode with the auto-login box ticked.
              if (getMsg() == null) {
                setMsg("自动登录失败,请重新登录！");
              }
              setErr(false);
              setAutoLoginErr(true);
              setAutoLogin(false);
              fix = true;

              this.jDialog.dispose();
              isStop = true;
            }
          }
        }
      }
      else {
        //手动登录
        if (e.getSource() == this.login) {

          // Disabled to stop a second submit while the check runs; the hover listener enables it
          // again.
          this.login.setEnabled(false);
          userNameString = this.userName.getText();

          userPassword = new String(this.password.getPassword());
          boolean save = false;
          boolean autoLogin = false;
          String userNameAES = "";
          String userPasswordAES = "";
          // A field counts as empty when it is blank after trimming or still holds its exact
          // placeholder.
          if ((userNameString.trim().equals("")) || (userNameString.equals("账号")) || (userPassword.trim().equals("")) || (userPassword.equals("密码")))
          {
            setLoginMsg("请输入您的账号和密码");
          } else {
            // Encrypted before the check; if encryption throws, the outer catch sets isStop and
            // nothing is saved.
            userNameAES = CryptoUtils.encryptAES(userNameString, "REPLACE_ME_KEY16");
            userPasswordAES = CryptoUtils.encryptAES(userPassword, "REPLACE_ME_KEY16");
            save = this.saveFlag.isSelected();
            autoLogin = this.autoLoginFlag.isSelected();

            if (this.loginManagerImpl.checkLoginUser(userNameString, userPassword)) {
              this.iOUtils.createLogoutQRCode(url, userNameString, getVerifyCode(), getTicket());
              // Saved in a fixed order: [0] encrypted name, [1] encrypted password, [2] remember
              // flag, [3] auto-login flag.
              String[] logMsg = new String[4];
              logMsg[0] = userNameAES;
              logMsg[1] = userPasswordAES;
              logMsg[2] = String.valueOf(save);
              logMsg[3] = String.valueOf(autoLogin);

              this.iOUtils.saveLoginMessage(logMsg);
              this.logUserInfo.setLoginSucess(true);

              isStop = true;
              this.jDialog.dispose();
            } else if (!isErr()) {
              this.login.setText("登录");
              isStop = true;
              setLoginMsg(getMsg() == null ? "登录失败" : getMsg());
            } else {
              // Online failure with isErr set: keeps the credentials, builds the QR image from
              // them and swaps the dialog to the QR pane.
              this.login.setText("登录");
              isStop = true;
              setLogoutname(userNameString);
              setQrcodeusername(userNameString);
              setQrcodepassword(userPassword);
              setBufferedImageLarge(this.loginManagerImpl.createQRCode(userNameString, userPassword));
              this.jDialog.remove(this.contentPane);
              this.jDialog.setContentPane(getQRCodePane());
              setQrCodeLoginMsg("在线登录失败,请尝试离线登录");
            }
          }
        }else 
        if (e.getSource() == this.qrcodeExit) {
          // getJContentPane returns the cached panel, so the fields keep what was typed before the
          // switch.
          this.jDialog.remove(this.contentPaneQRCode);
          this.jDialog.setContentPane(getJContentPane());
        } else if (e.getSource() == this.checkCode) {
          String codeText = this.code.getText();
          String code = getVerifyCode();
          if ((codeText.equals("验证码")) || (codeText.trim().equals("")))
          {
            setQrCodeLoginMsg("请输入手机返回的验证码");
          } else if (code.equals(this.randomCode.uncode(codeText))) {
            this.iOUtils.createLogoutQRCode(url, getQrcodeusername(), code, getTicket());
            try {
              String userEncode = CryptoUtils.encryptAES(getQrcodeusername(), "REPLACE_ME_KEY16");
              String pwdEncode = CryptoUtils.encryptAES(getQrcodepassword(), "REPLACE_ME_KEY16");
              String[] logMsg = new String[4];
              logMsg[0] = userEncode;
              logMsg[1] = pwdEncode;
              // The QR login always saves with remember and auto login set to false.
              logMsg[2] = "false";
              logMsg[3] = "false";
              this.iOUtils.saveLoginMessage(logMsg);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            // When no name was recorded, the literal text "null" is stored as the account.
            LoginManagerImpl.setLoginAccount(getLogoutname() == null ? "null" : getLogoutname());
            this.logUserInfo.setLoginSucess(true);
            this.jDialog.dispose();
          } else {
            setQrCodeLoginMsg("验证码错误！");
          }
        }
      }
    } catch (HeadlessException e1) {
      // Each failure stops the auto-login animation so runAutoLogin can return.
      isStop = true;
      e1.printStackTrace();
    } catch (IOException e1) {
      isStop = true;
      e1.printStackTrace();
    } catch (Exception e1) {
      isStop = true;
      e1.printStackTrace();
    }

    // Checked outside the try, so exit still closes the dialog after an exception; in auto mode
    // the success flag is left as it was.
    if ((e.getSource() == this.exit) || (e.getSource() == this.qrcodeLogoutExit)) {
      if (!isAutoLogin()) {
        this.logUserInfo.setLoginSucess(false);
      }
      this.jDialog.dispose();
    }

    if (e.getSource() == this.enlargeExit)
      this.qrcodeDialog.dispose();
  }

  /**
   * Builds a separate, non-modal dialog showing the logout QR code made from the given values; the
   * login dialog field is replaced.
   */
  public void initLogout(String url, String username, String key, String ticket, boolean visible)
  {
    try
    {
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
    } catch (Exception exc) {
    }
    setBufferedImage(this.loginManagerImpl.createLogoutQRCode(url, username, key, ticket));
    this.jDialog = new JDialog();
    this.jDialog.setContentPane(getLogoutQRCodePane());
    
    //去除标题栏，并支持拖拽
    NoTileDrag.setCanDraged(this.jDialog);
    this.jDialog.setUndecorated(true);
    

    this.jDialog.setSize(640, 330);
    this.jDialog.setResizable(false);
    ImageIcon logoImg = new ImageIcon(getClass().getResource("/icons/headLogo.jpg"));
    this.jDialog.setIconImage(logoImg.getImage());
    this.jDialog.setTitle("示例V3平台执行系统");
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    this.jDialog.setLocation((dim.width - this.jDialog.getWidth()) / 2, (dim.height - this.jDialog.getHeight()) / 2);
    this.jDialog.setAlwaysOnTop(true);
    this.jDialog.setVisible(visible);
  }

  public JDialog getjDialog() {
    return this.jDialog;
  }

  public void setjDialog(JDialog jDialog) {
    this.jDialog = jDialog;
  }

  public LoginUserInfo getLogUserInfo() {
    return this.logUserInfo;
  }

  public void setLogUserInfo(LoginUserInfo logUserInfo) {
    this.logUserInfo = logUserInfo;
  }

  public static boolean isErr() {
    return isErr;
  }

  public static void setErr(boolean isErr) {
    LoginPanel.isErr = isErr;
  }

  public static String getAutoLoginusername() {
    return autoLoginusername;
  }

  public static void setAutoLoginusername(String autoLoginusername) {
    LoginPanel.autoLoginusername = autoLoginusername;
  }

  public static String getAutoLoginpassword() {
    return autoLoginpassword;
  }

  public static void setAutoLoginpassword(String autoLoginpassword) {
    LoginPanel.autoLoginpassword = autoLoginpassword;
  }

  public static boolean isAutoLogin() {
    return autoLogin;
  }

  public static void setAutoLogin(boolean autoLogin) {
    LoginPanel.autoLogin = autoLogin;
  }

  public boolean isAutoLoginErr() {
    return this.autoLoginErr;
  }

  public void setAutoLoginErr(boolean autoLoginErr) {
    this.autoLoginErr = autoLoginErr;
  }

  public static String getMsg() {
    return msg;
  }

  public static void setMsg(String msg) {
    LoginPanel.msg = msg;
  }

  public BufferedImage getBufferedImageLarge() {
    return this.bufferedImageLarge;
  }

  public void setBufferedImageLarge(BufferedImage bufferedImageLarge) {
    this.bufferedImageLarge = bufferedImageLarge;
  }

  public BufferedImage getBufferedImage() {
    return this.bufferedImage;
  }

  public void setBufferedImage(BufferedImage bufferedImage) {
    this.bufferedImage = bufferedImage;
  }

  public static String getVerifyCode() {
    return verifyCode;
  }

  public static void setVerifyCode(String verifyCode) {
    LoginPanel.verifyCode = verifyCode;
  }

  public static String getTicket() {
    return ticket;
  }

  public static void setTicket(String ticket) {
    LoginPanel.ticket = ticket;
  }

  public static boolean isSaved() {
    return isSaved;
  }

  public static void setSaved(boolean isSaved) {
    LoginPanel.isSaved = isSaved;
  }

  public String getQrcodeusername() {
    return this.qrcodeusername;
  }

  public void setQrcodeusername(String qrcodeusername) {
    this.qrcodeusername = qrcodeusername;
  }

  public String getQrcodepassword() {
    return this.qrcodepassword;
  }

  public void setQrcodepassword(String qrcodepassword) {
    this.qrcodepassword = qrcodepassword;
  }

@Override
	public void stateChanged(ChangeEvent e) {
	}

public static String getLogoutname() {
	return logoutname;
}

public static void setLogoutname(String logoutname) {
	LoginPanel.logoutname = logoutname;
}



public boolean isStopAuto() {
	return isStopAuto;
}

public static boolean isCancel() {
	return cancel;
}

public static void setCancel(boolean cancel) {
	LoginPanel.cancel = cancel;
}

/**
 * Locks every input, including exit, for the duration of an auto login.
 */
public void setUneditable(){
	  this.userName.setEditable(false);
      this.password.setEditable(false);
      this.saveFlag.setEnabled(false);
      this.autoLoginFlag.setEnabled(false);
      this.login.setEnabled(false);
      this.exit.setEnabled(false);
}

/**
 * A null message is ignored; loginMsg exists only after getJContentPane has run.
 */
public void setLoginMsg(String msg){
	if(msg!=null){
	      loginMsg.setText(msg);
	      loginMsg.setForeground(Color.red);
	      loginMsg.setBackground(new Color(0, 163, 240));
	      loginMsg.setFont(new Font("新宋体", Font.PLAIN, 14));
	}
}

//设置二维码登录提示信息
public void setQrCodeLoginMsg(String msg){
	if(msg!=null){
		qrCodeLoginMsg.setText(msg);
		qrCodeLoginMsg.setForeground(Color.red);
		qrCodeLoginMsg.setFont(new Font("新宋体", Font.PLAIN, 14));
	}
}

	/**
	 * Shows the dialog, then, only in auto mode, blocks the calling thread in run() for the
	 * countdown and the login before it makes the dialog modal.
	 */
	public void initAutoLogin(boolean visible)
	{
    this.jDialog = getJDialog();

		NoTileDrag.setCanDraged(this.jDialog);
		this.jDialog.setUndecorated(true);
		this.jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.jDialog.setSize(640, 330);
		this.jDialog.setResizable(false);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		this.jDialog.setLocation((dim.width - this.jDialog.getWidth()) / 2, (dim.height - this.jDialog.getHeight()) / 2);
		this.jDialog.setAlwaysOnTop(true);
		this.jDialog.setVisible(visible);
		ImageIcon logoImg = new ImageIcon(getClass().getResource("/icons/headLogo.jpg"));
		this.jDialog.setIconImage(logoImg.getImage());
		this.jDialog.setTitle("示例V3平台执行系统");
		this.autoLoginThread = new AutoLoginThread(this.login);
		if (isAutoLogin()) {
			run();
			this.jDialog.setModal(true);
		}
	}

	/**
	 * Holding countdownLock while starting the thread and then waiting releases the lock to the
	 * countdown thread; wait returns after its single notify.
	 */
	public void run()
	{
		synchronized (countdownLock) {
			if (!isCancel()) {
				// started holding countdownLock: its notify cannot come before this wait
				this.autoLoginThread.thread.start();
				try {
					countdownLock.wait();
				} catch (InterruptedException e) {
				}
				// Skipped when the countdown was cancelled, so a cancel never leads to a login.
				if (this.isContinueAuto)
					runAutoLogin();
			} else {
				runAutoLogin();
			}
		}
	}

	/**
	 * doClick runs the auto branch of actionPerformed synchronously, and every outcome there sets
	 * isStop, so the loop normally ends on its first pass; the reset keeps a later call from
	 * ending at once.
	 */
	public void runAutoLogin() {
		this.login.setText("自动登录中...");
		this.login.doClick();
		int i = 0;
		String[] loginFeel = { ".  ", ".. ", "..." };
		while (true) {
			if (this.isStop) {
				this.isStop = false;
				this.login.setText("登录");
				return;
			}
			try
			{
				// Frames cycle with i % 3: i = 0, 1, 2, 3 show one, two, three dots and then one
				// dot again.
				this.login.setText("自动登录中" + loginFeel[(i % 3)]);
				i++;
				Thread.sleep(this.timer);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Countdown worker: it locks the inputs, shows a four-second countdown on the login button,
	 * then wakes the waiting run().
	 */
	class AutoLoginThread implements Runnable
	{
		public Thread thread;
		public JButton jbutton;

		public AutoLoginThread(JButton jb) 
		{
			this.jbutton = jb;
			// Created unstarted; LoginPanel.run() starts it while holding countdownLock.
			this.thread = new Thread(this);
		}

		public void run() {
			synchronized(LoginPanel.countdownLock){
				int time = 4;
				isInitAuto=true;
				userName.setEditable(false);
				password.setEditable(false);
				saveFlag.setEnabled(false);
				autoLoginFlag.setEnabled(false);
				exit.setEnabled(false);
				
				// time drops only while again is true. A full run takes time from 4 to 0; a cancel
				// after one second leaves it at 3, and the rest of the loop passes without
				// sleeping.
				for (int i = time; i > 0; i--) {
					if(again){
						jbutton.setFont(new Font("新宋体", Font.BOLD, 14));
						jbutton.setText(i + "秒之后自动登录，点击取消");
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
						time--;
					}
				}
				// Only a finished countdown lets run() go on to runAutoLogin.
				if(time==0){
					jbutton.setText("自动登录中...");
					isContinueAuto = true;
				}
				countdownLock.notify();
			}
		}
	}

	/**
	 * Opens the manual login dialog on its own; init blocks until the dialog is disposed.
	 */
	public static void main(String[] args)
  {
    LoginPanel loginPanel = new LoginPanel();
    loginPanel.init(true);
  }
}
