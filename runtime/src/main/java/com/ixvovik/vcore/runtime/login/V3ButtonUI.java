/*
 * Flat button look: fills the whole button with its background colour, darker while pressed, then
 * lets the basic UI draw text and icon over it.
 */
package com.ixvovik.vcore.runtime.login;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * 扁平按钮：以按钮背景色填充
 */
public class V3ButtonUI extends BasicButtonUI {

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		g.setColor(button.getModel().isPressed() ? button.getBackground().darker() : button.getBackground());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		super.paint(g, c);
	}
}
